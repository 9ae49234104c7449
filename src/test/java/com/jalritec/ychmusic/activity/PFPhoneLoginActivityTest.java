/*
 * Tests the phone login screen with a phone and password and with WeChat. setUp registers a phone
 * account and logs out so each test starts with nobody logged in. A right password leads to the
 * complete-info screen with a non-empty token, and a wrong one shows the server's message and
 * leaves nobody logged in. WeChat approval is simulated: logInWithWeixin approves the newest auth
 * request the fake WXAPIFactory recorded and builds the WeChat answer screen. giveNickname answers
 * the rename prompt that follows. The WeChat test gives a taken nickname first, then a free one.
 * It finishes the first screen, then logs the same WeChat account in again and expects the same
 * user id without a prompt.
 */
package com.jalritec.ychmusic.activity;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFResetNicknameActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.wxapi.WXEntryActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        // Registration leaves the account logged in, so it is logged out again before the screen
        // is tested.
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
        // A non-empty token shows the server's login answer was stored, not just the phone typed.
        assertFalse(AccountInfoManager.sharedManager().loginUserToken().isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndLogsNobodyIn() throws Exception {
        logIn("wrong");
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
    }

    /** 微信登录, approved in WeChat as the WeChat account named; WeChat's answer screen closes. */
    private ActivityController<PFPhoneLoginActivity> logInWithWeixin(String account) {
        // The controller is returned rather than the activity so the caller can later run the
        // screen through pause, stop and destroy.
        ActivityController<PFPhoneLoginActivity> controller = Robolectric.buildActivity(PFPhoneLoginActivity.class).setup();
        PFPhoneLoginActivity screen = controller.get();
        screen.findViewById(R.id.weixinLoginBtn).performClick();
        // The last recorded request is the one this click sent, since earlier logins in the run
        // also add to testSent.
        SendAuth.Req auth = (SendAuth.Req) WXAPIFactory.testSent.get(WXAPIFactory.testSent.size() - 1);
        WXAPIFactory.testConfirm(screen, auth, account);
        // The login screen starts the WeChat answer screen from the intent it produced; it handles
        // the answer and closes at once, as asserted.
        WXEntryActivity answer = Robolectric.buildActivity(WXEntryActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertTrue(answer.isFinishing());
        return controller;
    }

    /** The nickname prompt the login screen opened: shows tips, takes nickname. */
    private static void giveNickname(PFPhoneLoginActivity screen, String tips, String nickname) throws Exception {
        AppHost.awaitStarted(screen, PFResetNicknameActivity.class);
        // Built from the intent the login screen started, so each call consumes one prompt.
        PFResetNicknameActivity prompt = Robolectric.buildActivity(PFResetNicknameActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals(tips, ((TextView) prompt.findViewById(R.id.tips_text)).getText().toString());
        ((EditText) prompt.findViewById(R.id.input_nickname)).setText(nickname);
        prompt.findViewById(R.id.button_login_activity_main).performClick();
    }

    @Test
    public void weixinLoginAsksANewWeixinAccountForANicknameThenLogsItIn() throws Exception {
        // Derived from the fresh phone so the WeChat account is new to the server in this run.
        String account = "wx" + phone;
        ActivityController<PFPhoneLoginActivity> first = logInWithWeixin(account);
        PFPhoneLoginActivity screen = first.get();
        // This first name is the setUp user's, so the prompt opens again with the taken-name tip.
        giveNickname(screen, "首次使用微信登录，请设置昵称", "user" + phone.substring(7));
        // the setUp's user has that nickname: asked again
        giveNickname(screen, "该昵称已被使用，请换一个", "微信" + phone);
        AppHost.awaitStarted(screen, PFCompleteInfoActivity.class);
        assertEquals("微信" + phone, AccountInfoManager.sharedManager().loginUserNickname());
        int user = AccountInfoManager.sharedManager().loginUserId();
        // the profile completed, the login screen closes
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), 200, null);
        assertTrue(screen.isFinishing());
        // Ends the first screen's lifecycle before a second login screen is built.
        first.pause().stop().destroy();

        // the same WeChat account again: the same user, no nickname asked
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        PFPhoneLoginActivity again = logInWithWeixin(account).get();
        // Going straight to the complete-info screen shows no nickname prompt was opened for a
        // known WeChat account.
        AppHost.awaitStarted(again, PFCompleteInfoActivity.class);
        assertEquals(user, AccountInfoManager.sharedManager().loginUserId());
    }
}
