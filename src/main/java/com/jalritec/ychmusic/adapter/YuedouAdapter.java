/*
 * Shows a list of price strings with a single selected entry, through CommonAdapter and its shared
 * ViewHolder. On each bind the row matching selectedIndex is marked selected and disabled. The
 * price shows with a yen sign, or as a fixed free label when it is exactly "0", while the icon is
 * hidden and the unit text is cleared.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ViewHolder;

import java.util.List;

/**
 * 约豆适配器
 */
public class YuedouAdapter extends CommonAdapter<String> {

    /**
     * Starts at 0, so the first entry is selected until a caller changes it.
     */
    private int selectedIndex = 0;

    public YuedouAdapter(Context mContext, List<String> mDataList) {
        super(mContext, mDataList, R.layout.yuedou_item);
    }

    @Override
    protected void setViewInfo(ViewHolder holder, String s, int position) {
        TextView price = (TextView) holder.findViewById(R.id.coin);
        TextView unit = (TextView) holder.findViewById(R.id.unit);
        ImageView ivCoverTop = (ImageView) holder.findViewById(R.id.icon);
        ivCoverTop.setVisibility(View.GONE);
        // The selected row is set both selected and disabled, and every other row gets the
        // opposite, which also resets state on recycled views.
        holder.getConvertView().setSelected(position == selectedIndex);
        holder.getConvertView().setEnabled(position != selectedIndex);
        price.setText("￥" + s);
        // Only the exact string "0" (letter case ignored) is swapped for the free label; "0.0"
        // still shows "￥0.0".
        if (s.equalsIgnoreCase("0")) {
            price.setText("免费");
        }
        unit.setText("");
    }

    public void setSelectedIndex(int selectedIndex) {
        // Only stores the index; rows show the new selection once they are bound again.
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getCurrentPrice() {
        // Returns a price only for an index above 0: index 2 gives mDataList.get(2), and index 0
        // gives null.
        return getSelectedIndex() > 0 ? mDataList.get(getSelectedIndex()) : null;
    }
}
