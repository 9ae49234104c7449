package com.jalritec.ychmusic.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A bar graph of the spectrum: one bar for every divisions-th frequency bin, spread over the
 * width and drawn with the paint's stroke width. Bars rise from the bottom, or hang from the top
 * when top is set.
 */
public class BarGraphRenderer extends Renderer {

    private final int mDivisions;
    private final Paint mPaint;
    private final boolean mTop;

    public BarGraphRenderer(int divisions, Paint paint, boolean top) {
        super(false);
        mDivisions = Math.max(1, divisions);
        mPaint = paint;
        mTop = top;
    }

    @Override
    protected void onRender(Canvas canvas, byte[] waveform, Rect rect) {
        float[] levels = spectrum(waveform);
        int bars = levels.length / mDivisions;
        if (bars == 0) {
            return;
        }
        float barWidth = (float) rect.width() / bars;
        float[] lines = new float[bars * 4];
        for (int i = 0; i < bars; i++) {
            float height = levels[i * mDivisions] * rect.height();
            float x = rect.left + barWidth * i + barWidth / 2;
            lines[i * 4] = x;
            lines[i * 4 + 2] = x;
            if (mTop) {
                lines[i * 4 + 1] = rect.top;
                lines[i * 4 + 3] = rect.top + height;
            } else {
                lines[i * 4 + 1] = rect.bottom;
                lines[i * 4 + 3] = rect.bottom - height;
            }
        }
        canvas.drawLines(lines, mPaint);
    }
}
