/*
 * Callback for scroll position changes, with one overload each for CourseScrollView and
 * VerticalScrollView.
 */
package com.jalritec.common;

public interface ScrollViewListener {

    void onScrollChanged(CourseScrollView scrollView,
                         int x, int y, int oldx, int oldy);

	void onScrollChanged(VerticalScrollView scrollView, int l, int t, int oldl, int oldt);
}
