/*
 * Fills list cards for popular MusicBean items with a type badge, title, price, shortened play
 * count and cover. The cover URL is rewritten once to request a square size taken from
 * photo_banner_size_normal. The rewritten URL is kept in the bean, so later binds reuse it.
 * Without a cover_url, the numeric img attachment id is loaded instead.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ViewHolder;

import java.util.List;

public class MusicHotsAdapter extends CommonAdapter<MusicBean> {

    public MusicHotsAdapter(Context mContext, List<MusicBean> mDataList) {
        super(mContext, mDataList, R.layout.music_list_card);
    }

    @Override
    protected void setViewInfo(ViewHolder convertView, MusicBean musicBean, int position) {
        ImageView status = (ImageView) convertView.findViewById(R.id.status);
        TextView name_text = (TextView) convertView.findViewById(R.id.title);
        TextView view_text = (TextView) convertView.findViewById(R.id.num_view);
        TextView yuedou_text = (TextView) convertView.findViewById(R.id.num_yuedou);

        status.setImageResource(musicBean.video > 0 ? R.drawable.icon_shouye_shipin_1 : R.drawable.icon_shouye_yinpin_1);
        if (!TextUtils.isEmpty(musicBean.title)) {
            name_text.setText(musicBean.title);
        } else {
            name_text.setText("");
        }
        // The price text is always set but shown only when the price is above zero, e.g. 8 shows
        // "8约豆".
        yuedou_text.setText(musicBean.price + "约豆");
        yuedou_text.setVisibility(musicBean.price > 0 ? View.VISIBLE : View.GONE);
        // PFNumberFormat.getShorNumber shortens the play count before the 播放 suffix is added.
        view_text.setText(PFNumberFormat.getShorNumber(musicBean.play_num) + "播放");
        InstrumentedDraweeView photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
        // The dimension is read in pixels and truncated to int, and the same value is used for
        // both width and height.
        int size = (int) getContext().getResources().getDimension(R.dimen.photo_banner_size_normal);
        if (musicBean.cover_url != null) {
            Uri uri = Uri.parse(musicBean.cover_url);
            // With at most one query parameter and no size yet, "size=WxH" is appended and written back
            // into the bean. For example, "...?id=5" becomes "...?id=5&size=300x300". The next bind then
            // sees the size parameter and does not append again.
            if (uri.getQueryParameterNames().size() <= 1 && !uri.getQueryParameterNames().contains("size")) {
                musicBean.cover_url = musicBean.cover_url + (uri.getQuery() == null ? "?" : "&") + "size=" + size + "x" + size;
            }
            // Loads the URL after any rewrite, so the first bind and later binds request the same
            // address.
            PFFrescoUtils.loadImageWithUrl(musicBean.cover_url, photo);
        } else {
            // Concatenating with an empty string sends the numeric attachment id as text.
            PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.img + "", photo, getContext());
        }
    }
}
