/*
 * Gives request headers their values: an API token signed from the URL and the logged-in account,
 * and the application's user agent.
 */
package com.jalritec.config;

import com.eldetia.robospice.RoboSpiceConsts;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.MusicApplication;

public class AppUtils {

    /**
     * X-MEET-API-TOKEN for url, signed for the logged-in user (app id 1, API version 1.0).
     */
    public static String getAPIToken(String url) {
        AccountInfoManager account = AccountInfoManager.sharedManager();
        return RoboSpiceConsts.getApiToken(url, String.valueOf(account.loginUserId()),
                account.loginUserToken(), "1", "1.0");
    }

    public static String getUserAgent() {
        // Read from the application on each call, not kept here.
        return MusicApplication.shareInstance().getUser_Agent();
    }
}
