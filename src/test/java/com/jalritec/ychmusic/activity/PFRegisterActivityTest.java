/*
 * Registers a new user on the email registration screen and checks that they end up logged in. It
 * also checks that the screen closes once the profile-completion screen it opens returns a result.
 * The email is built from a fresh number from Accounts so it differs between tests.
 */
package com.jalritec.ychmusic.activity;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFRegisterActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
    }

    @Test
    public void registersByEmailAndLogsIn() throws Exception {
        String email = "u" + Accounts.newPhone() + "@example.com";
        // Takes the six characters after "u" and the first five digits. For example, u13800001234
        // gives "mail001234".
        String nickname = "mail" + email.substring(6, 12);
        final PFRegisterActivity screen = Robolectric.buildActivity(PFRegisterActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.input_email)).setText(email);
        ((EditText) screen.findViewById(R.id.input_pwd)).setText("secret1");
        ((EditText) screen.findViewById(R.id.input_nickname)).setText(nickname);
        screen.findViewById(R.id.button_login_activity_main).performClick();
        // a new user has no portrait, so the screen goes on to complete the profile
        AppHost.awaitStarted(screen, PFCompleteInfoActivity.class);
        JsonObject user = AppHost.backend().user(email);
        assertEquals(nickname, user.get("nickname").getAsString());
        assertTrue(AccountInfoManager.sharedManager().isUserLogined());
        // The login id on the device must match the id the backend assigned.
        assertEquals(user.get("id").getAsInt(), AccountInfoManager.sharedManager().loginUserId());

        // the profile screen's result closes the registration
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), 200, null);
        // Having received code 200, the screen passes requestCodeRegister as its own result code
        // and then finishes.
        assertEquals(PFRegisterActivity.requestCodeRegister, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
