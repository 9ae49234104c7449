/*
 * Drives the nearby-friends screen end to end under Robolectric against a test backend. setUp
 * registers two accounts: a teacher with a posted place in Chengdu, and a user with gender 0 and
 * no place. It also fixes the device coordinates through a system property. The test opens the
 * screen from the main activity and waits for both names. It then applies the filter popup twice
 * and checks which of the two rows remain. Last, it taps the teacher's row and checks that the
 * started intent carries the teacher's id.
 */
package com.jalritec.ychmusic.activity2;

import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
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
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFNearbyFriendActivityTest {

    /**
     * Nicknames are read back from the registration replies, because rows are found by the text
     * they show rather than by id.
     */
    private String teacherName;
    private int teacherId;
    private String userName;

    /** A teacher teaches about 1 km from the device (in Chengdu); another user, a woman, has no known place. */
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        JsonObject teacher = Accounts.register(Accounts.newPhone(), "secret1");
        teacherId = teacher.getAsJsonObject("user").get("id").getAsInt();
        teacherName = teacher.getAsJsonObject("user").get("nickname").getAsString();
        // The teacher is approved before its place is posted to the teacher endpoint, and that
        // post is sent with the teacher's own registration reply.
        AppHost.backend().approveTeacher(teacherId);
        JsonObject place = new JsonObject();
        place.addProperty("userId", teacherId);
        place.addProperty("latitude", 30.6598);
        place.addProperty("longitude", 104.0633);
        place.addProperty("address", "春熙路1号");
        place.addProperty("city", "成都");
        Accounts.post(AppHost.backend().baseUrl() + "/api/teacher/modifylocation", place.toString(), teacher);
        JsonObject user = Accounts.register(Accounts.newPhone(), "secret1");
        userName = user.getAsJsonObject("user").get("nickname").getAsString();
        Accounts.post(AppHost.backend().baseUrl() + "/api/user/modifyprofile", "{\"gender\":0}", user);
        // The device is 0.0082° north and 0.0067° east of the teacher: about 0.91 km and 0.64 km,
        // roughly 1.1 km in all. endApp clears the property so it does not carry over into other
        // tests.
        System.setProperty("zither.location", "30.6680,104.0700");
    }

    @After
    public void endApp() throws Exception {
        System.clearProperty("zither.location");
        AppHost.finish();
    }

    /** The list position of the row that shows the name (the list shows a few rows at a time), or -1. */
    private static int row(ListView list, String name) {
        // Each position is given a freshly built view (no view to reuse), so rows scrolled off
        // screen are checked too. Positions count any header views, as performItemClick at the end
        // expects.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppHost.withText(list.getAdapter().getView(i, null, list), name) != null) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void thoseAroundTheDeviceAreTheOnesWhosePlaceIsNear() throws Exception {
        // tab 4's 附近乐友: the newest users
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Events.discoverRow(main, "附近乐友").performClick();
        // The intent the main activity started is handed to Events.open to build the friends
        // screen.
        final PFNearbyFriendActivity friends = Events.open(PFNearbyFriendActivity.class, shadowOf(main).getNextStartedActivity());
        final ListView list = ((PullToRefreshListView) friends.findViewById(R.id.chatlist_listview)).getRefreshableView();
        AppHost.await("the users", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both rows must be loaded before any filter, so a row that is missing later comes
                // from the filter and not from a list still loading.
                return row(list, userName) >= 0 && row(list, teacherName) >= 0;
            }
        });

        // 筛选 -> 女: only the women
        ((PFHeader) friends.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();
        // The popup found here is reused for the second filter as well.
        android.widget.PopupWindow filter = shadowOf(friends.getApplication()).getLatestPopupWindow();
        AppHost.withText(filter.getContentView(), "女").performClick();
        AppHost.withText(filter.getContentView(), "确定").performClick();
        // Moves the main looper's clock on a second and runs what falls due, so the filter's
        // choice is acted on before the polling starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHost.await("the women", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The user must stay and the teacher must go.
                return row(list, userName) >= 0 && row(list, teacherName) < 0;
            }
        });
        // Header and footer positions are skipped, so each row read has a name view. The name is
        // the assertion message, and the backend must report gender 0 for every listed name.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            String name = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString();
            assertEquals(name, 0, AppHost.backend().user(name).get("gender").getAsInt());
        }

        // 筛选 -> 全部, 附近: only those around the device
        ((PFHeader) friends.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();
        AppHost.withText(filter.getContentView(), "全部").performClick();
        AppHost.withText(filter.getContentView(), "附近").performClick();
        filter.getContentView().findViewById(R.id.dialog_nearby_btn_submit).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHost.await("those around", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // With 全部 and 附近, the user who has no place must be gone and the teacher about 1.1
                // km away must stay.
                return row(list, userName) < 0 && row(list, teacherName) >= 0;
            }
        });

        // a row opens that user's page
        int row = row(list, teacherName);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        // getIntExtra falls back to 0 when the extra is absent, so the check also fails when no
        // userId is passed.
        assertEquals(teacherId, shadowOf(friends).getNextStartedActivity().getIntExtra("userId", 0));
    }
}
