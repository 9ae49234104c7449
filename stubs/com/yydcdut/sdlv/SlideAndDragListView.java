/* Stand-in for the SlideAndDragListView library (com.yydcdut.sdlv): not served at the version this app needs.
   Only the members the app calls; written from the app's calls. */
package com.yydcdut.sdlv;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * A DragListView whose rows slide left to show the menu's buttons; a long press starts moving the
 * item. A menu click's return value: 1 closes the row, 2 closes it and reports the item deleted.
 */
public class SlideAndDragListView extends DragListView {

    public interface OnSlideListener {
        void onSlideOpen(View view, View parentView, int position, int direction);

        void onSlideClose(View view, View parentView, int position, int direction);
    }

    public interface OnMenuItemClickListener {
        int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction);
    }

    public interface OnItemDeleteListener {
        void onItemDelete(View view, int position);
    }

    public interface OnListItemLongClickListener {
        void onListItemLongClick(View view, int position);
    }

    private static final int ACTION_SCROLL_BACK = 1;
    private static final int ACTION_DELETE = 2;

    private Menu menu;
    private OnSlideListener slideListener;
    private OnMenuItemClickListener menuItemClickListener;
    private OnItemDeleteListener itemDeleteListener;
    private OnListItemLongClickListener longClickListener;
    private final int touchSlop;
    private Row touchRow;
    private Row openRow;
    private float downX;
    private float downY;
    private int downOffset;
    private boolean sliding;
    private boolean swallowing;

    public SlideAndDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        super.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (sliding || openRow != null) {
                    return false;
                }
                int dataPosition = position - getHeaderViewsCount();
                if (longClickListener != null) {
                    longClickListener.onListItemLongClick(view, dataPosition);
                }
                startDrag(dataPosition);
                return true;
            }
        });
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public void setOnSlideListener(OnSlideListener listener) {
        this.slideListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        this.itemDeleteListener = listener;
    }

    public void setOnListItemLongClickListener(OnListItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new SlideAdapter(adapter));
    }

    private Row rowAt(int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Row && y >= child.getTop() && y < child.getBottom()) {
                return (Row) child;
            }
        }
        return null;
    }

    private void close(Row row) {
        boolean wasOpen = openRow == row;
        row.setOffset(0);
        if (wasOpen) {
            openRow = null;
        }
        if (wasOpen && slideListener != null) {
            slideListener.onSlideClose(row, this, row.position, MenuItem.DIRECTION_RIGHT);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getDragPosition() != INVALID_POSITION) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                sliding = false;
                swallowing = false;
                touchRow = rowAt((int) downY);
                if (openRow != null && (openRow != touchRow || downX < openRow.getWidth() - openRow.offset)) {
                    // A touch outside the open menu only closes it.
                    close(openRow);
                    swallowing = true;
                    return true;
                }
                downOffset = touchRow != null ? touchRow.offset : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (swallowing) {
                    return true;
                }
                float dx = ev.getX() - downX;
                if (!sliding && touchRow != null && touchRow.menuWidth > 0 && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    sliding = true;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (sliding) {
                    touchRow.setOffset((int) (downOffset - dx));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swallowing) {
                    swallowing = false;
                    return true;
                }
                if (sliding) {
                    sliding = false;
                    // On release the row jumps straight to fully open or fully shut (open once
                    // past half the menu's width), with no animation; the library scrolls the row
                    // there.
                    if (touchRow.offset > touchRow.menuWidth / 2) {
                        touchRow.setOffset(touchRow.menuWidth);
                        if (openRow != touchRow && slideListener != null) {
                            slideListener.onSlideOpen(touchRow, this, touchRow.position, MenuItem.DIRECTION_RIGHT);
                        }
                        openRow = touchRow;
                    } else {
                        close(touchRow);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void onMenuClick(Row row, View button, int index) {
        MenuItem item = menu.items.get(index);
        int action = menuItemClickListener == null ? 0
                : menuItemClickListener.onMenuItemClick(button, row.position, index, item.direction);
        if (action == ACTION_SCROLL_BACK || action == ACTION_DELETE) {
            close(row);
        }
        if (action == ACTION_DELETE && itemDeleteListener != null) {
            itemDeleteListener.onItemDelete(row.content, row.position);
        }
    }

    /** One list row: the app's item view on top, the menu buttons laid out to its right. */
    private final class Row extends ViewGroup {
        final LinearLayout menuView;
        final int menuWidth;
        View content;
        int position;
        int offset;

        Row(Context context) {
            super(context);
            menuView = new LinearLayout(context);
            int width = 0;
            // Every row gets this one menu whatever its item's view type, and each button goes on
            // the right whatever its direction; the library can choose a menu per view type and
            // can also put buttons on the row's left side.
            if (menu != null) {
                for (int i = 0; i < menu.items.size(); i++) {
                    MenuItem item = menu.items.get(i);
                    menuView.addView(createButton(context, item, i),
                            new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
                    width += item.width;
                }
            }
            menuWidth = width;
            addView(menuView);
        }

        private View createButton(Context context, MenuItem item, final int index) {
            TextView button = new TextView(context);
            button.setGravity(Gravity.CENTER);
            button.setBackground(item.background);
            button.setText(item.text);
            button.setTextColor(item.textColor);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuClick(Row.this, v, index);
                }
            });
            return button;
        }

        void bind(View newContent, int position) {
            this.position = position;
            if (newContent != content) {
                if (content != null) {
                    removeView(content);
                }
                if (newContent.getParent() instanceof ViewGroup) {
                    ((ViewGroup) newContent.getParent()).removeView(newContent);
                }
                content = newContent;
                addView(content);
            }
            if (openRow == this) {
                openRow = null;
            }
            offset = 0;
            setAlpha(position == getDragPosition() ? 0.5f : 1f);
        }

        void setOffset(int value) {
            offset = Math.max(0, Math.min(menuWidth, value));
            place();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            int heightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            int height = content.getMeasuredHeight();
            menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            place();
        }

        private void place() {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            content.layout(-offset, 0, width - offset, height);
            menuView.layout(width - offset, 0, width - offset + menuWidth, height);
        }
    }

    /** Wraps the app's adapter so that each item view sits in a Row with the menu. */
    private final class SlideAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        SlideAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
            row.bind(adapter.getView(position, row.content, parent), position);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
