/*
 * Supplies 21 evenly spaced, level strings, each with its own marker position.
 */
package com.example.wl.tiaoyinqi.yueqifragments;

import com.example.wl.tiaoyinqi.R;

public class GuzhengFragment extends HengxianYueqiFragmen {
    @Override
    int getLayoutResId() {
        return R.layout.fragment_guzheng;
    }

    @Override
    public int[] getQinzhenLeftMargins() {
        int[] qinzhenLeftMargins=new int[21];
        for(int i=0;i<21;i++){
            // Markers step 24 units left per string, from 519 for string 0 down to 39 for string
            // 20.
            qinzhenLeftMargins[i]=519-i*24;
        }
        return qinzhenLeftMargins;
    }

    @Override
    public int[] getLeftTopMargins() {
        return getTopMargins();
    }

    @Override
    public int[] getRightTopMargins() {
        return getTopMargins();
    }

    @Override
    public int[] getLeftMargins() {
        return new int[21];
    }

    private int[] getTopMargins(){
        int[] topMargins=new int[21];
        for(int i=0;i<21;i++){
            // Top margins fall by 90 per string, from 2133 to 333. The left and right ends share
            // them, so each string is level.
            topMargins[i]=2133-i*90;
        }
        return topMargins;
    }


}
