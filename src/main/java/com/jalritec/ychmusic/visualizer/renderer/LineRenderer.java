package com.jalritec.ychmusic.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The waveform as a line across the middle. On a beat (the frame clearly louder than the recent
 * average) the line is drawn with flashPaint over the plain one for a few frames.
 */
public class LineRenderer extends Renderer {

    /** Frames a flash lasts. */
    private static final int FLASH_FRAMES = 6;
    /** A beat is a frame this many times louder than the recent average... */
    private static final float BEAT_RATIO = 1.4f;
    /** ...and at least this loud (RMS, full scale 1). */
    private static final float MIN_BEAT_LEVEL = 0.02f;

    private final Paint mPaint;
    private final Paint mFlashPaint;
    private float mAverageLevel = 0f;
    private int mFlashLeft = 0;

    public LineRenderer(Paint paint, Paint flashPaint, boolean cycleColor) {
        super(cycleColor);
        mPaint = paint;
        mFlashPaint = flashPaint;
    }

    /** Colours of the default flash gradient, top to bottom; see getDefaltPositions. */
    public static int[] getDefaltColors() {
        return new int[]{
                Color.rgb(0, 229, 255), Color.rgb(56, 138, 252), Color.rgb(181, 111, 233)
        };
    }

    /** Stops of getDefaltColors, 0 to 1. */
    public static float[] getDefaltPositions() {
        return new float[]{0f, 0.5f, 1f};
    }

    @Override
    protected void onRender(Canvas canvas, byte[] waveform, Rect rect) {
        float[] samples = new float[waveform.length];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = sample(waveform[i]);
        }
        samples = prepareSamples(samples);

        float level = level(waveform);
        if (level > MIN_BEAT_LEVEL && level > mAverageLevel * BEAT_RATIO) {
            mFlashLeft = FLASH_FRAMES;
        }
        mAverageLevel = mAverageLevel * 0.9f + level * 0.1f;

        float[] lines = toLines(samples, rect);
        cycleColor(mPaint);
        canvas.drawLines(lines, mPaint);
        if (mFlashLeft > 0) {
            mFlashLeft--;
            canvas.drawLines(lines, mFlashPaint);
        }
    }

    /** Samples (-1..1) about to be drawn; subclasses may change them. */
    protected float[] prepareSamples(float[] samples) {
        return samples;
    }

    /** Segments joining the samples from left to right, full scale reaching the top and bottom. */
    private static float[] toLines(float[] samples, Rect rect) {
        int n = samples.length;
        float halfHeight = rect.height() / 2f;
        float middle = rect.top + halfHeight;
        float[] lines = new float[(n - 1) * 4];
        for (int i = 0; i < n - 1; i++) {
            lines[i * 4] = rect.left + (float) rect.width() * i / (n - 1);
            lines[i * 4 + 1] = middle + samples[i] * halfHeight;
            lines[i * 4 + 2] = rect.left + (float) rect.width() * (i + 1) / (n - 1);
            lines[i * 4 + 3] = middle + samples[i + 1] * halfHeight;
        }
        return lines;
    }
}
