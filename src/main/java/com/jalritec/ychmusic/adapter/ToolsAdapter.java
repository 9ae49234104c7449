/*
 * Shows a list of strings in item_popup rows, writing each string into the row's title text view.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ViewHolder;

import java.util.List;

public class ToolsAdapter extends CommonAdapter<String> {

    public ToolsAdapter(Context mContext, List<String> mDataList) {
        super(mContext, mDataList, R.layout.item_popup);
    }

    /**
     * The item string is written as-is into the row's title view.
     */
    @Override
    protected void setViewInfo(ViewHolder holder, String item, int position) {
        TextView textView = (TextView) holder.findViewById(R.id.title);
        textView.setText(item);
    }
}
