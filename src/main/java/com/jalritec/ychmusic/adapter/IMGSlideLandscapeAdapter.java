/*
 * Binds SectionBean.DataBean items to horizontally scrolling cards. Each card is sized from the
 * screen width and shows a cover, an optional icon, title and detail, and up to five tags placed
 * at the center or a corner. bindData sets the sizes and content, resets all tag views, groups the
 * item's tags by position and passes each tag it finds to handleTag, which shows the tag's text
 * and/or icon. bindData then settles the center slot and the widths of tags that share a row.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.model.SectionBean;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.FrescoUtils;
import com.jalritec.ychmusic.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 横版图片滑动组件
 */
public class IMGSlideLandscapeAdapter extends BaseRecyclerAdapter<SectionBean.DataBean> {

    /**
     * These values are matched against TagBean.position to choose the slot each tag goes into.
     */
    private static final String POSITION_CENTER = "center";
    private static final String POSITION_L_T = "l_t";
    private static final String POSITION_L_B = "l_b";
    private static final String POSITION_R_T = "r_t";
    private static final String POSITION_R_B = "r_b";

    private Context context;
    /**
     * Cover width-to-height ratio. A value of 0 is replaced by 2 at the first bind, and the
     * replacement stays in the field.
     */
    private float wh;
    private boolean isIconCircle;

    public IMGSlideLandscapeAdapter(Context context, List<SectionBean.DataBean> data, float wh,
                                    boolean isIconCircle) {
        super(context, data, false);
        this.context = context;
        this.wh = wh;
        this.isIconCircle = isIconCircle;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_img_slide_landscape;
    }

