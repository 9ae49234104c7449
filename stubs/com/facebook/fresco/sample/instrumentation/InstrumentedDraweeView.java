/* Stand-in for Fresco's sample class InstrumentedDraweeView
   (com.facebook.fresco.sample.instrumentation), which Fresco does not ship. Only the members the
   app calls; written from the app's calls. A SimpleDraweeView whose listener times each image
   request (submit to final image or failure) and logs it. */
package com.facebook.fresco.sample.instrumentation;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

public class InstrumentedDraweeView extends SimpleDraweeView {

    private static final String TAG = "InstrumentedDraweeView";

    private long submitTime;

    private final ControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onSubmit(String id, Object callerContext) {
            submitTime = SystemClock.uptimeMillis();
        }

        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            Log.d(TAG, id + " loaded in " + (SystemClock.uptimeMillis() - submitTime) + " ms");
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            Log.d(TAG, id + " failed after " + (SystemClock.uptimeMillis() - submitTime) + " ms: " + throwable);
        }
    };

    public InstrumentedDraweeView(Context context) {
        super(context);
    }

    public InstrumentedDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControllerListener<ImageInfo> getListener() {
        return listener;
    }
}
