/* Stand-in for the yuntongxun ECSDK (IM/VoIP cloud SDK, not served): only the members the app calls.
   The size of a video call's picture. Calls here carry no media, so the stand-in never reports one. */
package com.yuntongxun.ecsdk;

public class VideoRatio {

    private final String callId;
    private final int width;
    private final int height;

    VideoRatio(String callId, int width, int height) {
        this.callId = callId;
        this.width = width;
        this.height = height;
    }

    public String getCallId() {
        return callId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
