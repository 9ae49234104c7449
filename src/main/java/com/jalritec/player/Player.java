/*
 * Wraps one MediaPlayer that plays one source at a time. load resets the player and calls
 * prepareAsync; onPrepared then starts playback if startWhenPrepared is set, so a play() that
 * comes before preparation is remembered rather than lost. Two listeners follow the state. The
 * button (com.jalritec.player.OnPlayListener) that started the current url is told of load, start,
 * pause and stop. The Player.OnPlayListener also gets the duration and, while playing, the
 * position every 500 ms. Completion, errors and stop() all go through ended(), which stops and
 * drops the button.
 */
package com.jalritec.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

/**
 * The application-wide audio player (MusicApplication.player). It plays one url or file at a
 * time; the AudioPlayButton that started it and the OnPlayListener follow its state.
 */
public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final String TAG = "Player";
    /**
     * Milliseconds between the position reports that updater sends.
     */
    private static final int UPDATE_INTERVAL = 500;

    public interface OnPlayListener {
        void onPrepared(int duration);

        void onStarted();

        void onPaused();

        void onEnded();

        void onUpdate(int position);
    }

    public MediaPlayer mediaPlayer;
    private String currentUrl;
    private boolean prepared;
    private boolean startWhenPrepared;
    private OnPlayListener onPlayListener;
    private com.jalritec.player.OnPlayListener button;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself only while isPlaying() holds, so it stops by itself after a pause or at the
     * end; play() starts it again.
     */
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                if (onPlayListener != null) {
                    onPlayListener.onUpdate(mediaPlayer.getCurrentPosition());
                }
                handler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    public Player() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public void setOnPlayListener(OnPlayListener listener) {
        onPlayListener = listener;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    /**
     * Plays url for the given button. The same url, paused, goes on where it stopped; another url
     * stops the button that was playing first.
     */
    public void playUrl(String url, com.jalritec.player.OnPlayListener listener, boolean sql) {
        // Resumes only when the url, the prepared state and the button all match. For example, the
        // same url asked for by a different button is loaded again from the start.
        if (url != null && url.equals(currentUrl) && prepared && listener == button) {
            play();
            return;
        }
        // The old button is told to stop before it is replaced, so it does not go on showing
        // playback.
        if (button != null && button != listener) {
            button.onStop();
        }
        button = listener;
        load(url, true);
    }

    /**
     * Prepares a local file; play() starts it.
     */
    public void playLocalFile(String path) {
        if (button != null) {
            button.onStop();
            button = null;
        }
        load(path, false);
    }

    /**
     * The reset comes first because MediaPlayer accepts setDataSource only when idle. prepared
     * stays false until onPrepared, which keeps isPlaying() and play() off an unprepared player.
     */
    private void load(String url, boolean start) {
        handler.removeCallbacks(updater);
        currentUrl = url;
        prepared = false;
        startWhenPrepared = start;
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(url);
            if (button != null) {
                button.onLoad();
            }
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "cannot play " + url, e);
            ended();
        }
    }

    public void play() {
        // Before preparation, play() only records that playback should start; onPrepared acts on
        // it.
        if (!prepared) {
            startWhenPrepared = true;
            return;
        }
        mediaPlayer.start();
        if (button != null) {
            button.onStart();
        }
        if (onPlayListener != null) {
            onPlayListener.onStarted();
        }
        handler.removeCallbacks(updater);
        handler.post(updater);
    }

    public void pause() {
        // Clearing startWhenPrepared stops a pause made during preparation from being undone by
        // onPrepared.
        startWhenPrepared = false;
        if (isPlaying()) {
            mediaPlayer.pause();
        }
        handler.removeCallbacks(updater);
        if (button != null) {
            button.onPause();
        }
        if (onPlayListener != null) {
            onPlayListener.onPaused();
        }
    }

    public void stop() {
        startWhenPrepared = false;
        if (isPlaying()) {
            mediaPlayer.stop();
        }
        prepared = false;
        currentUrl = null;
        ended();
    }

    private void ended() {
        handler.removeCallbacks(updater);
        if (button != null) {
            button.onStop();
            button = null;
        }
        if (onPlayListener != null) {
            onPlayListener.onEnded();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (onPlayListener != null) {
            onPlayListener.onPrepared(mp.getDuration());
        }
        if (startWhenPrepared) {
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        ended();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "error " + what + "/" + extra + " playing " + currentUrl);
        prepared = false;
        currentUrl = null;
        ended();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
