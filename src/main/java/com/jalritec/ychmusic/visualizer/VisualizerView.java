package com.jalritec.ychmusic.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.jalritec.ychmusic.visualizer.renderer.Renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the latest frame of audio with every added Renderer, in the order they were added. The
 * frame is a waveform of 8-bit unsigned samples centred on 128, as android.media.audiofx.Visualizer
 * and MusicRecognizeSDK's onWave deliver it.
 */
public class VisualizerView extends View {

    private byte[] mBytes;
    private final Rect mRect = new Rect();
    private final List<Renderer> mRenderers = new ArrayList<Renderer>();

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addRenderer(Renderer renderer) {
        if (renderer != null) {
            synchronized (mRenderers) {
                mRenderers.add(renderer);
            }
            postInvalidate();
        }
    }

    /**
     * Shows a new waveform frame. May be called from any thread; the frame is copied.
     */
    public void updateVisualizer(byte[] bytes) {
        if (bytes == null) {
            mBytes = null;
        } else {
            byte[] copy = new byte[bytes.length];
            System.arraycopy(bytes, 0, copy, 0, bytes.length);
            mBytes = copy;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        byte[] bytes = mBytes;
        if (bytes == null || bytes.length < 2) {
            return;
        }
        mRect.set(0, 0, getWidth(), getHeight());
        List<Renderer> renderers;
        synchronized (mRenderers) {
            renderers = new ArrayList<Renderer>(mRenderers);
        }
        for (int i = 0; i < renderers.size(); i++) {
            renderers.get(i).render(canvas, bytes, mRect);
        }
    }
}