    @Override
    public void bindData(BaseRecyclerViewHolder holder, int position, SectionBean.DataBean data) {
        RelativeLayout rlRecommendContent = (RelativeLayout) holder.getView(R.id.rv_img_slide_landscape);
        SimpleDraweeView dvCover = (SimpleDraweeView) holder.getView(R.id.dv_cover);
        View vGradual = holder.getView(R.id.v_gradual);
        TextView tvTagCenter = (TextView) holder.getView(R.id.tv_tag_center);
        SimpleDraweeView dvTagCenter = (SimpleDraweeView) holder.getView(R.id.dv_tag_center);
        TextView tvTagLT = (TextView) holder.getView(R.id.tv_tag_l_t);
        SimpleDraweeView dvTagLT = (SimpleDraweeView) holder.getView(R.id.dv_tag_l_t);
        TextView tvTagLB = (TextView) holder.getView(R.id.tv_tag_l_b);
        SimpleDraweeView dvTagLB = (SimpleDraweeView) holder.getView(R.id.dv_tag_l_b);
        TextView tvTagRT = (TextView) holder.getView(R.id.tv_tag_r_t);
        SimpleDraweeView dvTagRT = (SimpleDraweeView) holder.getView(R.id.dv_tag_r_t);
        TextView tvTagRB = (TextView) holder.getView(R.id.tv_tag_r_b);
        SimpleDraweeView dvTagRB = (SimpleDraweeView) holder.getView(R.id.dv_tag_r_b);
        SimpleDraweeView dvIcon = (SimpleDraweeView) holder.getView(R.id.dv_icon);
        TextView tvTitle = (TextView) holder.getView(R.id.tv_title);
        TextView tvDetail = (TextView) holder.getView(R.id.tv_detail);

        // Each card is the screen width divided by 1.7: for example, 1080 px gives 635 px, so a
        // little more than one and a half cards are visible.
        int itemWidth = (int) (DensityUtil.getScreenWidth(context) / 1.7f);

        if (rlRecommendContent.getLayoutParams().width != itemWidth) {
            rlRecommendContent.getLayoutParams().width = itemWidth;
        }

        if (wh == 0) {
            wh = 2;
        }

        // Cover height follows the ratio: 635 px wide with wh 2 gives 317 px. The gradient overlay
        // is given the same height.
        int coverHeight = (int) (itemWidth / wh);
        if (dvCover.getLayoutParams().height != coverHeight) {
            dvCover.getLayoutParams().height = coverHeight;
            vGradual.getLayoutParams().height = coverHeight;
        }

        // A size hint is appended to the image url, and decoding is capped at 400x400.
        FrescoUtils.display(String.format("%s%s", data.img, "&size=400x"), dvCover,
                new ResizeOptions(400, 400));

        if (TextUtils.isEmpty(data.icon)) {
            dvIcon.setVisibility(View.GONE);
        } else {
            dvIcon.setVisibility(View.VISIBLE);
            RoundingParams roundingParams;
            // A round icon is drawn as a circle; otherwise its corners are rounded by 1 dp.
            if (isIconCircle) {
                RoundingParams.asCircle();
                roundingParams = RoundingParams.asCircle();
            } else {
                roundingParams = RoundingParams.fromCornersRadius(
                        DensityUtil.dip2px(context, 1));
            }
            dvIcon.getHierarchy()
                    .setRoundingParams(roundingParams);
            FrescoUtils.display(String.format("%s%s", data.icon, "&size=100x"), dvIcon,
                    new ResizeOptions(100, 100));
        }

        if (TextUtils.isEmpty(data.title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(data.title);
        }

        if (TextUtils.isEmpty(data.detail)) {
            tvDetail.setVisibility(View.GONE);
        } else {
            tvDetail.setVisibility(View.VISIBLE);
            tvDetail.setText(data.detail);
        }

        // Tag views are hidden and the gradient is shown before binding because holders are
        // recycled and handleTag only ever makes views visible.
        vGradual.setVisibility(View.VISIBLE);
        tvTagCenter.setVisibility(View.GONE);
        dvTagCenter.setVisibility(View.GONE);
        tvTagLT.setVisibility(View.GONE);
        dvTagLT.setVisibility(View.GONE);
        tvTagLB.setVisibility(View.GONE);
        dvTagLB.setVisibility(View.GONE);
        tvTagRT.setVisibility(View.GONE);
        dvTagRT.setVisibility(View.GONE);
        tvTagRB.setVisibility(View.GONE);
        dvTagRB.setVisibility(View.GONE);

        if (data.tags != null && data.tags.size() > 0) {
            // Tags are keyed by position, so when two tags share a position the later one in the
            // list wins.
            Map<String, SectionBean.TagBean> tags = new HashMap<>();
            for (SectionBean.TagBean temp : data.tags) {
                tags.put(temp.position, temp);
            }

            SectionBean.TagBean tagCenter = tags.get(POSITION_CENTER);
            if (tagCenter != null) {
                handleTag(tvTagCenter, dvTagCenter, tagCenter);
                // The center slot shows only one element: when the tag has both text and an icon,
                // the text is hidden and the icon stays.
                if (tvTagCenter.getVisibility() == View.VISIBLE && dvTagCenter.getVisibility() == View.VISIBLE) {
                    tvTagCenter.setVisibility(View.GONE);
                }
            }

            SectionBean.TagBean tagLT = tags.get(POSITION_L_T);
            if (tagLT != null) {
                handleTag(tvTagLT, dvTagLT, tagLT);
            }

            SectionBean.TagBean tagLB = tags.get(POSITION_L_B);
            if (tagLB != null) {
                handleTag(tvTagLB, dvTagLB, tagLB);
            }

            SectionBean.TagBean tagRT = tags.get(POSITION_R_T);
            if (tagRT != null) {
                handleTag(tvTagRT, dvTagRT, tagRT);
            }

            SectionBean.TagBean tagRB = tags.get(POSITION_R_B);
            if (tagRB != null) {
                handleTag(tvTagRB, dvTagRB, tagRB);
            }

            // 调整标签的最长宽度
            int maxWidth = (itemWidth - DensityUtil.dip2px(context, 30)) / 2;
            if (tagLT != null && tagRT != null) {
                tvTagLT.setMaxWidth(maxWidth);
                tvTagRT.setMaxWidth(maxWidth);
            } else {
                tvTagLT.setMaxWidth(Integer.MAX_VALUE);
                tvTagRT.setMaxWidth(Integer.MAX_VALUE);
            }
            if (tagLB != null && tagRB != null) {
                tvTagLB.setMaxWidth(maxWidth);
                tvTagRB.setMaxWidth(maxWidth);
                // Whenever the item has tags, the gradient is hidden when both bottom corners
                // carry tags and shown in every other case.
                vGradual.setVisibility(View.GONE);
            } else {
                tvTagLB.setMaxWidth(Integer.MAX_VALUE);
                tvTagRB.setMaxWidth(Integer.MAX_VALUE);
                vGradual.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only makes views visible and leaves hiding to the reset in bindData, so a tag with empty
     * text leaves its text view hidden.
     */
    private void handleTag(TextView tvTag, SimpleDraweeView dvTag, SectionBean.TagBean tag) {
        if (!TextUtils.isEmpty(tag.tag)) {
            tvTag.setVisibility(View.VISIBLE);
            tvTag.setText(tag.tag);
            tvTag.setTextColor(tag.getTextColor());
        }
        if (!TextUtils.isEmpty(tag.icon)) {
            dvTag.setVisibility(View.VISIBLE);

            // The icon's width is its layout height times the tag's w_h ratio, with 0 treated as
            // 1. For example, a 40 px height with ratio 2 gives 80 px.
            float f = tag.getW_H() == 0 ? 1 : tag.getW_H();
            int dvTagHeight = dvTag.getLayoutParams().height;
            int dvTagWidth = (int) (dvTagHeight * f);
            if (dvTagWidth != dvTag.getLayoutParams().width) {
                dvTag.getLayoutParams().width = dvTagWidth;
            }

            FrescoUtils.display(String.format("%s%s", tag.icon, "&size=50x"), dvTag,
                    new ResizeOptions(50, 50));
        }
    }

}
