package com.jalritec.ychmusic.visualizer.renderer;

import android.graphics.Paint;

/**
 * LineRenderer for playback: each frame is blended half and half with the line last drawn, so the
 * line eases between the Visualizer's captures instead of jumping.
 */
public class LinePlayerRenderer extends LineRenderer {

    private float[] mLast;

    public LinePlayerRenderer(Paint paint, Paint flashPaint, boolean cycleColor) {
        super(paint, flashPaint, cycleColor);
    }

    @Override
    protected float[] prepareSamples(float[] samples) {
        if (mLast == null || mLast.length != samples.length) {
            mLast = samples;
            return samples;
        }
        float[] blended = new float[samples.length];
        for (int i = 0; i < samples.length; i++) {
            blended[i] = (mLast[i] + samples[i]) / 2f;
        }
        mLast = blended;
        return blended;
    }
}
