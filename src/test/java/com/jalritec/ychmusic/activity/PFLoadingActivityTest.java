/*
 * Checks the splash screen's timing. It has started nothing after 200 ms of idle main looper, and
 * after another second it has started MainActivity and is finishing; the MainActivity built from
 * that intent becomes the static MainActivity.instance.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;

import com.zennerel.app.Zither.AppHost;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFLoadingActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    @Test
    public void splashOpensMainActivity() throws Exception {
        AppHost.prepare();
        PFLoadingActivity splash = Robolectric.buildActivity(PFLoadingActivity.class).setup().get();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertNull("the splash stays until the application is initialised", shadowOf(splash).getNextStartedActivity());

        // The extra second lets the splash's delayed start run; getNextStartedActivity then
        // returns its intent.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // assertSame checks identity, so the static field must hold this exact instance, not an
        // equal one.
        assertSame(main, MainActivity.instance);
    }
}
