/*
 * Checks that a course made on the server appears, with its difficulty and price, as a row in the
 * list on the first page of the main screen's second tab. setUp registers an author, publishes two
 * works and groups them into a course whose name gets a fresh suffix. The test then opens
 * MainActivity, switches tab, reaches the list inside the MusicsFragment's pager and searches it
 * with rowWith. AppHost.finish runs after each test.
 */
package com.jalritec.ychmusic.activity3.album;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity3.music.MusicsFragment;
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

@RunWith(RobolectricTestRunner.class)
public class AlbumCommendFragmentTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /**
     * Name of the course made in setUp; the test searches the list rows for this exact text.
     */
    private String course;

    /** An author publishes two works and makes a course of them at 6 yuan. */
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        JsonObject author = Accounts.register(Accounts.newPhone(), "secret1");
        int first = Works.publish(author, "渔舟唱晚", "0").getAsJsonObject("music").get("id").getAsInt();
        int second = Works.publish(author, "高山流水", "0").getAsJsonObject("music").get("id").getAsInt();
        // the server keeps the last tests' courses: this one's own name
        course = "古筝入门课" + Accounts.newPhone().substring(7);
        Works.album(author, course, "6", first, second);
    }

    /** The row of the list that shows that text, the list scrolled down to it as a user would; or null. */
    private static View rowWith(RecyclerView list, String text) {
        // Idles first so pending adapter updates are laid out before the item count is read.
        ShadowLooper.idleMainLooper();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // A RecyclerView only holds child views for rows on screen, so each position is
            // scrolled to and the looper idled before its children are searched; a row further
            // down would otherwise never be created.
            list.scrollToPosition(position);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppHost.withText(list.getChildAt(i), text) != null) {
                    return list.getChildAt(i);
                }
            }
        }
        // Null when no position shows the text, which makes the awaited condition false so the
        // wait goes on.
        return null;
    }

    @Test
    public void tabOneShowsTheRecommendedCourse() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioGroup) main.findViewById(R.id.main_tab_bar)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // the 课程 page of tab 1 (作品), a page of the tab's own fragments
        Fragment tab = null;
        // If several MusicsFragments are present, the last one is kept; tab stays null if there
        // are none, and the lookup below then throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MusicsFragment) {
                tab = f;
            }
        }
        // "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives the fragment on
        // page 0 of that pager.
        final RecyclerView list = (RecyclerView) tab.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager_music + ":0").getView().findViewById(R.id.rlist);
        AppHost.await("the course in tab 1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowWith(list, course) != null;
            }
        });
        // Searched again because the row found inside the callable is not kept.
        View row = rowWith(list, course);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("难度: 入门", ((TextView) row.findViewById(R.id.difficulty)).getText().toString());
        // The price "6" given in setUp shows as "￥6".
        assertEquals("￥6", ((TextView) row.findViewById(R.id.num_yuedou)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.num_yuedou).getVisibility());
    }
}
