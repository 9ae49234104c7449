/* Stand-in for PullToRefreshMenuListView, the app's own addition to the pull-to-refresh library
   (com.handmark.pulltorefresh.library): not in the served apklib. Only the members the app calls;
   written from the app's calls, on top of the served PullToRefreshAdapterViewBase. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baoyz.swipemenulistview.SwipeMenuListView;

/** Pull-to-refresh around a SwipeMenuListView. */
public class PullToRefreshMenuListView extends PullToRefreshAdapterViewBase<SwipeMenuListView> {

    public PullToRefreshMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected SwipeMenuListView createRefreshableView(Context context, AttributeSet attrs) {
        SwipeMenuListView listView = new SwipeMenuListView(context, attrs);
        listView.setId(android.R.id.list);
        return listView;
    }

    /** Like PullToRefreshListView, the list's first row is the (hidden) loading header. */
    @Override
    protected void handleStyledAttributes(TypedArray a) {
        super.handleStyledAttributes(a);
        getRefreshableView().addHeaderView(new FrameLayout(getContext()), null, false);
    }
}
