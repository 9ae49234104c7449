/* Stand-in for the Sina video player SDK (com.sina.sinavideo.sdk): not served by Maven Central. Only the
   members the app calls; written from the app's calls. A plain player around android.widget.VideoView. */
package com.sina.sinavideo.sdk.utils;

/** Whether the player is in full-screen mode. */
public class VDVideoFullModeController {
    private static final VDVideoFullModeController INSTANCE = new VDVideoFullModeController();

    private boolean fullScreen;

    public static VDVideoFullModeController getInstance() {
        return INSTANCE;
    }

    public boolean getIsFullScreen() {
        return fullScreen;
    }

    public void setIsFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }
}
