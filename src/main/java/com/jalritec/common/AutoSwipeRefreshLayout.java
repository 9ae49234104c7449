package com.jalritec.common;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * SwipeRefreshLayout that can start a refresh from code. SwipeRefreshLayout.setRefreshing(true)
 * only shows the spinner; autoRefresh() shows it and also runs the refresh listener, as a pull by
 * the user would, so a list's first load and later reloads go through the same listener.
 */
public class AutoSwipeRefreshLayout extends SwipeRefreshLayout {

    private OnRefreshListener mRefreshListener;

    public AutoSwipeRefreshLayout(Context context) {
        super(context);
    }

    public AutoSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        // The parent keeps its listener private, so a copy is kept here for autoRefresh.
        mRefreshListener = listener;
        super.setOnRefreshListener(listener);
    }

    /**
     * Shows the refresh spinner and runs the refresh listener at once; a screen that asks before
     * it has set its listener gets it run on the next turn of the message loop, once the spinner
     * shows. The caller stops the spinner with setRefreshing(false) when its load ends, as after
     * a pull.
     */
    public void autoRefresh() {
        setRefreshing(true);
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mRefreshListener != null && isRefreshing()) {
                        mRefreshListener.onRefresh();
                    }
                }
            });
        }
    }
}
