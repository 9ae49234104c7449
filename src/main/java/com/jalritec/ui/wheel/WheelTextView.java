package com.jalritec.ui.wheel;

import android.content.Context;
import android.widget.TextView;

/**
 * A row of the instrument wheel: a text whose size the selection sets.
 */
public class WheelTextView extends TextView {

    public WheelTextView(Context context) {
        super(context);
    }
}
