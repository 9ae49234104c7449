/* Stand-in for the Sina video player SDK (com.sina.sinavideo.sdk): not served by Maven Central. Only the
   members the app calls; written from the app's calls. A plain player around android.widget.VideoView. */
package com.sina.sinavideo.sdk;

import android.content.Context;

import com.sina.sinavideo.sdk.data.VDPlayerInfo;

/** Controls the VDVideoView that is open in a context; null when none is open there. */
public class VDVideoViewController {
    public final VDPlayerInfo mVDPlayerInfo = new VDPlayerInfo();
    /** True once playback has started at least once. */
    public boolean mIsPlayed;

    private static VDVideoView current;

    private final VDVideoView view;

    VDVideoViewController(VDVideoView view) {
        this.view = view;
    }

    public static VDVideoViewController getInstance(Context context) {
        VDVideoView v = current;
        return v != null && v.getContext() == context ? v.controller() : null;
    }

    static void setCurrent(VDVideoView view) {
        current = view;
    }

    static void clearCurrent(VDVideoView view) {
        if (current == view) {
            current = null;
        }
    }

    public void setIsFullScreen(boolean fullScreen) {
        view.setIsFullScreen(fullScreen);
    }
}
