/*
 * Binds each MusicBean to a music_end_commend_item row by loading img_url as a banner image and
 * showing the title.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ViewHolder;

import java.util.List;

public class EndMusicCommendAdapter extends CommonAdapter<MusicBean> {
    public EndMusicCommendAdapter(Context mContext, List<MusicBean> mDataList) {
        super(mContext, mDataList, R.layout.music_end_commend_item);
    }

    @Override
    protected void setViewInfo(ViewHolder holder, MusicBean musicBean, int position) {
        InstrumentedDraweeView simpleDrawee = (InstrumentedDraweeView) holder.findViewById(R.id.photo);
        TextView title = (TextView) holder.findViewById(R.id.title);

        // Concatenating with an empty string turns a null img_url into the text "null" instead of
        // passing null to the loader.
        PFFrescoUtils.loadBannerImageWithUrl("" + musicBean.img_url, simpleDrawee, getContext());
        title.setText(musicBean.title);
    }
}
