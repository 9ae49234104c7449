/*
 * Drives the phone registration screen end to end under Robolectric, against the backend that
 * AppHost prepares for each test. Every test starts logged out with a new phone number.
 * openAndGetCode reaches the register screen through the phone login screen, requests an SMS code,
 * and lets the resend countdown run out. register then fills in the code, password and nickname
 * and submits them. One test submits the code the backend issued and expects a created, logged-in
 * user. The other changes one digit and expects an error dialog, with no user, no login and no
 * next screen.
 */
package com.jalritec.ychmusic.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFPhoneRegisterActivityTest {

    @After
    public void endApp() throws Exception {
        // Runs after every test, including failed ones, so the next test's AppHost.prepare starts
        // from a finished host.
        AppHost.finish();
    }

    private String phone;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // Clearing the stored account makes each test begin logged out, so the isUserLogined
        // checks reflect only what the test itself did.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        // Registration, the SMS code lookup and the user lookup are all keyed on this number.
        phone = Accounts.newPhone();
    }

    /** Opens the screen from the phone login screen's "注册" button and asks the server for a code. */
    private PFPhoneRegisterActivity openAndGetCode() throws Exception {
        PFPhoneLoginActivity login = Robolectric.buildActivity(PFPhoneLoginActivity.class).setup().get();
        login.findViewById(R.id.button_regist_activity_main).performClick();
        // The intent the click started is taken here and used to build the register screen, so
        // that screen receives the same extras a real launch would give it.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PFPhoneRegisterActivity.class.getName(), next.getComponent().getClassName());
        PFPhoneRegisterActivity screen = Robolectric.buildActivity(PFPhoneRegisterActivity.class, next).setup().get();
        ((EditText) screen.findViewById(R.id.input_email)).setText(phone);
        screen.findViewById(R.id.btn_register_resend).performClick();
        // The toast text is the only signal the test uses that the code request has finished.
        AppHost.await("code sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "验证码已发送".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // the button counts down a minute before a code can be asked for again
        assertFalse(screen.findViewById(R.id.btn_register_resend).isEnabled());
        // Advances Robolectric's main looper clock by sixty seconds, which runs the countdown's
        // posted steps. Without this, the button stays disabled and the next assertion fails.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(screen.findViewById(R.id.btn_register_resend).isEnabled());
        return screen;
    }

    /**
     * The nickname is "phone" plus the number from index 5 on. For example, 13800001234 gives
     * "phone001234". The assertions in the first test rebuild the same string.
     */
    private void register(PFPhoneRegisterActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.input_verify)).setText(code);
        ((EditText) screen.findViewById(R.id.input_pwd)).setText("secret1");
        ((EditText) screen.findViewById(R.id.input_nickname)).setText("phone" + phone.substring(5));
        // Despite its id, this button submits the registration form.
        screen.findViewById(R.id.button_login_activity_main).performClick();
    }

    @Test
    public void registersWithTheSmsCodeAndLogsIn() throws Exception {
        final PFPhoneRegisterActivity screen = openAndGetCode();
        // Reads the code the backend issued for this phone, which is the code a real user would
        // have received by SMS.
        register(screen, AppHost.backend().smsCode(phone));
        AppHost.awaitStarted(screen, PFCompleteInfoActivity.class);
        JsonObject user = AppHost.backend().user(phone);
        assertEquals("phone" + phone.substring(5), user.get("nickname").getAsString());
        assertTrue(AccountInfoManager.sharedManager().isUserLogined());
        // The id stored on the device must equal the id the backend gave the new user.
        assertEquals(user.get("id").getAsInt(), AccountInfoManager.sharedManager().loginUserId());
        assertEquals("phone" + phone.substring(5), AccountInfoManager.sharedManager().loginUserNickname());
    }

    @Test
    public void wrongCodeDoesNotRegister() throws Exception {
        PFPhoneRegisterActivity screen = openAndGetCode();
        String code = AppHost.backend().smsCode(phone);
        // Changes only the first digit: a leading '1' becomes '2' and any other digit becomes '1'.
        // The code keeps its length but never equals the issued one. For example, 4821 becomes
        // 1821, and 1821 becomes 2821.
        register(screen, code.charAt(0) == '1' ? "2" + code.substring(1) : "1" + code.substring(1));
        AppHost.await("error dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait also requires a confirm_content view, so some other dialog that happens
                // to be showing does not end the wait.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.confirm_content) != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("验证码错误", ((TextView) dialog.findViewById(R.id.confirm_content)).getText().toString());
        // A null user from the backend shows that no account was created for this phone.
        assertNull(AppHost.backend().user(phone));
        assertFalse(AccountInfoManager.sharedManager().isUserLogined());
        // peek leaves the queue untouched; null means the screen started no activity.
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }
}
