/*
 * Inflates a subclass layout, fills its QinxianView with the subclass's string geometry, and
 * forwards string taps to the host's onXianClick. The arrays are pushed in onCreateView, before
 * the view's first measure pass, which is when QinxianView turns them into coordinates. Subclasses
 * override only the getters they need, and the defaults describe fifteen strings with their
 * markers at zero. The host context must implement MyCallbacks.
 */
package com.example.wl.tiaoyinqi.yueqifragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.wl.tiaoyinqi.MyCallbacks;
import com.example.wl.tiaoyinqi.QinxianView;
import com.example.wl.tiaoyinqi.R;

/**
 * 横向排列琴弦的乐器的抽象父类
 * 弦的位置由子类提供，用QinxianView绘制
 */

public abstract class HengxianYueqiFragmen extends Fragment {
    private MyCallbacks mCallbacks;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (MyCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain a QinxianView with the id qinxianView.
        View v = inflater.inflate(getLayoutResId(), container, false);

        // 获得QinxianView，设置各个属性的值
        QinxianView qinxianView = (QinxianView) v.findViewById(R.id.qinxianView);
        // Every getter returns a new array. The other margin arrays must be at least as long as
        // getLeftTopMargins, which sets the string count.
        qinxianView.setLeftMargin(getLeftMargins());
        qinxianView.setLeftTopMargin(getLeftTopMargins());
        qinxianView.setRightTopMargin(getRightTopMargins());
        qinxianView.setQinzhenLeftMargin(getQinzhenLeftMargins());
        qinxianView.setOnXianClickListener(new QinxianView.onXianClickListener() {
            @Override
            public void xianClick(int number) {
                // mCallbacks is read at tap time, after onAttach has set it.
                mCallbacks.onXianClick(number);
            }
        });

        return v;
    }

    /**
     * 获得布局资源的id
     *
     * @return 布局资源的id
     */
    abstract int getLayoutResId();

    /**
     * 各弦左端点到左侧的距离
     *
     * @return Int类型数组
     */
    public int[] getLeftMargins() {
        return new int[]{410, 309, 225, 160, 112, 77, 49, 29, 18, 17, 27, 46, 78, 126, 187};
    }

    /**
     * 各弦左端点到顶端的距离
     *
     * @return Int类型数组
     */
    public int[] getLeftTopMargins() {
        return new int[]{1663, 1567, 1472, 1377, 1283, 1188, 1092, 998, 902, 806, 713, 617, 522, 427, 333};
    }

    /**
     * 各弦右端点到顶端的距离
     *
     * @return Int类型数组
     */
    public int[] getRightTopMargins() {
        return new int[]{1627, 1520, 1413, 1325, 1231, 1147, 1070, 1004, 928, 853, 787, 717, 628, 549, 455};
    }

    /**
     * 各琴征左边缘到左侧的距离
     *
     * @return Int类型数组
     */
    public int[] getQinzhenLeftMargins() {
        return new int[15];
    }
}
