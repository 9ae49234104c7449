package com.jalritec.common;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * GridLayoutManager whose RecyclerView, nested in a scrolling parent, takes the size of all its
 * rows (the support library's own measuring of wrap_content content) instead of one screen.
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        setAutoMeasureEnabled(true);
    }
}
