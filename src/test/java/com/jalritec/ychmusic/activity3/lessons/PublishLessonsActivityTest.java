/*
 * Drives the course-making screens end to end against the test backend. A user approved as a
 * teacher logs in, picks works, orders them, fills in title, description, price and difficulty,
 * chooses a cover and publishes; the stored album is then read back from the backend. setUp clears
 * MainActivity.albumConfigBean, so startMain must run before any course screen to wait for the
 * settings to load again. The helper open chains screens by building each newly started activity
 * from the intent that started it. The other tests check that a missing title is refused and that
 * a course's work stays ticked when the works list is refreshed.
 */
package com.jalritec.ychmusic.activity3.lessons;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.model.MusicBean;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFCompleteInfoActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity3.music.MusicActivity;
import com.jalritec.ychmusic.activity3.published.PublishedActivity;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Works;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublishLessonsActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /**
     * Returned by AppHost.prepare; used for the cache directory and the intent factories.
     */
    private Application app;
    /**
     * The teacher's login, also the source of the unique course name suffix.
     */
    private String phone;
    /**
     * Id of the teacher's first work, which the refusal and re-tick tests build on.
     */
    private int first;
    /**
     * Reply of the registration, passed to Works.album to make a course in the third test.
     */
    private JsonObject teacher;

    /** A user with two works of their own, approved as a teacher by the platform's staff. */
    @Before
    public void setUp() throws Exception {
        app = AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        phone = Accounts.newPhone();
        teacher = Accounts.register(phone, "secret1");
        first = Works.publish(teacher, "渔舟唱晚", "0").getAsJsonObject("music").get("id").getAsInt();
        Works.publish(teacher, "高山流水", "0");
        // The teacher's user id comes from the "user" object of that reply.
        AppHost.backend().approveTeacher(teacher.getAsJsonObject("user").get("id").getAsInt());
        // a new process: the course settings come with MainActivity's first answer
        MainActivity.albumConfigBean = null;
    }

    /** The app's main screen, once it has loaded the course settings the course screens read. */
    private static MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setUp cleared albumConfigBean, so a non-null value means MainActivity has loaded the
        // settings again.
        AppHost.await("the course settings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainActivity.albumConfigBean != null;
            }
        });
        return main;
    }

    /** The teacher logs in on the login screen, which reads the teacher fields of their user. */
    private void logIn() throws Exception {
        PFPhoneLoginActivity login = Robolectric.buildActivity(PFPhoneLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_email)).setText(phone);
        ((EditText) login.findViewById(R.id.input_pwd)).setText("secret1");
        // The phone and password typed above are sent by the login button.
        login.findViewById(R.id.button_login_activity_main).performClick();
        // a user without a portrait is sent on to complete the profile once logged in
        AppHost.awaitStarted(login, PFCompleteInfoActivity.class);
    }

    /** The right button of a screen's header (下一步, 发布). */
    private static TextView rightButton(Activity screen) {
        // Reads the right button of the PFHeader with id layout_header, so each course screen must
        // use that header id.
        return ((PFHeader) screen.findViewById(R.id.layout_header)).getmRightBtn();
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        // Waits until from has started the given screen, then builds it from that start intent and
        // runs it through setup, so the new screen gets the same extras as in the app.
        AppHost.awaitStarted(from, screen);
        // getNextStartedActivity takes the intent off Robolectric's queue of started activities.
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Taps the button of the sheet (action sheet) that is showing. */
    private static void tapInSheet(String title) {
        // Idles so the sheet opened by the previous click is showing before getLatestDialog reads
        // it; the idle after the tap runs whatever the button posts.
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The button is found by its text anywhere in the sheet's window.
        AppHost.withText(sheet.getWindow().getDecorView(), title).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A picture in the phone's gallery. */
    private File galleryPicture() throws Exception {
        // A 64 by 36 RGB picture; the stored cover is later checked for these same dimensions.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 36, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Written to the app's cache directory, so the file Uri handed back as the pick result
        // names a file that exists.
        File file = new File(app.getCacheDir(), "gallery.png");
        FileOutputStream out = new FileOutputStream(file);
        javax.imageio.ImageIO.write(image, "png", out);
        out.close();
        return file;
    }

    private static void fill(Activity screen, String title, String description, String price) {
        ((EditText) screen.findViewById(R.id.album_title)).setText(title);
        ((EditText) screen.findViewById(R.id.album_des)).setText(description);
        ((EditText) screen.findViewById(R.id.album_price)).setText(price);
        // The difficulty is chosen from a sheet, and the 入门 option is tapped in every case.
        screen.findViewById(R.id.difficulty_layout).performClick();
        tapInSheet("入门");
    }

    @Test
    public void aTeacherMakesACourseOfTheirWorksWithACover() throws Exception {
        logIn();
        // Logged in first, so MainActivity starts with the teacher's account.
        final MainActivity main = startMain();
        // the publish menu of tab 0
        ((PFHeader) main.findViewById(R.id.chatlist_header2)).getmRightBtn().performClick();
        View lesson = main.findViewById(R.id.header_button_layout).findViewById(R.id.lesson_button);
        // isShown is true only if the button and all its ancestors are visible, so this checks
        // that the menu opened and offers courses.
        assertTrue(lesson.isShown());
        lesson.performClick();

        MakeLessonsActivity make = open(main, MakeLessonsActivity.class);
        final RecyclerView works = (RecyclerView) make.findViewById(R.id.rlist);
        // The condition holds once both of the teacher's works show as rows.
        AppHost.await("the teacher's works", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowLooper.idleMainLooper();
                return works.getChildCount() == 2;
            }
        });
        assertEquals("共2个作品", ((TextView) make.findViewById(R.id.music_num)).getText().toString());
        JsonArray picked = new JsonArray();
        // Each tap ticks the row's checkbox; the MusicBean tag gives its id, collected in tap
        // order into picked, which is later compared with the album's musics, so the order
        // matters.
        for (int i = 0; i < works.getChildCount(); i++) {
            View photo = works.getChildAt(i).findViewById(R.id.photo_wall_item_photo);
            photo.performClick();
            assertTrue(((CheckBox) works.getChildAt(i).findViewById(R.id.photo_wall_item_cb)).isChecked());
            picked.add(((MusicBean) photo.getTag()).id);
        }
        // 2 works picked out of at most 20.
        assertEquals("下一步(2/20)", rightButton(make).getText().toString());
        rightButton(make).performClick();

        OrderLessonsActivity order = open(make, OrderLessonsActivity.class);
        // The order is left as it is.
        rightButton(order).performClick();

        final PublishLessonsActivity publish = open(order, PublishLessonsActivity.class);
        assertEquals("课程作品(2)", ((TextView) publish.findViewById(R.id.order_num)).getText().toString());
        // Same suffix rule as setUp in the album test: the phone's characters from index 7 on make
        // the name unique.
        String course = "古筝入门课" + phone.substring(7);
        fill(publish, course, "从识谱到弹奏", "6");
        assertEquals("入门", ((TextView) publish.findViewById(R.id.difficulty)).getText().toString());

        // the cover: a picture picked from the gallery
        publish.findViewById(R.id.cover_image).performClick();
        tapInSheet("相册");
        // The pick for a result; its intent is the one the result is delivered to below.
        ShadowActivity.IntentForResult pick = shadowOf(publish).getNextStartedActivityForResult();
        // The activity started for the gallery pick is a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(publish).getNextStartedActivity().getAction());
        // RESULT_OK with the picture's file Uri as data, as the gallery would return it.
        shadowOf(publish).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(galleryPicture())));
        AppHost.await("the cover shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // cover_tips turning visible marks the cover as shown.
                return publish.findViewById(R.id.cover_tips).getVisibility() == View.VISIBLE;
            }
        });

        rightButton(publish).performClick();
        // published: the course opens on the work screen
        AppHost.awaitStarted(publish, MusicActivity.class);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertTrue(publish.isFinishing());
        // The album id is read from the first picked work's album_id; the backend's work lookup
        // with that id returns the album, its fields under "data" and its works under "musics".
        int albumId = AppHost.backend().work(picked.get(0).getAsInt()).getAsJsonObject("music").get("album_id").getAsInt();
        JsonObject stored = AppHost.backend().work(albumId);
        JsonObject album = stored.getAsJsonObject("data");
        assertEquals(course, album.get("title").getAsString());
        assertEquals("从识谱到弹奏", album.get("description").getAsString());
        assertEquals("6", album.get("price").getAsString());
        assertEquals("入门", album.get("difficulty_tag").getAsString());
        // The same work ids, in the same order as they were ticked.
        assertEquals(picked, stored.getAsJsonArray("musics"));
        // the picked picture, made a JPEG by the screen, reached the server as the cover
        byte[] cover = AppHost.backend().attachment(album.get("cover").getAsInt());
        // The attachment bytes are decoded with ImageIO; the 64 by 36 size shows it is the gallery
        // picture.
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(cover));
        assertEquals(64, image.getWidth());
        assertEquals(36, image.getHeight());

        // my published courses
        PublishedActivity mine = Robolectric.buildActivity(PublishedActivity.class,
                new Intent(main, PublishedActivity.class)).setup().get();
        // Page 0 of PublishedActivity's pager2, found by its FragmentPagerAdapter tag.
        final RecyclerView albums = (RecyclerView) mine.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager2 + ":0").getView().findViewById(R.id.chatlist_listview);
        // Copied into a final local so the anonymous Callable can read it.
        final String title = course;
        AppHost.await("the course in my albums", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowLooper.idleMainLooper();
                return AppHost.withText(albums, title) != null;
            }
        });
    }

    @Test
    public void aCourseWithoutATitleIsRefused() throws Exception {
        logIn();
        // Loads the course settings the publish screen reads.
        startMain();
        // the works the teacher picked, as the ordering screen hands them on
        ArrayList<MusicBean> musics = new ArrayList<MusicBean>();
        // The work is read back from the backend and turned into a MusicBean with Gson.
        musics.add(new Gson().fromJson(AppHost.backend().work(first).getAsJsonObject("music"), MusicBean.class));
        // createIntentForPublish opens the screen for a new course from the given works.
        PublishLessonsActivity publish = Robolectric.buildActivity(PublishLessonsActivity.class,
                PublishLessonsActivity.createIntentForPublish(app, musics)).setup().get();
        // Empty title, the other fields valid.
        fill(publish, "", "从识谱到弹奏", "6");

        rightButton(publish).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        // The screen stays open after the refusal.
        assertFalse(publish.isFinishing());
        // A 300 ms pause gives any request that was sent time to reach the backend; album_id still
        // "0" then shows no course was made.
        Thread.sleep(300);
        assertEquals("0", AppHost.backend().work(first).getAsJsonObject("music").get("album_id").getAsString());
    }

    @Test
    public void anAlbumsLessonStaysTickedWhenTheWorksAreRefreshed() throws Exception {
        logIn();
        startMain();
        // the teacher's course of the first work, opened for a change; its works, then adding to them
        Works.album(teacher, "古筝入门课", "6", first);
        // The course's id is read from its work's album_id.
        int album = AppHost.backend().work(first).getAsJsonObject("music").get("album_id").getAsInt();
        final PublishLessonsActivity publish = Robolectric.buildActivity(PublishLessonsActivity.class,
                PublishLessonsActivity.createIntentForModify(app, album)).setup().get();
        AppHost.await("the course's works", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The course has one work, so the count reads 1 once it has loaded.
                return "课程作品(1)".equals(((TextView) publish.findViewById(R.id.order_num)).getText().toString());
            }
        });
        publish.findViewById(R.id.order_layout).performClick();
        OrderLessonsActivity order = open(publish, OrderLessonsActivity.class);
        // The 添加作品 button is found by its text within the content view.
        AppHost.withText(order.findViewById(android.R.id.content), "添加作品").performClick();
        final MakeLessonsActivity make = open(order, MakeLessonsActivity.class);
        final RecyclerView works = (RecyclerView) make.findViewById(R.id.rlist);
        final AutoSwipeRefreshLayout refresh = (AutoSwipeRefreshLayout) make.findViewById(R.id.swipRefresh);
        // Round 0 checks the first load, round 1 the list after a pull to refresh; both must give
        // the same ticks.
        for (int pull = 0; pull < 2; pull++) {
            // the second time round, the list is pulled to refresh
            if (pull == 1) refresh.autoRefresh();
            AppHost.await("the teacher's works", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    ShadowLooper.idleMainLooper();
                    // Also waits for refreshing to stop, so the checks below see the refreshed
                    // rows.
                    return !refresh.isRefreshing() && works.getChildCount() == 2;
                }
            });
            // the course's work is ticked, the other not
            for (int i = 0; i < works.getChildCount(); i++) {
                MusicBean work = (MusicBean) works.getChildAt(i).findViewById(R.id.photo_wall_item_photo).getTag();
                // A row is ticked exactly when its work is the course's work, first.
                assertEquals(work.id == first, ((CheckBox) works.getChildAt(i).findViewById(R.id.photo_wall_item_cb)).isChecked());
            }
            // When adding to a course the button reads 确定 rather than 下一步; 1 of at most 20 picked.
            assertEquals("确定(1/20)", rightButton(make).getText().toString());
        }
    }
}
