/* Stand-in for the SlideAndDragListView library (com.yydcdut.sdlv): not served at the version this app needs.
   Only the members the app calls; written from the app's calls. */
package com.yydcdut.sdlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.Collections;
import java.util.List;

/**
 * A ListView whose items can be moved: once a drag has started, the dragged item follows the finger
 * through the data list (the app's own list, whose order changes) until the finger is lifted.
 */
public class DragListView extends ListView {

    public interface OnDragListener {
        void onDragViewStart(int startPosition);

        void onDragViewMoving(int currentPosition);

        void onDragViewDown(int finalPosition);
    }

    private OnDragListener dragListener;
    private List<?> dataList;
    private int dragPosition = INVALID_POSITION;
    private boolean cancelSent;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDragListener(OnDragListener listener, List<?> dataList) {
        this.dragListener = listener;
        this.dataList = dataList;
    }

    int getDragPosition() {
        return dragPosition;
    }

    /** Starts moving the item at this position (of the data list); true if a drag started. */
    boolean startDrag(int position) {
        if (dragListener == null || dataList == null || position < 0 || position >= dataList.size()) {
            return false;
        }
        dragPosition = position;
        cancelSent = false;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        dragListener.onDragViewStart(position);
        notifyData();
        return true;
    }

    private void notifyData() {
        ListAdapter adapter = getAdapter();
        while (adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.dispatchTouchEvent(ev);
        }
        if (!cancelSent) {
            // The list itself no longer follows this gesture.
            cancelSent = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int target = pointToPosition((int) ev.getX(), (int) ev.getY()) - getHeaderViewsCount();
                if (target >= 0 && target < dataList.size() && target != dragPosition) {
                    while (dragPosition < target) {
                        Collections.swap(dataList, dragPosition, ++dragPosition);
                    }
                    while (dragPosition > target) {
                        Collections.swap(dataList, dragPosition, --dragPosition);
                    }
                    notifyData();
                    dragListener.onDragViewMoving(dragPosition);
                }
                int edge = getHeight() / 8;
                if (ev.getY() < edge) {
                    smoothScrollBy(-edge / 2, 50);
                } else if (ev.getY() > getHeight() - edge) {
                    smoothScrollBy(edge / 2, 50);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int finalPosition = dragPosition;
                dragPosition = INVALID_POSITION;
                notifyData();
                dragListener.onDragViewDown(finalPosition);
                break;
            default:
                break;
        }
        return true;
    }
}
