/*
 * Binds the newest MusicBean items into grid cells with a type badge, cover, paid marker, a title
 * bar that is hidden when there is no title, and a VIP icon image chosen by teacher status. The
 * cover URL gets a square size parameter once, and the result is saved back into img_url. Beans
 * without an img_url fall back to the img attachment id.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ViewHolder;

import java.util.List;

public class MusicNewsAdapter extends CommonAdapter<MusicBean> {


    public MusicNewsAdapter(Context mContext, List<MusicBean> mDataList) {
        super(mContext, mDataList, R.layout.music_grid_item);
    }

    @Override
    protected void setViewInfo(ViewHolder convertView, MusicBean musicBean, int position) {
        ImageView status = (ImageView) convertView.findViewById(R.id.status);
        ImageView price = (ImageView) convertView.findViewById(R.id.price);
        status.setImageResource(musicBean.video > 0 ? R.drawable.icon_shouye_shipin_2 : R.drawable.icon_shouye_yinpin_2);
        InstrumentedDraweeView photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
        // The dimension is read in pixels and truncated to int, and it sets both sides of the
        // requested size.
        int size = (int) getContext().getResources().getDimension(R.dimen.photo_vactor_size_normal);
        // With at most one query parameter and no size parameter, "size=WxH" is appended (after '?'
        // or '&') and stored back in img_url. Later binds see the size parameter and leave the URL
        // alone. For example, a 200 px size adds "size=200x200".
        if (!TextUtils.isEmpty(musicBean.img_url)) {
            Uri uri = Uri.parse(musicBean.img_url);
            if (uri.getQueryParameterNames().size() <= 1 && uri.getQueryParameter("size") == null) {
                musicBean.img_url = musicBean.img_url + (uri.getQuery() == null ? "?" : "&") + "size=" + size + "x" + size;
            }
            PFFrescoUtils.loadImageWithUrl(musicBean.img_url, photo);
        } else {
            PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.img + "", photo, getContext());
        }
        // The paid marker is an icon with no amount, shown only for a price above zero.
        price.setVisibility(musicBean.price > 0 ? View.VISIBLE : View.GONE);
        ImageView icon_vip = (ImageView) convertView.findViewById(R.id.icon_vip);
        EmojiTextView textView = (EmojiTextView) convertView.findViewById(R.id.name);
        View layout = convertView.findViewById(R.id.name_layout);
        // An empty title hides the whole name_layout bar, not only the text. The text is also
        // cleared.
        if (!TextUtils.isEmpty(musicBean.title)) {
            textView.setText(musicBean.title);
            layout.setVisibility(View.VISIBLE);
        } else {
            textView.setText("");
            layout.setVisibility(View.GONE);
        }
        // Uses icon_v_2 when is_teacher equals 1 and icon_v_1 for anything else. user must be
        // non-null, and a non-numeric is_teacher throws NumberFormatException.
        if (!TextUtils.isEmpty(musicBean.user.is_teacher) && Integer.valueOf(musicBean.user.is_teacher) == 1) {
            icon_vip.setImageResource(R.drawable.icon_v_2);
        } else {
            icon_vip.setImageResource(R.drawable.icon_v_1);
        }
        icon_vip.setVisibility(View.GONE);
    }
}
