package com.jalritec.util;

import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/** Loads an image URL into a Fresco DraweeView, optionally decoded at a reduced size. */
public class FrescoUtils {

    public static void display(String url, DraweeView view) {
        display(url, view, null);
    }

    /** An empty url clears the view back to its placeholder. */
    public static void display(String url, DraweeView view, ResizeOptions resizeOptions) {
        ImageRequest request = null;
        if (!TextUtils.isEmpty(url)) {
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
            if (resizeOptions != null) {
                builder.setResizeOptions(resizeOptions);
            }
            request = builder.build();
        }
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(view.getController())
                .build();
        view.setController(controller);
    }
}
