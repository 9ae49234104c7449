/*
 * Lays out every adapter row as a child, stacked from top to bottom at the view's full width, and
 * keeps a selected index. setAdapter builds all rows at once with no recycling. It tags each row
 * with its index as a string, then resets the selection to the first row, or to INVALID_POSITION
 * when the adapter is empty.
 */
package com.jalritec.ui.wheel.widget;

import android.content.Context;
import android.view.View;
import android.widget.SpinnerAdapter;

/**
 * A wheel of rows stacked top to bottom, one of them selected. Each row's tag is its index.
 */
public class WheelView extends TosGallery {

    private SpinnerAdapter mAdapter;
    private int mSelected = INVALID_POSITION;

    public WheelView(Context context) {
        super(context);
    }

    @Override
    public SpinnerAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        mAdapter = adapter;
        removeAllViewsInLayout();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, this);
            row.setTag(String.valueOf(i));
            addViewInLayout(row, i, row.getLayoutParams(), true);
        }
        // setSelection only records the index; it neither scrolls nor notifies a listener.
        setSelection(getChildCount() > 0 ? 0 : INVALID_POSITION);
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return mSelected == INVALID_POSITION ? null : getChildAt(mSelected);
    }

    @Override
    public int getSelectedItemPosition() {
        return mSelected;
    }

    @Override
    public void setSelection(int position) {
        mSelected = position;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rows are measured with an unspecified height so each takes its natural height, which
        // onLayout then stacks.
        measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            // Rows are placed from y = 0 with no scroll offset. For example, rows 40 and 50 px
            // high span 0–40 and 40–90.
            row.layout(0, y, right - left, y + row.getMeasuredHeight());
            y += row.getMeasuredHeight();
        }
    }
}
