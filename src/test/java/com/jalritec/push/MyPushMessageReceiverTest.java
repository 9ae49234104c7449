/*
 * Follows push through one test. A logged-in user's MainActivity starts the push work, and a
 * simulated bind answer from the push SDK must lead the app to store that device's ids on the
 * backend under the user's id and mark the bind locally. A simulated tap on a notification must
 * then open PFLoadingActivity with action toPlan. That splash moves on to a MainActivity that
 * becomes MainActivity.instance, while the splash finishes.
 */
package com.jalritec.push;

import android.app.Application;
import android.content.Intent;

import com.baidu.android.pushservice.PushManager;
import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFLoadingActivity;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyPushMessageReceiverTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    @Test
    public void theBindGoesUpForTheUserAndATappedNotificationOpensTheApp() throws Exception {
        final Application app = AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        // Kept in a final local so the anonymous Callable below can read it.
        final int userId = AccountInfoManager.sharedManager().loginUserId();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue("MainActivity starts push for a logged-in user", PushManager.testIsWorkStarted());

        // the push service answers the app's startWork: this device's channel goes up with the user's id
        PushManager.testDeliverBind(app, 0, "8812345", "baidu-user-7", "channel-42");
        // The upload runs in the background, so the test polls the backend until a binding for the
        // user appears.
        AppHost.await("push binding on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.backend().pushBinding(userId) != null;
            }
        });
        JsonObject binding = AppHost.backend().pushBinding(userId);
        assertEquals("channel-42", binding.get("baeChannelId").getAsString());
        assertEquals("baidu-user-7", binding.get("baeUserId").getAsString());
        assertEquals("8812345", binding.get("baeAppId").getAsString());
        // bid carries the app's package name, not a value from the push answer.
        assertEquals(app.getPackageName(), binding.get("bid").getAsString());
        assertTrue(Utils.hasBind(app));

        // the user taps a notification: the app opens at its splash, which goes on to the main screen
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what MainActivity started before the tap
        }
        // Each getNextStartedActivity call in the loop above removes one queued intent, so the
        // queue is empty and the next intent seen comes from this tap.
        PushManager.testDeliverNotificationClick(app, "新作品", "你关注的老师发布了新作品", "{\"type\":1}");
        AppHost.await("the app opened", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued for getNextStartedActivity below.
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(PFLoadingActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("toPlan", tapped.getAction());

        ActivityController<PFLoadingActivity> splash = Robolectric.buildActivity(PFLoadingActivity.class, tapped).setup();
        // Moves the main looper's clock on one second so tasks the splash posted with a delay run
        // now.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHost.awaitStarted(splash.get(), MainActivity.class);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // MainActivity.instance must point at the newest instance, the one built from the splash's
        // intent.
        assertSame(main, MainActivity.instance);
        assertTrue(splash.get().isFinishing());
    }
}
