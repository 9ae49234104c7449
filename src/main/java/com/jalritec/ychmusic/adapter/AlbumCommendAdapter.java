/*
 * Binds each AlbumBean to a music_end_commend_album_item row by loading its cover image and
 * showing its title.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.model.AlbumBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ViewHolder;

import java.util.List;

public class AlbumCommendAdapter extends CommonAdapter<AlbumBean>{
    public AlbumCommendAdapter(Context mContext, List<AlbumBean> mDataList) {
        super(mContext, mDataList, R.layout.music_end_commend_album_item);
    }

    @Override
    protected void setViewInfo(ViewHolder holder, AlbumBean albumBean, int position) {
        InstrumentedDraweeView simpleDrawee = (InstrumentedDraweeView) holder.findViewById(R.id.photo);
        TextView title = (TextView) holder.findViewById(R.id.title);

        // A non-empty cover_url is loaded directly as a url. Otherwise the cover value is turned
        // into text by string concatenation and loaded as an attachment id, so one of the two
        // image sources is used on every bind.
        if (!TextUtils.isEmpty(albumBean.cover_url)) {
            PFFrescoUtils.loadBannerImageWithUrl(albumBean.cover_url, simpleDrawee, getContext());
        } else {
            PFFrescoUtils.loadImageBannerWithAttachmentId("" + albumBean.cover, simpleDrawee, getContext());
        }
        title.setText(albumBean.title);
    }
}
