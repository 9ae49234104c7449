/*
 * Runs a student through joining a paid weike and commenting on it. An organiser publishes a weike
 * priced "20", and a logged-in student is given 50 in cash. The test goes from MainActivity's "微课"
 * discover row to PFClassesActivity, then the class's row, then PFClassDetailActivity. There it
 * pays with the first pay channel and expects the success screen and a balance of 30. It then
 * reopens the detail with the same intent, checks the sign-up list and posts comments.
 * AppHost.await polls each condition because the screens load their data asynchronously.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Events;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFClassDetailActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
    }

    /**
     * Returns the first shown AlertDialog that is still showing and has a list view, or null. It
     * serves both as the wait condition and to reach the channel list.
     */
    private static AlertDialog payChannels() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void joinsAWeikeWithCashAndCommentsOnIt() throws Exception {
        JsonObject organiser = Accounts.register(Accounts.newPhone(), "secret1");
        // Adds the part of a fresh phone number from index 7 on, so rowWith matches this test's
        // class and not another weike with the same base title.
        final String title = "古筝入门微课" + Accounts.newPhone().substring(7);
        int weikeId = Events.publishWeike(organiser, title, "20");
        JsonObject student = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        final int studentId = student.getAsJsonObject("user").get("id").getAsInt();
        // 50 in cash against a price of 20 leaves 30, checked after payment.
        AppHost.backend().setCash(studentId, 50);

        // tab 4's class section: its "more" link opens the classes, a class its page
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Events.discoverRow(main, "微课").performClick();
        PFClassesActivity classes = Events.open(PFClassesActivity.class, shadowOf(main).getNextStartedActivity());
        final RecyclerView list = (RecyclerView) classes.findViewById(R.id.rlist);
        AppHost.await("the class listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Events.rowWith(list, title) != null;
            }
        });
        Events.rowWith(list, title).performClick();
        // Kept so the detail screen can be built again later from the same intent.
        Intent detailIntent = shadowOf(classes).getNextStartedActivity();
        final PFClassDetailActivity detail = Events.open(PFClassDetailActivity.class, detailIntent);
        AppHost.await("the class", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The attend button turning enabled is taken as the sign that the class detail has
                // loaded.
                return detail.findViewById(R.id.class_attend).isEnabled();
            }
        });

        // joins, paying with cash; the success screen lets the student into the class's group
        detail.findViewById(R.id.class_attend).performClick();
        AppHost.await("pay channels", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return payChannels() != null;
            }
        });
        ListView channels = payChannels().getListView();
        // Clicks the first channel, at position 0, in the pay dialog's list.
        channels.performItemClick(channels, 0, 0);
        AppHost.awaitStarted(detail, PFParticpationSuccessActivity.class);
        // 50 - 20 = 30, compared within 0.001.
        assertEquals(30.0, AppHost.backend().user(String.valueOf(studentId)).get("rmb").getAsDouble(), 0.001);
        final PFParticpationSuccessActivity success = Events.open(PFParticpationSuccessActivity.class,
                shadowOf(detail).getNextStartedActivity());
        AppHost.await("the class group", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the success screen's button reads "进入班级", which shows that the class
                // group is available.
                return "进入班级".equals(((TextView) success.findViewById(R.id.back_button)).getText().toString());
            }
        });

        // comments: an empty one is not sent, a written one reaches the server and the list
        final PFClassDetailActivity again = Events.open(PFClassDetailActivity.class, detailIntent);
        // the class's sign-ups list the student
        again.findViewById(R.id.class_support_users).performClick();
        final PFWeikeSupportusersActivity users = Events.open(PFWeikeSupportusersActivity.class,
                shadowOf(again).getNextStartedActivity());
        final String nickname = student.getAsJsonObject("user").get("nickname").getAsString();
        AppHost.await("the student among the sign-ups", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Searches the whole window of the sign-up screen for the student's nickname.
                return AppHost.withText(users.getWindow().getDecorView(), nickname) != null;
            }
        });
        again.findViewById(R.id.class_comments).performClick();
        final PFWeikeCommentActivity comments = Events.open(PFWeikeCommentActivity.class,
                shadowOf(again).getNextStartedActivity());
        // its own list answers first (that answer replaces the list)
        AppHost.await("the comment list loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !((PullToRefreshListView) comments.findViewById(R.id.comment_list)).isRefreshing();
            }
        });
        comments.findViewById(R.id.comment_send_btn).performClick();
        // Sending with an empty message only shows the comment_empty_warn toast.
        assertEquals(comments.getString(R.string.comment_empty_warn), ShadowToast.getTextOfLatestToast());
        ((TextView) comments.findViewById(R.id.comment_message)).setText("讲得真清楚");
        comments.findViewById(R.id.comment_send_btn).performClick();
        AppHost.await("the comment shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(comments.findViewById(R.id.comment_list), "讲得真清楚") != null;
            }
        });
        // Reads the server's comment list directly. Exactly one comment shows that the empty send
        // reached nothing and the written one arrived once.
        JsonObject listed = Accounts.get(AppHost.backend().baseUrl() + "/api/weike/comments?id=" + weikeId);
        assertEquals(1, listed.getAsJsonArray("comments").size());
        assertEquals("讲得真清楚", listed.getAsJsonArray("comments").get(0).getAsJsonObject().get("content").getAsString());
    }
}
