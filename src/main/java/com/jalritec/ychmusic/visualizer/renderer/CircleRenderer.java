/*
 * Places one point per sample on a circle centred in rect and joins each point to the next, the
 * last back to the first, so the outline is closed. A loud frame enlarges the whole circle, while
 * each sample pushes its own point in or out.
 */
package com.jalritec.ychmusic.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The waveform bent round a closed circle in the middle: each sample pushes its point outwards or
 * inwards, and the whole circle swells with the frame's loudness.
 */
public class CircleRenderer extends Renderer {

    private final Paint mPaint;

    public CircleRenderer(Paint paint, boolean cycleColor) {
        super(cycleColor);
        mPaint = paint;
    }

    @Override
    protected void onRender(Canvas canvas, byte[] waveform, Rect rect) {
        cycleColor(mPaint);
        int n = waveform.length;
        float size = Math.min(rect.width(), rect.height());
        float radius = size / 4 * (1 + 0.5f * level(waveform));
        float swing = size / 4 * 0.8f;
        float cx = rect.exactCenterX();
        float cy = rect.exactCenterY();
        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0; i < n; i++) {
            // Starting at -π/2 puts sample 0 at the top; with y pointing down, rising indices go
            // clockwise.
            double angle = 2 * Math.PI * i / n - Math.PI / 2;
            // With size 400, radius runs from 100 to 150 and swing is 80, so r stays at least 20
            // and never crosses the centre.
            float r = radius + sample(waveform[i]) * swing;
            xs[i] = cx + r * (float) Math.cos(angle);
            ys[i] = cy + r * (float) Math.sin(angle);
        }
        float[] lines = new float[n * 4];
        for (int i = 0; i < n; i++) {
            int next = (i + 1) % n;
            lines[i * 4] = xs[i];
            lines[i * 4 + 1] = ys[i];
            lines[i * 4 + 2] = xs[next];
            lines[i * 4 + 3] = ys[next];
        }
        canvas.drawLines(lines, mPaint);
    }
}
