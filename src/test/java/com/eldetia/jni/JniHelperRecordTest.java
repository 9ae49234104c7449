package com.eldetia.jni;

import android.Manifest;
import android.media.AudioRecord;
import android.os.Looper;

import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Game;

import java.io.File;
import java.time.Duration;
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
     * The device's microphone: an A (440 Hz) in real time, and the sound system's least buffer,
     * whole frames (Robolectric's own answers half a second of mono for stereo, which AudioRecord
     * refuses).
     */
    @Implements(AudioRecord.class)
    public static class Microphone {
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
                int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * frame / 44100.0));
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
}
