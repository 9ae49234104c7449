package com.jalritec.ychmusic.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Like BaseSpacesItemDecoration, but the first row (the list's header) gets no gap.
 */
public class BaseSpacesItemDecorationWithHeader extends BaseSpacesItemDecoration {

    public BaseSpacesItemDecorationWithHeader(int space) {
        super(space);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = parent.getChildAdapterPosition(view) == 0 ? 0 : space;
    }
}
