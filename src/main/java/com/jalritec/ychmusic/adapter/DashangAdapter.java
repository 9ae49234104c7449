/*
 * Binds each GiftBean to a gift_item row, showing the coin count and the title and loading the
 * icon by attachment id.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.model.GiftBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ViewHolder;

import java.util.List;

public class DashangAdapter extends CommonAdapter<GiftBean> {
    public DashangAdapter(Context mContext, List<GiftBean> mDataList) {
        super(mContext, mDataList, R.layout.gift_item);
    }

    @Override
    protected void setViewInfo(ViewHolder holder, GiftBean gift, int position) {
        TextView coin = (TextView) holder.findViewById(R.id.coin);
        InstrumentedDraweeView simpleDrawee = (InstrumentedDraweeView) holder.findViewById(R.id.photo);
        TextView title = (TextView) holder.findViewById(R.id.title);

        // The coin value is prefixed with "x", so a coin of 5 shows as "x5". The icon value is
        // turned into text by concatenation before it is used as an attachment id.
        coin.setText("x" + gift.coin);
        title.setText(gift.title);
        PFFrescoUtils.loadImageIconWithAttachmentId("" + gift.icon, simpleDrawee, getContext());

    }
}
