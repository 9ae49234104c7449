package com.jalritec.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** TextView for user-written text (names, signatures, comments) that may hold emoji. */
public class EmojiTextView extends TextView {

    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
