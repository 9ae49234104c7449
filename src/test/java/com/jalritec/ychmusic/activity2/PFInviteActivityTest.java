/*
 * Tests redeeming a friend's invite code on the invite screen, which is opened from the personal
 * centre. setUp registers the friend without logging in and logs in as me. The test opens the
 * centre, taps its invite row, builds the invite screen from the started intent, and pauses and
 * stops the centre as if covered. A first redemption must show a success dialog and leave both
 * accounts with equal coins. A second redemption must be refused without changing the coins. After
 * going back, the restarted centre must show the coin count. awaitFrames and runFrames move the
 * device clock a frame at a time, because the pull header's scroll keeps posting itself.
 */
package com.jalritec.ychmusic.activity2;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPersonalCenterFragment;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFInviteActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /**
     * Server user ids; backend().user takes them as strings to read each account's coins.
     */
    private int me;
    private int friend;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        friend = Accounts.register(Accounts.newPhone(), "secret1").getAsJsonObject("user").get("id").getAsInt();
        JsonObject login = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        me = login.getAsJsonObject("user").get("id").getAsInt();
    }

    /** The shown row with that title (the list's first row is the pull-to-refresh header). */
    private static View row(ListView list, String title) {
        // Idles the looper first, so the rows reflect the latest adapter data; rows without a
        // title view, such as the pull header, are skipped.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowTitle = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (rowTitle != null && rowTitle.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Runs the main looper as a device would, its clock moving on a frame (16 ms) at a time: the
     * pull header's scroll posts itself again until the animation's time is up, which under the
     * host's paused clock would never come.
     */
    private static void awaitFrames(String what, Callable<Boolean> condition) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The deadline is on the real clock, 15 s, because the device clock only moves when this
        // loop moves it.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // At most 100 tasks per round, so a task that posts itself again cannot keep one round
            // from ending.
            for (int i = 0; i < 100 && !main.isIdle(); i++) {
                main.runOneTask();
            }
            // SystemClock.sleep moves the device clock by one frame so that delayed tasks fall
            // due; Thread.sleep gives other threads real time to post their results.
            SystemClock.sleep(16);
            Thread.sleep(5);
        }
    }

    /** Lets a moment pass on the device's clock, a frame at a time, so running animations end. */
    private static void runFrames(final long ms) throws Exception {
        // The end is on the device clock; each round adds 16 ms, so runFrames(2000) takes about
        // 125 rounds.
        final long end = SystemClock.uptimeMillis() + ms;
        awaitFrames("the animations to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SystemClock.uptimeMillis() >= end;
            }
        });
    }

    /** Waits until the latest dialog shows text. */
    private static void awaitDialogWith(final String text) throws Exception {
        awaitFrames("a dialog with " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The latest dialog may be one already dismissed, so it must also be showing and
                // hold the text.
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing()
                        && AppHost.withText(dialog.getWindow().getDecorView(), text) != null;
            }
        });
    }

    @Test
    public void redeemsAFriendsCodeOnceAndSeesTheCoins() throws Exception {
        // The friend's code is read from the backend, not from any screen.
        String code = AppHost.backend().inviteCode(friend);
        ActivityController<PFPersonalCenterFragment> centreController =
                Robolectric.buildActivity(PFPersonalCenterFragment.class).setup();
        final PFPersonalCenterFragment centre = centreController.get();
        final ListView rows = ((PullToRefreshListView) centre.findViewById(R.id.chatlist_listview)).getRefreshableView();
        AppHost.await("the invite row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(rows, "邀请好友") != null;
            }
        });
        View invite = row(rows, "邀请好友");
        rows.performItemClick(invite, rows.getPositionForView(invite), 0);
        AppHost.awaitStarted(centre, PFInviteActivity.class);
        final PFInviteActivity screen = Robolectric.buildActivity(PFInviteActivity.class,
                shadowOf(centre).getNextStartedActivity()).setup().get();
        // The centre is paused and stopped as it would be under the invite screen; restart and
        // resume below bring it back.
        centreController.pause().stop();

        // my own code shows once the page has loaded
        final String mine = AppHost.backend().inviteCode(me);
        awaitFrames("my code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mine.equals(((TextView) screen.findViewById(R.id.invite_code)).getText().toString());
            }
        });

        ((EditText) screen.findViewById(R.id.code_input)).setText(code);
        screen.findViewById(R.id.verify_button).performClick();
        awaitDialogWith("兑换成功");
        ShadowDialog.getLatestDialog().dismiss();
        // After a redemption both accounts hold the same number of coins, whatever that number is.
        final int coins = AppHost.backend().user(String.valueOf(me)).get("coin").getAsInt();
        assertEquals(coins, AppHost.backend().user(String.valueOf(friend)).get("coin").getAsInt());

        // the same code a second time: the server's refusal
        screen.findViewById(R.id.verify_button).performClick();
        awaitDialogWith("您已经兑换过邀请码了");
        // The refusal leaves my coins as they were after the first redemption.
        assertEquals(coins, AppHost.backend().user(String.valueOf(me)).get("coin").getAsInt());

        // back in the personal centre: the coins the code gave
        ShadowDialog.getLatestDialog().dismiss();
        // Lets the dialog and scroll animations run out before the screen is left.
        runFrames(2000);
        // onLeftClicked stands for the back button in the title bar; the screen must be finishing
        // afterwards.
        screen.onLeftClicked();
        assertTrue(screen.isFinishing());
        // Bringing the centre back makes it reload, and left_coin must show the coin count read
        // from the server.
        centreController.restart().resume();
        awaitFrames("my coins shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView left = (TextView) centre.findViewById(R.id.left_coin);
                return left != null && left.getText().toString().equals(String.valueOf(coins));
            }
        });
        // Lets the centre's own animations finish before the app is torn down.
        runFrames(1000);
    }
}
