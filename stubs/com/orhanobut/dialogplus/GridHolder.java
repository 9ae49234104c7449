/* Stand-in for the DialogPlus library (com.orhanobut:dialogplus): the served 1.11 lacks DialogPlus.Builder/Gravity.
   Only the members the app calls; written from the app's calls. */
package com.orhanobut.dialogplus;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

/** Shows the items in a grid with the given number of columns. */
public class GridHolder implements Holder {
    private final int columnNumber;

    public GridHolder(int columnNumber) {
        this.columnNumber = columnNumber;
    }

    @Override
    public View createView(Context context, BaseAdapter adapter, AdapterView.OnItemClickListener listener) {
        GridView gridView = new GridView(context);
        gridView.setNumColumns(Math.max(1, columnNumber));
        gridView.setGravity(Gravity.CENTER);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(listener);
        return gridView;
    }
}
