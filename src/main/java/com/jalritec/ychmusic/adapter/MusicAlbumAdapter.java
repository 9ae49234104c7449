/*
 * Binds each MusicBean to an album row: the cover image, the title, the owner's nickname as
 * subtitle, and a price badge. CommonAdapter supplies the layout and the holder, and calls
 * setViewInfo for each row.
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

public class MusicAlbumAdapter extends CommonAdapter<MusicBean> {

    public MusicAlbumAdapter(Context mContext, List<MusicBean> mDataList) {
        super(mContext, mDataList, R.layout.item_ablum_item);
    }

    @Override
    protected void setViewInfo(ViewHolder holder, final MusicBean musicBean,
            int position) {
        InstrumentedDraweeView photo = (InstrumentedDraweeView) holder
                .findViewById(R.id.photo);
        TextView title = (TextView) holder.findViewById(R.id.topic_name);
        TextView topic_sub = (TextView) holder.findViewById(R.id.topic_sub);




        TextView yuedou_text = (TextView) holder.findViewById(R.id.num_yuedou);
        // musicBean.user is dereferenced without a check, so every bean needs a non-null user.
        topic_sub.setText(musicBean.user.nickname);
        title.setText(musicBean.title);
        // Concatenating with an empty string turns a null img_url into the text "null" instead of
        // passing null.
        PFFrescoUtils.loadIconImageWithUrl(""+musicBean.img_url,photo,getContext());
        // A positive price shows the amount with the 约豆 suffix on a yellow badge, e.g. 5 gives
        // "5约豆". Zero or less shows 免费 on a green badge.
        yuedou_text.setText(musicBean.price>0?musicBean.price+"约豆":"免费");
        yuedou_text.setBackgroundResource(musicBean.price>0?R.drawable.yellow_corner:R.drawable.green_corner);
    }
}
