/*
 * Tests the messages tab, a PFIMFragment inside MainActivity, in three cases. A logged-in user
 * goes from the tab to the personal centre and settings and logs out. Two IM messages from a
 * friend raise the unread count and a badge. A logged-out user who taps the tab is sent to the
 * login screen instead. Helpers click tabs by their text, read the checked radio button, find the
 * IM fragment among the activity's fragments and click list rows by their title view. After the
 * logout, the intent that settings starts is handed back to the same MainActivity through
 * controller.newIntent, and the test checks that the tab bar returned to its first tab.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFPersonalCenterFragment;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PFSettingActivity;
import com.readystatesoftware.viewbadger.BadgeView;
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
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFIMFragmentTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
    }

    /**
     * Clicks the view with that text under the tab bar, then idles the looper so the tab switch
     * and its fragment work finish before any check.
     */
    private static void tapTab(MainActivity main, String title) {
        AppHost.withText(main.findViewById(R.id.main_tab_bar), title).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The tab bar is a RadioGroup; the checked button's text names the current tab.
     */
    private static String checkedTab(MainActivity main) {
        RadioGroup bar = (RadioGroup) main.findViewById(R.id.main_tab_bar);
        return ((RadioButton) bar.findViewById(bar.getCheckedRadioButtonId())).getText().toString();
    }

    /**
     * Searches the fragments MainActivity's support manager holds; an AssertionError means the IM
     * tab was never added.
     */
    private static PFIMFragment imTab(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PFIMFragment) {
                return (PFIMFragment) f;
            }
        }
        throw new AssertionError("no IM tab");
    }

    /** The shown row with that title (the list's first row is the pull-to-refresh header). */
    private static void tapRow(ListView list, String title) {
        // Rows without a title view, such as the pull header, are skipped by the null check.
        // getPositionForView passes the row's real list position, header included, to the item
        // click listener.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowTitle = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (rowTitle != null && rowTitle.getText().toString().equals(title)) {
                View row = list.getChildAt(i);
                list.performItemClick(row, list.getPositionForView(row), 0);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void aLoggedInUserReachesTheSettingsFromTheMessagesTabAndLogsOut() throws Exception {
        Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        tapTab(main, "消息");
        // Index 3 is the tab titled "消息", so the tap took effect while logged in.
        assertEquals(3, main.currentTabIndex);

        // The user button sits in the IM tab's own head bar and opens the personal centre.
        imTab(main).getView().findViewById(R.id.head_button_user).findViewById(R.id.user_button).performClick();
        AppHost.awaitStarted(main, PFPersonalCenterFragment.class);
        // the centre reloads my account (property, profile, teacher summary: six answers, each told
        // by a broadcast); a late one would store the user again after the logout
        final int[] loaded = new int[1];
        // The receiver is registered on the application context before the centre is built, so no
        // broadcast from its reload is missed.
        main.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded[0]++;
            }
        }, new IntentFilter("NOTIFICATION_PROPERTY_SUC"));
        PFPersonalCenterFragment centre = Robolectric.buildActivity(PFPersonalCenterFragment.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppHost.await("my account reloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded[0] >= 6;
            }
        });
        tapRow(((PullToRefreshListView) centre.findViewById(R.id.chatlist_listview)).getRefreshableView(), "设置");
        AppHost.awaitStarted(centre, PFSettingActivity.class);
        PFSettingActivity settings = Robolectric.buildActivity(PFSettingActivity.class,
                shadowOf(centre).getNextStartedActivity()).setup().get();
        tapRow(((PullToRefreshListView) settings.findViewById(R.id.chatlist_listview)).getRefreshableView(), "安全退出");

        // The logout starts MainActivity again; newIntent delivers that intent to the existing
        // activity, as a running single activity would receive it.
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        controller.newIntent(back);
        ShadowLooper.idleMainLooper();
        // After the logout the first tab is selected, the IM tab is hidden and the stored token is
        // the empty string.
        assertEquals(0, main.currentTabIndex);
        assertEquals("动态", checkedTab(main));
        assertTrue(imTab(main).isHidden());
        assertFalse(AccountInfoManager.sharedManager().isUserLogined());
        assertEquals("", AccountInfoManager.sharedManager().loginUserToken());
    }

    /**
     * The IM account name comes from the userRonglian object of the login answer.
     */
    private static String voip(JsonObject login) {
        return login.getAsJsonObject("userRonglian").get("voip_account").getAsString();
    }

    /** The user data a chat screen sends along: each side's IM account with its user. */
    private static String chatUserData(JsonObject from, JsonObject to) {
        JsonObject data = new JsonObject();
        for (JsonObject login : new JsonObject[] {from, to}) {
            JsonObject user = new JsonObject();
            user.addProperty("userId", login.getAsJsonObject("user").get("id").getAsString());
            user.addProperty("portrait", "0");
            user.addProperty("nickname", login.getAsJsonObject("user").get("nickname").getAsString());
            data.add(voip(login), user);
        }
        return data.toString();
    }

    /** The shown badge pinned to the view, or null. */
    private static BadgeView badgeOn(View target) {
        ViewGroup holder = (ViewGroup) target.getParent();
        for (int i = 0; i < holder.getChildCount(); i++) {
            View child = holder.getChildAt(i);
            if (child instanceof BadgeView && child.getVisibility() == View.VISIBLE) {
                return (BadgeView) child;
            }
        }
        return null;
    }

    @Test
    public void theMessagesButtonShowsTheUnreadCount() throws Exception {
        JsonObject friend = Accounts.register(Accounts.newPhone(), "secret1");
        JsonObject me = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapTab(main, "消息");
        final String myIm = voip(me);
        // Waits until the backend sees my IM account online, so that the two messages sent next
        // are sent to a connected client.
        AppHost.await("IM signed in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.backend().imOnline(myIm);
            }
        });
        // the friend's phone writes twice
        AppHost.backend().imSend(voip(friend), myIm, "你好", chatUserData(friend, me));
        AppHost.backend().imSend(voip(friend), myIm, "在吗", chatUserData(friend, me));
        AppHost.await("two unread messages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count is read from MainActivity itself and must reach exactly 2, one per
                // message sent.
                return main.messageUnreadCount == 2;
            }
        });

        View header = imTab(main).getView().findViewById(R.id.chatlist_header);
        // No badge shows on the first header button before the friends page is opened.
        assertNull(badgeOn(header.findViewById(R.id.button_one)));
        // the badge shows while the friends page is open
        AppHost.withText(header, "好友").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2", badgeOn(header.findViewById(R.id.button_one)).getText().toString());
    }

    @Test
    public void theMessagesTabAsksALoggedOutUserToLogIn() throws Exception {
        // setUp cleared the account and this test logs nobody in, so the app starts logged out.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapTab(main, "消息");
        // The tap starts the login screen instead of switching tabs; the bar stays on index 0, and
        // no IM fragment is ever created.
        assertEquals(PFPhoneLoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, main.currentTabIndex);
        assertEquals("动态", checkedTab(main));
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof PFIMFragment);
        }
    }
}
