/* Stand-in for the phone's camera preview as a QR scanner reads it (the camera is a device: not here).
   Only what the app's scan screen calls. Nothing stands in front of this camera until a test holds a
   code up to it with testHoldUpCode(text). The camera then films that code, a QR code holding the
   text's UTF-8 bytes (drawn by zxing core's QRCodeWriter, as a printed code would look), in a few
   frames as a hand-held phone sees it (a little turned, nearer or farther), and hands each frame to
   the preview callback as the luminance plane of an NV21 preview frame, the way
   Camera.PreviewCallback does. Reading the frames is the app's own work. */
package device.camera;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.UnsupportedEncodingException;

public class ScanCamera {

    /** Receives each preview frame: NV21 bytes, width and height in pixels. */
    public interface PreviewCallback {
        void onPreviewFrame(byte[] data, int width, int height);
    }

    /** The preview frame's size (a square of the picture's middle). */
    private static final int FRAME_SIZE = 480;
    private static final int WHITE = 235;
    private static final int BLACK = 16;
    /** The frames filmed of a code: its side in pixels, turn in degrees, offset from the middle. */
    private static final int[][] SHOTS = {{380, 3, 0, 0}, {340, -5, -12, 8}, {420, 8, 10, -6}, {300, -2, 6, 14}};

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
            filmCode(sCodeInView);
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
            sPreviewing.filmCode(text);
        }
    }

    /** Posts the frames of the code, one message each; frames after stopPreview go nowhere. */
    private void filmCode(String text) {
        BitMatrix code = null;
        try {
            code = new QRCodeWriter().encode(new String(text.getBytes("UTF-8"), "ISO-8859-1"),
                    BarcodeFormat.QR_CODE, 0, 0);
        } catch (WriterException e) {
            // too long for a QR code: the camera films a blank card
        } catch (IllegalArgumentException e) {
            // an empty code: a blank card too
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        for (final int[] shot : SHOTS) {
            final BitMatrix filmed = code;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    PreviewCallback callback = mCallback;
                    if (callback != null) {
                        callback.onPreviewFrame(frame(filmed, shot), FRAME_SIZE, FRAME_SIZE);
                    }
                }
            });
        }
    }

    /** One NV21 frame of the code (null: a blank card), each pixel the mean of 2x2 samples. */
    private static byte[] frame(BitMatrix code, int[] shot) {
        byte[] frame = new byte[FRAME_SIZE * FRAME_SIZE * 3 / 2];
        int modules = code == null ? 1 : code.getWidth();
        double cos = Math.cos(Math.toRadians(shot[1]));
        double sin = Math.sin(Math.toRadians(shot[1]));
        double centreX = FRAME_SIZE / 2.0 + shot[2];
        double centreY = FRAME_SIZE / 2.0 + shot[3];
        double scale = (double) modules / shot[0];
        for (int y = 0; y < FRAME_SIZE; y++) {
            for (int x = 0; x < FRAME_SIZE; x++) {
                int dark = 0;
                for (int sy = 0; sy < 2; sy++) {
                    for (int sx = 0; sx < 2; sx++) {
                        double px = x + 0.25 + 0.5 * sx - centreX;
                        double py = y + 0.25 + 0.5 * sy - centreY;
                        int u = (int) Math.floor((cos * px + sin * py) * scale + modules / 2.0);
                        int v = (int) Math.floor((-sin * px + cos * py) * scale + modules / 2.0);
                        if (code != null && u >= 0 && v >= 0 && u < modules && v < modules && code.get(u, v)) {
                            dark++;
                        }
                    }
                }
                frame[y * FRAME_SIZE + x] = (byte) (WHITE - dark * (WHITE - BLACK) / 4);
            }
        }
        for (int i = FRAME_SIZE * FRAME_SIZE; i < frame.length; i++) {
            frame[i] = (byte) 128;
        }
        return frame;
    }
}
