/*
 * Binds recommended MusicBean items to a cell showing a video or audio badge and a cover image
 * loaded from img_url through PFFrescoUtils. A bean whose img_url is null leaves the picture as it
 * is.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ViewHolder;

import java.util.List;

public class MusicCommendAdapter extends CommonAdapter<MusicBean> {

    public MusicCommendAdapter(Context mContext, List<MusicBean> mDataList) {
        super(mContext, mDataList, R.layout.music_commend_item);
    }

    @Override
    protected void setViewInfo(ViewHolder convertView, MusicBean musicBean, int position) {
        ImageView status = (ImageView) convertView.findViewById(R.id.status);
        InstrumentedDraweeView photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
        status.setImageResource(musicBean.video > 0 ? R.drawable.icon_shouye_shipin_2 : R.drawable.icon_shouye_yinpin_2);
        // The dimension is read in pixels and truncated to int. It gives the square size used in
        // the derived URL.
        int size = (int) getContext().getResources().getDimension(R.dimen.photo_vactor_size_normal);
        if (musicBean != null) {
            if (null != musicBean.img_url) {
                Uri uri = Uri.parse(musicBean.img_url);
                if (uri.getQueryParameterNames().size() <= 1) {
                    // With at most one query parameter, a size suffix is stored in cover_url, e.g.
                    // a 200 px size gives img_url plus "&size=200x200". img_url itself is left
                    // unchanged.
                    musicBean.cover_url = musicBean.img_url + String.format("&size=%dx%d", size, size);
                }
                PFFrescoUtils.loadImageWithUrl(musicBean.img_url, photo);
            }
        }
    }
}
