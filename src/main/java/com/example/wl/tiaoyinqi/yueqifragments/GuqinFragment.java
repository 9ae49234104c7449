/*
 * Supplies the seven-string layout with every string starting at the left edge, and leaves the
 * marker positions to the base class's fifteen zeros, of which the view reads only the first
 * seven.
 */
package com.example.wl.tiaoyinqi.yueqifragments;

import com.example.wl.tiaoyinqi.R;

public class GuqinFragment extends HengxianYueqiFragmen {
    @Override
    int getLayoutResId() {
        return R.layout.fragment_guqin;
    }

    @Override
    public int[] getLeftMargins() {
        return new int[]{0, 0, 0, 0, 0, 0, 0};
    }

    @Override
    public int[] getLeftTopMargins() {
        return new int[]{863, 778, 697, 629, 554, 475, 392};
    }

    @Override
    public int[] getRightTopMargins() {
        return new int[]{915, 821, 725, 629, 532, 437, 340};
    }


}
