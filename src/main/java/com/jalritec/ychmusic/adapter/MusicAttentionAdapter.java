/*
 * Fills a grid cell for each MusicBean with a video or audio badge, the cover picture, and a price
 * marker shown only for paid items. The cover comes from img_url when that is non-empty, and
 * otherwise from the numeric img attachment id. The cell's aspect ratio follows the stored image
 * size when both sides are known.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ViewHolder;

import java.util.List;

public class MusicAttentionAdapter extends CommonAdapter<MusicBean> {

    public MusicAttentionAdapter(Context mContext, List<MusicBean> mDataList) {
        super(mContext, mDataList, R.layout.music_grid_item);
    }

    @Override
    protected void setViewInfo(ViewHolder convertView, MusicBean musicBean, int position) {
        ImageView status = (ImageView) convertView.findViewById(R.id.status);
        ImageView price = (ImageView) convertView.findViewById(R.id.price);
        // A video value above zero selects the video icon; zero or below selects the audio icon.
        status.setImageResource(musicBean.video > 0 ? R.drawable.icon_shouye_shipin_2 : R.drawable.icon_shouye_yinpin_2);
        InstrumentedDraweeView photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
        int size = (int) getContext().getResources().getDimension(R.dimen.photo_vactor_size_normal);
        if (!TextUtils.isEmpty(musicBean.img_url)) {
            PFFrescoUtils.loadImageWithUrl(musicBean.img_url, photo);
        } else {
            PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.img + "", photo,
                    getContext());
        }
        // Both sides must be positive so the division is defined, e.g. 800 by 600 gives a ratio of
        // about 1.333.
        if (musicBean.img_width > 0 && musicBean.img_height > 0) {
            photo.setAspectRatio(musicBean.img_width * 1.0f / musicBean.img_height);
        }
        // The price marker is an icon with no amount. It is visible only when price is above zero.
        price.setVisibility(musicBean.price > 0 ? View.VISIBLE : View.GONE);
    }
}
