/*
 * Robolectric tests of the feed pages inside the main screen's DynamicsFragment. setUp publishes a
 * work with a title unique to the run. openFeed builds MainActivity and waits until that title
 * appears on page 0. rowWith finds it by scrolling the RecyclerView through every adapter
 * position, as a user would. The tests like the work and follow its author from the row, and check
 * the server's likers and follows. They also check that a logged-out like leads to login and that
 * page 1, after a refresh, lists the followed author's work but not the other.
 */
package com.jalritec.ychmusic.activity3.music;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity3.dynamics.DynamicsFragment;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Works;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MusicHotFragmentTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /**
     * The whole publish answer, kept so that workId and author can read the id and the author
     * later.
     */
    private JsonObject work;
    private String title;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        // The phone-number suffix makes the title differ from titles that earlier runs left on the
        // server.
        title = "春江花月夜" + Accounts.newPhone();
        work = Works.publish(title, "0");
    }

    private int workId() {
        return work.getAsJsonObject("music").get("id").getAsInt();
    }

    private JsonObject author() {
        return work.getAsJsonObject("author").getAsJsonObject("user");
    }

    /** A feed page of tab 0 (0 热门, 1 关注, 2 最新): the fragment the pager made for it. */
    private static Fragment page(MainActivity main, int position) {
        // If several DynamicsFragments are listed, the last one is kept; the method needs at least
        // one, or tab stays null.
        Fragment tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DynamicsFragment) {
                tab = f;
            }
        }
        // The support FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>.
        return tab.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_dynamics + ":" + position);
    }

    private static RecyclerView list(MainActivity main, int position) {
        return (RecyclerView) page(main, position).getView().findViewById(R.id.rlist);
    }

    /** The row that shows that text, the list scrolled down to it as a user would; or null. */
    private static View rowWith(RecyclerView list, String text) {
        // Scrolls to each position in turn and idles so that the position is laid out, then checks
        // the attached children; the first match is returned. Example: with 12 items and the title
        // at item 9, positions 0 to 9 are scrolled before the row comes back.
        ShadowLooper.idleMainLooper();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppHost.withText(list.getChildAt(i), text) != null) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    private static void awaitRow(final RecyclerView list, final String text) throws Exception {
        // The label names the text being waited for; each check goes through rowWith, so it
        // scrolls the whole list again.
        AppHost.await("a row with " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowWith(list, text) != null;
            }
        });
    }

    /** MainActivity as the splash opens it, on tab 0's hot page, once the work is listed there. */
    private MainActivity openFeed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting on page 0 for this run's title means the feed has loaded data that includes the
        // new work.
        awaitRow(list(main, 0), title);
        return main;
    }

    @Test
    public void showsAnotherUsersWorkWithItsAuthor() throws Exception {
        // A different user is logged in, so the row is someone else's work and must show its
        // author's nickname.
        Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        MainActivity main = openFeed();
        View row = rowWith(list(main, 0), title);
        assertNotNull(AppHost.withText(row, author().get("nickname").getAsString()));
    }

    @Test
    public void likesTheWorkFromItsRow() throws Exception {
        int me = Accounts.registerAndLogin(Accounts.newPhone(), "secret1").getAsJsonObject("user").get("id").getAsInt();
        MainActivity main = openFeed();
        final RecyclerView list = list(main, 0);
        // A freshly published work starts with a like count of 0.
        assertEquals("0", ((TextView) rowWith(list, title).findViewById(R.id.text_like)).getText().toString());

        // The row is looked up again, not reused, since scrolling can bind the work to a different
        // child view.
        rowWith(list, title).findViewById(R.id.icon_like).performClick();
        AppHost.await("the like count 1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(((TextView) rowWith(list, title).findViewById(R.id.text_like)).getText().toString());
            }
        });
        // The server must store the count as the string 1 and list this user as the first liker.
        JsonObject stored = AppHost.backend().work(workId());
        assertEquals("1", stored.getAsJsonObject("data").get("like_num").getAsString());
        assertEquals(me, stored.getAsJsonArray("likers").get(0).getAsInt());
    }

    @Test
    public void aLoggedOutUserWhoLikesIsSentToLogIn() throws Exception {
        // No one is logged in here, so the like must open the login screen and leave likers empty.
        MainActivity main = openFeed();
        rowWith(list(main, 0), title).findViewById(R.id.icon_like).performClick();
        AppHost.awaitStarted(main, PFPhoneLoginActivity.class);
        assertEquals(0, AppHost.backend().work(workId()).getAsJsonArray("likers").size());
    }

    @Test
    public void followsTheAuthorFromTheRow() throws Exception {
        // The phone number is kept because the backend's user lookup later takes it.
        String me = Accounts.newPhone();
        Accounts.registerAndLogin(me, "secret1");
        MainActivity main = openFeed();
        final RecyclerView list = list(main, 0);
        View follow = rowWith(list, title).findViewById(R.id.pay_attention);
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertEquals("关注", ((TextView) follow).getText().toString());

        follow.performClick();
        // The follow button is hidden once the follow succeeds; the server must then list the
        // author first among the user's follows.
        AppHost.await("the follow button gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowWith(list, title).findViewById(R.id.pay_attention).getVisibility() == View.GONE;
            }
        });
        assertEquals(author().get("id").getAsInt(), AppHost.backend().user(me).getAsJsonArray("follows").get(0).getAsInt());
    }

    @Test
    public void theFollowedPageShowsTheFollowedAuthorsWork() throws Exception {
        // A second work that the followed page must leave out.
        String other = "高山流水" + Accounts.newPhone();
        Works.publish(other, "0");
        final String me = Accounts.newPhone();
        Accounts.registerAndLogin(me, "secret1");
        MainActivity main = openFeed();
        // Both works must be on page 0 before the follow, so the second work's absence from page 1
        // comes from the filter and not from loading.
        awaitRow(list(main, 0), other);
        rowWith(list(main, 0), title).findViewById(R.id.pay_attention).performClick();
        // Waits on the server rather than the button, so page 1 reloads only after the follow has
        // been stored.
        AppHost.await("the follow on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.backend().user(me).getAsJsonArray("follows").size() == 1;
            }
        });

        AppHost.withText(main.findViewById(R.id.chatlist_header2), "关注").performClick();
        // the user pulls the page down to reload it
        ((AutoSwipeRefreshLayout) page(main, 1).getView().findViewById(R.id.swipRefresh)).autoRefresh();
        // Looked up after the refresh is started, from page 1's own fragment view.
        final RecyclerView followed = list(main, 1);
        awaitRow(followed, title);
        // Checked after the followed work has shown, so page 1 has loaded by the time the other
        // work's absence is tested.
        assertNull(rowWith(followed, other));
    }
}
