/* Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk): not served by Maven Central.
   Only the members the app calls; written from the app's calls. Sign-in/share: answers as a device
   with the Weibo app whose user approves a request only when a test confirms it (SsoHandler.testConfirm
   names the Weibo account, WeiboShareSDK.testConfirm answers a share); no network. */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/** An image to share; the bitmap is kept as JPEG bytes. */
public class ImageObject {
    private byte[] imageData;

    public void setImageObject(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }
}
