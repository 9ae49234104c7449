package com.jalritec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView measured to the full height of its rows, so it can sit in another scrolling view (a
 * RecyclerView header) and show every row without scrolling itself.
 */
public class ListViewCanNotScroll extends ListView {

    public ListViewCanNotScroll(Context context) {
        super(context);
    }

    public ListViewCanNotScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewCanNotScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a MeasureSpec can hold lets ListView add up all rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
