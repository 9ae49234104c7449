/*
 * Exercises the tuner screen end to end, using a fake microphone source installed in setUp that
 * produces a sine at playedHz; tests change that field while the screen runs. Each test opens the
 * tuner and closes the tip and help dialogs that appear on the first start. It then picks an
 * instrument and a string by clicks and a synthetic tap. Finally it checks the note labels, the
 * pointer's rest angle and image, the reference sample's playback rate, or that the choice
 * survives recreation. The controller is kept in tuner so that endApp can tear it down before
 * AppHost.finish.
 */
package com.example.wl.tiaoyinqi;

import android.Manifest;
import android.content.Intent;
import android.graphics.Matrix;
import android.media.SoundPool;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zennerel.app.Zither.AppHost;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The sample rate the fake source advances its phase by: at 440 Hz each sample adds
     * 2π·440/44100 ≈ 0.0627 rad.
     */
    private static final int RATE = 44100;

    /** What is played into the microphone: a steady sine at this pitch (0: silence). */
    private static volatile double playedHz;

    /**
     * Stays null when a test never builds the tuner, and endApp checks for that.
     */
    private ActivityController<MainActivity> tuner;

    @After
    public void endApp() throws Exception {
        // leaving the tuner frees the microphone
        if (tuner != null) {
            tuner.pause().stop().destroy();
        }
        AppHost.finish();
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(AppHost.prepare()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // playedHz is static, so it is reset to silence before each test.
        playedHz = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The phase persists across reads, so consecutive buffers join without a jump in the
            // wave.
            private double phase;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = (short) (8000 * Math.sin(phase));
                    // Taking the phase modulo 2π keeps it small, so sin stays precise however long
                    // the tuner reads.
                    phase = (phase + 2 * Math.PI * playedHz / RATE) % (2 * Math.PI);
                }
                // Every requested sample is filled, so each read reports the full size.
                return size;
            }
        });
    }

    /** The angle the pointer comes to rest at: the end of the rotation the screen last gave it. */
    private static float pointerAngle(View pointer) {
        Animation rotation = pointer.getAnimation();
        Transformation end = new Transformation();
        // With its start reset to 0, evaluating the animation at its duration yields the final
        // transform, whenever it actually ran.
        rotation.setStartTime(0);
        rotation.getTransformation(rotation.getDuration(), end);
        float[] m = new float[9];
        end.getMatrix().getValues(m);
        // A pure rotation's matrix has cos in MSCALE_X and sin in MSKEW_Y; for example, 90° gives
        // 1 and 0, so atan2 returns 90.
        return (float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
    }

    private static int pointerImage(View pointer) {
        // Telling the resource the background was created from separates the in-tune image from
        // the off-pitch one.
        return shadowOf(pointer.getBackground()).getCreatedFromResId();
    }

    /**
     * Clicks the button inside the dialog of the fragment under that tag, and fails with an
     * exception if no such dialog fragment is shown.
     */
    private static void close(FragmentManager fm, String tag, int button) {
        ((DialogFragment) fm.findFragmentByTag(tag)).getDialog().findViewById(button).performClick();
    }

    /** Tap at a point of the view, as a finger does. */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, so the view sees a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void guzhengA4StringShowsSharpThenCentred() throws Exception {
        // tab 2, 录制: the tuner entry
        com.jalritec.ychmusic.activity.MainActivity main =
                Robolectric.buildActivity(com.jalritec.ychmusic.activity.MainActivity.class).setup().get();
        // Idling the main looper after the tab click lets the tab's content be in place before its
        // tuner button is clicked.
        AppHost.withText(main.findViewById(com.jalritec.ychmusic.R.id.main_tab_bar), "录制").performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(com.jalritec.ychmusic.R.id.btn2turner).performClick();
        // The app's main screen starts the tuner by intent, and the check ensures that intent
        // names this package's MainActivity.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        tuner = Robolectric.buildActivity(MainActivity.class, opened).setup();
        final MainActivity screen = tuner.get();

        // the first start shows the tip and the help; the user closes both
        FragmentManager fm = screen.getSupportFragmentManager();
        close(fm, "tip", R.id.tip_btn_off);
        close(fm, "shuoming", R.id.shuoming_btn_off);
        ShadowLooper.idleMainLooper();
        // Both dialogs must be gone once the looper has run their dismissals.
        assertTrue(fm.findFragmentByTag("tip") == null && fm.findFragmentByTag("shuoming") == null);

        // choose the guzheng, then its eighth string (A4, 440 Hz)
        screen.findViewById(R.id.activity_btn_change).performClick();
        ShadowLooper.idleMainLooper();
        ((DialogFragment) fm.findFragmentByTag("select")).getDialog().findViewById(R.id.btn_guzheng).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("古筝", ((TextView) screen.findViewById(R.id.activity_textView)).getText().toString());
        View strings = fm.findFragmentByTag("guzheng").getView().findViewById(R.id.qinxianView);
        float dp = screen.getResources().getDisplayMetrics().density;
        // the guzheng's strings lie 45dp apart; the eighth ends at the right edge 602dp down,
        // which the user scrolls to
        ((ScrollView) strings.getParent()).scrollTo(0, (int) (500 * dp));
        // The tap uses the view's own coordinates, so the scroll above brings the spot on screen
        // without changing where the tap lands.
        tap(strings, strings.getWidth() - 1, 602 * dp);
        assertEquals("8", ((TextView) screen.findViewById(R.id.xian_num)).getText().toString());
        assertEquals("A", ((TextView) screen.findViewById(R.id.activity_textView_big)).getText().toString());
        assertEquals("4", ((TextView) screen.findViewById(R.id.activity_textView_small)).getText().toString());

        // 30 cents sharp: the pointer leans right and turns to its off-pitch image
        final View pointer = screen.findViewById(R.id.pointer);
        // Thirty cents sharp is 440·2^(30/1200) ≈ 447.7 Hz.
        playedHz = 440 * Math.pow(2, 30 / 1200.0);
        AppHost.await("the pointer leaning sharp", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A lean of more than 5 degrees counts as sharp, and the await retries until the
                // screen has rotated the pointer that far.
                return pointerAngle(pointer) > 5;
            }
        });
        assertEquals(R.drawable.pic_pointer2, pointerImage(pointer));

        // in tune: back to the centre with its in-tune image
        playedHz = 440;
        AppHost.await("the pointer centred", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly 0 is required, so a reading that is only nearly in tune does not pass.
                return pointerAngle(pointer) == 0;
            }
        });
        assertEquals(R.drawable.pic_pointer, pointerImage(pointer));
    }
    /** The tuner, its tip and help dialogs closed. */
    private MainActivity openTuner() {
        // Unlike the first test, this builds the tuner directly, without the main screen's intent.
        tuner = Robolectric.buildActivity(MainActivity.class).setup();
        FragmentManager fm = tuner.get().getSupportFragmentManager();
        close(fm, "tip", R.id.tip_btn_off);
        close(fm, "shuoming", R.id.shuoming_btn_off);
        ShadowLooper.idleMainLooper();
        return tuner.get();
    }

    @Test
    public void guitarFirstStringSoundsE4WithinSoundPoolsRates() throws Exception {
        MainActivity screen = openTuner();
        FragmentManager fm = screen.getSupportFragmentManager();

        // the guitar shows first; its first string is E4 (329.63 Hz)
        fm.findFragmentByTag("guitar").getView().findViewById(R.id.guitarxian_1).performClick();
        assertEquals("E", ((TextView) screen.findViewById(R.id.activity_textView_big)).getText().toString());

        // the reference sample loads and plays; its name ends in its pitch, e.g. g3_196
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(screen, "mSoundPool"));
        // The first entry of the shadow pool's id-to-resource map is taken as the loaded reference
        // sample.
        int sample = ((SparseIntArray) ReflectionHelpers.getField(pool, "idToRes")).valueAt(0);
        // Notifying a successful load fires the pool's load-complete callback, after which one
        // playback of the sample is expected.
        pool.notifyResourceLoaded(sample, true);
        String name = screen.getResources().getResourceEntryName(sample);
        float rate = pool.getResourcePlaybacks(sample).get(0).rate;
        // SoundPool plays no faster than 2.0
        assertTrue("rate " + rate, rate <= 2.0f);
        // The sample's pitch times the rate must give E4 within 1.5 Hz; for example, a sample
        // ending in _196 needs a rate near 1.682, since 196 × 1.682 ≈ 329.6.
        assertEquals(329.63, Integer.parseInt(name.substring(name.indexOf('_') + 1)) * rate, 1.5);
    }
    @Test
    public void turningTheScreenKeepsTheGuzhengAndItsString() throws Exception {
        MainActivity screen = openTuner();
        FragmentManager fm = screen.getSupportFragmentManager();

        // the guzheng's eighth string (A4), then the instrument picker is opened
        screen.findViewById(R.id.activity_btn_change).performClick();
        ShadowLooper.idleMainLooper();
        ((DialogFragment) fm.findFragmentByTag("select")).getDialog().findViewById(R.id.btn_guzheng).performClick();
        ShadowLooper.idleMainLooper();
        View strings = fm.findFragmentByTag("guzheng").getView().findViewById(R.id.qinxianView);
        float dp = screen.getResources().getDisplayMetrics().density;
        ((ScrollView) strings.getParent()).scrollTo(0, (int) (500 * dp));
        tap(strings, strings.getWidth() - 1, 602 * dp);
        // Opening the picker before recreation lets the test check that the open dialog is
        // restored as well.
        screen.findViewById(R.id.activity_btn_change).performClick();
        ShadowLooper.idleMainLooper();

        // the screen turns: still the guzheng's A4
        tuner.recreate();
        ShadowLooper.idleMainLooper();
        screen = tuner.get();
        fm = screen.getSupportFragmentManager();
        assertEquals("古筝", ((TextView) screen.findViewById(R.id.activity_textView)).getText().toString());
        assertEquals("8", ((TextView) screen.findViewById(R.id.xian_num)).getText().toString());
        assertEquals("A", ((TextView) screen.findViewById(R.id.activity_textView_big)).getText().toString());
        assertEquals("4", ((TextView) screen.findViewById(R.id.activity_textView_small)).getText().toString());

        // the picker, still open, closes on a pick
        ((DialogFragment) fm.findFragmentByTag("select")).getDialog().findViewById(R.id.btn_guzheng).performClick();
        ShadowLooper.idleMainLooper();
        // A pick dismisses the restored picker, so its fragment is gone once the looper has run.
        assertNull(fm.findFragmentByTag("select"));
    }
}
