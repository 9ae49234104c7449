/*
 * Robolectric tests of coin rewards and of the reward history. setUp publishes a work by another
 * author and logs in a new user. openRewardScreen opens that work, presses its reward button and
 * waits for the gift grid; gift and tap find a cell and click it through the grid's item handling.
 * Balances are set and read directly on the backend, so each test fixes the coins first and checks
 * both sides afterwards. The history tests have a fan reward the user's own work through a direct
 * API post, then open the history, including after a recreate, and follow a row to the work.
 */
package com.jalritec.ychmusic.activity3.music;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity2.PFRewardHistoryActivity;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Events;
import com.zennerel.app.Zither.Works;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicDashangActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /**
     * Ids are kept as strings, the form the backend's user lookup takes; me is parsed back to an
     * int where setCoin needs one.
     */
    private String author;
    private String me;
    /**
     * The login answer, reused to publish works under the logged-in user's account.
     */
    private JsonObject login;
    private int musicId;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        // Published without an account argument; the author's id comes back in the answer under
        // author.user.
        JsonObject published = Works.publish("高山流水", "0");
        musicId = published.getAsJsonObject("music").get("id").getAsInt();
        author = published.getAsJsonObject("author").getAsJsonObject("user").get("id").getAsString();
        login = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        me = login.getAsJsonObject("user").get("id").getAsString();
    }

    /**
     * The user's coin balance as the server stores it, read again on every call.
     */
    private static int coin(String userId) {
        return AppHost.backend().user(userId).get("coin").getAsInt();
    }

    /** The work screen as the feed opens it, its reward button tapped: the reward screen with its gifts. */
    private MusicDashangActivity openRewardScreen() throws Exception {
        final MusicActivity work = Robolectric.buildActivity(MusicActivity.class,
                MusicActivity.createIntent(RuntimeEnvironment.getApplication(), null, musicId, true)).setup().get();
        // The title shows that the work has loaded; the reward button is pressed only after that.
        AppHost.await("work", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(work.findViewById(R.id.music_title), "高山流水") != null;
            }
        });
        work.findViewById(R.id.music_reward_btn).performClick();
        AppHost.awaitStarted(work, MusicDashangActivity.class);
        Intent intent = shadowOf(work).getNextStartedActivity();
        final MusicDashangActivity screen = Robolectric.buildActivity(MusicDashangActivity.class, intent).setup().get();
        // The gifts arrive after the screen opens, so the screen is returned only once the cell
        // titled 咖啡 is laid out.
        AppHost.await("gifts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gift(screen, "咖啡") != null;
            }
        });
        return screen;
    }

    /** The shown gift with that title, or null. */
    private static View gift(MusicDashangActivity screen, String title) {
        // Idles the looper, then searches only the grid's attached children, and returns the whole
        // cell, because tap needs the cell to find its position.
        ShadowLooper.idleMainLooper();
        GridView grid = (GridView) screen.findViewById(R.id.chatlist_listview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppHost.withText(grid.getChildAt(i), title) != null) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    private static void tap(MusicDashangActivity screen, View gift) {
        GridView grid = (GridView) screen.findViewById(R.id.chatlist_listview);
        // performItemClick calls the grid's item click listener with the cell's adapter position,
        // as a tap on that cell would; the id argument is 0.
        grid.performItemClick(gift, grid.getPositionForView(gift), 0);
    }

    /** A fan rewards a work of mine (titled title) with 30 coins from their phone; the fan's nickname. */
    private String aFanRewardsMyWork(String title) throws Exception {
        // Published through login, so the work belongs to the logged-in user. The fan is only
        // registered, not logged in, so the app's session stays the user's while the fan's post is
        // made with the fan's account.
        int mine = Works.publish(login, title, "0").getAsJsonObject("music").get("id").getAsInt();
        JsonObject fan = Accounts.register(Accounts.newPhone(), "secret1");
        // The fan is given 100 coins, enough for the 30-coin reward posted next.
        AppHost.backend().setCoin(fan.getAsJsonObject("user").get("id").getAsInt(), 100);
        Accounts.post(AppHost.backend().baseUrl() + "/api/music/reward", "{\"musicId\":" + mine + ",\"coin\":30}", fan);
        return fan.getAsJsonObject("user").get("nickname").getAsString();
    }

    @Test
    public void rewardsTheAuthorWithAGift() throws Exception {
        // Set before the reward screen opens, so any balance the screen loads is 100.
        AppHost.backend().setCoin(Integer.parseInt(me), 100);
        final MusicDashangActivity screen = openRewardScreen();
        // Read after the screen has opened but before the tap, so the later check counts only this
        // reward.
        final int authorBefore = coin(author);

        tap(screen, gift(screen, "咖啡"));
        // The balance shown goes from 100 to 90, so the gift costs 10; the same 10 must reach the
        // author and the work's rewardCoin.
        AppHost.await("new balance shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "90".equals(((TextView) screen.findViewById(R.id.left_coin)).getText().toString());
            }
        });
        // The success text is looked up inside the toast's view rather than read with
        // getTextOfLatestToast.
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull(AppHost.withText(toast.getView(), "打赏成功"));
        assertEquals(90, coin(me));
        assertEquals(authorBefore + 10, coin(author));
        assertEquals(10, AppHost.backend().work(musicId).get("rewardCoin").getAsInt());
    }

    @Test
    public void refusesAGiftAboveTheBalance() throws Exception {
        // Five coins is below the gift's price of 10 seen in the success test.
        AppHost.backend().setCoin(Integer.parseInt(me), 5);
        MusicDashangActivity screen = openRewardScreen();

        tap(screen, gift(screen, "咖啡"));
        // Checked right after the tap with no wait, so the refusal must happen without a server
        // answer.
        assertEquals("约豆余额不足", ShadowToast.getTextOfLatestToast());
        // After the refusal the user is sent to the top-up screen; the balance and the work's
        // rewardCoin must stay unchanged.
        AppHost.awaitStarted(screen, PFInsertCoinActivity.class);
        assertEquals(5, coin(me));
        assertEquals(0, AppHost.backend().work(musicId).get("rewardCoin").getAsInt());
    }

    @Test
    public void theRewardsReceivedShowWhoGaveHowMuch() throws Exception {
        // a fan rewards my work from their phone
        int mine = Works.publish(login, "梅花三弄", "0").getAsJsonObject("music").get("id").getAsInt();
        JsonObject fan = Accounts.register(Accounts.newPhone(), "secret1");
        AppHost.backend().setCoin(fan.getAsJsonObject("user").get("id").getAsInt(), 100);
        Accounts.post(AppHost.backend().baseUrl() + "/api/music/reward", "{\"musicId\":" + mine + ",\"coin\":30}", fan);

        // tab 4's 打赏记录: the rewards received
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Events.discoverRow(main, "打赏记录").performClick();
        // Events.open builds the history screen from the intent the main screen started after its
        // 打赏记录 row was clicked.
        final PFRewardHistoryActivity history = Events.open(PFRewardHistoryActivity.class, shadowOf(main).getNextStartedActivity());
        final String fanName = fan.getAsJsonObject("user").get("nickname").getAsString();
        // The history loads from the server, so the wait lasts until the fan's nickname shows in
        // the pager.
        AppHost.await("the fan's reward", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(history.findViewById(R.id.pager), fanName) != null;
            }
        });
        // The row is the nickname view's parent, and the text with the 30 coins must be in that
        // same row, which ties the amount to this fan.
        View row = (View) AppHost.withText(history.findViewById(R.id.pager), fanName).getParent();
        assertNotNull(AppHost.withText(row, "听了你的作品, 赏了30约豆"));
    }

    @Test
    public void theRewardsReceivedStillShowWhenTheScreenTurns() throws Exception {
        final String fanName = aFanRewardsMyWork("梅花三弄");
        // tab 4's 打赏记录, turned while the reward shows: the reward shows again
        final ActivityController<PFRewardHistoryActivity> history = Robolectric.buildActivity(PFRewardHistoryActivity.class,
                PFRewardHistoryActivity.createActivity(RuntimeEnvironment.getApplication(), false)).setup();
        // Gives the history's pager time to create its pages and start loading.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Reads the activity through history.get() on every call, so after recreate it checks the
        // new instance and not the destroyed one.
        Callable<Boolean> shown = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(history.get().findViewById(R.id.pager), fanName) != null;
            }
        };
        AppHost.await("the fan's reward", shown);
        // recreate destroys the activity and builds a new one from its saved state, as turning the
        // screen does.
        history.recreate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHost.await("the fan's reward after the turn", shown);
    }

    @Test
    public void aRewardForAWorkOpensTheWork() throws Exception {
        String fanName = aFanRewardsMyWork("梅花三弄");
        // tab 4's 打赏记录: the received reward's row opens the work it was given for
        PFRewardHistoryActivity history = Events.open(PFRewardHistoryActivity.class,
                PFRewardHistoryActivity.createActivity(RuntimeEnvironment.getApplication(), false));
        // The support FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>;
        // position 0 is the received-rewards page.
        Fragment received = history.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        final RecyclerView rows = (RecyclerView) received.getView().findViewById(R.id.rlist);
        // A one-element array lets the anonymous Callable hand the found row back to the test.
        final View[] row = new View[1];
        AppHost.await("the fan's reward", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                row[0] = Events.rowWith(rows, fanName);
                return row[0] != null;
            }
        });
        row[0].performClick();
        // The row's click must start MusicActivity, which is then built from that intent and must
        // show the rewarded work's title.
        AppHost.awaitStarted(history, MusicActivity.class);
        final MusicActivity work = Events.open(MusicActivity.class, shadowOf(history).getNextStartedActivity());
        AppHost.await("the work", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(work.findViewById(R.id.music_title), "梅花三弄") != null;
            }
        });
    }
}
