/* Stand-in for the Sina video player SDK (com.sina.sinavideo.sdk): not served by Maven Central. Only the
   members the app calls; written from the app's calls. A plain player around android.widget.VideoView. */
package com.sina.sinavideo.sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.sina.sinavideo.sdk.data.VDVideoInfo;
import com.sina.sinavideo.sdk.data.VDVideoListInfo;
import com.sina.sinavideo.sdk.utils.VDVideoFullModeController;

/** Plays the videos of a list in a VideoView and reports to the app's listeners. */
public class VDVideoView extends FrameLayout {
    private final VideoView video;
    private final VDVideoViewController controller = new VDVideoViewController(this);
    private VDVideoListInfo list;
    private VDVideoInfo info;
    private ViewGroup container;
    private int normalHeight;
    private VDVideoExtListeners.OnVDVideoPreparedListener preparedListener;
    private VDVideoExtListeners.OnVDVideoErrorListener errorListener;
    private VDVideoExtListeners.OnVDVideoCompletionListener completionListener;
    private VDVideoViewListeners.OnPlayVideoListener playVideoListener;

    public VDVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        video = new VideoView(context);
        addView(video, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (playVideoListener != null) {
                    playVideoListener.onShowLoading(false);
                    playVideoListener.onVideoPrepared(true);
                }
                if (preparedListener != null) {
                    preparedListener.onVDVideoPrepared(info);
                }
                setPlaying(true);
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setPlaying(false);
                if (errorListener != null) {
                    errorListener.onVDVideoError(info, what, extra);
                }
                return true;
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setPlaying(false);
                if (completionListener != null) {
                    completionListener.onVDVideoCompletion(info, 0);
                }
            }
        });
    }

    VDVideoViewController controller() {
        return controller;
    }

    /** The view group the player sits in; in full screen the player fills it. */
    public void setVDVideoViewContainer(ViewGroup container) {
        this.container = container;
    }

    public void open(Context context, VDVideoListInfo list) {
        this.list = list;
        VDVideoViewController.setCurrent(this);
    }

    /** Starts the video at index of the opened list; it plays once prepared. */
    public void play(int index) {
        if (list == null || index < 0 || index >= list.getVideoListSize()) {
            return;
        }
        info = list.getVideoInfo(index);
        if (playVideoListener != null) {
            playVideoListener.onVideoInfo(info);
            playVideoListener.onShowLoading(true);
        }
        video.setVideoURI(Uri.parse(info.mPlayUrl));
        video.start();
    }

    public void setPreparedListener(VDVideoExtListeners.OnVDVideoPreparedListener l) {
        preparedListener = l;
    }

    public void setErrorListener(VDVideoExtListeners.OnVDVideoErrorListener l) {
        errorListener = l;
    }

    public void setCompletionListener(VDVideoExtListeners.OnVDVideoCompletionListener l) {
        completionListener = l;
    }

    public void setPlayVideoListener(VDVideoViewListeners.OnPlayVideoListener l) {
        playVideoListener = l;
    }

    /** Full screen makes the player (and its container) fill the height; leaving restores it. */
    public void setIsFullScreen(boolean fullScreen) {
        VDVideoFullModeController modes = VDVideoFullModeController.getInstance();
        if (modes.getIsFullScreen() == fullScreen) {
            return;
        }
        modes.setIsFullScreen(fullScreen);
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            if (fullScreen) {
                normalHeight = lp.height;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                lp.height = normalHeight;
            }
            setLayoutParams(lp);
        }
        if (container != null) {
            container.requestLayout();
        }
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
        if (video.isPlaying()) {
            video.pause();
            setPlaying(false);
        }
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    /** Stops playback and closes the list; isExit is whether the page is leaving. */
    public void release(boolean isExit) {
        video.stopPlayback();
        setPlaying(false);
        VDVideoViewController.clearCurrent(this);
    }

    private void setPlaying(boolean playing) {
        controller.mVDPlayerInfo.mIsPlaying = playing;
        if (playing) {
            controller.mIsPlayed = true;
        }
        if (playVideoListener != null) {
            playVideoListener.onPlayStateChanged();
        }
    }
}
