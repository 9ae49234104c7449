/*
 * Checks that AccountInfoManager's two reloads copy the server's current state into the shared
 * manager. setUp logs the manager out, logs a fresh phone user in and builds PFSettingActivity so
 * the reloads have somewhere to run. The tests then change the user on the server through post,
 * call a reload, and use awaitFinished to wait for the manager's success broadcasts before reading
 * its getters. The broadcasts seen add up over a test, so each wait names a running total.
 */
package com.jalritec.api;

import android.content.Intent;

import com.jalritec.ychmusic.activity.PFSettingActivity;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoManagerTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /**
     * The manager is one process-wide instance shared with the app, so setUp clears its login
     * before each test.
     */
    private AccountInfoManager account;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        account = AccountInfoManager.sharedManager();
        account.clearAccountInfoWithLogout();
        Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        // the reloads run on the request service that the app's screens start
        Robolectric.buildActivity(PFSettingActivity.class).setup();
    }

    /** A change the user makes elsewhere: a request to the server with this login's token. */
    private void post(String path, JSONObject body) throws Exception {
        // Sends the change as the logged-in user, with the id and token as headers and the id
        // again in the JSON body; put adds it to the caller's object.
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.backend().baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("X-MEET-USER-ID", String.valueOf(account.loginUserId()));
        c.setRequestProperty("X-MEET-USER-TOKEN", account.loginUserToken());
        OutputStream out = c.getOutputStream();
        out.write(body.put("userId", account.loginUserId()).toString().getBytes("UTF-8"));
        out.close();
        InputStream in = c.getInputStream();
        // The "\A" delimiter makes Scanner return the whole response as one token; requiring
        // errorCode 0 makes a refused change fail here rather than at a later assertion.
        assertEquals(0, new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getInt("errorCode"));
        in.close();
    }

    /** Waits for the manager's NOTIFICATION_PROPERTY_SUC, sent once per finished request. */
    private void awaitFinished(final int requests) throws Exception {
        AppHost.await(requests + " reload requests", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int n = 0;
                // Robolectric keeps every broadcast sent since the test began, so n is a total
                // over all reloads so far; comparing with >= lets extra broadcasts through.
                for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                    n += "NOTIFICATION_PROPERTY_SUC".equals(i.getAction()) ? 1 : 0;
                }
                return n >= requests;
            }
        });
    }

    @Test
    public void reloadUserPropertyBringsTheServersProperty() throws Exception {
        account.reloadUserProperty();
        // One property reload ends in two finished requests, hence 2.
        awaitFinished(2);
        // A new user starts with these server values: 10, and a call price of 0.
        assertEquals(10, account.userPropertyCoin2RMB());
        assertEquals(0f, account.userPropertyCallPrice(), 0f);

        post("/api/user/modifyproperty", new JSONObject().put("callPrice", 3));
        post("/api/user/modifyprofile", new JSONObject().put("nickname", "n" + account.loginUserId()));
        // The local teacher flag is set to true so the final check shows the reload replaced it
        // with the server's value.
        account.saveTeacher(true);
        account.reloadUserProperty();
        // 4 is the running total: 2 from the first reload and 2 from this one.
        awaitFinished(4);
        assertEquals(3f, account.userPropertyCallPrice(), 0f);
        assertEquals("n" + account.loginUserId(), account.loginUserNickname());
        // the server's teacher summary has no teacher for this user
        assertFalse(account.isTeacher());
    }

    @Test
    public void reloadUserProfileBringsTheServersProfile() throws Exception {
        post("/api/user/modifyprofile", new JSONObject().put("gender", 0).put("description", "弹古筝十年"));
        post("/api/user/modifyproperty", new JSONObject().put("callPrice", 1));
        // Both server changes come before the single reload, so the checks below show what a
        // profile reload brings.
        account.reloadUserProfile();
        awaitFinished(2);
        assertEquals("弹古筝十年", account.loginUserDescription());
        assertEquals(0, account.loginUserGender());
        // The call price changed through modifyproperty also arrives, so reloadUserProfile
        // refreshes the property as well.
        assertEquals(1f, account.userPropertyCallPrice(), 0f);
    }
}
