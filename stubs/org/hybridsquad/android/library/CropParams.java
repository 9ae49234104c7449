/* Stand-in for the hybridsquad Android-Crop library (org.hybridsquad.android.library): not served.
   Only the members the app calls; written from the app's calls. Holds the file Uri that the
   camera writes to and the cropped picture is saved in. */
package org.hybridsquad.android.library;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class CropParams {

    public Uri uri;

    public CropParams(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        dir.mkdirs();
        uri = Uri.fromFile(new File(dir, "crop_" + System.currentTimeMillis() + ".jpg"));
    }
}
