/*
 * Supplies fifteen evenly spaced, parallel slanted strings, computed by formula.
 */
package com.example.wl.tiaoyinqi.yueqifragments;

import com.example.wl.tiaoyinqi.R;

public class ShouboqinFragment extends HengxianYueqiFragmen {
    @Override
    int getLayoutResId() {
        return R.layout.fragment_shouboqin;
    }

    @Override
    public int[] getLeftMargins() {
        int[] leftMargins = new int[15];
        for (int i = 0; i < 15; i++) {
            // Left ends move 9 units right per string, from 21 for string 0 up to 147 for string
            // 14.
            leftMargins[i] = i * 9 + 21;
        }
        return leftMargins;
    }

    @Override
    public int[] getRightTopMargins() {
        int[] leftMargins = new int[15];
        for (int i = 0; i < 15; i++) {
            // Right ends step by 90, like the left ends, from 1611 down to 351. Each left end sits
            // 18 units higher, so every string slopes by the same amount.
            leftMargins[i] = 1611 - i * 90;
        }
        return leftMargins;
    }

    @Override
    public int[] getLeftTopMargins() {
        int[] leftMargins = new int[15];
        for (int i = 0; i < 15; i++) {
            leftMargins[i] = 1593 - i * 90;
        }
        return leftMargins;
    }

    @Override
    public int[] getQinzhenLeftMargins() {
        return new int[15];
    }
}
