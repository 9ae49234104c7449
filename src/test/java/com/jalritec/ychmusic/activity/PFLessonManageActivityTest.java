/*
 * Runs a teacher through the course management screen against the backend that AppHost runs,
 * checking both the screens and the teacher's lessons record that stored() reads. The flow opens
 * the course list from the home screen and adds a course, which is refused until it has a price.
 * It then sets the teaching place through the location screen and edits the schedule, with a save
 * that fails while offline and one that succeeds after. Finally it deletes the course through the
 * row's swipe menu. The order matters: the delete waits until the reload started by the schedule
 * change has answered, so that reload cannot bring a deleted row back.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshMenuListView;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Events;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFLessonManageActivityTest {

    /**
     * Filled in setUp from the registration answer's user id; stored() passes it to the backend to
     * read this teacher's courses, address and schedule.
     */
    private int teacherId;

    /** An approved teacher is logged in; the device stands in Chengdu. */
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // Latitude comes first, then longitude: the place saved later is asserted to be 30.6598,
        // 104.0633 within 0.001, and only an address is typed.
        System.setProperty("zither.location", "30.6598,104.0633");
        JsonObject teacher = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        teacherId = teacher.getAsJsonObject("user").get("id").getAsInt();
        AppHost.backend().approveTeacher(teacherId);
    }

    @After
    public void endApp() throws Exception {
        // System properties are JVM-wide, so the fixed location is removed before the next test
        // class runs.
        System.clearProperty("zither.location");
        AppHost.finish();
    }

    /**
     * Waits until `from` has started an activity of that class, then builds it from that intent
     * and runs it through create, start and resume. getNextStartedActivity consumes the intent, so
     * each started screen can be opened only once.
     */
    private static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        AppHost.awaitStarted(from, screen);
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private JsonObject stored() {
        return AppHost.backend().lessons(teacherId);
    }

    /** The list row (a swipe row holding the course view) that shows the title, or null. */
    private static View row(ListView list, String title) {
        // Pending main-thread work runs first so the adapter's rows are laid out; only rows
        // currently attached as children are searched, so a row scrolled off screen reads as null.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.withText(list.getChildAt(i), title) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The screen's paging state: the broadcast after a change replaces it, its answer steps it. */
    private static Object page(PFLessonManageActivity manage) throws Exception {
        // mPage is private, so it is read by reflection; callers compare the returned object by
        // identity to tell whether a reload replaced it.
        java.lang.reflect.Field page = PFLessonManageActivity.class.getDeclaredField("mPage");
        page.setAccessible(true);
        return page.get(manage);
    }

    private static void awaitDialog(final String message) throws Exception {
        AppHost.await(message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the newest dialog is checked, so an older dialog with the same message no
                // longer counts once another has opened.
                Dialog shown = ShadowDialog.getLatestDialog();
                return shown != null && AppHost.withText(shown.getWindow().getDecorView(), message) != null;
            }
        });
    }

    @Test
    public void aTeacherAddsACourseSetsPlaceAndScheduleAndDeletesIt() throws Exception {
        // tab 4's 常用功能 / 课程列表 opens the teacher's course list
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // discoverRow finds the home screen's row labelled 课程列表; clicking it starts the course
        // list screen that open() then builds.
        Events.discoverRow(home, "课程列表").performClick();
        final PFLessonManageActivity manage = open(home, PFLessonManageActivity.class);
        // Advances the main looper by a second so delayed posts from the list's first load can
        // run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHost.await("the empty course list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The empty view shows once the first load has answered with no courses, which
                // holds for the freshly registered teacher.
                return manage.mEmpty.getVisibility() == View.VISIBLE;
            }
        });
        // the loaded list no longer shows its refresh
        assertFalse(((PullToRefreshMenuListView) manage.findViewById(R.id.chatlist_listview)).isRefreshing());

        // a course without a price is refused by the screen
        manage.button.performClick();
        final PFLessonAddActivity add = open(manage, PFLessonAddActivity.class);
        ((EditText) add.findViewById(R.id.title)).setText("古筝一对一");
        ((EditText) add.findViewById(R.id.content)).setText("零基础入门");
        PFHeader addHeader = (PFHeader) add.findViewById(R.id.chatlist_header);
        // The header's right button is the save action; with the price field still empty it only
        // shows a toast.
        addHeader.getmRightBtn().performClick();
        assertEquals("请输入课程价格", ShadowToast.getTextOfLatestToast());
        // The backend still holds no courses, so the refusal happened on the screen without a
        // request.
        assertEquals(0, stored().getAsJsonArray("courses").size());
        ((EditText) add.findViewById(R.id.price)).setText("150");
        addHeader.getmRightBtn().performClick();
        AppHost.await("the course saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The add screen finishing is the sign that the save was accepted.
                return add.isFinishing();
            }
        });
        // Index 0 is the new course, since the list was empty before.
        JsonObject course = stored().getAsJsonArray("courses").get(0).getAsJsonObject();
        assertEquals("古筝一对一", course.get("title").getAsString());
        assertEquals("150", course.get("price").getAsString());
        // The pull-to-refresh wrapper hosts a plain ListView, which row() scans.
        final ListView list = ((PullToRefreshMenuListView) manage.findViewById(R.id.chatlist_listview)).getRefreshableView();
        AppHost.await("the course in the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(list, "古筝一对一") != null;
            }
        });

        // the teaching place: the map opens at the device's place
        manage.locationButton.performClick();
        PFChoseLocationActivity place = open(manage, PFChoseLocationActivity.class);
        ((EditText) place.findViewById(R.id.address)).setText("成都市锦江区春熙路1号");
        ShadowLooper.idleMainLooper();
        ((PFHeader) place.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();
        // Robolectric does not deliver activity results itself: the request intent that manage
        // started for a result and the place screen's result intent are handed back, so manage's
        // result handling runs and saves the place.
        shadowOf(manage).receiveResult(shadowOf(manage).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(place).getResultIntent());
        AppHost.await("the place saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for a non-empty address because the save is sent to the backend
                // asynchronously.
                return stored().has("address") && !stored().get("address").getAsString().isEmpty();
            }
        });
        assertEquals("成都市锦江区春熙路1号", stored().get("address").getAsString());
        assertEquals(30.6598, stored().get("latitude").getAsDouble(), 0.001);
        assertEquals(104.0633, stored().get("longitude").getAsDouble(), 0.001);

        // the schedule: Saturday evening
        final Object pageBefore = page(manage);
        ((PFHeader) manage.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();
        PFScheduleEditActivity schedule = open(manage, PFScheduleEditActivity.class);
        ((CheckBox) schedule.findViewById(R.id.check_2_5)).setChecked(true);
        // 保存 while the device has no network fails: the edit stays unsaved, the next 保存 sends it
        ConnectivityManager connectivity = (ConnectivityManager) schedule.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network infos so they can be put back after the offline save.
        NetworkInfo[] online = connectivity.getAllNetworkInfo();
        for (NetworkInfo network : online) {
            // Each network type is replaced by a disconnected info, so the screen's save sees no
            // connection.
            shadowOf(connectivity).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, network.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        ((PFHeader) schedule.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();
        awaitDialog("修改课程表失败");
        for (NetworkInfo network : online) {
            shadowOf(connectivity).setNetworkInfo(network.getType(), network);
        }
        ((PFHeader) schedule.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();
        // The second save reuses the same ticked box, showing the failed edit was kept and sent
        // again.
        awaitDialog("课程表修改成功");
        // Groups split by ';' hold three comma values; check_2_5 ticked gives 1 as the third value
        // (index 2) of the sixth group (index 5). Only this prefix is checked.
        assertTrue(stored().get("schedule").getAsString().startsWith("0,0,0;0,0,0;0,0,0;0,0,0;0,0,0;0,0,1;"));
        ShadowLooper.idleMainLooper();

        // the list reloads after the change (its own answer, which would replace a deleted row);
        // then delete: the row's swipe menu, its second button
        AppHost.await("the list reloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Reloaded means a new mPage object whose public page field is 1, an adapter
                // holding exactly one course once headers and footers are subtracted, and that
                // course row attached.
                Object reloaded = page(manage);
                return reloaded != pageBefore && reloaded.getClass().getField("page").getInt(reloaded) == 1
                        && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1
                        && row(list, "古筝一对一") != null;
            }
        });
        ViewGroup swipeRow = (ViewGroup) row(list, "古筝一对一");
        ((ViewGroup) swipeRow.getChildAt(0)).getChildAt(1).performClick();
        AppHost.await("the course deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the backend record and the list must be empty, so a late answer that
                // re-adds the row would keep this wait from finishing.
                return stored().getAsJsonArray("courses").size() == 0 && row(list, "古筝一对一") == null;
            }
        });
        assertEquals("删除课程成功", ShadowToast.getTextOfLatestToast());
    }
}
