/*
 * Starts the game with nobody logged in and asks it, through JniHelper.transToLoginPage, for the
 * login page. The activity the game's screen then starts must be PFPhoneLoginActivity, and
 * building that activity from the same intent checks it comes up with what the game passes.
 */
package com.jalritec.api;

import android.content.Intent;

import com.eldetia.jni.JniHelper;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Game;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game, with nobody logged in, leads to the app's login screen (JniHelper.transToLoginPage). */
@RunWith(RobolectricTestRunner.class)
public class MusicPlatformManagerTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // No login is the precondition for this path, so any account left by an earlier test is
        // cleared.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
    }

    @Test
    public void loginPageOpensFromTheGame() throws Exception {
        Game game = Game.start(false);
        assertTrue(JniHelper.transToLoginPage());
        Intent next = shadowOf(game.screen).getNextStartedActivity();
        assertEquals(PFPhoneLoginActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(PFPhoneLoginActivity.class, next).setup();
    }
}
