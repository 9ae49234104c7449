/*
 * Tests the author's reward ranking screen under Robolectric, against the backend and host that
 * AppHost.prepare sets up and AppHost.finish tears down. setUp publishes one work, keeps its id
 * and its author's id, and logs in a fresh viewer. reward() then registers a new fan per call,
 * funds that fan and posts a reward through the backend's HTTP API. ranking() opens the author's
 * ranking and lets the main looper run so the first load goes out. Since loading is asynchronous,
 * the tests poll with AppHost.await instead of asserting at once.
 */
package com.jalritec.ychmusic.activity3.music;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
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

import static org.junit.Assert.assertEquals;

/** The coin ranking of those who rewarded a user's works, as the user's page (its first row) opens it. */
@RunWith(RobolectricTestRunner.class)
public class PFMusicRewardHistoryActivityTest {

    @After
    public void endApp() throws Exception {
        // Runs after every test, so each test's AppHost.prepare is paired with a finish.
        AppHost.finish();
    }

    /**
     * User id of the work's author, read from the publish response; the ranking opened is this
     * user's.
     */
    private int author;
    /**
     * Id of the published work, the target of every reward.
     */
    private int musicId;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // Drops any stored account before the work is published and the viewer logs in.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        JsonObject published = Works.publish("高山流水", "0");
        musicId = published.getAsJsonObject("music").get("id").getAsInt();
        author = published.getAsJsonObject("author").getAsJsonObject("user").get("id").getAsInt();
        // The viewer is a fresh account, neither the author nor any fan.
        Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
    }

    /** A new fan rewards the work with coin coins from their phone; the fan's nickname. */
    private String reward(int coin) throws Exception {
        JsonObject fan = Accounts.register(Accounts.newPhone(), "secret1");
        // The fan's balance is set to exactly the amount about to be given, so it covers the
        // reward.
        AppHost.backend().setCoin(fan.getAsJsonObject("user").get("id").getAsInt(), coin);
        // The body is built by hand; with musicId 7 and coin 30 it reads {"musicId":7,"coin":30}.
        Accounts.post(AppHost.backend().baseUrl() + "/api/music/reward", "{\"musicId\":" + musicId + ",\"coin\":" + coin + "}", fan);
        return fan.getAsJsonObject("user").get("nickname").getAsString();
    }

    /** The author's ranking, its first load sent. */
    private ActivityController<PFMusicRewardHistoryActivity> ranking() {
        ActivityController<PFMusicRewardHistoryActivity> ranking = Robolectric.buildActivity(PFMusicRewardHistoryActivity.class,
                PFMusicRewardHistoryActivity.createActivity(RuntimeEnvironment.getApplication(), author)).setup();
        // Runs main-looper tasks for up to one second so the first request is sent before the
        // caller starts polling.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return ranking;
    }

    private static String rank(View row) {
        return ((TextView) row.findViewById(R.id.reward_rank)).getText().toString();
    }

    @Test
    public void theRankingStillShowsWhenTheScreenTurns() throws Exception {
        final String fan = reward(30);
        final ActivityController<PFMusicRewardHistoryActivity> ranking = ranking();
        Callable<Boolean> shown = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Searches only under the pager, and reads ranking.get() on each poll, so after
                // recreate it looks at the new instance.
                return AppHost.withText(ranking.get().findViewById(R.id.pager), fan) != null;
            }
        };
        AppHost.await("the fan", shown);
        // Destroys and rebuilds the activity as a configuration change does; the same check must
        // pass on the rebuilt one.
        ranking.recreate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHost.await("the fan after the turn", shown);
    }

    @Test
    public void theFirstRowShowsNoNumberOverItsMedalInARowViewReused() throws Exception {
        // Four fans give 40, 30, 20 and 10 coins, so the ranking has four rows with distinct
        // amounts.
        for (int coin = 40; coin > 0; coin -= 10) {
            reward(coin);
        }
        PullToRefreshListView list = (PullToRefreshListView) ranking().get().findViewById(R.id.chatlist_listview);
        // Unwraps the header adapter so positions count only the givers, not the pull-to-refresh
        // header.
        final ListAdapter rows = ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
        AppHost.await("four givers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled until all four rewards have loaded.
                return rows.getCount() == 4;
            }
        });
        // the fourth row's view, scrolled out, comes back for the first row
        View fourth = rows.getView(3, null, null);
        assertEquals("4", rank(fourth));
        // The fourth row's view is passed back as convertView, so any "4" left from that binding
        // would remain unless the first row's binding clears it.
        assertEquals("", rank(rows.getView(0, fourth, null)));
    }
}
