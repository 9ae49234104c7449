/*
 * Covers the teacher map, the nearby-course list and course orders against AppHost's backend.
 * setUp grants location, registers a teacher, approves them and saves one course as that teacher,
 * then registers and logs in a student. The map and course tests place the teacher with teachAt,
 * then give the student's device a position. That position comes either from the zither.location
 * system property, cleared in endApp, or from a BDLocation handed to LocationClient. Orders are
 * made through the app's 约课 flow or posted directly as the student, and are checked on the
 * student's screens and in the teacher's trade records.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.config.AppConstants;
import com.jalritec.view.DrawerListView;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFNearbyLessonActivity;
import com.jalritec.ychmusic.activity2.PFOrderActivity;
import com.jalritec.ychmusic.activity2.PFOrderDetailActivity;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Events;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kobjects.htmlview.DefaultRequestHandler;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFDatingActivityTest {

    /**
     * Teacher coordinates in Chengdu, used both by teachAt and by the marker tap, so the tapped
     * point is where the teacher was placed.
     */
    private static final double TEACHER_LAT = 30.6598;
    private static final double TEACHER_LON = 104.0633;

    /**
     * Teacher's login answer; its X-MEET-USER-TOKEN signs the teacher's own requests.
     */
    private JsonObject teacher;
    private int teacherId;
    private String teacherName;
    /**
     * Id the backend returned for the saved course; the teacher's trade records must reference it.
     */
    private int courseId;
    /**
     * The logged-in student, whose user id goes into the directly posted bookings.
     */
    private JsonObject student;

    /** An approved teacher (on their own phone) has a course; a student is logged in. */
    @Before
    public void setUp() throws Exception {
        // the student allowed the app their location
        shadowOf(AppHost.prepare()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        String server = AppHost.backend().baseUrl();
        teacher = Accounts.register(Accounts.newPhone(), "secret1");
        teacherId = teacher.getAsJsonObject("user").get("id").getAsInt();
        teacherName = teacher.getAsJsonObject("user").get("nickname").getAsString();
        // Approval is set on the backend directly, before the course is saved with the teacher's
        // credentials.
        AppHost.backend().approveTeacher(teacherId);
        JsonObject course = new JsonObject();
        course.addProperty("user_id", teacherId);
        course.addProperty("title", "钢琴入门");
        course.addProperty("content", "每周两次");
        course.addProperty("price", "200");
        // The course is saved with the teacher's credentials, and its id is read from the answer.
        courseId = post(server + "/api/course/save", course, teacher).get("id").getAsInt();
        student = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
    }

    /** The teacher (on their own phone) sets the place where they teach. */
    private void teachAt(double lat, double lon, String address, String city) throws Exception {
        JsonObject place = new JsonObject();
        place.addProperty("userId", teacherId);
        place.addProperty("latitude", lat);
        place.addProperty("longitude", lon);
        place.addProperty("address", address);
        place.addProperty("city", city);
        // Posted with the teacher's credentials, as the teacher's own phone would post it.
        post(AppHost.backend().baseUrl() + "/api/teacher/modifylocation", place, teacher);
    }

    @After
    public void endApp() throws Exception {
        // Cleared so a device position set by one test does not carry into the next.
        System.clearProperty("zither.location");
        AppHost.finish();
    }

    /**
     * Reaches Accounts' post(url, body, login) through reflection; setAccessible is needed because
     * the method is not accessible from this class. The request carries that user's credentials.
     */
    private static JsonObject post(String url, JsonObject body, JsonObject login) throws Exception {
        java.lang.reflect.Method post = Accounts.class.getDeclaredMethod("post", String.class, String.class, JsonObject.class);
        post.setAccessible(true);
        return (JsonObject) post.invoke(null, url, body.toString(), login);
    }

    /**
     * A down and an up 50 ms apart at the same point make a tap; the touch lands 4 pixels above
     * the projected point.
     */
    private static void tap(MapView map, Point p) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
    }

    @Test
    public void aStudentFindsTheTeacherNearbyOnTheMap() throws Exception {
        // the teacher teaches in Chengdu, the student's device stands about 1 km from it
        teachAt(TEACHER_LAT, TEACHER_LON, "春熙路1号", "成都");
        // Device position: latitude is 0.0082 degrees and longitude 0.0067 degrees away from the
        // teacher.
        System.setProperty("zither.location", "30.6680,104.0700");

        // the map of teachers, from its page link (a discover banner)
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(DefaultRequestHandler.webViewUrlPressed(AppConstants.PLATFORM_MUSIC_WEB_SERVER + "/dating", home));
        AppHost.awaitStarted(home, PFDatingActivity.class);
        final PFDatingActivity dating = Robolectric.buildActivity(PFDatingActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Advancing the main looper by one second lets delayed work on the map screen run before
        // the wait.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        final DrawerListView drawer = (DrawerListView) dating.findViewById(R.id.dlv_teacher);
        // Requires both the teacher's name in the drawer list and a count of exactly one in the
        // tip, so a second nearby teacher would fail the wait.
        AppHost.await("the teacher near the student", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(drawer.getmInnerContainer(), teacherName) != null
                        && "附近有1位老师".equals(((TextView) dating.findViewById(R.id.tv_tips)).getText().toString());
            }
        });

        // the teacher's marker on the map opens the teacher's profile
        final MapView map = (MapView) dating.findViewById(R.id.mv_map);
        AppHost.await("the teacher's marker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The marker's screen point comes from the map projection of the teacher's
                // coordinates. The tap is repeated on each check of the condition until a started
                // activity shows up.
                tap(map, map.getMap().getProjection().toScreenLocation(new LatLng(TEACHER_LAT, TEACHER_LON)));
                ShadowLooper.idleMainLooper();
                return shadowOf(dating).peekNextStartedActivity() != null;
            }
        });
        // The marker must open the personal profile screen in the activity3.personal package.
        assertEquals(com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity.class.getName(),
                shadowOf(dating).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGpsFixFindsTheTeacherNearby() throws Exception {
        // the teacher teaches in Wuhan, the student's device finds itself about 1 km from it by GPS
        teachAt(30.5928, 114.3055, "江汉路1号", "武汉");
        // A GPS fix with a 10 m radius, 0.0072 degrees north and 0.0045 degrees east of the
        // teacher's Wuhan location.
        final BDLocation gps = new BDLocation();
        gps.setLatitude(30.6000);
        gps.setLongitude(114.3100);
        gps.setRadius(10f);
        gps.setLocType(BDLocation.TypeGpsLocation);

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(DefaultRequestHandler.webViewUrlPressed(AppConstants.PLATFORM_MUSIC_WEB_SERVER + "/dating", home));
        AppHost.awaitStarted(home, PFDatingActivity.class);
        final PFDatingActivity dating = Robolectric.buildActivity(PFDatingActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        final DrawerListView drawer = (DrawerListView) dating.findViewById(R.id.dlv_teacher);
        AppHost.await("the teacher near the GPS fix", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the fix reaches the map's location client once it has started
                LocationClient.deliverLocation(gps);
                return AppHost.withText(drawer.getmInnerContainer(), teacherName) != null
                        && "附近有1位老师".equals(((TextView) dating.findViewById(R.id.tv_tips)).getText().toString());
            }
        });
    }

    @Test
    public void aStudentBooksACourseNearbyAndBothSeeTheOrder() throws Exception {
        // the teacher teaches in Hangzhou, the student's device is there too (the map test counts those near Chengdu)
        teachAt(30.2741, 120.1551, "西湖路1号", "杭州");
        // Device position 0.0059 degrees north and 0.0049 degrees east of the Hangzhou teacher.
        System.setProperty("zither.location", "30.2800,120.1600");

        // tab 4's 附近课程: the courses of the teachers near the device
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Events.discoverRow(main, "附近课程").performClick();
        // The row click starts PFNearbyLessonActivity, and Events.open builds it from the recorded
        // intent.
        PFNearbyLessonActivity courses = Events.open(PFNearbyLessonActivity.class, shadowOf(main).getNextStartedActivity());
        final ListView list = ((PullToRefreshListView) courses.findViewById(R.id.chatlist_listview)).getRefreshableView();
        AppHost.await("the teacher's course", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(list, "钢琴入门") != null;
            }
        });
        // getPositionForView gives the course row's adapter position; subtracting the first
        // visible position turns it into the child index that performItemClick is given.
        int row = list.getPositionForView(AppHost.withText(list, "钢琴入门"));
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, 0);

        // the course: the first 约课 only tells the student to call the teacher first, the next books it
        AppHost.awaitStarted(courses, PFLessonDetailActivity.class);
        final PFLessonDetailActivity detail = Robolectric.buildActivity(PFLessonDetailActivity.class,
                shadowOf(courses).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHost.await("the teacher", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(detail.findViewById(R.id.usercell), teacherName) != null;
            }
        });
        detail.onMeet();
        ShadowLooper.idleMainLooper();
        // The first onMeet must start no screen and only show the dialog with the advice to
        // contact the teacher.
        assertNull(shadowOf(detail).peekNextStartedActivity());
        assertNotNull(AppHost.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "联系老师能更好的沟通,增加约课成功率哦!"));
        detail.onMeet();
        AppHost.awaitStarted(detail, PFOrderDetailActivity.class);
        final PFOrderDetailActivity order = Robolectric.buildActivity(PFOrderDetailActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        AppHost.await("the order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "钢琴入门".equals(((TextView) order.findViewById(R.id.order_detail_course)).getText().toString());
            }
        });
        // A new order shows the status 需要确认 on the student's detail screen.
        assertEquals("需要确认", ((TextView) order.findViewById(R.id.order_detail_status)).getText().toString());

        // the teacher's side: the order is among those made for their courses
        JsonArray trades = teacherTrades();
        // Exactly one trade for the teacher, pointing at the course saved in setUp; course_id is
        // compared as a string.
        assertEquals(1, trades.size());
        assertEquals(String.valueOf(courseId), trades.get(0).getAsJsonObject().get("course_id").getAsString());
    }

    @Test
    public void aStudentSeesTheirCourseOrderWithItsStatus() throws Exception {
        // booked earlier, from the student's phone
        JsonObject booking = new JsonObject();
        booking.addProperty("courseId", courseId);
        // Price 200 matches the price saved with the course in setUp.
        booking.addProperty("price", 200);
        booking.addProperty("userId", student.getAsJsonObject("user").get("id").getAsInt());
        post(AppHost.backend().baseUrl() + "/api/course_trade/order", booking, student);

        // tab 4's 课程订单: the student's orders
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Events.discoverRow(main, "课程订单").performClick();
        PFOrderActivity orders = Events.open(PFOrderActivity.class, shadowOf(main).getNextStartedActivity());
        final ListView list = ((PullToRefreshListView) orders.findViewById(R.id.container)
                .findViewById(R.id.chatlist_listview)).getRefreshableView();
        AppHost.await("the order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(list, "钢琴入门") != null;
            }
        });
        // Converts the order's adapter position to a child index, so the status must sit on the
        // same row as the course title.
        View row = list.getChildAt(list.getPositionForView(AppHost.withText(list, "钢琴入门")) - list.getFirstVisiblePosition());
        assertNotNull(AppHost.withText(row, "需要确认"));
        // Clicks with the row's adapter position; PFOrderDetailActivity is then built from the
        // intent the list started.
        list.performItemClick(row, list.getPositionForView(row), 0);
        final PFOrderDetailActivity detail = Robolectric.buildActivity(PFOrderDetailActivity.class,
                shadowOf(orders).getNextStartedActivity()).setup().get();
        // The detail must name the teacher as the other party.
        assertEquals(teacherName, ((TextView) detail.findViewById(R.id.order_detail_person)).getText().toString());
        assertEquals("需要确认", ((TextView) detail.findViewById(R.id.order_detail_status)).getText().toString());
    }

    @Test
    public void theStudentsCourseOrdersStillShowWhenTheScreenTurns() throws Exception {
        JsonObject booking = new JsonObject();
        booking.addProperty("courseId", courseId);
        booking.addProperty("price", 200);
        booking.addProperty("userId", student.getAsJsonObject("user").get("id").getAsInt());
        post(AppHost.backend().baseUrl() + "/api/course_trade/order", booking, student);

        // 课程订单, turned while the order shows: the one list loads it again
        final ActivityController<PFOrderActivity> orders = Robolectric.buildActivity(PFOrderActivity.class,
                PFOrderActivity.createActivity(RuntimeEnvironment.getApplication(), false)).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One condition used before and after recreate; orders.get() returns whichever activity
        // instance the controller holds at that moment.
        Callable<Boolean> shown = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(orders.get().findViewById(R.id.container), "钢琴入门") != null;
            }
        };
        AppHost.await("the order", shown);
        // recreate destroys and rebuilds the activity, as a screen turn does.
        orders.recreate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHost.await("the order after the turn", shown);
        // Exactly one child must remain in the container after recreate, so a second list added on
        // top of the first would fail here.
        assertEquals(1, ((ViewGroup) orders.get().findViewById(R.id.container)).getChildCount());
    }

    private JsonArray teacherTrades() throws Exception {
        // Page 1 of the teacher's trade records, up to 20 per page, time 0, signed with the
        // teacher's id and token.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(AppHost.backend().baseUrl()
                + "/api/course_trade/records?teacherId=" + teacherId + "&page=1&size=20&time=0").openConnection();
        c.setRequestProperty("X-MEET-USER-ID", String.valueOf(teacherId));
        c.setRequestProperty("X-MEET-USER-TOKEN", teacher.get("X-MEET-USER-TOKEN").getAsString());
        // Reads the whole body with the \\A delimiter and returns its courseTrades array; an empty
        // body would make next() throw.
        String text = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        return new com.google.gson.JsonParser().parse(text).getAsJsonObject().getAsJsonArray("courseTrades");
    }
}
