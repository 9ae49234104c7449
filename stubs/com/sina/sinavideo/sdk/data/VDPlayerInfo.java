/* Stand-in for the Sina video player SDK (com.sina.sinavideo.sdk): not served by Maven Central. Only the
   members the app calls; written from the app's calls. A plain player around android.widget.VideoView. */
package com.sina.sinavideo.sdk.data;

/** The player's state. */
public class VDPlayerInfo {
    public boolean mIsPlaying;
}
