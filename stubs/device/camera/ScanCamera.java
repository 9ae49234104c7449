/* Stand-in for the phone's camera preview as a QR scanner reads it (the camera is a device: not here).
   Only what the app's scan screen calls. Nothing stands in front of this camera until a test holds a
   code up to it with testHoldUpCode(text): the camera then films a QR code holding that text (drawn by
   zxing core's QRCodeWriter, as a printed code would look) and hands the frame to the preview callback
   as the luminance plane of an NV21 preview frame, the way Camera.PreviewCallback does. Decoding the
   frame is the app's own work. */
package device.camera;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class ScanCamera {

    /** Receives each preview frame: NV21 bytes, width and height in pixels. */
    public interface PreviewCallback {
        void onPreviewFrame(byte[] data, int width, int height);
    }

    /** The preview frame's size (a square of the camera picture's middle). */
    private static final int FRAME_SIZE = 480;

    /** The camera whose preview is running, if any. */
    private static ScanCamera sPreviewing;
    /** The text of the code a test holds in front of the camera, or null. */
    private static String sCodeInView;

    private final View mPreviewView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PreviewCallback mCallback;

    public ScanCamera(Context context) {
        mPreviewView = new View(context);
        mPreviewView.setBackgroundColor(Color.BLACK);
    }

    /** The view the preview shows in. */
    public View getPreviewView() {
        return mPreviewView;
    }

    /** Starts the preview; frames go to the callback (on the main thread) until stopPreview. */
    public void startPreview(PreviewCallback callback) {
        mCallback = callback;
        sPreviewing = this;
        if (sCodeInView != null) {
            postFrame(sCodeInView);
        }
    }

    public void stopPreview() {
        mCallback = null;
        if (sPreviewing == this) {
            sPreviewing = null;
        }
    }

    /**
     * Test hook: holds a QR code holding text in front of the camera (null takes it away). A running
     * preview films it at once; a preview started later films it when it starts.
     */
    public static void testHoldUpCode(String text) {
        sCodeInView = text;
        if (text != null && sPreviewing != null) {
            sPreviewing.postFrame(text);
        }
    }

    private void postFrame(final String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PreviewCallback callback = mCallback;
                if (callback != null) {
                    callback.onPreviewFrame(filmCode(text), FRAME_SIZE, FRAME_SIZE);
                }
            }
        });
    }

    /** One NV21 frame of the code: its luminance plane, then a grey chroma plane. */
    private static byte[] filmCode(String text) {
        byte[] frame = new byte[FRAME_SIZE * FRAME_SIZE * 3 / 2];
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, FRAME_SIZE, FRAME_SIZE, hints);
            for (int y = 0; y < FRAME_SIZE; y++) {
                for (int x = 0; x < FRAME_SIZE; x++) {
                    frame[y * FRAME_SIZE + x] = code.get(x, y) ? (byte) 16 : (byte) 235;
                }
            }
        } catch (WriterException e) {
            // too long for a QR code: the camera films a blank card
            for (int i = 0; i < FRAME_SIZE * FRAME_SIZE; i++) {
                frame[i] = (byte) 235;
            }
        }
        for (int i = FRAME_SIZE * FRAME_SIZE; i < frame.length; i++) {
            frame[i] = (byte) 128;
        }
        return frame;
    }
}
