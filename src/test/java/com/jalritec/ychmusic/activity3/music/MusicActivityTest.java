/*
 * Opens the work screen MusicActivity on works published by other users on the test backend and
 * checks playing, sharing to WeChat and buying a paid work with cash. publish registers each
 * work's audio URL with ShadowMediaPlayer as 3000 ms long, so MusicApplication.player can prepare
 * it, and open builds the screen and waits until its title shows. The buying tests set the buyer's
 * cash on the backend, go through unlockWithCash, then compare the lock, toasts, the work's buyers
 * and both users' balances. After each test the app is ended with AppHost.finish.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Works;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Logged out, so each test starts without an account; the buying tests register and log in
        // their own buyer.
        app = AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
    }

    /** Another user's work on the server; its recording is one the device can decode. */
    private static JsonObject publish(String title, String price) throws Exception {
        JsonObject published = Works.publish(title, price);
        // MediaInfo(3000, 0): 3000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioUrl(published)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        return published;
    }

    private static String audioUrl(JsonObject published) {
        // The URL the player is given, built from the backend's base URL and the audio attachment
        // id; awaitPlaying compares it with the player's current URL.
        return AppHost.backend().baseUrl() + "/files/attachment?id="
                + published.getAsJsonObject("music").get("audio").getAsInt();
    }

    private static int id(JsonObject published) {
        return published.getAsJsonObject("music").get("id").getAsInt();
    }

    private static int userId(JsonObject login) {
        return login.getAsJsonObject("user").get("id").getAsInt();
    }

    /** The work screen as the feed opens it for an audio work, once the work has loaded. */
    private MusicActivity open(JsonObject published) throws Exception {
        final MusicActivity screen = Robolectric.buildActivity(MusicActivity.class,
                MusicActivity.createIntent(app, null, id(published), true)).setup().get();
        final String title = published.getAsJsonObject("music").get("title").getAsString();
        AppHost.await("the work", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The title showing marks the work as loaded.
                return title.equals(text(screen, R.id.music_title));
            }
        });
        return screen;
    }

    private static String text(MusicActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void awaitPlaying(final MusicActivity screen, final String url) throws Exception {
        AppHost.await("playing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All three must hold: the button reads 暂停, the player is playing, and it plays
                // this work's URL.
                return "暂停".equals(text(screen, R.id.music_play_btn)) && MusicApplication.player.isPlaying()
                        && url.equals(MusicApplication.player.getCurrentUrl());
            }
        });
    }

    /** Taps the lock's button and pays with the cash option of the channel dialog. */
    private static void unlockWithCash(final MusicActivity screen) throws Exception {
        screen.findViewById(R.id.music_unlock_btn).performClick();
        AppHost.await("pay channels", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Null until the tap's dialog has been created.
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        AlertDialog channels = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = Shadow.extract(channels);
        // Item 0 must be the cash option, its label beginning with 余额, before it is clicked.
        assertTrue(shadow.getItems()[0].toString().startsWith("余额"));
        shadow.clickOnItem(0);
    }

    @Test
    public void opensAWorkAndPlaysIt() throws Exception {
        JsonObject published = publish("春江花月夜", "0");
        String author = published.getAsJsonObject("author").getAsJsonObject("user").get("nickname").getAsString();
        MusicActivity screen = open(published);
        assertEquals(author, text(screen, R.id.music_author_name));
        // A work priced "0" shows no lock.
        assertEquals(View.GONE, screen.findViewById(R.id.music_lock_layout).getVisibility());

        screen.findViewById(R.id.music_play_btn).performClick();
        awaitPlaying(screen, audioUrl(published));
        // 00:00 played of 00:03, the 3000 ms length given in publish.
        assertEquals("00:00/00:03", text(screen, R.id.music_time));
        final int musicId = id(published);
        AppHost.await("the play reported", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The backend counts the play, so plays reaches 1.
                return AppHost.backend().work(musicId).get("plays").getAsInt() == 1;
            }
        });
    }

    @Test
    public void sharingAWorkSendsItsPageTitleToWeChat() throws Exception {
        MusicActivity screen = open(publish("平沙落雁", "0"));
        // Cleared so that a share left by an earlier test is not read.
        WXAPIFactory.testSent.clear();
        ((PFHeader) screen.findViewById(R.id.header)).getmRightBtn().performClick();
        // the work's share page is fetched, then the share sheet shows
        SendMessageToWX.Req sent = Works.shareToWeChatChat();
        assertEquals("平沙落雁", sent.message.title);
    }

    @Test
    public void aPaidWorkIsRefusedWithTooLittleCash() throws Exception {
        JsonObject buyer = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        // 1 in cash against a price of 5.
        AppHost.backend().setCash(userId(buyer), 1);
        final JsonObject published = publish("渔舟唱晚", "5");
        final MusicActivity screen = open(published);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.music_lock_layout).getVisibility());

        unlockWithCash(screen);
        AppHost.await("refused", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.confirm_content) != null;
            }
        });
        // The balance of 1 is shown as 1.00.
        assertEquals("余额不足，当前余额1.00元，请先充值",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_content)).getText().toString());
        assertEquals("解锁失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.music_lock_layout).getVisibility());
        // No buyer added and the balance still 1.0, so nothing was charged.
        assertEquals(0, AppHost.backend().work(id(published)).getAsJsonArray("buyers").size());
        assertEquals(1.0, AppHost.backend().user(String.valueOf(userId(buyer))).get("rmb").getAsDouble(), 0.001);

        // still locked: the play control does not play it
        screen.findViewById(R.id.music_play_btn).performClick();
        // The play control answers with a toast instead of playing.
        assertEquals("请先解锁", ShadowToast.getTextOfLatestToast());
        assertFalse(MusicApplication.player.isPlaying());
    }

    @Test
    public void aPaidWorkBoughtWithEnoughCashUnlocksAndPlays() throws Exception {
        JsonObject buyer = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        // 10 in cash, enough for the price of 5.
        AppHost.backend().setCash(userId(buyer), 10);
        final JsonObject published = publish("高山流水", "5");
        final MusicActivity screen = open(published);

        unlockWithCash(screen);
        AppHost.await("unlocked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.music_lock_layout).getVisibility() == View.GONE;
            }
        });
        assertEquals("解锁成功", ShadowToast.getTextOfLatestToast());
        int authorId = userId(published.getAsJsonObject("author"));
        // The buyer's 10 less the price 5 leaves 5.0; the author's balance reads 5.0 as well.
        assertEquals(5.0, AppHost.backend().user(String.valueOf(userId(buyer))).get("rmb").getAsDouble(), 0.001);
        assertEquals(5.0, AppHost.backend().user(String.valueOf(authorId)).get("rmb").getAsDouble(), 0.001);
        JsonArray buyers = AppHost.backend().work(id(published)).getAsJsonArray("buyers");
        assertEquals(1, buyers.size());
        // The buyer's id is the only entry.
        assertEquals(userId(buyer), buyers.get(0).getAsInt());

        // Once unlocked, the same play control plays the work.
        screen.findViewById(R.id.music_play_btn).performClick();
        awaitPlaying(screen, audioUrl(published));
    }
}
