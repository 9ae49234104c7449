/* Stand-in for the Sina video player SDK (com.sina.sinavideo.sdk): not served by Maven Central. Only the
   members the app calls; written from the app's calls. A plain player around android.widget.VideoView. */
package com.sina.sinavideo.sdk.data;

import java.util.ArrayList;
import java.util.List;

/** The videos a VDVideoView can play, by index. */
public class VDVideoListInfo {
    private final List<VDVideoInfo> videos = new ArrayList<VDVideoInfo>();

    public void addVideoInfo(VDVideoInfo info) {
        videos.add(info);
    }

    public int getVideoListSize() {
        return videos.size();
    }

    public VDVideoInfo getVideoInfo(int index) {
        return videos.get(index);
    }
}
