package com.jalritec.ychmusic.activity2;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.HashMap;
import java.util.Map;

import device.camera.ScanCamera;

/**
 * 扫一扫: shows the camera preview and reads each frame for a QR code (zxing). The first code read
 * opens PFQRResultActivity with its text, and this screen closes.
 */
public class QRScanActrivity extends BaseActivity implements PFHeader.PFHeaderListener, ScanCamera.PreviewCallback {

    private PFHeader mHeaderLayout;
    private FrameLayout mPreviewLayout;
    private ScanCamera mCamera;
    private final QRCodeReader mReader = new QRCodeReader();
    private final Map<DecodeHintType, Object> mHints = new HashMap<DecodeHintType, Object>();
    /** Set once a code has been read, so later frames are not read again. */
    private boolean mDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscan);
        mHints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.qrscan_header);
        mHeaderLayout.setDefaultTitle("扫一扫", "");
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);

        mPreviewLayout = (FrameLayout) findViewById(R.id.qrscan_preview);
        mCamera = new ScanCamera(this);
        mPreviewLayout.addView(mCamera.getPreviewView(), 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mDone) {
            mCamera.startPreview(this);
        }
    }

    @Override
    protected void onPause() {
        mCamera.stopPreview();
        super.onPause();
    }

    /** Reads one preview frame; a frame without a readable code is passed over. */
    @Override
    public void onPreviewFrame(byte[] data, int width, int height) {
        if (mDone || data == null) {
            return;
        }
        String text = decode(data, width, height);
        if (text == null) {
            return;
        }
        mDone = true;
        mCamera.stopPreview();
        startActivity(PFQRResultActivity.createIntent(this, text));
        finish();
    }

    /** The text of the QR code in an NV21 frame (its luminance plane), or null if none is read. */
    private String decode(byte[] data, int width, int height) {
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    0, 0, width, height, false);
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)), mHints);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } finally {
            mReader.reset();
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }
}
