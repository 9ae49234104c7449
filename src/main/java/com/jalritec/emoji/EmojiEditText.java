package com.jalritec.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** EditText for user-written text (comments, chat messages, posts) that may hold emoji. */
public class EmojiEditText extends EditText {

    public EmojiEditText(Context context) {
        super(context);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
