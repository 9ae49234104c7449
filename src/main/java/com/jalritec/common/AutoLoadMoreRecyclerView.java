package com.jalritec.common;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

/**
 * RecyclerView that asks its OnLoadMoreListener for the next page when the user scrolls down to
 * the last item. One request runs at a time: after loadMore() the list waits until the caller
 * reports the result with notifyMoreLoaded() (more pages may follow) or notifyAllLoaded() (no
 * further pages; a later notifyMoreLoaded(), e.g. after a refresh, turns load-more on again).
 * The setAuto* methods return this, so the list can be set up in one chain.
 */
public class AutoLoadMoreRecyclerView extends RecyclerView {

    /** Called when the user has scrolled to the end of the list. */
    public interface OnLoadMoreListener {
        void loadMore();
    }

    private OnLoadMoreListener mLoadMoreListener;

    /** True from loadMore() until the caller reports the page with a notify method. */
    private boolean mLoadingMore;

    /** False after notifyAllLoaded(): the end of the data has been reached. */
    private boolean mHasMore = true;

    public AutoLoadMoreRecyclerView(Context context) {
        super(context);
        init();
    }

    public AutoLoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoLoadMoreRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only a scroll towards the end counts. Layout passes report (0, 0) and the
                // caller's own scrollToPosition to the footer must not start another load.
                if (dy > 0) {
                    checkLoadMore();
                }
            }
        });
    }

    public AutoLoadMoreRecyclerView setAutoLayoutManager(LayoutManager layoutManager) {
        setLayoutManager(layoutManager);
        return this;
    }

    public AutoLoadMoreRecyclerView setAutoHasFixedSize(boolean hasFixedSize) {
        setHasFixedSize(hasFixedSize);
        return this;
    }

    public AutoLoadMoreRecyclerView setAutoItemAnimator(ItemAnimator animator) {
        setItemAnimator(animator);
        return this;
    }

    public AutoLoadMoreRecyclerView addAutoItemDecoration(ItemDecoration decoration) {
        addItemDecoration(decoration);
        return this;
    }

    public AutoLoadMoreRecyclerView setAutoAdapter(Adapter adapter) {
        setAdapter(adapter);
        return this;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    /** The requested page arrived (or failed): loading may continue when the end is reached. */
    public void notifyMoreLoaded() {
        mLoadingMore = false;
        mHasMore = true;
    }

    /** There is nothing more to load: scrolling to the end no longer calls loadMore(). */
    public void notifyAllLoaded() {
        mLoadingMore = false;
        mHasMore = false;
    }

    private void checkLoadMore() {
        if (mLoadMoreListener == null || mLoadingMore || !mHasMore) {
            return;
        }
        Adapter adapter = getAdapter();
        LayoutManager layoutManager = getLayoutManager();
        if (adapter == null || layoutManager == null) {
            return;
        }
        int itemCount = adapter.getItemCount();
        if (itemCount == 0) {
            return;
        }
        if (findLastVisiblePosition(layoutManager) >= itemCount - 1) {
            mLoadingMore = true;
            mLoadMoreListener.loadMore();
        }
    }

    private int findLastVisiblePosition(LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            // GridLayoutManager is a LinearLayoutManager too.
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] last = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            int max = NO_POSITION;
            for (int position : last) {
                max = Math.max(max, position);
            }
            return max;
        }
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return NO_POSITION;
        }
        return layoutManager.getPosition(layoutManager.getChildAt(childCount - 1));
    }
}
