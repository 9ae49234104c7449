/* Stand-in for the hybridsquad Android-Crop library (org.hybridsquad.android.library): not served.
   Only the members the app calls; written from the app's calls. What a screen implements to get
   the result of CropHelper.handleResult. */
package org.hybridsquad.android.library;

import android.app.Activity;
import android.net.Uri;

public interface CropHandler {

    void onPhotoCropped(Uri uri);

    void onCropCancel();

    void onCropFailed(String message);

    CropParams getCropParams();

    Activity getContext();
}
