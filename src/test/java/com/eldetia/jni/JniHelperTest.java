/*
 * Drives the game's bridge calls against a local test backend, each test placed between
 * AppHost.prepare and AppHost.finish. A test registers or logs in accounts on the backend where it
 * needs them, starts the game screen with Game.start, and calls one JniHelper or SoundEngine entry
 * point. It then either polls with AppHost.await until an asynchronous result shows up, or follows
 * the intent the game screen started. The share tests build a WXEntryActivity from that intent and
 * read the newest request recorded in WXAPIFactory.testSent.
 */
package com.eldetia.jni;

import android.graphics.BitmapFactory;
import android.webkit.WebView;

import com.eldetia.sound.SoundEngine;
import com.eldetia.trans.VideoListActivity;
import com.google.gson.JsonObject;
import com.jalritec.ychmusic.activity.MainActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Events;
import com.zennerel.app.Zither.Game;
import com.zennerel.app.Zither.R;
import com.zennerel.app.Zither.Works;
import com.zennerel.app.Zither.wxapi.WXEntryActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game's calls into the app (JniHelper, SoundEngine), made as the engine makes them from AppActivity. */
@RunWith(RobolectricTestRunner.class)
public class JniHelperTest {

    @After
    public void endApp() throws Exception {
        // Runs after every test, failed ones included, so the next test's prepare starts from a
        // finished app.
        AppHost.finish();
    }

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    @Test
    public void theGameAsFirstScreenReloadsTheServersCoins() throws Exception {
        // The registration answer's user object gives the id that the backend stores the coins
        // under for this logged-in account.
        int me = Accounts.registerAndLogin(Accounts.newPhone(), "secret1").getAsJsonObject("user").get("id").getAsInt();
        AppHost.backend().setCoin(me, 42);
        Game.start(false);
        // The reload finishes asynchronously, so the test polls getPropertyCoin until it reads the
        // 42 set above instead of asserting at once.
        JniHelper.reloadProperty();
        AppHost.await("the server's coins", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return JniHelper.getPropertyCoin() == 42;
            }
        });
    }

    @Test
    public void loadedSoundsAreToldToTheGame() throws Exception {
        Game game = Game.start(false);
        SoundEngine.loadSoundEffects();
        // game.await returns the arguments of the game's onLoadedVedio callback, and the first
        // must be 1.
        assertEquals(1, game.await("onLoadedVedio")[0]);
    }

    @Test
    public void theGameReadsTheAppsUnreadMessages() throws Exception {
        JsonObject friend = Accounts.register(Accounts.newPhone(), "secret1");
        JsonObject me = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        // The app's main screen is set up before the game, and the wait below lets the IM account
        // come online before any message is sent to it.
        Robolectric.buildActivity(MainActivity.class).setup();
        final String myIm = me.getAsJsonObject("userRonglian").get("voip_account").getAsString();
        AppHost.await("IM signed in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.backend().imOnline(myIm);
            }
        });
        Game.start(false);
        // The friend sends one message straight through the backend, and only the resulting count
        // is checked, not the body or the extra field.
        AppHost.backend().imSend(friend.getAsJsonObject("userRonglian").get("voip_account").getAsString(), myIm, "你好", "{}");
        AppHost.await("one unread message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return JniHelper.getUnreadMsgNum() == 1;
            }
        });
    }

    @Test
    public void aShareFromTheGameReachesWeChat() throws Exception {
        Game game = Game.start(false);
        String link = AppHost.backend().baseUrl() + "/web/videos?appId=1";
        // The first share passes a null icon address and still expects a request that carries the
        // title and the webpage link.
        JniHelper.addWXShareUrl(null, "我的演奏", "来听听", link, false);
        // The game screen opens the share screen by intent, and building WXEntryActivity from that
        // intent is what produces the request read next from the end of testSent.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(game.screen).getNextStartedActivity()).setup();
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.testSent.get(WXAPIFactory.testSent.size() - 1);
        assertEquals("我的演奏", req.message.title);
        assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);

        // a share with its title, then the picture the game saved, to the timeline
        JniHelper.addWXShare("高山流水", "我弹了90分", link, false);
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(game.screen).getNextStartedActivity()).setup();
        req = (SendMessageToWX.Req) WXAPIFactory.testSent.get(WXAPIFactory.testSent.size() - 1);
        assertEquals("高山流水", req.message.title);
        assertEquals("我弹了90分", req.message.description);
        File picture = new File(game.screen.getFilesDir(), "score.png");
        Files.write(picture.toPath(), Works.cover());
        // Unlike the two shares above, this one passes true as its last argument, and the request
        // is expected in the timeline scene.
        JniHelper.addWXSharePic(picture.getPath(), "我的成绩", "", true);
        WXEntryActivity share = Robolectric.buildActivity(WXEntryActivity.class, shadowOf(game.screen).getNextStartedActivity()).setup().get();
        req = (SendMessageToWX.Req) WXAPIFactory.testSent.get(WXAPIFactory.testSent.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("我的成绩", req.message.title);
        byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
        // The shared image data must decode to a bitmap that is 8 pixels wide.
        assertEquals(8, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        // The share screen finishes itself once the request has been sent.
        assertTrue(share.isFinishing());
    }

    @Test
    public void aShareWhoseIconIsNotServedStillReachesWeChat() throws Exception {
        Game game = Game.start(false);
        String link = AppHost.backend().baseUrl() + "/web/videos?appId=1";
        // Counting the requests first lets the test show that exactly one more request was sent
        // even though the icon failed.
        int sent = WXAPIFactory.testSent.size();
        // the picture's address answers 404
        JniHelper.addWXShareUrl(AppHost.backend().baseUrl() + "/files/img?id=0", "我的演奏", "来听听", link, false);
        final WXEntryActivity share = Robolectric.buildActivity(WXEntryActivity.class, shadowOf(game.screen).getNextStartedActivity()).setup().get();
        // This share completes asynchronously, so testSent is read only after the share screen is
        // finishing.
        AppHost.await("the share", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return share.isFinishing();
            }
        });
        assertEquals(sent + 1, WXAPIFactory.testSent.size());
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.testSent.get(WXAPIFactory.testSent.size() - 1);
        assertEquals("我的演奏", req.message.title);
        assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    @Test
    public void theVideoListLoadsTheServersLink() throws Exception {
        Game game = Game.start(false);
        JniHelper.transToVideo();
        VideoListActivity videos = Events.open(VideoListActivity.class, shadowOf(game.screen).getNextStartedActivity());
        final WebView web = (WebView) videos.findViewById(R.id.webview);
        AppHost.await("the video page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(web).getLastLoadedUrl() != null;
            }
        });
        // The page loaded is the backend's videos page for appId 1, the same link the share tests
        // use.
        assertEquals(AppHost.backend().baseUrl() + "/web/videos?appId=1", shadowOf(web).getLastLoadedUrl());
    }
}
