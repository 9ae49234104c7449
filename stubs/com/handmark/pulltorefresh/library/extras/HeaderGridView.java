/* Stand-in for HeaderGridView, the app's own addition to the pull-to-refresh library
   (com.handmark.pulltorefresh.library.extras): not in the served apklib. Only the members the app calls;
   written from the app's calls. */
package com.handmark.pulltorefresh.library.extras;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header rows above the items. Each header fills one whole row, that is getNumColumns()
 * adapter positions: the first shows the header at the grid's full width, the rest stay empty.
 */
public class HeaderGridView extends GridView {
    private final List<View> headers = new ArrayList<View>();
    private ListAdapter appAdapter;

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view) {
        headers.add(view);
        if (appAdapter != null) {
            super.setAdapter(new HeaderAdapter(appAdapter));
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        appAdapter = adapter;
        super.setAdapter(adapter == null ? null : new HeaderAdapter(adapter));
    }

    private int columns() {
        return Math.max(1, getNumColumns());
    }

    /** Holds a header; measured at the grid's full inner width even though it sits in one column. */
    private final class HeaderFrame extends FrameLayout {
        HeaderFrame(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            HeaderGridView grid = HeaderGridView.this;
            int width = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** The empty cells next to a header; as tall as the header's row. */
    private final class FillerView extends View {
        View header;

        FillerView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = header != null && header.getParent() != null
                    ? ((View) header.getParent()).getMeasuredHeight() : 0;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    private final class HeaderAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        private int headerSlots() {
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            return headerSlots() + adapter.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int slots = headerSlots();
            if (position >= slots) {
                return adapter.getView(position - slots, convertView, parent);
            }
            View header = headers.get(position / columns());
            if (position % columns() == 0) {
                HeaderFrame frame = new HeaderFrame(getContext());
                if (header.getParent() instanceof ViewGroup) {
                    ((ViewGroup) header.getParent()).removeView(header);
                }
                frame.addView(header);
                return frame;
            }
            FillerView filler = new FillerView(getContext());
            filler.header = header;
            filler.setVisibility(INVISIBLE);
            return filler;
        }

        @Override
        public int getItemViewType(int position) {
            int slots = headerSlots();
            return position < slots ? ITEM_VIEW_TYPE_IGNORE : adapter.getItemViewType(position - slots);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public Object getItem(int position) {
            int slots = headerSlots();
            return position < slots ? null : adapter.getItem(position - slots);
        }

        @Override
        public long getItemId(int position) {
            int slots = headerSlots();
            return position < slots ? -1 : adapter.getItemId(position - slots);
        }

        @Override
        public boolean isEnabled(int position) {
            int slots = headerSlots();
            return position >= slots && adapter.isEnabled(position - slots);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return headers.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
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
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }
    }
}
