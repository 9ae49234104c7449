/*
 * Robolectric tests of saving a recording as a local work and of the works list that shows it, for
 * an app with no logged-in user. A recording built by Recordings.record is saved from
 * PFRecordDisplayActivity, and storedWorks counts the rows in the works content provider. The list
 * reached from the main screen's record tab is read with rowsWith and driven with swipeLeft, which
 * reveals its delete action. Two further tests cover a recording whose file is gone before saving
 * and leaving the works screen before its delayed load runs.
 */
package com.jalritec.ychmusic.activity2.record;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshMenuListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.dao.PFWork;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Recordings;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFLocalWorksFragmentTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppHost.prepare();
        // No account is logged in, since the local works list is reached without one.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
    }

    /** How many works the app's works provider holds. */
    private int storedWorks() {
        // Queries the whole works table with no projection, selection or order; only the row count
        // is used, and the finally closes the cursor even if getCount throws.
        Cursor cursor = app.getContentResolver().query(PFWork.Work.CONTENT_URI, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** The list rows that show text. */
    private static int rowsWith(ListView list, String text) {
        // Idles first so pending layout and adapter work shows in the children. Only attached
        // children are counted, so scrolled-out rows and headers without the text add nothing; for
        // example, one saved work gives 1.
        ShadowLooper.idleMainLooper();
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.withText(list.getChildAt(i), text) != null) {
                rows++;
            }
        }
        return rows;
    }

    /** The user slides the row to the left with a finger. */
    private static void swipeLeft(View list, View row) {
        long time = SystemClock.uptimeMillis();
        // A row's top is relative to the list, so y is the row's vertical middle in the
        // coordinates that list.dispatchTouchEvent expects.
        float y = row.getTop() + row.getHeight() / 2f;
        // For a row 1080 px wide the finger moves through 1070, 1020, 540 and 10: a small first
        // move, then a long slide to near the left edge.
        float[] xs = {row.getWidth() - 10, row.getWidth() - 60, row.getWidth() / 2f, 10};
        for (int i = 0; i < xs.length; i++) {
            // The first point is DOWN, the last is UP and the two between are MOVE; event times
            // step 20 ms from the shared down time.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time + i * 20, action, xs[i], y, 0);
            list.dispatchTouchEvent(event);
            // Each event from MotionEvent.obtain goes back to the pool once it has been
            // dispatched.
            event.recycle();
        }
        // Lets the list finish handling the swipe, so the delete control is laid out before it is
        // looked up.
        ShadowLooper.idleMainLooper();
    }

    /** A user who is not logged in finds the local works under tab 2's 我的作品. */
    @Test
    public void aSavedRecordingIsListedInTheLocalWorksAndDeletedThere() throws Exception {
        PFRecordDisplayActivity display = Robolectric.buildActivity(PFRecordDisplayActivity.class,
                Recordings.record(app, 2)).setup().get();
        // Saving starts PFWorksActivity, and by then exactly one work is in the provider.
        display.findViewById(R.id.btn2save).performClick();
        AppHost.awaitStarted(display, PFWorksActivity.class);
        assertEquals(1, storedWorks());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.withText(main.findViewById(R.id.main_tab_bar), "录制").performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btn2works).performClick();
        AppHost.awaitStarted(main, PFWorksActivity.class);
        PFWorksActivity works = Robolectric.buildActivity(PFWorksActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // the list loads a moment after the screen shows
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        final ListView list = ((PullToRefreshMenuListView) works.findViewById(R.id.chatlist_listview)).getRefreshableView();
        AppHost.await("the saved recording listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowsWith(list, "声音录制") == 1;
            }
        });

        // getChildAt counts header views as children, so the first data row comes after the list's
        // headers.
        View row = list.getChildAt(list.getHeaderViewsCount());
        swipeLeft(list, row);
        View delete = AppHost.withText(row, "删除");
        // getGlobalVisibleRect returns true only when part of the view is on screen, so this
        // checks that the swipe revealed the delete control.
        assertTrue(delete.getGlobalVisibleRect(new Rect()));
        ((View) delete.getParent()).performClick();
        // After the click on the delete text's parent, both the list and the provider must be
        // empty.
        assertEquals(0, rowsWith(list, "声音录制"));
        assertEquals(0, storedWorks());
    }

    @Test
    public void aRecordingWhoseFileIsGoneIsNotSaved() throws Exception {
        Intent recorded = Recordings.record(app, 2);
        PFRecordDisplayActivity display = Robolectric.buildActivity(PFRecordDisplayActivity.class, recorded).setup().get();
        // Deletes the .wav file beside record_path before saving; delete returning true shows the
        // file existed up to this point.
        assertTrue(new File(recorded.getStringExtra("record_path") + ".wav").delete());
        display.findViewById(R.id.btn2save).performClick();
        // The save is refused with a toast, nothing is stored and the display screen stays open.
        assertEquals("目录错误，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedWorks());
        assertFalse(display.isFinishing());
    }

    @Test
    public void leavingBeforeTheListLoadsDoesNotCrash() throws Exception {
        // the user opens 我的作品 and leaves at once, before the list's delayed load runs
        Robolectric.buildActivity(PFWorksActivity.class, new Intent(app, PFWorksActivity.class))
                .setup().pause().stop().destroy();
        // Advancing a second lets the delayed load run after destroy; the test passes as long as
        // no exception escapes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
