/*
 * Lays out VIP privilege items in a RecyclerView through BaseRecyclerAdapter, which only needs the
 * item layout id and a bindData callback. Each bind makes the item half the screen wide, loads its
 * icon through Fresco at 300x300 and sets the title.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.model.VIPPrerogativeEntity;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.FrescoUtils;
import com.jalritec.ychmusic.R;

import java.util.List;

public class VIPPrerogativeAdapter extends BaseRecyclerAdapter<VIPPrerogativeEntity> {
    /**
     * Kept here to measure the screen width for every bind.
     */
    private Context context;

    public VIPPrerogativeAdapter(Context context, List<VIPPrerogativeEntity> data) {
        super(context, data, false);
        this.context = context;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_vip_prerogative;
    }

    @Override
    public void bindData(BaseRecyclerViewHolder holder, int position, VIPPrerogativeEntity data) {
        LinearLayout llVIPPrerogative = (LinearLayout) holder.getView(R.id.ll_vip_prerogative);
        SimpleDraweeView dvIcon = (SimpleDraweeView) holder.getView(R.id.dv_icon);
        TextView tvVIPPrerogative = (TextView) holder.getView(R.id.tv_vip_prerogative);
        int itemWidth = DensityUtil.getScreenWidth(context) / 2;
        // Half the screen width, for example 540px on a 1080px screen; the params are written only
        // when the width differs from that.
        if (llVIPPrerogative.getLayoutParams().width != itemWidth) {
            llVIPPrerogative.getLayoutParams().width = itemWidth;
        }

        // The size parameter is joined to img_url with "&" directly, and ResizeOptions asks Fresco
        // to decode the image at 300x300.
        FrescoUtils.display(String.format("%s%s", data.getImg_url(), "&size=300x"), dvIcon, new ResizeOptions(300, 300));
        tvVIPPrerogative.setText(data.getTitle());
    }
}
