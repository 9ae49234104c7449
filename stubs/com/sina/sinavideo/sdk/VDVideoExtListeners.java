/* Stand-in for the Sina video player SDK (com.sina.sinavideo.sdk): not served by Maven Central. Only the
   members the app calls; written from the app's calls. A plain player around android.widget.VideoView. */
package com.sina.sinavideo.sdk;

import com.sina.sinavideo.sdk.data.VDVideoInfo;

public class VDVideoExtListeners {
    public interface OnVDVideoPreparedListener {
        void onVDVideoPrepared(VDVideoInfo info);
    }

    public interface OnVDVideoErrorListener {
        void onVDVideoError(VDVideoInfo info, int errWhat, int errExtra);
    }

    public interface OnVDVideoCompletionListener {
        void onVDVideoCompletion(VDVideoInfo info, int status);
    }
}
