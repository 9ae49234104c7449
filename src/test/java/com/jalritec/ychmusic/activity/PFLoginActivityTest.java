/*
 * Tests the account login screen reached from the phone login screen's mail login button, where
 * the user types a nickname rather than a phone. setUp registers an account, remembers its phone
 * and nickname, and logs out so each test starts with nobody logged in. A right password leads to
 * the complete-info screen with the account's phone and nickname in AccountInfoManager. A wrong
 * one shows the server's message in a dialog and starts nothing. The Weibo test simulates Weibo
 * approval with SsoHandler.testConfirm for an account new to the app whose screen name is taken.
 * It checks the rename prompt, then logs in again from the account login screen and expects the
 * same user id.
 */
package com.jalritec.ychmusic.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFResetNicknameActivity;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFLoginActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    private String phone;
    private String nickname;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        phone = Accounts.newPhone();
        // The nickname comes from the registration answer, so logIn types exactly what the server
        // stored.
        nickname = Accounts.registerAndLogin(phone, "secret1").getAsJsonObject("user").get("nickname").getAsString();
        // Logs out after registering so the login screens start with no account in
        // AccountInfoManager.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
    }

    /** The account login screen, opened from the phone login screen's mail login button. */
    private PFLoginActivity openFrom(PFPhoneLoginActivity phoneLogin) {
        // The mail login button starts the account login screen, asserted by class name before it
        // is built from that intent.
        phoneLogin.findViewById(R.id.mailLoginBtn).performClick();
        Intent next = shadowOf(phoneLogin).getNextStartedActivity();
        assertEquals(PFLoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PFLoginActivity.class, next).setup().get();
    }

    private PFLoginActivity logIn(String password) {
        PFLoginActivity screen = openFrom(Robolectric.buildActivity(PFPhoneLoginActivity.class).setup().get());
        ((EditText) screen.findViewById(R.id.input_email)).setText(nickname);
        ((EditText) screen.findViewById(R.id.input_pwd)).setText(password);
        // Submits the form; the result arrives asynchronously, so each test waits on the outcome
        // rather than checking right away.
        screen.findViewById(R.id.button_login_activity_main).performClick();
        return screen;
    }

    @Test
    public void logsInWithNicknameAndPassword() throws Exception {
        final PFLoginActivity screen = logIn("secret1");
        // Reaching the complete-info screen is the success signal; the stored phone and nickname
        // then show whose account logged in.
        AppHost.awaitStarted(screen, PFCompleteInfoActivity.class);
        assertTrue(AccountInfoManager.sharedManager().isUserLogined());
        assertEquals(phone, AccountInfoManager.sharedManager().loginUserPhoneNum());
        assertEquals(nickname, AccountInfoManager.sharedManager().loginUserNickname());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndLogsNobodyIn() throws Exception {
        final PFLoginActivity screen = logIn("wrong");
        AppHost.await("error dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for a showing dialog that has a confirm_content view, so a progress dialog
                // shown during the request does not end the wait.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.confirm_content) != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("密码错误", ((TextView) dialog.findViewById(R.id.confirm_content)).getText().toString());
        assertFalse(AccountInfoManager.sharedManager().isUserLogined());
        // peek leaves the intent queue unchanged; null means the failed login started no other
        // screen.
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void weiboLoginRegistersANewWeiboAccountUnderANewNicknameThenLogsItInAgain() throws Exception {
        // a Weibo account new to the app, whose screen name another user already has
        String weiboId = String.valueOf(System.currentTimeMillis());
        String avatar = "http://tva1.sinaimg.cn/large/" + weiboId + ".jpg";
        PFPhoneLoginActivity phoneLogin = Robolectric.buildActivity(PFPhoneLoginActivity.class).setup().get();
        phoneLogin.findViewById(R.id.weiboLoginBtn).performClick();
        // Approves the Weibo request with that id, the setUp user's nickname as screen name, "m",
        // and the avatar, so the app finds the name taken.
        SsoHandler.testConfirm(weiboId, nickname, "m", avatar);
        AppHost.awaitStarted(phoneLogin, PFResetNicknameActivity.class);
        PFResetNicknameActivity prompt = Robolectric.buildActivity(PFResetNicknameActivity.class,
                shadowOf(phoneLogin).getNextStartedActivity()).setup().get();
        assertEquals("该昵称已被使用", ((TextView) prompt.findViewById(R.id.tips_text)).getText().toString());
        // substring(7) keeps the digits after the seventh; a 13-digit millisecond time gives its
        // last 6, so the new name differs from the setUp user's.
        String newName = "微博" + weiboId.substring(7);
        ((EditText) prompt.findViewById(R.id.input_nickname)).setText(newName);
        prompt.findViewById(R.id.button_login_activity_main).performClick();
        AppHost.awaitStarted(phoneLogin, PFCompleteInfoActivity.class);
        // Takes the complete-info intent off phoneLogin's queue after the wait has seen it.
        shadowOf(phoneLogin).getNextStartedActivity();
        assertTrue(AccountInfoManager.sharedManager().isUserLogined());
        assertEquals(newName, AccountInfoManager.sharedManager().loginUserNickname());
        // Kept to show that the second Weibo login returns the same account.
        int user = AccountInfoManager.sharedManager().loginUserId();

        // again, from the account login screen's 微博登录: the same user
        PFPhoneLoginActivity again = Robolectric.buildActivity(PFPhoneLoginActivity.class).setup().get();
        // The account login screen has its own weiboLoginBtn, so this path is tested separately
        // from the phone login screen's.
        openFrom(again).findViewById(R.id.weiboLoginBtn).performClick();
        SsoHandler.testConfirm(weiboId, nickname, "m", avatar);
        // The same Weibo id goes straight to the complete-info screen with no rename prompt, since
        // the account already exists.
        AppHost.awaitStarted(again, PFCompleteInfoActivity.class);
        assertEquals(user, AccountInfoManager.sharedManager().loginUserId());
    }
}
