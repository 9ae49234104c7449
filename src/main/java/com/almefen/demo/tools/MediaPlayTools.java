package com.almefen.demo.tools;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.almefen.demo.ui.CCPHelper;

import java.io.IOException;

/**
 * 语音消息播放: plays one voice file at a time. When it ends (or cannot be played) CCPHelper is
 * told, which passes "playing finished" on to the chat screen.
 */
public class MediaPlayTools {

    private static final String TAG = "MediaPlayTools";

    private static MediaPlayTools sInstance;

    private MediaPlayer mediaPlayer;

    public static synchronized MediaPlayTools getInstance() {
        if (sInstance == null) {
            sInstance = new MediaPlayTools();
        }
        return sInstance;
    }

    private MediaPlayTools() {
    }

    /**
     * Plays a voice file, stopping any voice still playing.
     *
     * @param speakerOn true: the music stream (loudspeaker); false: the call stream (earpiece)
     */
    public synchronized void playVoice(String path, boolean speakerOn) {
        stop();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioStreamType(speakerOn ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finished(mp);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "voice playback error " + what + "/" + extra);
                finished(mp);
                return true;
            }
        });
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.w(TAG, "cannot play " + path, e);
            finished(player);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot play " + path, e);
            finished(player);
        }
    }

    /** Stops the voice that is playing, if any; no "finished" notice is sent for it. */
    public synchronized void stop() {
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // not started yet
            }
            player.release();
        }
    }

    private void finished(MediaPlayer player) {
        synchronized (this) {
            if (player != mediaPlayer) {
                // an older player that was already stopped
                return;
            }
            mediaPlayer = null;
        }
        player.release();
        CCPHelper.getInstance().onFinishedPlaying();
    }
}
