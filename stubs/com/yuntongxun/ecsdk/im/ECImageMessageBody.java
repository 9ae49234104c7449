/* Stand-in for the yuntongxun ECSDK (IM/VoIP cloud SDK, not served): only the members the app calls.
   A received picture: the relay's URL of the image and its size in pixels. */
package com.yuntongxun.ecsdk.im;

public class ECImageMessageBody extends ECFileMessageBody {

    private int width;
    private int height;

    public ECImageMessageBody(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
