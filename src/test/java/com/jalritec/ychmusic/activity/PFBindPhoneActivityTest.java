/*
 * Tests PFBindPhoneActivity on an account registered by email, which has no phone. setUp registers
 * that user directly on the backend, saves the answer as the app's login, opens the screen and
 * waits for its first loading dialog to close. requestCode types the phone, taps resend, waits for
 * the sent toast, runs out the countdown and reads the code the backend issued; bind types a code
 * and taps the confirm button. A right code must store the phone on the server and in the manager
 * and hand over to PFUnbindPhoneActivity, which shows it masked; a wrong one must change nothing.
 */
package com.jalritec.ychmusic.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFBindPhoneActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    private String email;
    private String phone;
    private PFBindPhoneActivity screen;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        phone = Accounts.newPhone();
        // A new phone per test gives a new email, so registering never meets an earlier user.
        email = "u" + phone + "@example.com";
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        registerByEmailAndLogin(email, "secret1");
        screen = Robolectric.buildActivity(PFBindPhoneActivity.class).setup().get();
        // The screen loads the user's property behind a dialog; the test waits for it before
        // touching the screen.
        awaitLoaded("the user's property");
        assertFalse(screen.isFinishing());
    }

    /** A user registered by email has no phone: registered on the server, the app logged in. */
    private static void registerByEmailAndLogin(String email, String password) throws Exception {
        // The nickname is the part before '@', for example "u" followed by the phone digits.
        JSONObject body = new JSONObject().put("email", email).put("password", password)
                .put("nickname", email.substring(0, email.indexOf('@')));
        HttpURLConnection connection = (HttpURLConnection)
                new URL(AppHost.backend().baseUrl() + "/account/register").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        JSONObject answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        // The register answer is saved as the login, so the app holds this user without a login
        // request.
        AccountInfoManager.sharedManager().saveAccountInfoWithLogin(answer);
    }

    private void awaitLoaded(String what) throws Exception {
        // The dialog is taken when awaitLoaded is called, so it must be called after the request
        // that shows it; the wait ends when that dialog hides.
        final Dialog loading = ShadowDialog.getLatestDialog();
        AppHost.await(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !loading.isShowing();
            }
        });
    }

    /** Types the phone and asks for a code; lets the resend countdown run out. Returns the code. */
    private String requestCode() throws Exception {
        ((EditText) screen.findViewById(R.id.input_email)).setText(phone);
        assertTrue(screen.findViewById(R.id.btn_register_resend).isEnabled());
        screen.findViewById(R.id.btn_register_resend).performClick();
        AppHost.await("code sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "验证码已发送".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Advancing the looper clock 60 s runs the countdown's delayed ticks at once instead of in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        // The backend keeps the code it issued for the phone, so the test reads it there instead
        // of from an SMS.
        return AppHost.backend().smsCode(phone);
    }

    private void bind(String code) {
        ((EditText) screen.findViewById(R.id.input_verify)).setText(code);
        screen.findViewById(R.id.button_login_activity_main).performClick();
    }

    @Test
    public void bindsThePhoneWithItsCodeAndShowsItMasked() throws Exception {
        bind(requestCode());
        AppHost.await("the unbind screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Binding answers asynchronously; the started screen is the sign it succeeded.
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PFUnbindPhoneActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals(phone, AppHost.backend().user(email).get("phone").getAsString());
        assertEquals(phone, AccountInfoManager.sharedManager().loginUserPhoneNum());

        // An 11-digit phone keeps 2 + 7 + 2 characters, so 12345678901 would read 12*******01.
        PFUnbindPhoneActivity unbind = Robolectric.buildActivity(PFUnbindPhoneActivity.class, next).setup().get();
        // first two and last two digits, seven stars between
        assertEquals(phone.substring(0, 2) + "*******" + phone.substring(9),
                ((TextView) unbind.findViewById(R.id.text_phonenumber)).getText().toString());
    }

    @Test
    public void aWrongCodeDoesNotBind() throws Exception {
        String code = requestCode();
        // Changing the first digit always gives a different code: "1234" becomes "2234" and "5678"
        // becomes "1678".
        bind(code.startsWith("1") ? "2" + code.substring(1) : "1" + code.substring(1));
        awaitLoaded("the server's answer");
        assertNull(shadowOf(screen).peekNextStartedActivity());
        assertFalse(screen.isFinishing());
        // On the server and in the manager, a phone that was never bound is the empty string.
        assertEquals("", AppHost.backend().user(email).get("phone").getAsString());
        assertEquals("", AccountInfoManager.sharedManager().loginUserPhoneNum());
    }
}
