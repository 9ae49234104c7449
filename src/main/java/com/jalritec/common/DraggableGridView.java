package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Lays its children out in a grid of equal square cells, row by row, as many columns as fit, and
 * lets the user rearrange them: a long press picks a child up, it follows the finger, and where it
 * is dropped it takes that cell's place; the OnRearrangeListener then hears the old and new index.
 * A tap on a child goes to the OnItemClickListener with the child's index.
 *
 * With edit set, or when it handles its own clicks, the last child is a fixed trailing button (e.g.
 * "add"): it is not dragged, nothing is dropped on or after it, and a tap on it goes to the
 * OnClickListener. A child that handles its own clicks is never dragged. setLongClickable(false)
 * turns dragging off.
 */
public class DraggableGridView extends ViewGroup {

    /** The last child is a fixed trailing button rather than an item. */
    public boolean edit;

    private OnRearrangeListener onRearrangeListener;
    private AdapterView.OnItemClickListener onItemClickListener;
    private OnClickListener onClickListener;

    private final int spacing;
    private final int defaultCellSize;
    private final int touchSlop;
    private int cellSize;
    private int columns = 1;

    private float downX;
    private float downY;
    private boolean moved;
    private int touchedIndex = -1;
    /** index of the child being dragged, -1 while none is */
    private int draggedIndex = -1;

    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            if (touchedIndex >= 0 && isDraggable(touchedIndex)) {
                draggedIndex = touchedIndex;
                View child = getChildAt(draggedIndex);
                child.setScaleX(1.1f);
                child.setScaleY(1.1f);
                child.setAlpha(0.8f);
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
            }
        }
    };

    public DraggableGridView(Context context) {
        this(context, null);
    }

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        spacing = (int) (5 * density);
        defaultCellSize = (int) (64 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // items can be dragged unless a caller turns long presses off
        setLongClickable(true);
        // the dragged child is drawn last, above the others
        setChildrenDrawingOrderEnabled(true);
    }

    public void setOnRearrangeListener(OnRearrangeListener listener) {
        onRearrangeListener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** Receives taps on the fixed trailing button (see edit). */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    // ---- layout ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        // the cell is as big as the biggest child asks to be
        int biggest = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            LayoutParams lp = child.getLayoutParams();
            int w = lp != null && lp.width > 0 ? lp.width : child.getMeasuredWidth();
            int h = lp != null && lp.height > 0 ? lp.height : child.getMeasuredHeight();
            biggest = Math.max(biggest, Math.max(w, h));
        }
        cellSize = biggest > 0 ? biggest : defaultCellSize;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int inner;
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            inner = Math.max(1, count) * (cellSize + spacing) - spacing;
        } else {
            inner = widthSize - getPaddingLeft() - getPaddingRight();
        }
        columns = Math.max(1, (inner + spacing) / (cellSize + spacing));
        // a cell never gets wider than the row
        if (cellSize > inner && inner > 0) {
            cellSize = inner;
        }
        int cellSpec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        int rows = (count + columns - 1) / columns;
        int height = getPaddingTop() + getPaddingBottom() + Math.max(0, rows * (cellSize + spacing) - spacing);
        int width = widthMode == MeasureSpec.UNSPECIFIED
                ? inner + getPaddingLeft() + getPaddingRight() : widthSize;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int left = cellLeft(i);
            int top = cellTop(i);
            getChildAt(i).layout(left, top, left + cellSize, top + cellSize);
        }
    }

    private int cellLeft(int index) {
        return getPaddingLeft() + (index % columns) * (cellSize + spacing);
    }

    private int cellTop(int index) {
        return getPaddingTop() + (index / columns) * (cellSize + spacing);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        if (draggedIndex < 0 || draggedIndex >= childCount) {
            return i;
        }
        if (i == childCount - 1) {
            return draggedIndex;
        }
        return i >= draggedIndex ? i + 1 : i;
    }

    // ---- touch: tap, long press, drag, drop ----

    /** The index of the child whose cell holds the point, or -1. */
    private int indexAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            int left = cellLeft(i);
            int top = cellTop(i);
            if (x >= left && x < left + cellSize && y >= top && y < top + cellSize) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the last child that items may be dropped on (the fixed button excluded). */
    private int lastItemIndex() {
        int last = getChildCount() - 1;
        return isFixed(last) ? last - 1 : last;
    }

    /** The last child when it is a button: edit says so, or it handles its own clicks. */
    private boolean isFixed(int index) {
        if (index < 0 || index != getChildCount() - 1) {
            return false;
        }
        return edit || getChildAt(index).hasOnClickListeners();
    }

    private boolean isDraggable(int index) {
        if (index < 0 || index >= getChildCount() || isFixed(index) || !isLongClickable()) {
            return false;
        }
        return !getChildAt(index).hasOnClickListeners();
    }

    /** The cell nearest to the point, limited to the cells items may be dropped on. */
    private int dropIndexAt(float x, float y) {
        int col = (int) ((x - getPaddingLeft()) / (cellSize + spacing));
        int row = (int) ((y - getPaddingTop()) / (cellSize + spacing));
        col = Math.max(0, Math.min(columns - 1, col));
        row = Math.max(0, row);
        int index = row * columns + col;
        return Math.max(0, Math.min(lastItemIndex(), index));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                touchedIndex = indexAt(x, y);
                if (isDraggable(touchedIndex)) {
                    postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedIndex >= 0) {
                    View child = getChildAt(draggedIndex);
                    child.setTranslationX(x - downX);
                    child.setTranslationY(y - downY);
                } else if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                    moved = true;
                    removeCallbacks(startDrag);
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(startDrag);
                if (draggedIndex >= 0) {
                    drop(dropIndexAt(x, y));
                } else if (!moved) {
                    tap(touchedIndex);
                }
                touchedIndex = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startDrag);
                if (draggedIndex >= 0) {
                    drop(draggedIndex);
                }
                touchedIndex = -1;
                return true;
            default:
                return true;
        }
    }

    private void tap(int index) {
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        View child = getChildAt(index);
        if (isFixed(index)) {
            if (onClickListener != null) {
                onClickListener.onClick(child);
            }
        } else if (onItemClickListener != null) {
            onItemClickListener.onItemClick(null, child, index, index);
        }
    }

    /** Puts the dragged child down at the given index and tells the listener if it moved. */
    private void drop(int newIndex) {
        int oldIndex = draggedIndex;
        draggedIndex = -1;
        View child = getChildAt(oldIndex);
        child.setTranslationX(0);
        child.setTranslationY(0);
        child.setScaleX(1f);
        child.setScaleY(1f);
        child.setAlpha(1f);
        if (newIndex != oldIndex) {
            removeViewAt(oldIndex);
            addView(child, newIndex);
            if (onRearrangeListener != null) {
                onRearrangeListener.onRearrange(oldIndex, newIndex);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(startDrag);
        super.onDetachedFromWindow();
    }
}
