/*
 * Extends ScrollView to pass each scroll change, new and old offsets, to at most one
 * ScrollViewListener, set through setScrollViewListener.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A ScrollView that reports each scroll change to its ScrollViewListener. */
public class VerticalScrollView extends ScrollView {
    private ScrollViewListener scrollViewListener;

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // super runs first so the view handles its own scroll before the listener hears of it;
        // with no listener set, nothing more happens.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
