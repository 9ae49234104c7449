package com.jalritec.weibo;

/**
 * Callbacks that report whether fetching the Weibo user profile succeeded or failed.
 */
public interface WeiboInterface {

    public void onUserAPIInfoGet();

    public void onUserAPIInfoFailed();

}
