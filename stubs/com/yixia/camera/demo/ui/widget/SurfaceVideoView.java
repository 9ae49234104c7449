/* Stand-in for the Yixia (Miaopai) video recorder SDK and its demo UI (com.yixia.camera): not served by
   Maven Central. Only the members the app calls; written from the app's calls. No camera recording
   here; playback uses android.widget.VideoView. */
package com.yixia.camera.demo.ui.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.jalritec.player.Player;

/**
 * A VideoView that also reports video size, volume, play state and progress. Progress goes to the
 * play listener every 500 ms while playing.
 */
public class SurfaceVideoView extends VideoView {
    public interface OnPlayStateListener {
        void onStateChanged(boolean isPlaying);
    }

    private static final int UPDATE_INTERVAL_MS = 500;

    private MediaPlayer player;
    private String path;
    private float volume = -1;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnVideoSizeChangedListener sizeListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private OnPlayStateListener stateListener;
    private Player.OnPlayListener playListener;

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                if (playListener != null) {
                    playListener.onUpdate(getCurrentPosition());
                }
                postDelayed(this, UPDATE_INTERVAL_MS);
            }
        }
    };

    public SurfaceVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                player = mp;
                if (volume >= 0) {
                    mp.setVolume(volume, volume);
                }
                mp.setOnVideoSizeChangedListener(sizeListener);
                if (playListener != null) {
                    playListener.onPrepared(mp.getDuration());
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
            }
        });
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                removeCallbacks(update);
                notifyState(false);
                if (playListener != null) {
                    playListener.onEnded();
                }
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });
    }

    /** The music stream's volume as a fraction of its maximum. */
    public static float getSystemVolumn(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return max > 0 ? am.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) max : 0f;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
        sizeListener = l;
        if (player != null) {
            player.setOnVideoSizeChangedListener(l);
        }
    }

    public void setOnPlayStateListener(OnPlayStateListener l) {
        stateListener = l;
    }

    public void setOnPlayListener(Player.OnPlayListener l) {
        playListener = l;
    }

    @Override
    public void setVideoPath(String path) {
        this.path = path;
        player = null;
        super.setVideoPath(path);
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    @Override
    public void start() {
        super.start();
        notifyState(true);
        if (playListener != null) {
            playListener.onStarted();
        }
        removeCallbacks(update);
        postDelayed(update, UPDATE_INTERVAL_MS);
    }

    @Override
    public void pause() {
        super.pause();
        removeCallbacks(update);
        notifyState(false);
        if (playListener != null) {
            playListener.onPaused();
        }
    }

    /** Opens the same video again from the start. */
    public void reOpen() {
        if (path != null) {
            setVideoPath(path);
        }
    }

    public void release() {
        removeCallbacks(update);
        stopPlayback();
        player = null;
        notifyState(false);
    }

    private void notifyState(boolean playing) {
        if (stateListener != null) {
            stateListener.onStateChanged(playing);
        }
    }
}
