/* Stand-in for the hybridsquad Android-Crop library (org.hybridsquad.android.library): not served.
   Only the members the app calls; written from the app's calls. Builds the camera and gallery
   intents; handleResult then starts the platform's crop screen on the taken or picked picture,
   writing into CropParams.uri, and reports that file to the CropHandler. Without a crop screen on
   the device the picture itself is copied there and reported. */
package org.hybridsquad.android.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropHelper {

    private static final int REQUEST_CROP = 127;
    private static final int REQUEST_CAMERA = 128;
    private static final int REQUEST_PICK = 129;
    private static final int OUTPUT_SIZE = 300;

    public static Intent buildCaptureIntent(Uri uri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        return intent;
    }

    /**
     * The params argument is ignored in this stub, so the gallery intent carries no crop settings
     * and no output Uri; the crop screen and CropParams.uri come in only later, through
     * handleResult. The library's own gallery intent is built from the CropParams it is given.
     */
    public static Intent buildGalleryIntent(CropParams params) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    public static void handleResult(CropHandler handler, int requestCode, int resultCode, Intent data) {
        if (handler == null || (requestCode != REQUEST_CROP && requestCode != REQUEST_CAMERA
                && requestCode != REQUEST_PICK)) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            handler.onCropCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            handler.onCropFailed("Result code " + resultCode);
            return;
        }
        CropParams params = handler.getCropParams();
        if (params == null || params.uri == null) {
            handler.onCropFailed("No CropParams");
            return;
        }
        File target = new File(params.uri.getPath());
        if (requestCode == REQUEST_CAMERA) {
            startCrop(handler, params.uri, params);
        } else if (requestCode == REQUEST_PICK) {
            Uri source = data == null ? null : data.getData();
            if (source == null) {
                handler.onCropFailed("No picture picked");
                return;
            }
            startCrop(handler, source, params);
        } else if (target.length() > 0) {
            handler.onPhotoCropped(params.uri);
        } else if (data != null && data.getParcelableExtra("data") instanceof Bitmap) {
            Bitmap bitmap = data.getParcelableExtra("data");
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
                handler.onPhotoCropped(params.uri);
            } catch (IOException e) {
                handler.onCropFailed(e.toString());
            }
        } else {
            handler.onCropFailed("The crop screen returned no picture");
        }
    }

    public static boolean clearCachedCropFile(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return false;
        }
        File file = new File(uri.getPath());
        return file.exists() && file.delete();
    }

    private static void startCrop(CropHandler handler, Uri source, CropParams params) {
        Activity activity = handler.getContext();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", OUTPUT_SIZE);
        intent.putExtra("outputY", OUTPUT_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivityForResult(intent, REQUEST_CROP);
                return;
            } catch (ActivityNotFoundException e) {
                // falls through to the uncropped picture
            }
        }
        // No crop screen: the picture itself becomes the result.
        if (!source.equals(params.uri)) {
            try {
                copy(activity.getContentResolver().openInputStream(source), new File(params.uri.getPath()));
            } catch (IOException e) {
                handler.onCropFailed(e.toString());
                return;
            }
        }
        handler.onPhotoCropped(params.uri);
    }

    private static void copy(InputStream in, File target) throws IOException {
        if (in == null) {
            throw new IOException("Cannot open the picked picture");
        }
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
