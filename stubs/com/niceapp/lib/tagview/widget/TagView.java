/* Stand-in for the niceapp TagView library (com.niceapp.lib.tagview.widget): not served at the
   version this app needs. Only the members the app calls; written from the app's calls.
   A checkable button showing one tag's title; it toggles on click only when its list is checkable. */
package com.niceapp.lib.tagview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;

public class TagView extends CompoundButton {

    boolean checkable;

    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(null);
        setGravity(Gravity.CENTER);
    }

    @Override
    public void toggle() {
        if (checkable) {
            super.toggle();
        }
    }
}
