/*
 * Makes a one-line title scroll as a marquee without user focus: each constructor runs init, and
 * isFocused always answers true.
 */
package com.jalritec.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 标题栏标题: one line that scrolls (marquee) when it is too long, without needing focus.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
        init();
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee without end.
        setMarqueeRepeatLimit(-1);
    }

    /**
     * TextView runs its marquee only while the view counts as focused, so always answering true
     * starts the scroll; without it, long text would just be cut.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
