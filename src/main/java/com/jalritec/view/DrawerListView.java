package com.jalritec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A list drawer over the bottom of a screen: a handle and a list. Closed, the list shows only a
 * peek of its first rows; a tap on the handle opens it to its full height or closes it again.
 */
public class DrawerListView extends LinearLayout {

    /** Height of the list while the drawer is closed, in dp. */
    private static final int PEEK_DP = 160;

    private final ListView mInnerContainer;
    private final View mHandle;
    private boolean open;

    public DrawerListView(Context context) {
        this(context, null);
    }

    public DrawerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(android.view.Gravity.BOTTOM);
        float density = context.getResources().getDisplayMetrics().density;
        mHandle = new View(context);
        mHandle.setBackgroundColor(0xFFDDDDDD);
        addView(mHandle, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (16 * density)));
        mHandle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (open) {
                    closeDrawer();
                } else {
                    openDrawer();
                }
            }
        });
        mInnerContainer = new ListView(context);
        mInnerContainer.setBackgroundColor(0xFFFFFFFF);
        addView(mInnerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (PEEK_DP * density)));
    }

    /** The list the drawer holds. */
    public ListView getmInnerContainer() {
        return mInnerContainer;
    }

    public boolean isOpen() {
        return open;
    }

    public void openDrawer() {
        open = true;
        LayoutParams lp = (LayoutParams) mInnerContainer.getLayoutParams();
        lp.height = 0;
        lp.weight = 1;
        mInnerContainer.setLayoutParams(lp);
    }

    public void closeDrawer() {
        open = false;
        LayoutParams lp = (LayoutParams) mInnerContainer.getLayoutParams();
        lp.height = (int) (PEEK_DP * getResources().getDisplayMetrics().density);
        lp.weight = 0;
        mInnerContainer.setLayoutParams(lp);
    }
}
