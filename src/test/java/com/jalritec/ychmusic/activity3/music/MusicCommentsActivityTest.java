/*
 * Robolectric tests of the comment screen. setUp publishes a work, logs in a new listener, opens
 * the work screen, taps its comment button, builds the comment screen from the started intent and
 * waits until the first load has finished. The tests type a message and press send. One checks the
 * new row, the success toast, the count on the server and the count on the work screen kept open
 * underneath. The other checks that an empty message is refused and that the server count stays at
 * zero.
 */
package com.jalritec.ychmusic.activity3.music;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Works;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicCommentsActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /**
     * Set in setUp and shared by the tests: the work's id, the work screen left open below, the
     * comment screen and its inner ListView.
     */
    private int musicId;
    private MusicActivity work;
    private MusicCommentsActivity screen;
    private ListView list;

    /** A listener opens a work from the feed and taps its comment button. */
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        musicId = Works.publish("渔舟唱晚", "0").getAsJsonObject("music").get("id").getAsInt();
        Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        work = Robolectric.buildActivity(MusicActivity.class,
                MusicActivity.createIntent(RuntimeEnvironment.getApplication(), null, musicId, true)).setup().get();
        // The button shows a count of 0 once the work has loaded; the comment test later expects
        // the same button to show 1.
        AppHost.await("work", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(work.findViewById(R.id.music_comment_btn), "评论 0") != null;
            }
        });
        work.findViewById(R.id.music_comment_btn).performClick();
        AppHost.awaitStarted(work, MusicCommentsActivity.class);
        Intent intent = shadowOf(work).getNextStartedActivity();
        screen = Robolectric.buildActivity(MusicCommentsActivity.class, intent).setup().get();
        // The pull-to-refresh wrapper holds the real ListView; rowWith searches that inner list.
        list = ((PullToRefreshListView) screen.findViewById(R.id.comment_list)).getRefreshableView();
        // the screen loads its list a moment after it opens; a comment sent before that answer
        // would be replaced by it
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Refreshing turns false once the first load's answer has been applied, so any row seen
        // later comes from the test's own send.
        AppHost.await("the list loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !((PullToRefreshListView) screen.findViewById(R.id.comment_list)).isRefreshing();
            }
        });
    }

    /**
     * Idles the looper, then searches only the list's attached children, and returns the whole
     * row, not the inner text view; null if no row on screen shows the text.
     */
    private View rowWith(String text) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The field is filled before the click, so the send handler finds the text already in place.
     */
    private void send(String text) {
        ((EditText) screen.findViewById(R.id.comment_message)).setText(text);
        screen.findViewById(R.id.comment_send_btn).performClick();
    }

    @Test
    public void commentsTheWorkAndListsIt() throws Exception {
        send("弹得真好");
        // Waits for the row itself, then checks the toast, so the toast read is the one left by
        // this send.
        AppHost.await("comment listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowWith("弹得真好") != null;
            }
        });
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        JsonObject music = AppHost.backend().work(musicId).getAsJsonObject("music");
        // The server must count exactly one comment for the work.
        assertEquals(1, music.get("comment_num").getAsInt());
        // the work screen below counts it too
        assertEquals("评论 1", ((TextView) work.findViewById(R.id.music_comment_btn)).getText().toString());
    }

    @Test
    public void refusesAnEmptyComment() throws Exception {
        send("");
        // Idles a second so any toast or request caused by the send has run before the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        // A count still at zero shows that nothing was stored for the empty message.
        assertEquals(0, AppHost.backend().work(musicId).getAsJsonObject("music").get("comment_num").getAsInt());
    }
}
