/*
 * Shows each string of the list as the coin text of a chat_coin_item row.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ViewHolder;

import java.util.List;

public class ChatDashangAdapter extends CommonAdapter<String>{

    public ChatDashangAdapter(Context mContext, List<String> mDataList) {
        super(mContext, mDataList, R.layout.chat_coin_item);
    }

    @Override
    protected void setViewInfo(ViewHolder holder, String s, int position) {
        TextView coin_text = (TextView) holder.findViewById(R.id.coin);
        TextView unit = (TextView) holder.findViewById(R.id.unit);

        coin_text.setText(s);
        // The unit label is cleared on every bind, so a reused row never keeps earlier unit text.
        unit.setText("");
    }
}
