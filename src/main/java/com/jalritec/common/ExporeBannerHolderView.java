package com.jalritec.common;

import android.content.Context;
import android.view.View;

import com.bigkoo.convenientbanner.holder.Holder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jalritec.model.SectionBean;
import com.jalritec.util.FrescoUtils;
import com.jalritec.ychmusic.BaseActivity;

/**
 * One page of the explore banner (a ConvenientBanner in the recommended-content list): the
 * section item's picture (img), cropped to fill the banner. The banner handles clicks.
 */
public class ExporeBannerHolderView implements Holder<SectionBean.DataBean> {

    private final BaseActivity mActivity;

    private SimpleDraweeView mImageView;

    public ExporeBannerHolderView(BaseActivity activity) {
        mActivity = activity;
    }

    @Override
    public View createView(Context context) {
        mImageView = new SimpleDraweeView(mActivity != null ? mActivity : context);
        mImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        return mImageView;
    }

    @Override
    public void UpdateUI(Context context, int position, SectionBean.DataBean data) {
        FrescoUtils.display(data != null ? data.img : null, mImageView);
    }
}
