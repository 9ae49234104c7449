/*
 * Tests rows of the settings screen for a user who has just registered and logged in: setting the
 * call price through a dialog, opening the blacklist, and logging out. setUp builds the screen and
 * keeps the ListView inside the pull-to-refresh list. row lets the main looper settle, then
 * searches the laid-out children for one whose title view has the given text, throwing an
 * AssertionError if none is shown. tapRow clicks that child through the list, as a finger would.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFBlackListActivity;
import com.yuntongxun.ecsdk.ECDevice;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFSettingActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    private String phone;
    private PFSettingActivity screen;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        phone = Accounts.newPhone();
        Accounts.registerAndLogin(phone, "secret1");
        screen = Robolectric.buildActivity(PFSettingActivity.class).setup().get();
        // The inner ListView holds the rows and the refresh header. Because positions include the
        // header, rows are found by their text rather than by index.
        list = ((PullToRefreshListView) screen.findViewById(R.id.chatlist_listview)).getRefreshableView();
    }

    /** The shown row with that title (the list's first row is the pull-to-refresh header). */
    private View row(String title) {
        // Pending adapter and layout work must run first, because only laid-out rows exist as
        // children.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The header has no title view, so a null here skips it rather than failing.
            TextView rowTitle = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (rowTitle != null && rowTitle.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private void tapRow(String title) {
        View row = row(title);
        // getPositionForView returns the adapter position, header included, so the item-click
        // listener gets the same position a real tap would give it.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }


    @Test
    public void setsTheCallPrice() throws Exception {
        tapRow("通话定价");
        // Picks the dialog option whose text matches, searching the dialog window's view tree.
        AppHost.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1约豆/分钟").performClick();
        AppHost.await("price saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The price must be stored in the local account, on the backend, and shown as the row's
        // subtitle.
        assertEquals(1f, AccountInfoManager.sharedManager().userPropertyCallPrice(), 0f);
        assertEquals(1f, AppHost.backend().user(phone).get("call_price").getAsFloat(), 0f);
        assertEquals("1约豆/分钟", ((TextView) row("通话定价").findViewById(R.id.subtitle)).getText().toString());
    }

    @Test
    public void opensTheBlacklist() {
        tapRow("黑名单");
        assertEquals(PFBlackListActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logsOut() throws Exception {
        // the IM SDK was logged in along with the account (the stand-in has no login call yet)
        Field imLoggedIn = ECDevice.class.getDeclaredField("loggedIn");
        imLoggedIn.setAccessible(true);
        imLoggedIn.setBoolean(null, true);

        tapRow("安全退出");
        assertFalse(AccountInfoManager.sharedManager().isUserLogined());
        // After logout the token reads as an empty string.
        assertEquals("", AccountInfoManager.sharedManager().loginUserToken());
        assertFalse(imLoggedIn.getBoolean(null));
        boolean told = false;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Scans every broadcast the application sent; with |=, a single matching action is
            // enough.
            told |= "NOTIFICATION_USER_LOG_OUT".equals(i.getAction());
        }
        assertTrue(told);
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity must be told of the logout through both the intent action and the
        // userAction extra.
        assertEquals("logout", main.getAction());
        assertEquals("logout", main.getStringExtra("userAction"));
    }
}
