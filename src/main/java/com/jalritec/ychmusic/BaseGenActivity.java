/*
 * Adds a login guard to BaseActivity: logined() returns true when a user is logged in, otherwise
 * it opens the phone login screen and returns false immediately.
 */
package com.jalritec.ychmusic;

import android.content.Intent;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.presenter.BasePresenter;

public abstract class BaseGenActivity<T extends BasePresenter> extends BaseActivity<T> {

    protected boolean logined() {
        boolean isLogin = true;
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            isLogin = false;
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
        }
        return isLogin;
    }
}
