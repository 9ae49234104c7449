/*
 * Follows a classroom post from the main screen through a like and a comment, checking each step
 * against the test backend. A teacher account is only registered, and owns a post added straight
 * on the backend. A second account logs in and reaches the post through MainActivity's discover
 * row. The like button's label must go from "赞 0" to "已赞 1", and the server's like list must gain
 * one user. Then the comment screen opened from the post sends a message, which must appear in its
 * list, set RESULT_OK and be stored once on the server.
 */
package com.jalritec.ychmusic.activity2;

import android.app.Activity;
import android.widget.Button;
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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFClassroomDetailActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
    }

    @Test
    public void commentsOnAClassroomPostAndLikesIt() throws Exception {
        JsonObject teacher = Accounts.register(Accounts.newPhone(), "secret1");
        // The tail of a fresh phone number, from index 7 on, keeps the title distinct, since
        // discoverRow finds the post by this text.
        String title = "轮指的练习方法" + Accounts.newPhone().substring(7);
        final int postId = AppHost.backend().addClassroomPost(teacher.getAsJsonObject("user").get("id").getAsInt(),
                title, "先慢后快，指尖放松", 0);
        // The viewer logs in; the teacher stays only registered, so likes and comments come from a
        // different user than the author.
        Accounts.registerAndLogin(Accounts.newPhone(), "secret1");

        // tab 4's classroom section leads to the post
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Events.discoverRow(main, title).performClick();
        // Events.open builds the detail screen from the intent that the click made MainActivity
        // start.
        final PFClassroomDetailActivity post = Events.open(PFClassroomDetailActivity.class,
                shadowOf(main).getNextStartedActivity());
        final Button like = (Button) post.findViewById(R.id.classroom_like);
        // The label "赞 0" marks that the post's details have arrived, so the content can be
        // checked next.
        AppHost.await("the post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return like.getText().toString().equals("赞 0");
            }
        });
        assertEquals("先慢后快，指尖放松", ((TextView) post.findViewById(R.id.classroom_content)).getText().toString());

        like.performClick();
        AppHost.await("liked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return like.getText().toString().equals("已赞 1");
            }
        });
        // Checks the like on the server as well as on the label, through the post's like-users
        // endpoint.
        assertEquals(1, Accounts.get(AppHost.backend().baseUrl() + "/api/post/likeusers?id=" + postId)
                .getAsJsonArray("likeUsers").size());

        post.findViewById(R.id.classroom_comments).performClick();
        final PFClassroomCommentActivity comments = Events.open(PFClassroomCommentActivity.class,
                shadowOf(post).getNextStartedActivity());
        // its own list answers first (that answer replaces the list)
        AppHost.await("the comment list loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done refreshing means the list's own load has answered, so it can no longer
                // replace the comment shown later.
                return !((PullToRefreshListView) comments.findViewById(R.id.comment_list)).isRefreshing();
            }
        });
        ((TextView) comments.findViewById(R.id.comment_message)).setText("学到了");
        comments.findViewById(R.id.comment_send_btn).performClick();
        AppHost.await("the comment shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(comments.findViewById(R.id.comment_list), "学到了") != null;
            }
        });
        // The comment screen reports a successful send to the post screen through its result code.
        assertEquals(Activity.RESULT_OK, shadowOf(comments).getResultCode());
        assertEquals(1, Accounts.get(AppHost.backend().baseUrl() + "/api/post/comments?id=" + postId)
                .getAsJsonArray("comments").size());
    }
}
