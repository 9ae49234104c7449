package com.jalritec.ychmusic.activity;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PFPhoneLoginActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    private String phone;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        phone = Accounts.newPhone();
        Accounts.registerAndLogin(phone, "secret1");
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
    }

    private PFPhoneLoginActivity logIn(String password) {
        PFPhoneLoginActivity screen = Robolectric.buildActivity(PFPhoneLoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.input_email)).setText(phone);
        ((EditText) screen.findViewById(R.id.input_pwd)).setText(password);
        screen.findViewById(R.id.button_login_activity_main).performClick();
        return screen;
    }

    @Test
    public void logsInWithPhoneAndPassword() throws Exception {
        final PFPhoneLoginActivity screen = logIn("secret1");
        // a user without a portrait is sent on to complete the profile
        AppHost.awaitStarted(screen, PFCompleteInfoActivity.class);
        assertTrue(AccountInfoManager.sharedManager().isUserLogined());
        assertEquals(phone, AccountInfoManager.sharedManager().loginUserPhoneNum());
        assertFalse(AccountInfoManager.sharedManager().loginUserToken().isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndLogsNobodyIn() throws Exception {
        logIn("wrong");
        AppHost.await("error dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.confirm_content) != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("密码错误", ((TextView) dialog.findViewById(R.id.confirm_content)).getText().toString());
        assertFalse(AccountInfoManager.sharedManager().isUserLogined());
    }
}
