/*
 * Callbacks MainActivity implements for closing dialogs, picking an instrument and picking a
 * string.
 */
package com.example.wl.tiaoyinqi;

import android.view.View;

public interface MyCallbacks {
    void onButtonOffClick(int position);
    void onYueqiSelect(View v);
    void onXianClick(int position);
}
