package com.zennerel.app.Zither;

import android.content.Intent;

import com.eldetia.jni.JniHelper;
import com.eldetia.sound.SoundEngine;
import com.jalritec.api.PFInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the game engine's part. Starts the game's screen (AppActivity) under Robolectric, calls
 * JniHelper's and SoundEngine's static entry points as the game's code would and prints the callbacks the game gets.
 * Run by the README's game command; surefire's default patterns skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

    @Test
    public void start() throws Exception {
        AppHost.prepare();
        Game game = Game.start(true);
        System.out.println("game screen: " + game.screen.getClass().getName());

        System.out.println("game -> getUserId() = " + JniHelper.getUserId());
        int id = JniHelper.startGetRequest(PFInterface.albumConfigUrl(), false, 0, "MenuScene", "onAlbumConf",
                JniHelper.getUserToken(), "", String.valueOf(JniHelper.getUserId()), 0f, null);
        System.out.println("game -> startGetRequest(album/conf) = request " + id);
        game.await("onRequestSuccess");

        SoundEngine.loadSoundEffects();
        System.out.println("game -> loadSoundEffects()");
        game.await("onLoadedVedio");

        JniHelper.showToast("欢迎来到游戏");
        ShadowLooper.idleMainLooper();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("game -> transToLoginPage() = " + JniHelper.transToLoginPage());
        Intent next = shadowOf(game.screen).getNextStartedActivity();
        System.out.println("opened: " + next.getComponent().getClassName());
    }
}
