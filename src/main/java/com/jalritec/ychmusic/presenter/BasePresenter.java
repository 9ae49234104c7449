package com.jalritec.ychmusic.presenter;

import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.ychmusic.IBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen's presenter; baseActivity is the screen it answers to, and release() is called when
 * the screen is destroyed.
 */
public class BasePresenter<T extends IBaseActivity> {

    protected T baseActivity;
    private List<RoboSpiceInstance> mNetworkRequests = new ArrayList<RoboSpiceInstance>();

    public void setBaseActivity(T baseActivity) {
        this.baseActivity = baseActivity;
    }

    public void putNetworkTask(RoboSpiceInstance request) {
        mNetworkRequests.add(request);
    }

    /**
     * The presenter's requests lose their listener and are cancelled, as the screen's are.
     */
    public void release() {
        for (RoboSpiceInstance request : mNetworkRequests) {
            if (request != null) {
                request.setNullListener();
                request.cancel();
            }
        }
        mNetworkRequests.clear();
    }
}
