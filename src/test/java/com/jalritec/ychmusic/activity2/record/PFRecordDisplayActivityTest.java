/*
 * Robolectric tests of the two actions the recording display screen offers on a recording from
 * Recordings.record. The stave button must start a screen whose web view loads the score page from
 * the app's files directory, with the recording's XML path, after that page's web assets have been
 * copied there. The play button's playback through the shared MusicApplication.player is checked
 * both while it runs and after it ends.
 */
package com.jalritec.ychmusic.activity2.record;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFViewRecordStaveActivity;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Recordings;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFRecordDisplayActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppHost.prepare();
    }

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    @Test
    public void theStaveButtonShowsTheRecordedScore() throws Exception {
        Intent recorded = Recordings.record(app, 2);
        PFRecordDisplayActivity display = Robolectric.buildActivity(PFRecordDisplayActivity.class, recorded).setup().get();
        display.findViewById(R.id.btn2stave).performClick();
        AppHost.awaitStarted(display, PFViewRecordStaveActivity.class);
        PFViewRecordStaveActivity stave = Robolectric.buildActivity(PFViewRecordStaveActivity.class,
                shadowOf(display).getNextStartedActivity()).setup().get();

        // Assets are expected under dataDir/files/, and the loaded URL passes the recording's
        // xml_path as the filename query value without encoding.
        String files = app.getApplicationInfo().dataDir + "/files/";
        assertEquals("file://" + files + "octave.html?filename=" + recorded.getStringExtra("xml_path"),
                shadowOf((WebView) stave.findViewById(R.id.stave_web_view)).getLastLoadedUrl());
        for (String asset : new String[] {"octave.html", "octave_web.html", "bg_webview_ipad.png", "jquery.js", "vexflow-min.js"}) {
            // File.length returns 0 for a missing file, so an asset that was never copied fails
            // here under its own name.
            assertTrue(asset, new File(files + asset).length() > 0);
        }
    }

    @Test
    public void playingARecordingPlaysItToItsEnd() throws Exception {
        PFRecordDisplayActivity display = Robolectric.buildActivity(PFRecordDisplayActivity.class,
                Recordings.record(app, 2)).setup().get();
        display.findViewById(R.id.play_button).performClick();
        // One second in, the recording is still playing; two more seconds and it has ended.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(MusicApplication.player.isPlaying());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(MusicApplication.player.isPlaying());
        // Once playback ends, the time text shows the position 00:00 against a total of 00:02.
        assertEquals("00:00/00:02", ((TextView) display.findViewById(R.id.text_play_time)).getText().toString());
    }
}
