/*
 * Robolectric tests of the album flow, run against a backend reached through AppHost. setUp
 * publishes two works by one author and groups them into an album with its own name. Each test
 * then builds the real activities, replays the intents they start, and waits for text loaded from
 * the server before asserting. One test scrolls the main feed to the album, opens it, switches to
 * the second track and plays it through the shadow media player. The other goes from a work to its
 * album screen, checks the stored title and description, and opens a track from the list.
 */
package com.jalritec.ychmusic.activity3.music;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicAlbumActivityTest {

    /**
     * JUnit runs this after each test, even one that fails, so every AppHost.prepare in setUp is
     * paired with a finish.
     */
    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /**
     * Server ids of the two works, in publish order; the album lists first before second, which is
     * why the screens number them 1 and 2.
     */
    private int first;
    private int second;
    /**
     * Id used to read the stored album back, so its title and description are compared with what
     * the server kept.
     */
    private int albumId;
    /**
     * Album name, also the text that locates its card in the feed.
     */
    private String course;

    /** An author publishes two works and makes a free album (course) of them. */
    @Before
    public void setUp() throws Exception {
        // prepare runs before the logout and the app init, so both act on the freshly prepared
        // host.
        AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        // what the splash screen does before the main screen opens
        MusicApplication.shareInstance().init(null, null);
        JsonObject author = Accounts.register(Accounts.newPhone(), "secret1");
        // Only the numeric music.id is kept from each publish answer; the album below refers to
        // the works by these ids.
        first = Works.publish(author, "渔舟唱晚", "0").getAsJsonObject("music").get("id").getAsInt();
        second = Works.publish(author, "高山流水", "0").getAsJsonObject("music").get("id").getAsInt();
        // the server keeps the last tests' albums: this one's own name
        course = "古筝入门课" + Accounts.newPhone().substring(7);
        // The works are passed in the order first, second, and both tests rely on that order.
        albumId = Works.album(author, course, "0", first, second).getAsJsonObject("album").get("id").getAsInt();
    }

    /**
     * Idles the main looper so that posted layout and adapter work lands first, then returns the
     * view under root that AppHost finds with that text, or null.
     */
    private static View shown(View root, String text) {
        ShadowLooper.idleMainLooper();
        return AppHost.withText(root, text);
    }

    /**
     * Passes the text to AppHost.await as the label and the condition. Each check goes through
     * shown, so every attempt idles the looper before it looks.
     */
    private static void awaitText(final View root, final String text) throws Exception {
        AppHost.await(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(root, text) != null;
            }
        });
    }

    /** A finger taps the middle of view, inside the list that holds it. */
    private static void tap(View list, View view) {
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The two window positions are subtracted to get the view's offset inside the list, and
        // half the size is added to reach its centre. Example: view at (40, 300), 200x100, list at
        // (0, 100) gives x = 40 + 100 = 140 and y = 200 + 50 = 250.
        float x = at[0] - origin[0] + view.getWidth() / 2f;
        float y = at[1] - origin[1] + view.getHeight() / 2f;
        // One timestamp is the downTime of both events; the up event comes 50 ms later, a short
        // press.
        long t = SystemClock.uptimeMillis();
        // Sent to the list and not the item, so the list's own touch handling picks the row under
        // the point, as it would for a finger.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // a list answers a tap once the pressed state has shown
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Reads music.a_normal for the work from the backend; the same URL is registered with the
     * shadow player and compared with the player's current URL.
     */
    private static String audioUrl(int workId) {
        return AppHost.backend().work(workId).getAsJsonObject("music").get("a_normal").getAsString();
    }

    @Test
    public void opensTheAlbumFromTheFeedAndPlaysTheTappedTrack() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the feed begins
        // loading.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView feed = (RecyclerView) main.findViewById(R.id.rlist);
        // The check returns false after each scroll, so repeated checks walk half a screen at a
        // time down the feed until the album's card is shown.
        AppHost.await("the album in the feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (shown(feed, course) == null) {
                    // the user scrolls down the feed
                    feed.scrollBy(0, feed.getHeight() / 2);
                    return false;
                }
                return true;
            }
        });
        // The tap goes through the RecyclerView's touch dispatch rather than performClick, so the
        // row's real click handling runs.
        tap(feed, shown(feed, course));
        AppHost.awaitStarted(main, MusicActivity.class);
        // Robolectric records started activities without launching them, so the recorded intent is
        // replayed into a new MusicActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        final MusicActivity screen = Robolectric.buildActivity(MusicActivity.class, intent).setup().get();
        View root = screen.getWindow().getDecorView();
        // Track 2 appearing means the album's list has loaded. At that point the title still shows
        // the first track, the one selected when the album opens.
        awaitText(root, "2. 高山流水");
        assertEquals("渔舟唱晚", ((TextView) screen.findViewById(R.id.music_title)).getText().toString());
        assertTrue(shown(root, "1. 渔舟唱晚") != null);

        shown(root, "2. 高山流水").performClick();
        // The title switches to the tapped work once that track is loaded; until then each check
        // idles the looper and reads the title again.
        AppHost.await("the tapped track", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowLooper.idleMainLooper();
                return "高山流水".equals(((TextView) screen.findViewById(R.id.music_title)).getText().toString());
            }
        });
        // the device's decoder knows the recording
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioUrl(second)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Pressed only after the media info is registered for the URL the app will set on the
        // player.
        screen.findViewById(R.id.music_play_btn).performClick();
        ShadowLooper.idleMainLooper();
        // Checking the URL as well as isPlaying proves the player is on the tapped track and not
        // the first one.
        assertEquals(audioUrl(second), MusicApplication.player.getCurrentUrl());
        assertTrue(MusicApplication.player.isPlaying());
    }

    @Test
    public void albumDetailsListTheWorksAndOpenOne() throws Exception {
        // a work of the album, opened as the feed opens a work
        MusicActivity work = Robolectric.buildActivity(MusicActivity.class,
                MusicActivity.createIntent(MusicApplication.shareInstance(), null, first, true)).setup().get();
        // This label appears once the work's details have loaded, and the album button is pressed
        // only after that.
        awaitText(work.getWindow().getDecorView(), "所属专辑");
        work.findViewById(R.id.music_album_detail_btn).performClick();
        AppHost.awaitStarted(work, MusicAlbumActivity.class);

        // Built from the intent the work screen started, so it carries whatever the work screen
        // put in it.
        MusicAlbumActivity album = Robolectric.buildActivity(MusicAlbumActivity.class,
                shadowOf(work).getNextStartedActivity()).setup().get();
        // The pull-to-refresh wrapper is not itself the list; getRefreshableView gives the inner
        // ListView that holds the rows and takes the tap.
        final ListView list = ((PullToRefreshListView) album.findViewById(R.id.mylist)).getRefreshableView();
        awaitText(list, "高山流水");
        assertTrue(shown(list, "渔舟唱晚") != null);
        // The server's stored album is the reference, so the expected title and description are
        // read from it rather than from setUp.
        JsonObject stored = AppHost.backend().work(albumId).getAsJsonObject("data");
        assertEquals(stored.get("title").getAsString(), ((TextView) album.findViewById(R.id.title)).getText().toString());
        TextView description = (TextView) album.findViewById(R.id.description);
        assertEquals(stored.get("description").getAsString(), description.getText().toString());
        assertEquals(View.VISIBLE, description.getVisibility());

        // Tapped through the list's touch dispatch, so the ListView's item click decides what
        // opens.
        tap(list, shown(list, "高山流水"));
        AppHost.awaitStarted(album, MusicActivity.class);
        Intent opened = shadowOf(album).getNextStartedActivity();
        MusicActivity track = Robolectric.buildActivity(MusicActivity.class, opened).setup().get();
        // Only the title view is searched, so a track list showing the same name does not satisfy
        // the wait.
        awaitText(track.findViewById(R.id.music_title), "高山流水");
    }
}
