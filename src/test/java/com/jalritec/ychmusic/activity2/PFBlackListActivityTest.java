/*
 * Runs the blacklist screen against the test backend and checks both the screen and the server's
 * data. setUp registers two users. It then registers and logs in a third user, who blocks both
 * through the server's friendship endpoint, so the screen starts with two known rows. The test
 * waits for both nicknames to show. It then swipes the first row left to open its menu, taps the
 * unblock button and waits for the success toast. Afterwards only the second user may remain, in
 * the server's stored blacklist and in the shown list.
 */
package com.jalritec.ychmusic.activity2;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.handmark.pulltorefresh.library.PullToRefreshMenuListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PFBlackListActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /**
     * Phone number of the logged-in user; backend().user takes it to read that account's stored
     * blacklist.
     */
    private String me;
    /**
     * Server ids of the two users that are blocked; nickname turns them into the text each row
     * shows.
     */
    private int blockedFirst;
    private int blockedSecond;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // Drops any login left in the shared account manager, so the last registerAndLogin below
        // decides who is logged in.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        blockedFirst = Accounts.registerAndLogin(Accounts.newPhone(), "secret1").getAsJsonObject("user").get("id").getAsInt();
        blockedSecond = Accounts.registerAndLogin(Accounts.newPhone(), "secret1").getAsJsonObject("user").get("id").getAsInt();
        // Registered last, so this is the logged-in account when block runs; block reads its id
        // and token from the shared manager.
        me = Accounts.newPhone();
        Accounts.registerAndLogin(me, "secret1");
        block(blockedFirst);
        block(blockedSecond);
    }

    /** Blocks a user as the logged-in user, through the server's own endpoint. */
    private void block(int toUserId) throws Exception {
        AccountInfoManager account = AccountInfoManager.sharedManager();
        // setDoOutput together with getOutputStream makes HttpURLConnection send a POST carrying
        // the JSON body.
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.backend().baseUrl() + "/api/friendship/black").openConnection();
        c.setDoOutput(true);
        // The id and token of the current login go in these headers, so the block is made as that
        // user.
        c.setRequestProperty("X-MEET-USER-ID", String.valueOf(account.loginUserId()));
        c.setRequestProperty("X-MEET-USER-TOKEN", account.loginUserToken());
        OutputStream out = c.getOutputStream();
        out.write(new JSONObject().put("userId", account.loginUserId()).put("toUserId", toUserId).toString().getBytes("UTF-8"));
        out.close();
        // Reading the answer is what completes the request; an HTTP error status throws here, so a
        // refused block fails setUp.
        InputStream in = c.getInputStream();
        in.close();
    }

    private static String nickname(int userId) {
        return AppHost.backend().user(String.valueOf(userId)).get("nickname").getAsString();
    }

    /** The shown row that holds that text, or null. */
    private static View rowWith(ListView list, String text) {
        // Runs pending main-thread work first, so the children reflect the latest adapter data;
        // only views currently laid out are searched.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }


    /** A finger drags the row to the left, which opens its menu. */
    private static void swipeLeft(ListView list, View row) {
        // Touches are in list coordinates at the row's vertical centre. DOWN lands 10 px from the
        // right edge; ten MOVEs 10 ms apart step 40 px left each, 400 px in all; UP at width-410
        // (10 + 400) and 120 ms ends the drag.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE,
                    list.getWidth() - 10 - step * 40, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, list.getWidth() - 410, y, 0));
    }

    @Test
    public void listsTheBlockedUsersAndUnblocksOne() throws Exception {
        PFBlackListActivity screen = Robolectric.buildActivity(PFBlackListActivity.class).setup().get();
        final ListView list = ((PullToRefreshMenuListView) screen.findViewById(R.id.chatlist_listview)).getRefreshableView();
        // the screen loads its list a moment after it opens
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Both rows must be shown before the swipe, because the row is looked up again right
        // after.
        AppHost.await("blacklist", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowWith(list, nickname(blockedFirst)) != null && rowWith(list, nickname(blockedSecond)) != null;
            }
        });

        View row = rowWith(list, nickname(blockedFirst));
        swipeLeft(list, row);
        // the menu's button: the title and the area around it
        ((View) AppHost.withText(row, "解除").getParent()).performClick();
        AppHost.await("unblocked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "解除成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Reads the server's side: the blacklist holds user ids, and one unblock out of two should
        // leave exactly blockedSecond.
        JsonArray blocked = AppHost.backend().user(me).getAsJsonArray("blacklist");
        assertEquals(1, blocked.size());
        assertEquals(blockedSecond, blocked.get(0).getAsInt());
        // The unblocked row is gone from the screen, while the other is still shown.
        assertNull(rowWith(list, nickname(blockedFirst)));
        assertNotNull(rowWith(list, nickname(blockedSecond)));
    }
}
