/*
 * Robolectric tests of publishing a work. setUp logs in a new user; openFromRecording builds the
 * record display screen from a recording intent and follows its publish button to
 * MusicPublishActivity. Robolectric only records started services, so startedUpload finds the
 * UploadService intent and runUploadService runs it; myWorks then reads the user's works from the
 * server API. The tests cover an audio publish that ends in the feed and on the share sheet, a
 * teacher's priced video that another user finds locked, and the refusals for a missing cover and
 * for a logged-out user.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.record.PFRecordDisplayActivity;
import com.jalritec.ychmusic.activity3.dynamics.DynamicsFragment;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zennerel.app.Zither.Accounts;
import com.yixia.camera.demo.ui.record.MediaRecorderActivity;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Questions;
import com.zennerel.app.Zither.Recordings;
import com.zennerel.app.Zither.Works;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.gotev.uploadservice.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicPublishActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /**
     * The application returned by prepare; the services it started are read from it.
     */
    private Application app;
    /**
     * The logged-in user's id, used in the works query and for the teacher approval.
     */
    private int me;

    @Before
    public void setUp() throws Exception {
        app = AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        me = Accounts.registerAndLogin(Accounts.newPhone(), "secret1").getAsJsonObject("user").get("id").getAsInt();
    }

    /** The user's works on the server (/personal/musics, videos too), newest first. */
    private JsonArray myWorks() throws Exception {
        // video=1 asks for video works as well, which the teacher test needs; the array is the
        // answer's musics field.
        return Accounts.get(AppHost.backend().baseUrl() + "/api/personal/musics?video=1&id=" + me).getAsJsonArray("musics");
    }

    /** The upload service the app started, if it did. */
    private Intent startedUpload() {
        // Takes recorded service starts off the queue in order, skips the others and returns the
        // first UploadService intent, or null when none is left. Intents taken here are gone from
        // the queue.
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(UploadService.class.getName())) {
                return started;
            }
        }
        return null;
    }

    /** Android runs the upload service the app started (Robolectric leaves that to the host). */
    private void runUploadService() {
        // create, then startCommand with flags 0 and start id 1, runs the service on the recorded
        // intent; it must come after publishing, when startedUpload has an intent to return.
        Robolectric.buildService(UploadService.class, startedUpload()).create().startCommand(0, 1);
    }

    /** The row of a feed page that shows text, the list scrolled to it; or null. */
    private static View rowWith(RecyclerView list, String text) {
        // Every adapter position is scrolled to and laid out before the attached rows are
        // searched; the first match is returned, otherwise null.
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

    /** The recorder's display screen for a new recording; its publish button opens this screen. */
    private MusicPublishActivity openFromRecording(Intent recorded) throws Exception {
        PFRecordDisplayActivity display = Robolectric.buildActivity(PFRecordDisplayActivity.class, recorded).setup().get();
        // The publish button only starts MusicPublishActivity, which is then built from the
        // recorded intent.
        display.findViewById(R.id.btn2publish).performClick();
        AppHost.awaitStarted(display, MusicPublishActivity.class);
        return Robolectric.buildActivity(MusicPublishActivity.class, shadowOf(display).getNextStartedActivity()).setup().get();
    }

    private static void clickPublish(MusicPublishActivity publish) {
        // The publish action is the header view showing 发布, found by its text and clicked as a
        // user would tap it.
        AppHost.withText(publish.findViewById(R.id.publish_work_header), "发布").performClick();
    }

    @Test
    public void aPublishedRecordingIsStoredOnTheServerAndShownInTheFeed() throws Exception {
        final String title = "渔舟唱晚" + Accounts.newPhone();
        // The controller is kept so that the intent sent back to MainActivity can be delivered
        // later with newIntent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        AppHost.withText(main.findViewById(R.id.main_tab_bar), "录制").performClick();
        // A two-second recording; its record_path and xml_path extras name the files the server
        // must store, and the feed later shows 00:02.
        Intent recorded = Recordings.record(app, 2);
        final MusicPublishActivity publish = openFromRecording(recorded);

        // the title, and a cover picked from the gallery
        ((EditText) publish.findViewById(R.id.work_edit)).setText(title);
        publish.findViewById(R.id.work_image).performClick();
        // The gallery pick is answered by hand: a cover is written to the cache and returned with
        // code 100 and the paths list.
        ShadowActivity.IntentForResult picker = shadowOf(publish).getNextStartedActivityForResult();
        File picture = new File(app.getCacheDir(), "cover.png");
        Files.write(picture.toPath(), Works.cover());
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(picture.getPath());
        shadowOf(publish).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("code", 100).putStringArrayListExtra("paths", paths));
        // Publish is pressed only after the compression dialog has closed.
        AppHost.await("the cover compressed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !publish.isDialogShowing();
            }
        });
        clickPublish(publish);

        // back to MainActivity on tab 2 while the upload service sends the files
        Intent back = shadowOf(publish).getNextStartedActivity();
        // Publishing starts MainActivity; Robolectric only records it, so the intent is delivered
        // to the live activity below.
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        controller.newIntent(back);
        // After the new intent the main screen must be on tab 2.
        assertEquals(2, main.currentTabIndex);
        // Runs only after publishing, once the app has started the service; nothing reaches the
        // server before this.
        runUploadService();
        // The new user had no works, so a size of 1 means this work has been stored.
        AppHost.await("the work on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return myWorks().size() == 1;
            }
        });
        JsonObject work = myWorks().get(0).getAsJsonObject();
        assertEquals(title, work.get("title").getAsString());
        JsonObject stored = AppHost.backend().work(work.get("id").getAsInt()).getAsJsonObject("music");
        // The server must hold the exact bytes: the file at record_path plus .wav as audio, the
        // file at xml_path as digital_audio.
        assertArrayEquals(Files.readAllBytes(new File(recorded.getStringExtra("record_path") + ".wav").toPath()),
                AppHost.backend().attachment(stored.get("audio").getAsInt()));
        assertArrayEquals(Files.readAllBytes(new File(recorded.getStringExtra("xml_path")).toPath()),
                AppHost.backend().attachment(stored.get("digital_audio").getAsInt()));
        assertNotNull(AppHost.backend().attachment(stored.get("img").getAsInt()));
        // the feed's upload strip followed the upload to its end
        final RoundCornerProgressBar progress = (RoundCornerProgressBar) main.findViewById(R.id.progress_uploading);
        final View strip = main.findViewById(R.id.progress_uploading_layout);
        // Progress at 100 while the strip is gone shows that the strip followed the upload to its
        // end.
        AppHost.await("the upload strip done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return progress.getProgress() == 100 && strip.getVisibility() == View.GONE;
            }
        });
        // the share sheet that follows offers the work just published
        WXAPIFactory.testSent.clear();
        // testSent was cleared just before, so the message read is the one for this work, and its
        // title must match.
        assertEquals(title, Works.shareToWeChatChat().message.title);

        // tab 0, the newest page
        AppHost.withText(main.findViewById(R.id.main_tab_bar), "动态").performClick();
        AppHost.withText(main.findViewById(R.id.chatlist_header2), "最新").performClick();
        Fragment tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DynamicsFragment) {
                tab = f;
            }
        }
        // Position 2 of the DynamicsFragment pager is the newest page, found by the support
        // FragmentPagerAdapter's tag.
        final Fragment newest = tab.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_dynamics + ":2");
        ((AutoSwipeRefreshLayout) newest.getView().findViewById(R.id.swipRefresh)).autoRefresh();
        AppHost.await("the work in the feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowWith((RecyclerView) newest.getView().findViewById(R.id.rlist), title) != null;
            }
        });
        // its own length: the two seconds recorded
        View row = rowWith((RecyclerView) newest.getView().findViewById(R.id.rlist), title);
        // The duration is formatted mm:ss, so the two-second recording shows as 00:02.
        assertEquals("00:02", ((TextView) row.findViewById(R.id.duration)).getText().toString());
    }

    @Test
    public void aTeacherPublishesAVideoAtAPrice() throws Exception {
        // Approved on the server before the account reload below, so the reload brings teacher
        // data.
        AppHost.backend().approveTeacher(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the personal centre reloads the account, which brings the teacher's prices
        AccountInfoManager.sharedManager().reloadUserProperty();
        // The publish prices come only with the reloaded account; the publish screen opens only
        // after they are present.
        AppHost.await("the teacher's prices", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountInfoManager.sharedManager().getMusicPublishPrices() != null;
            }
        });
        // tab 2's 录视频: the camera records a video, which goes to the publish screen
        File cover = new File(app.getCacheDir(), "cover.png");
        Files.write(cover.toPath(), Works.cover());
        // Sets what the camera screen will produce: a 640x480 recording of 3 seconds with the
        // written cover; the 3 returns as the duration the server stores.
        MediaRecorderActivity.testRecords(Questions.recording(640, 480, 3), cover.getPath(), 3);
        AppHost.withText(main.findViewById(R.id.main_tab_bar), "录制").performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btn2video).performClick();
        // The camera screen starts the publish screen on its own, so that screen is built from the
        // camera's started intent and nothing is clicked.
        Activity camera = Robolectric.buildActivity(MediaRecorderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        MusicPublishActivity publish = Robolectric.buildActivity(MusicPublishActivity.class,
                shadowOf(camera).getNextStartedActivity()).setup().get();

        ((EditText) publish.findViewById(R.id.work_edit)).setText("将军令");
        GridView prices = (GridView) publish.findViewById(R.id.chatlist_listview);
        // Item 1 of the price grid holds 5; clicking position 1, with no view, selects it, and the
        // server must store 5 as price_rmb.
        assertEquals("5", prices.getAdapter().getItem(1));
        prices.performItemClick(null, 1, 1);
        clickPublish(publish);
        runUploadService();
        AppHost.await("the work on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return myWorks().size() == 1;
            }
        });
        int work = myWorks().get(0).getAsJsonObject().get("id").getAsInt();
        // Compared as a double with a delta of 0, so the stored price must be exactly 5.
        assertEquals(5, AppHost.backend().work(work).getAsJsonObject("music").get("price_rmb").getAsDouble(), 0);
        // the video's own length: the three seconds recorded
        assertEquals("3", AppHost.backend().work(work).getAsJsonObject("music").get("duration").getAsString());

        // another user finds it locked until paid for
        Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        // Opened by a second user with the last flag false, where the other tests pass true.
        final MusicActivity screen = Robolectric.buildActivity(MusicActivity.class,
                MusicActivity.createIntent(app, null, work, false)).setup().get();
        // The lock layout must show to a user who has not paid for the work.
        AppHost.await("the work locked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.music_lock_layout).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void withoutACoverNothingIsPublished() throws Exception {
        // No cover is picked, so publishing must be refused with a toast, the screen must stay
        // open and no upload service may be started.
        MusicPublishActivity publish = openFromRecording(Recordings.record(app, 2));
        ((EditText) publish.findViewById(R.id.work_edit)).setText("无封面");
        clickPublish(publish);
        assertEquals("请选择照片", ShadowToast.getTextOfLatestToast());
        assertFalse(publish.isFinishing());
        assertNull(startedUpload());
    }

    @Test
    public void aLoggedOutUserIsSentToLogIn() throws Exception {
        // Logs out after the login in setUp, so the publish screen opens with no account.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        MusicPublishActivity publish = openFromRecording(Recordings.record(app, 2));
        clickPublish(publish);
        AppHost.awaitStarted(publish, PFPhoneLoginActivity.class);
        // The publish screen stays open underneath while the login screen is shown.
        assertFalse(publish.isFinishing());
    }
}
