package com.jalritec.ychmusic.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.belsalor.sdk.MusicRecognizeNote;
import com.belsalor.sdk.MusicRecognizeSDK;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.record.PFRecordDisplayActivity;
import com.zennerel.app.Zither.AppHost;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFRecordStaveActivityTest {

    private static final int RATE = 44100;

    @After
    public void endApp() throws Exception {
        // the process ends, and its microphone with it
        MusicRecognizeSDK.sharedInstance().endRecord();
        AppHost.finish();
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppHost.prepare();
        // the user allowed the microphone
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * The device's microphone: a quiet room (a noise floor) and what is played into it from the
     * moment recording starts.
     */
    private static void microphoneHears(final short[] played) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private final Random noise = new Random(7);
            private int position = 0;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, position++) {
                    int sound = position < played.length ? played[position] : 0;
                    buffer[offset + i] = (short) (sound + noise.nextInt(41) - 20);
                }
                return size;
            }
        });
    }

    /**
     * Pairs of (frequency in Hz, seconds); frequency 0 is a pause. Each tone starts in 10 ms and
     * dies away in its last 50 ms, as a plucked or blown note does.
     */
    private static short[] tones(double... hzAndSeconds) {
        int length = 0;
        for (int i = 1; i < hzAndSeconds.length; i += 2) {
            length += (int) (hzAndSeconds[i] * RATE);
        }
        short[] samples = new short[length];
        int at = 0;
        for (int i = 0; i < hzAndSeconds.length; i += 2) {
            int count = (int) (hzAndSeconds[i + 1] * RATE);
            for (int n = 0; n < count; n++) {
                double envelope = Math.min(1, Math.min(n / (0.01 * RATE), (count - n) / (0.05 * RATE)));
                samples[at++] = (short) (8000 * envelope * Math.sin(2 * Math.PI * hzAndSeconds[i] * n / RATE));
            }
        }
        return samples;
    }

    /** Tab 2 of MainActivity, 录制: the stave recorder, which counts down 3, 2, 1 and records. */
    private static PFRecordStaveActivity openFromTab2() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.withText(main.findViewById(R.id.main_tab_bar), "录制").performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btn2record).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PFRecordStaveActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(PFRecordStaveActivity.class, opened).setup().get();
    }

    /** The recorder once it shows its next (stop) button: four seconds are recorded. */
    private static PFRecordStaveActivity recordFromTab2() throws Exception {
        PFRecordStaveActivity screen = openFromTab2();
        final View next = screen.findViewById(R.id.title_next);
        View word = screen.findViewById(R.id.title_next_word);
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.GONE, word.getVisibility());
        AppHost.await("four seconds recorded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return next.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, word.getVisibility());
        return screen;
    }

    /** Taps the next button, which stops the recording; returns what the screen opened then. */
    private static Intent stop(PFRecordStaveActivity screen) throws Exception {
        screen.findViewById(R.id.title_next).performClick();
        AppHost.awaitStarted(screen, PFRecordDisplayActivity.class);
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The score's notes in order as step+octave ("A4"), the tied parts of one note once. */
    private static List<String> pitches(String xml) {
        List<String> pitches = new ArrayList<String>();
        Matcher note = Pattern.compile("<note>(.*?)</note>", Pattern.DOTALL).matcher(xml);
        while (note.find()) {
            Matcher pitch = Pattern.compile("<step>(\\w)</step>\\s*<octave>(\\d)</octave>").matcher(note.group(1));
            if (pitch.find() && !note.group(1).contains("<tie type=\"stop\"/>")) {
                pitches.add(pitch.group(1) + pitch.group(2));
            }
        }
        return pitches;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), Charset.forName("UTF-8"));
    }

    /** Each view lies whole within the display, where a finger reaches it. */
    private static void assertWithinDisplay(Activity screen, int... ids) {
        ShadowLooper.idleMainLooper();
        int height = screen.getWindow().getDecorView().getHeight();
        int[] at = new int[2];
        for (int id : ids) {
            View view = screen.findViewById(id);
            view.getLocationInWindow(at);
            String name = screen.getResources().getResourceEntryName(id);
            assertTrue(name + " shows", view.isShown() && view.getHeight() > 0);
            assertTrue(name + " lies within the display", at[1] + view.getHeight() <= height);
        }
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void recordsPlayedTonesAsNotesAndScore() throws Exception {
        // A4, D5, E4: half a second each, a breath between them
        microphoneHears(tones(0, 0.2, 440, 0.5, 0, 0.1, 587.33, 0.5, 0, 0.1, 329.63, 0.5));
        PFRecordStaveActivity screen = recordFromTab2();
        assertWithinDisplay(screen, R.id.text_record_time, R.id.record_button, R.id.restart_button, R.id.title_next);
        Intent display = stop(screen);
        // the device's decoder knows the recording's length
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(display.getStringExtra("record_path") + ".wav"),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        assertWithinDisplay(Robolectric.buildActivity(PFRecordDisplayActivity.class, display).setup().get(),
                R.id.record_header, R.id.btn2publish, R.id.btn2save, R.id.play_button, R.id.restart_button,
                R.id.btn2stave, R.id.text_play_time);

        List<Integer> heard = new ArrayList<Integer>();
        for (MusicRecognizeNote note : MusicRecognizeSDK.sharedInstance().getResultNotes()) {
            heard.add(note.note);
        }
        assertEquals(Arrays.asList(69, 74, 64), heard);

        String xml = read(display.getStringExtra("xml_path"));
        assertEquals(Arrays.asList("A4", "D5", "E4"), pitches(xml));
        // the recording itself: four counted seconds, and a wav (16-bit mono) of about as long
        assertTrue(display.getLongExtra("duration", 0) >= 4);
        long seconds = (new File(display.getStringExtra("record_path") + ".wav").length() - 44) / (2 * RATE);
        assertTrue(seconds >= 3 && seconds <= 5);
    }

    @Test
    public void theNotesOfALastBarThatIsNotFullAreInTheScore() throws Exception {
        // D4 then B4: the first comes out as an eighth, and the 7/8 of a bar left for the last note
        // rounds down to a dotted half
        microphoneHears(tones(0, 0.2, 293.66, 0.7, 0, 0.1, 493.88, 0.5));
        Intent display = stop(recordFromTab2());
        assertEquals(Arrays.asList("D4", "B4"), pitches(read(display.getStringExtra("xml_path"))));
    }

    @Test
    public void stoppingASilentRecordingGivesAnEmptyScore() throws Exception {
        microphoneHears(new short[0]);
        PFRecordStaveActivity screen = recordFromTab2();
        Intent display = stop(screen);

        assertTrue(MusicRecognizeSDK.sharedInstance().getResultNotes().isEmpty());
        // the score is saved all the same: one bar's rest, no note
        String xml = read(display.getStringExtra("xml_path"));
        assertTrue(xml.contains("<rest measure=\"yes\"/>"));
        assertFalse(xml.contains("<pitch>"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingWithoutTheMicrophonePermissionAsksForIt() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        microphoneHears(new short[0]);
        PFRecordStaveActivity screen = openFromTab2();
        AppHost.await("the count-down's end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "获取录音权限失败，请允许授权".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }
}
