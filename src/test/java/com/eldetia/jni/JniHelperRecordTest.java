package com.eldetia.jni;

import android.Manifest;
import android.media.AudioRecord;
import android.os.Looper;

import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Game;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JniHelperRecordTest.Microphone.class)
public class JniHelperRecordTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(AppHost.prepare()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * The device's microphone: an A (440 Hz) in real time, as loud as what is played, and the sound system's least buffer,
     * whole frames (Robolectric's own answers half a second of mono for stereo, which AudioRecord
     * refuses).
     */
    @Implements(AudioRecord.class)
    public static class Microphone {
        static volatile int loudness = 8000;
        private long frame = 0;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return sampleRate / 10 * channelCount * 2;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.SUCCESS;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] buffer, int offset, int size, boolean blocking) {
            for (int i = 0; i + 3 < size; i += 4, frame++) {
                int v = (int) (loudness * Math.sin(2 * Math.PI * 440 * frame / 44100.0));
                buffer[offset + i] = buffer[offset + i + 2] = (byte) v;
                buffer[offset + i + 1] = buffer[offset + i + 3] = (byte) (v >> 8);
            }
            try {
                Thread.sleep(size * 1000L / 176400);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    /** The game records, stops, plays the recording back (its position and length) and hears of its end. */
    @Test
    public void recordThenPlayEndsWithOnPlayEnd() throws Exception {
        Game game = Game.start(false);
        String path = game.screen.getFilesDir() + "/game_take";
        final File wav = new File(path + ".wav");
        final File raw = new File(path + ".raw");

        JniHelper.prepareRecord();
        JniHelper.startRecord(path);
        Thread.sleep(400);
        JniHelper.stopRecord();
        AppHost.await("the recording's WAV", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return raw.length() > 0 && wav.length() == raw.length() + 44;
            }
        });

        // the device's decoder: the WAV's length in time
        long ms = raw.length() * 1000 / 176400;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
        JniHelper.playRecord();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 2));
        assertNull(game.called("onPlayEnd"));
        // while it plays: its position has moved, its length is the recording's
        assertEquals(ms / 2, JniHelper.getCurTime());
        assertEquals(ms, JniHelper.getTotalTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        assertNotNull(game.await("onPlayEnd"));
    }

    /** A take paused and resumed by the game keeps what was played before and after the pause, not during it. */
    @Test
    public void aPausedTakeLeavesOutOnlyThePause() throws Exception {
        Game game = Game.start(false);
        String path = game.screen.getFilesDir() + "/game_take";
        final File wav = new File(path + ".wav");
        Microphone.loudness = 1000;
        JniHelper.prepareRecord();
        JniHelper.startRecord(path);
        Thread.sleep(400);
        JniHelper.pauseRecord();
        // longer than a buffer's read (0.1 s) before and after each change
        Thread.sleep(250);
        Microphone.loudness = 3000;
        Thread.sleep(400);
        Microphone.loudness = 6000;
        Thread.sleep(250);
        JniHelper.resumeRecord();
        Thread.sleep(400);
        JniHelper.stopRecord();
        AppHost.await("the recording's WAV", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wav.length() > 44 && wav.length() == new File(wav.getPath().replace(".wav", ".raw")).length() + 44;
            }
        });

        // the loudness of each tenth of a second, in thousands
        byte[] data = Files.readAllBytes(wav.toPath());
        List<Long> heard = new ArrayList<Long>();
        for (int at = 44; at + 17640 <= data.length; at += 17640) {
            int peak = 0;
            for (int i = at; i < at + 17640; i += 4) {
                peak = Math.max(peak, Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8))));
            }
            if (heard.isEmpty() || heard.get(heard.size() - 1) != Math.round(peak / 1000.0)) {
                heard.add(Math.round(peak / 1000.0));
            }
        }
        assertEquals(Arrays.asList(1L, 6L), heard);
    }
}
