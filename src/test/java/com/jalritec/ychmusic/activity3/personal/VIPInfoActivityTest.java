/*
 * Robolectric tests for the VIP screen, driven through the app's own screens against the backend
 * reached through AppHost.backend(). Each test starts after AppHost.prepare and a fresh account
 * that setUp registers and logs in, and AppHost.finish runs after each test. Screens are chained
 * by clicking a view, waiting for the next activity to start, and building that activity from the
 * intent the previous screen started. The private helpers find rows and list items by their shown
 * text, so the tests tap what a user would see. Results are checked both on screen and in the
 * backend's stored orders.
 */
package com.jalritec.ychmusic.activity3.personal;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPersonalCenterFragment;
import com.jalritec.ychmusic.activity2.PFLexuqinMarketActivity;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VIPInfoActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /**
     * Backend id of the user that setUp registers and logs in; the first test reads this user's
     * VIP orders with it.
     */
    private int me;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // Clears any account the shared manager still holds, so the screens start from the account
        // logged in below rather than one left by an earlier test.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        // The login response holds the profile under user, and its id is kept for the order
        // lookup.
        me = Accounts.registerAndLogin(Accounts.newPhone(), "secret1").getAsJsonObject("user").get("id").getAsInt();
    }

    /** The shown row with that title (the list's first row is the pull-to-refresh header). */
    private static View row(ListView list, String title) {
        // Pending main-thread work runs first, so rows added since the last check are laid out.
        // Only children currently attached are scanned, so a row scrolled out of view returns null
        // just as a missing one does.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowTitle = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (rowTitle != null && rowTitle.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The first list or grid under view. */
    private static AdapterView<?> adapterView(View view) {
        // Searches depth-first in child order, checking view itself first. The first AdapterView
        // met is returned, and null comes back when there is none under view.
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = adapterView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** All the text shown under view. */
    private static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // Each child's text is followed by a newline, so a row holding TextViews "A" and "B"
        // yields "A\nB\n". Callers trim before matching.
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return text.toString();
    }

    /** Taps the item of list whose text starts with text. */
    private static void tapItem(AdapterView<?> list, String text) {
        // Items are built fresh from the adapter with no recycled view, so entries match whether
        // or not they are on screen. The first item whose text starts with text is clicked with
        // its adapter position and id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (textOf(item).trim().startsWith(text)) {
                list.performItemClick(item, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Fails the test when no item matches, rather than tapping nothing.
        throw new AssertionError("no item " + text);
    }

    @Test
    public void aVipPlanPaidWithAlipayStaysUnpaid() throws Exception {
        // The personal centre is built and set up directly. Its list sits inside a pull-to-refresh
        // wrapper, so the inner ListView is taken.
        final PFPersonalCenterFragment centre = Robolectric.buildActivity(PFPersonalCenterFragment.class).setup().get();
        final ListView rows = ((PullToRefreshListView) centre.findViewById(R.id.chatlist_listview)).getRefreshableView();
        // Polls until the row titled 会员 (member) is shown.
        AppHost.await("the VIP row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(rows, "会员") != null;
            }
        });
        View vip = row(rows, "会员");
        // Clicks the row at its adapter position, which getPositionForView counts including the
        // header row.
        rows.performItemClick(vip, rows.getPositionForView(vip), 0);
        AppHost.awaitStarted(centre, VIPInfoActivity.class);
        // The VIP screen is built from the very intent the centre started, so any extras the
        // centre put in reach it.
        final VIPInfoActivity screen = Robolectric.buildActivity(VIPInfoActivity.class,
                shadowOf(centre).getNextStartedActivity()).setup().get();

        final ListView plans = (ListView) screen.findViewById(R.id.lv_vip_info);
        AppHost.await("the plans", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowLooper.idleMainLooper();
                // The looper is idled on each poll so an adapter set by posted work is seen; the
                // wait ends once three plans are listed.
                return plans != null && plans.getAdapter() != null && plans.getAdapter().getCount() == 3;
            }
        });
        // Before any payment, the detail text reads 您还不是会员 (not a member yet).
        assertEquals("您还不是会员", ((TextView) screen.findViewById(R.id.tv_detail)).getText().toString());

        tapItem(plans, "季度会员");
        // The pay-channel choice shows as a dialog, and its first adapter view holds the channel
        // items.
        AdapterView<?> payWith = adapterView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        tapItem(payWith, "支付宝");

        // The Alipay path must end in a shown dialog reading 支付已取消 (payment cancelled), with the
        // member state unchanged.
        AppHost.await("the pay result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing()
                        && AppHost.withText(dialog.getWindow().getDecorView(), "支付已取消") != null;
            }
        });
        assertEquals("您还不是会员", ((TextView) screen.findViewById(R.id.tv_detail)).getText().toString());
        // The backend must hold exactly one order for this user: the one the tap created, for
        // itemId 102 over the alipay channel, left unpaid with pay_time 0.
        JsonArray orders = AppHost.backend().vipOrders(me);
        assertEquals(1, orders.size());
        JsonObject order = orders.get(0).getAsJsonObject();
        assertEquals(102, order.get("itemId").getAsInt());
        assertEquals("alipay", order.get("payChannel").getAsString());
        assertFalse("PAID".equals(order.get("status").getAsString()));
        assertEquals(0, order.get("pay_time").getAsLong());
    }

    @Test
    public void theAppDownloadLinkOpensTheMarketWithTheServersApps() throws Exception {
        // Appends the tail of a fresh phone number, from index 7 on, so this app's name stays
        // apart from apps added by other runs as long as the numbers differ.
        final String app = "调音助手" + Accounts.newPhone().substring(7);
        // Adds the app to the backend market under 乐器工具, with the description that the last
        // assertion looks for.
        AppHost.backend().addMarketApp("乐器工具", app, 0, 0, "给古筝调音", "web", "http://tools.example/tuner", null);
        // Built without an intent, because the step under test is the download link and not how
        // this screen is reached.
        VIPInfoActivity vip = Robolectric.buildActivity(VIPInfoActivity.class).setup().get();
        vip.findViewById(R.id.tv_app_download).performClick();
        AppHost.awaitStarted(vip, PFLexuqinMarketActivity.class);
        final PFLexuqinMarketActivity market = Robolectric.buildActivity(PFLexuqinMarketActivity.class,
                shadowOf(vip).getNextStartedActivity()).setup().get();
        // Advances the main looper clock by one second, so tasks the market posts with a delay
        // have run before polling starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHost.await("the market's apps", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the market shows the backend's app by its unique name.
                return AppHost.withText(market.getWindow().getDecorView(), app) != null;
            }
        });
        assertNotNull(AppHost.withText(market.getWindow().getDecorView(), "给古筝调音"));
    }
}
