/*
 * Lets the pull-to-refresh library's rotating loading layout serve as the header of a
 * PtrFrameLayout. Each PtrUIHandler callback is forwarded to the matching loading-layout method,
 * and finger-driven moves become a pull fraction plus a choice between the pull and release
 * labels.
 */
package com.jalritec.common;

import android.content.Context;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.RotateLoadingLayout;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public class PFClassicRefreshHeader extends RotateLoadingLayout implements PtrUIHandler {

    public PFClassicRefreshHeader(Context context) {
        // Fixed to pull-from-start vertical mode; the styled attributes are read with no
        // AttributeSet, so only theme values apply.
        super(context, PullToRefreshBase.Mode.PULL_FROM_START, PullToRefreshBase.Orientation.VERTICAL,
                context.obtainStyledAttributes(com.handmark.pulltorefresh.library.R.styleable.PullToRefresh));
    }


    @Override
    public void onUIReset(PtrFrameLayout frame) {
        reset();
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        pullToRefresh();
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        refreshing();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        reset();
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        // Only finger-driven moves update the header; positions after release leave the last label
        // in place.
        if (isUnderTouch){
            int mOffsetRefresh = frame.getOffsetToRefresh();
            int currentPos = ptrIndicator.getCurrentPosY();
            // Example: offset to refresh 100 and position 50 give 0.5 with the pull label;
            // position 150 gives 1.5 and switches to release.
            float flp_percent = (float)Math.abs(currentPos)/mOffsetRefresh;
            onPull(flp_percent);
            if ( currentPos > mOffsetRefresh )
            {
                releaseToRefresh();
            }else
            {
                pullToRefresh();
            }
        }
    }


}
