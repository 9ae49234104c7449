package com.jalritec.common;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * LinearLayoutManager that measures every item, so a RecyclerView nested in a list row or a
 * scroll view gets the size of its whole content (all rows of a vertical list, the full width
 * of a horizontal one) instead of one screen. Meant for short lists.
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    private final int[] mMeasuredDimension = new int[2];

    private final Rect mDecorInsets = new Rect();

    public FullyLinearLayoutManager(Context context) {
        super(context);
        setAutoMeasureEnabled(false);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
                          int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        boolean horizontal = getOrientation() == HORIZONTAL;

        // Along the list items get all the room they want; across it they get the parent's.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int itemWidthSpec = horizontal ? unspecified : widthSpec;
        int itemHeightSpec = horizontal ? heightSpec : unspecified;

        int width = 0;
        int height = 0;
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (!measureItem(recycler, i, itemWidthSpec, itemHeightSpec, mMeasuredDimension)) {
                break;
            }
            if (horizontal) {
                width += mMeasuredDimension[0];
                height = Math.max(height, mMeasuredDimension[1]);
            } else {
                width = Math.max(width, mMeasuredDimension[0]);
                height += mMeasuredDimension[1];
            }
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolve(width, widthMode, widthSize),
                resolve(height, heightMode, heightSize));
    }

    private static int resolve(int wanted, int mode, int size) {
        if (mode == View.MeasureSpec.EXACTLY) {
            return size;
        }
        if (mode == View.MeasureSpec.AT_MOST) {
            return Math.min(wanted, size);
        }
        return wanted;
    }

    /** Measures item position with its margins and decorations; false if it cannot be had. */
    private boolean measureItem(RecyclerView.Recycler recycler, int position, int widthSpec,
                                int heightSpec, int[] measuredDimension) {
        View view;
        try {
            view = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            // The adapter changed since the last layout; the next layout measures again.
            return false;
        }
        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
        calculateItemDecorationsForChild(view, mDecorInsets);
        int horizontalExtra = getPaddingLeft() + getPaddingRight() + p.leftMargin + p.rightMargin
                + mDecorInsets.left + mDecorInsets.right;
        int verticalExtra = getPaddingTop() + getPaddingBottom() + p.topMargin + p.bottomMargin
                + mDecorInsets.top + mDecorInsets.bottom;
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, horizontalExtra, p.width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, verticalExtra, p.height);
        view.measure(childWidthSpec, childHeightSpec);
        measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin
                + mDecorInsets.left + mDecorInsets.right;
        measuredDimension[1] = view.getMeasuredHeight() + p.topMargin + p.bottomMargin
                + mDecorInsets.top + mDecorInsets.bottom;
        recycler.recycleView(view);
        return true;
    }
}
