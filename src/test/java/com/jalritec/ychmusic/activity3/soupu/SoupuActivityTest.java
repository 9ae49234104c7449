/*
 * Drives the score search feature end to end under Robolectric. Each test starts from a freshly
 * prepared app that is logged out, posts a uniquely named score to the server from
 * AppHost.backend(), and reaches SoupuActivity's web search page by clicking through MainActivity.
 * The first test follows a found score through QupuActivity's download, the downloaded list in
 * QupuListActivity and swipe-to-delete. The second checks a search with no match. Between clicks,
 * server answers reach the screens only when AppHost.await or ShadowLooper runs the main looper,
 * so the steps must stay in this order.
 */
package com.jalritec.ychmusic.activity3.soupu;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.handmark.pulltorefresh.library.PullToRefreshMenuListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.dao.PFQupu;
import com.jalritec.model.QupuBean;
import com.jalritec.player.PTTJDownLoadUtil;
import com.jalritec.util.LePianoJavascriptInterface;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity3.music.MusicsFragment;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Scores;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoupuActivityTest {

    /**
     * Stops RoboSpice from notifying listeners, so answers still on their way cannot touch screens
     * of a finished test.
     */
    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Resets the app's singletons and binds the spice service before any activity is built.
        app = AppHost.prepare();
        // Every test starts logged out, whatever account the previous test left behind.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
    }

    /** The search page's form sent with the keyword: the web view goes there and the server answers. */
    private static String search(WebView web, String keyword) throws Exception {
        // Builds the form's GET URL on top of the page last loaded, so that page must carry no
        // query of its own; for example, keyword "abc" gives ".../web/Pu/search?keyword=abc", and
        // non-ASCII keywords become UTF-8 percent escapes.
        String url = shadowOf(web).getLastLoadedUrl() + "?keyword=" + URLEncoder.encode(keyword, "UTF-8");
        // Hands the URL to the client as the WebView would on navigation; the assertion then
        // confirms the client loaded it in this same view.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The "\\A" delimiter makes Scanner return the whole response body as a single token.
        return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * Counts provider rows for this id that are flagged as downloaded, so the expected results are
     * 0 or 1.
     */
    private static int storedRows(Application app, int id) {
        Cursor cursor = app.getContentResolver().query(PFQupu.Qupu.CONTENT_URI, null,
                "_id=? AND is_downloaded=1", new String[] {String.valueOf(id)}, null);
        try {
            return cursor.getCount();
        } finally {
            // The cursor is closed in finally, so it is released even when getCount throws.
            cursor.close();
        }
    }

    @Test
    public void aFoundScoreIsDownloadedListedAndDeleted() throws Exception {
        // newPhone gives 11 digits, and substring(7) keeps the last four, e.g. "13900012345" gives
        // "2345". This keeps the name unique on the shared server, and it contains no regex
        // metacharacters for the pattern below.
        final String name = "渔舟唱晚" + Accounts.newPhone().substring(7);
        final int id = Scores.post(name);

        // tab 2's 搜谱 opens the site's search page
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The 录制 tab holds btn2qupu, and idling the looper lets its fragment show before the
        // click.
        AppHost.withText(main.findViewById(R.id.main_tab_bar), "录制").performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btn2qupu).performClick();
        AppHost.awaitStarted(main, SoupuActivity.class);
        // Robolectric does not start activities by itself, so SoupuActivity is built from the
        // intent that MainActivity queued.
        SoupuActivity soupu = Robolectric.buildActivity(SoupuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = (WebView) soupu.findViewById(R.id.webview);
        assertEquals(AppHost.backend().baseUrl() + "/web/Pu/search", shadowOf(web).getLastLoadedUrl());

        // the result's tap calls the app's bridge with the score the page holds
        String page = search(web, name);
        // Captures the data-qupu attribute of the one result whose link text is exactly the name.
        Matcher result = Pattern.compile("data-qupu='([^']*)' onclick=\"lePiano.openQupuWithData\\(this.getAttribute\\('data-qupu'\\)\\)\">"
                + name + "<").matcher(page);
        assertTrue(page, result.find());
        ((LePianoJavascriptInterface) shadowOf(web).getJavascriptInterface("lePiano")).openQupuWithData(result.group(1));
        AppHost.awaitStarted(soupu, QupuActivity.class);
        QupuActivity qupu = Robolectric.buildActivity(QupuActivity.class, shadowOf(soupu).getNextStartedActivity()).setup().get();
        assertTrue(AppHost.withText(qupu.findViewById(R.id.chatlist_header), name) != null);

        // download: the pages go to the app's files, the score to its provider
        qupu.findViewById(R.id.btn2download).performClick();
        // The download completes asynchronously, and its end is the provider row appearing.
        AppHost.await("the score downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storedRows(app, id) == 1;
            }
        });
        QupuBean bean = qupu.getIntent().getParcelableExtra("data");
        for (String file : bean.getPu_files()) {
            // Each page URL ends in "id=N", and indexOf plus 3 skips past "id="; for example,
            // "...?id=42" gives 42. The file is stored under the MD5Encode of the full URL.
            int attachment = Integer.parseInt(file.substring(file.indexOf("id=") + 3));
            assertArrayEquals(AppHost.backend().attachment(attachment),
                    Files.readAllBytes(app.getFileStreamPath(PTTJDownLoadUtil.MD5Encode(file)).toPath()));
        }

        // 已下载 lists it, ready to open
        ((PFHeader) qupu.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();
        // The 已下载 button queued the list's intent on qupu.
        QupuListActivity list = Robolectric.buildActivity(QupuListActivity.class, shadowOf(qupu).getNextStartedActivity()).setup().get();
        final ListView rows = ((PullToRefreshMenuListView) list.findViewById(R.id.chatlist_listview)).getRefreshableView();
        AppHost.await("the score listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowLooper.idleMainLooper();
                // Child 0 is the list's header, so the first score row is child 1.
                return rows.getChildCount() > 1 && AppHost.withText(rows.getChildAt(1), name) != null;
            }
        });
        View row = rows.getChildAt(1);
        row.findViewById(R.id.btn2display).performClick();
        QupuBean opened = shadowOf(list).getNextStartedActivity().getParcelableExtra("data");
        // Opening the row passes a bean carrying the server's id.
        assertEquals(id, opened.getId());

        // swiped left, 删除 takes it off the list and out of the provider
        swipeLeft(rows, row);
        // The 删除 item is found only inside the swiped row; a visible rect shows the swipe actually
        // uncovered it.
        View delete = AppHost.withText(row, "删除");
        assertTrue(delete.getGlobalVisibleRect(new Rect()));
        ((View) delete.getParent()).performClick();
        AppHost.await("the score deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowLooper.idleMainLooper();
                // The list is empty once only header views remain.
                return rows.getCount() == rows.getHeaderViewsCount();
            }
        });
        assertEquals(0, storedRows(app, id));
    }

    @Test
    public void aSearchWithNoMatchShowsNone() throws Exception {
        // The server holds a score, but not one that matches the keyword searched below.
        Scores.post("高山流水" + Accounts.newPhone().substring(7));

        // tab 1's tools: the header's right button shows them, the stave opens the search page
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioGroup) main.findViewById(R.id.main_tab_bar)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // The header and the stave button live in the MusicsFragment's view.
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof MusicsFragment) {
                ((PFHeader) tab.getView().findViewById(R.id.chatlist_header)).getmRightBtn().performClick();
                tab.getView().findViewById(R.id.stave).performClick();
            }
        }
        AppHost.awaitStarted(main, SoupuActivity.class);
        SoupuActivity soupu = Robolectric.buildActivity(SoupuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        String page = search((WebView) soupu.findViewById(R.id.webview), "十面埋伏");
        assertTrue(page, page.contains("没有找到“十面埋伏”的曲谱"));
        // With no results, the page has no tap that calls the bridge.
        assertFalse(page, page.contains("lePiano.openQupuWithData"));
    }

    /** The user slides the row to the left with a finger. */
    private static void swipeLeft(View list, View row) {
        // All the events share one downTime, and their eventTime steps by 20 ms.
        long time = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        // The finger moves right to left; for a 480-wide row, x goes 470, 420, 240, 10.
        float[] xs = {row.getWidth() - 10, row.getWidth() - 60, row.getWidth() / 2f, 10};
        for (int i = 0; i < xs.length; i++) {
            // The first event is DOWN, the last is UP, and the ones between are MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time + i * 20, action, xs[i], y, 0);
            // Events are dispatched to the list, so its own touch handling sees the whole gesture.
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        // Runs whatever the swipe posted, so the menu is laid out before it is looked up.
        ShadowLooper.idleMainLooper();
    }
}
