package com.zennerel.app.Zither.wxapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for the WeChat share messages.
 */
public class WXUtil {

    /**
     * The bitmap as PNG bytes (a share message's thumbData). A null bitmap (an image file that could
     * not be read) gives null: the message goes without a thumbnail. needRecycle frees the bitmap
     * once it is written.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        if (bmp == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
