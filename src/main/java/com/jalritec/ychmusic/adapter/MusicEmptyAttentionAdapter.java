/*
 * Renders each MusicBean as a card head with a badge, title, price, play count and cover. Below
 * that is an author strip with avatar, nickname, posting time, teacher marker and a follow button.
 * A follow tap passes the item's user_id to a listener registered through setListener, and the
 * listener is checked at tap time. The author fields are read without null checks, so every bean
 * needs a non-null user.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ViewHolder;

import java.util.List;

public class MusicEmptyAttentionAdapter extends CommonAdapter<MusicBean> {


    public MusicEmptyAttentionAdapter(Context mContext, List<MusicBean> mDataList) {
        super(mContext, mDataList, R.layout.music_list_card_head);
    }

    /**
     * May stay null. In that case follow taps do nothing.
     */
    MusicEmptyAttentionAdapterListener listener;

    public void setListener(MusicEmptyAttentionAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    protected void setViewInfo(ViewHolder convertView, final MusicBean musicBean, int position) {
        ImageView status = (ImageView) convertView.findViewById(R.id.status);
        TextView name_text = (TextView) convertView.findViewById(R.id.title);
        TextView view_text = (TextView) convertView.findViewById(R.id.num_view);
        TextView yuedou_text = (TextView) convertView.findViewById(R.id.num_yuedou);

        // The variant-1 badges select video when video is above zero and audio otherwise.
        status.setImageResource(musicBean.video > 0 ? R.drawable.icon_shouye_shipin_1 : R.drawable.icon_shouye_yinpin_1);
        if (!TextUtils.isEmpty(musicBean.title)) {
            name_text.setText(musicBean.title);
        } else {
            name_text.setText("");
        }
        // The price text is always set but shown only for positive prices, e.g. 3 shows "3约豆" and
        // 0 hides the view.
        yuedou_text.setText(musicBean.price + "约豆");
        yuedou_text.setVisibility(musicBean.price > 0 ? View.VISIBLE : View.GONE);
        // PFNumberFormat.getShorNumber shortens the play count before the 播放 suffix is added.
        view_text.setText(PFNumberFormat.getShorNumber(musicBean.play_num) + "播放");
        InstrumentedDraweeView photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
        int size = (int) getContext().getResources().getDimension(R.dimen.photo_banner_size_normal);
        // A non-null img_url is used first. Otherwise the numeric img id is sent as text and
        // loaded as an attachment.
        if (musicBean.img_url != null) {
            Uri uri = Uri.parse(musicBean.img_url);
            PFFrescoUtils.loadImageWithUrl(musicBean.img_url, photo);
        } else {
            PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.img + "", photo, getContext());
        }
        if (musicBean.img_width > 0 && musicBean.img_height > 0) {
            // The ratio is width over height with a floor of 0.67, which limits how tall the cover
            // gets. For example, 600 by 1200 gives 0.5, which is raised to 0.67, while 1200 by 600
            // stays 2.0. Unknown sizes use a square 1.0.
            photo.setAspectRatio(Math.max(musicBean.img_width * 1.0f / musicBean.img_height, 0.67f));
        } else {
            photo.setAspectRatio(1.0f);
        }
        InstrumentedDraweeView avatar = (InstrumentedDraweeView) convertView.findViewById(R.id.avatar);
        TextView name = (TextView) convertView.findViewById(R.id.topic_name);
        TextView sub = (TextView) convertView.findViewById(R.id.topic_sub);
        TextView pay_attention = (TextView) convertView.findViewById(R.id.pay_attention);
        ImageView user_icon = (ImageView) convertView.findViewById(R.id.user_icon);
        // The closure captures this row's bean, so each follow button reports the author of its
        // own card.
        pay_attention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPatatteion(musicBean.user_id);
                }
            }
        });

        name.setText(musicBean.user.nickname);
        sub.setText(PFDateFormat.getTime(musicBean.create_time));
        PFFrescoUtils.loadImageIconWithAttachmentId("" + musicBean.user.portrait, avatar, getContext());
        // is_teacher is a numeric string. The marker shows only for a value of 1, and a null or
        // empty value hides it. A non-numeric value throws NumberFormatException.
        if (!TextUtils.isEmpty(musicBean.user.is_teacher) && Integer.valueOf(musicBean.user.is_teacher) == 1) {
            user_icon.setVisibility(View.VISIBLE);
        } else {
            user_icon.setVisibility(View.GONE);
        }
    }

    public interface MusicEmptyAttentionAdapterListener {
        public void onPatatteion(int uid);
    }
}
