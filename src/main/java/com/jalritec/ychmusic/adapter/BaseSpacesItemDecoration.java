package com.jalritec.ychmusic.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves space pixels of gap below every row of a list.
 */
public class BaseSpacesItemDecoration extends RecyclerView.ItemDecoration {

    protected final int space;

    public BaseSpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = space;
    }
}
