/*
 * Shows the fifteen-string layout using every default string position of the base class.
 */
package com.example.wl.tiaoyinqi.yueqifragments;

import com.example.wl.tiaoyinqi.R;

public class Lyre15Fragment extends HengxianYueqiFragmen {
    @Override
    int getLayoutResId() {
        return R.layout.fragment_lyre15;
    }
}
