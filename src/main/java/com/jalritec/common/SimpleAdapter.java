/*
 * Gives a menu its rows: getCount and getItem follow the names array, while getView inflates a
 * grid or list row layout as isGrid says, reuses convertView and fills the icon and text by
 * position.
 */
package com.jalritec.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

/**
 * Items of a DialogPlus menu: an icon and a name each, laid out for a grid or a list.
 */
public class SimpleAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final boolean isGrid;
    /**
     * May be null or shorter than names; rows with no icon hide the icon view.
     */
    private final int[] icons;
    private final String[] names;

    public SimpleAdapter(Context context, boolean isGrid, int[] icons, String[] names) {
        this.inflater = LayoutInflater.from(context);
        this.isGrid = isGrid;
        this.icons = icons;
        this.names = names;
    }

    @Override
    public int getCount() {
        // The names array alone sets the row count, so icons past names.length are never shown.
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // isGrid is fixed for the adapter, so a recycled view already has the right layout and
            // only needs its data refilled.
            view = inflater.inflate(isGrid ? R.layout.simple_grid_item : R.layout.simple_list_item, parent, false);
        }
        ImageView icon = (ImageView) view.findViewById(R.id.simple_item_icon);
        if (icons != null && position < icons.length) {
            icon.setImageResource(icons[position]);
            icon.setVisibility(View.VISIBLE);
        } else {
            // Hiding the icon here also clears an icon left on a reused row from another position.
            icon.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.simple_item_text)).setText(names[position]);
        return view;
    }
}
