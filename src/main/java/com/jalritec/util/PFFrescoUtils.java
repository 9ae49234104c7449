/*
 * Loads images into an InstrumentedDraweeView through Fresco, either plain or clipped into a
 * chat-bubble shape. The overloads turn a URL string, an attachment id or a sized URL into a Uri.
 * Each one ends in loadImageWithUri or loadBubbleImageWithUri, which build an ImageRequest and a
 * controller. The size-based variants read a dimension resource and ask PFInterface for a square
 * image that many pixels wide.
 */
package com.jalritec.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;
import com.jalritec.api.PFInterface;
import com.jalritec.ychmusic.R;

public class PFFrescoUtils {
    /**
     * Chooses which side of the bubble the clip shape uses.
     */
    public static enum BubbleDirection{
        Bubble_Right,
        Bubble_Left
    }
    public static void loadBubbleImageWithUri(Uri uri, BubbleDirection dirction, InstrumentedDraweeView view,final Activity context){
        Postprocessor bubbleProcessor = new BasePostprocessor() {
            @Override
            public void process(Bitmap destBitmap, Bitmap sourceBitmap) {
                // Bubble_Left maps to bubbleClip(..., 0) and Bubble_Right to bubbleClip(..., 1).
                // The base process then copies the clipped bitmap into the destination bitmap that
                // Fresco displays.
                super.process(destBitmap, dirction == BubbleDirection.Bubble_Left ? BitmapUtils.bubbleClip(context,sourceBitmap,0) : BitmapUtils.bubbleClip(context,sourceBitmap,1));
            }
        };
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setPostprocessor(bubbleProcessor)
                .build();

        // Handing over the view's old controller lets Fresco reuse it when a view is rebound, for
        // example in a list. The view's own listener receives load events, and animated images do
        // not start playing on their own.
        DraweeController draweeController =(DraweeController) Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setOldController(view.getController())
                .setControllerListener(view.getListener())
                .setAutoPlayAnimations(false)
                .build();

        view.setController(draweeController);
    }

    public static void loadBubbleImageWithUrl(String url, BubbleDirection direction, InstrumentedDraweeView view,final Activity context) {
        loadBubbleImageWithUri(Uri.parse(url), direction,view,context);
    }

    public static void loadBubbleImageIconWithAttachmentId(String attachmentId, BubbleDirection direction, InstrumentedDraweeView view,final Activity context) {
        // getDimension returns pixels as a float and the cast truncates it. For example, 48.7
        // becomes a 48x48 request.
        int photoW = (int)context.getResources().getDimension(R.dimen.photo_vactor_size_normal);
        String url = PFInterface.imageAttachmentUrl(attachmentId, new PFInterface.Size(photoW, photoW));
        loadBubbleImageWithUrl(url, direction,view,context);
    }

    public static void loadImageWithUri(Uri uri,InstrumentedDraweeView view){
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .build();

        DraweeController draweeController =(DraweeController) Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setOldController(view.getController())
                .setControllerListener(view.getListener())
                .setAutoPlayAnimations(false)
                .build();

        // Only the plain path tags the view with its ImageRequest; the bubble path leaves the tag
        // as it was.
        view.setTag(imageRequest);
        view.setController(draweeController);
    }

    public static void loadImageWithUrl(String url, InstrumentedDraweeView view) {
        loadImageWithUri(Uri.parse(url),view);
    }
    
    public static void loadIconImageWithUrl(String url,InstrumentedDraweeView view,Context context) {
    		int photoW = (int)context.getResources().getDimension(R.dimen.photo_vactor_size_normal);
    		PFInterface.Size size = new PFInterface.Size(photoW, photoW);
    		// Unlike the attachment-id variants, this one passes an existing URL to
    		// imageAttachmentSizeUrl, which gives the sized form of that URL.
    		loadImageWithUri(Uri.parse(PFInterface.imageAttachmentSizeUrl(url, size)),view);
    }

    public static void loadBannerImageWithUrl(String url,InstrumentedDraweeView view,Context context) {
        // Banners also request a square size, using the banner dimension for both width and
        // height.
        int photoW = (int)context.getResources().getDimension(R.dimen.photo_banner_size_normal);
        PFInterface.Size size = new PFInterface.Size(photoW, photoW);
        loadImageWithUri(Uri.parse(PFInterface.imageAttachmentSizeUrl(url, size)),view);
    }

    public static void loadImageBannerWithAttachmentId(String attachmentId, InstrumentedDraweeView view,Context context) {
        int photoW = (int)context.getResources().getDimension(R.dimen.photo_banner_size_normal);
        String url = PFInterface.imageAttachmentUrl(attachmentId, new PFInterface.Size(photoW, photoW));
        loadImageWithUrl(url,view);
    }

    public static void loadImageIconWithAttachmentId(String attachmentId,InstrumentedDraweeView view,Context context) {
        int photoW = (int)context.getResources().getDimension(R.dimen.photo_vactor_size_normal);
        String url = PFInterface.imageAttachmentUrl(attachmentId, new PFInterface.Size(photoW, photoW));
        loadImageWithUrl(url, view);
    }

    public static void loadImageIconWithAttachmentId(String attachmentId, InstrumentedDraweeView view, Context context, int width, int height) {
        // The pixel size comes from the caller instead of a dimension resource, and it may be
        // non-square.
        String url = PFInterface.imageAttachmentUrl(attachmentId, new PFInterface.Size(width, height));
        loadImageWithUrl(url,view);
    }
}
