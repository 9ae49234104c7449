package com.jalritec.ychmusic.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The spectrum as bars standing out from a circle in the middle: one bar for every divisions-th
 * frequency bin, going round clockwise from the top. The circle swells with the frame's loudness.
 */
public class CircleBarRenderer extends Renderer {

    private final Paint mPaint;
    private final int mDivisions;

    public CircleBarRenderer(Paint paint, int divisions, boolean cycleColor) {
        super(cycleColor);
        mPaint = paint;
        mDivisions = Math.max(1, divisions);
    }

    @Override
    protected void onRender(Canvas canvas, byte[] waveform, Rect rect) {
        cycleColor(mPaint);
        float[] levels = spectrum(waveform);
        int bars = levels.length / mDivisions;
        if (bars == 0) {
            return;
        }
        float size = Math.min(rect.width(), rect.height());
        float radius = size / 4 * (1 + 0.3f * level(waveform));
        float maxLength = size / 2 - radius;
        float cx = rect.exactCenterX();
        float cy = rect.exactCenterY();
        float[] lines = new float[bars * 4];
        for (int i = 0; i < bars; i++) {
            double angle = 2 * Math.PI * i / bars - Math.PI / 2;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float length = levels[i * mDivisions] * maxLength;
            lines[i * 4] = cx + radius * cos;
            lines[i * 4 + 1] = cy + radius * sin;
            lines[i * 4 + 2] = cx + (radius + length) * cos;
            lines[i * 4 + 3] = cy + (radius + length) * sin;
        }
        canvas.drawLines(lines, mPaint);
    }
}
