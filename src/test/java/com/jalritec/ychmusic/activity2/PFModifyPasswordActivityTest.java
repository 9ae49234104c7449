/*
 * Tests the password change screen against the backend. With the correct old password, the change
 * succeeds and afterwards only the new password logs in. With a wrong old password, the server's
 * error shows in a dialog and the old password keeps working. changePassword fills the screen's
 * three fields and submits. awaitErrorDialog waits for a dialog holding confirm_content and
 * returns its text. logsIn logs out, logs in through the phone login screen, and waits for either
 * an error or the reloads that the login triggers.
 */
package com.jalritec.ychmusic.activity2;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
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
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFModifyPasswordActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /**
     * The account's phone number, the login name that logsIn types in.
     */
    private String phone;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        phone = Accounts.newPhone();
        Accounts.registerAndLogin(phone, "secret1");
    }

    private PFModifyPasswordActivity changePassword(String oldPwd, String newPwd) {
        PFModifyPasswordActivity screen = Robolectric.buildActivity(PFModifyPasswordActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.input_email)).setText(oldPwd);
        ((EditText) screen.findViewById(R.id.input_pwd)).setText(newPwd);
        ((EditText) screen.findViewById(R.id.input_pwd_again)).setText(newPwd);
        screen.findViewById(R.id.button_login_activity_main).performClick();
        return screen;
    }

    private static boolean errorShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing dialog with a confirm_content view counts as the error dialog.
        return d != null && d.isShowing() && d.findViewById(R.id.confirm_content) != null;
    }

    /** The text of the server's error dialog, once it shows. */
    private String awaitErrorDialog() throws Exception {
        AppHost.await("error dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return errorShown();
            }
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_content)).getText().toString();
    }

    /** Logs out and in again through the phone login screen; true when the app is logged in after it. */
    private boolean logsIn(String password) throws Exception {
        // Logging out first makes isUserLogined at the end reflect only this login attempt.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        // Clears the dialogs of earlier steps, so an old error dialog cannot end the wait at once.
        ShadowDialog.reset();
        final PFPhoneLoginActivity login = Robolectric.buildActivity(PFPhoneLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_email)).setText(phone);
        ((EditText) login.findViewById(R.id.input_pwd)).setText(password);
        login.findViewById(R.id.button_login_activity_main).performClick();
        // over when the error shows or when the account's property, which the login reloads, has arrived
        // (one NOTIFICATION_PROPERTY_SUC per answer), so that no answer is left for the next test
        AppHost.await("login answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int reloaded = 0;
                // Counts every NOTIFICATION_PROPERTY_SUC intent the application has broadcast; two
                // or more end the wait.
                for (Intent i : shadowOf(login.getApplication()).getBroadcastIntents()) {
                    reloaded += "NOTIFICATION_PROPERTY_SUC".equals(i.getAction()) ? 1 : 0;
                }
                return errorShown() || reloaded >= 2;
            }
        });
        // True only when the login left the shared manager logged in; an error dialog leaves it
        // logged out.
        return AccountInfoManager.sharedManager().isUserLogined();
    }

    @Test
    public void afterTheChangeOnlyTheNewPasswordLogsIn() throws Exception {
        // The screen finishing marks a successful change; the toast "设置成功" is checked next.
        final PFModifyPasswordActivity screen = changePassword("secret1", "secret2");
        AppHost.await("password changed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());

        // The old password is now refused, and the server's answer "密码错误" shows in the dialog.
        assertFalse(logsIn("secret1"));
        assertEquals("密码错误", awaitErrorDialog());
        assertTrue(logsIn("secret2"));
        // A successful login stores a token, so it must not be empty.
        assertFalse(AccountInfoManager.sharedManager().loginUserToken().isEmpty());
    }

    @Test
    public void wrongOldPasswordIsRefusedWithTheServersError() throws Exception {
        PFModifyPasswordActivity screen = changePassword("wrong", "secret2");
        assertEquals("原密码错误", awaitErrorDialog());
        // On the error the screen stays open, and the next check shows the old password still logs
        // in.
        assertFalse(screen.isFinishing());
        assertTrue(logsIn("secret1"));
    }
}
