/*
 * Supplies the seven-string layout and its slanted string positions, and keeps the base class's
 * fifteen zero marker positions, of which the view reads the first seven.
 */
package com.example.wl.tiaoyinqi.yueqifragments;

import com.example.wl.tiaoyinqi.R;

public class Lyre7Fragment extends HengxianYueqiFragmen {
    @Override
    int getLayoutResId(){
        return R.layout.fragment_lyre7;
    }

    @Override
    public int[] getLeftMargins() {
        return new int[]{173, 119, 83, 69, 74, 101, 142};
    }

    @Override
    public int[] getLeftTopMargins() {
        return new int[]{946, 863, 774, 684, 591, 499, 403};
    }

    @Override
    public int[] getRightTopMargins() {
        return new int[]{924, 845, 775, 704, 639, 558, 488};
    }
}
