package com.jalritec.ychmusic.presenter;

import com.jalritec.ychmusic.IBaseActivity;

/**
 * A screen's presenter; baseActivity is the screen it answers to, and release() is called when
 * the screen is destroyed.
 */
public class BasePresenter<T extends IBaseActivity> {

    protected T baseActivity;

    public void setBaseActivity(T baseActivity) {
        this.baseActivity = baseActivity;
    }

    /**
     * Subclasses cancel their requests here.
     */
    public void release() {
    }
}
