package com.jalritec.ychmusic.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws one frame of audio for VisualizerView. The frame is a waveform of 8-bit unsigned samples
 * centred on 128; renderers that show a spectrum compute it from the waveform with spectrum().
 */
public abstract class Renderer {

    /** Spectrum levels run from this many dB below full scale (0) up to full scale (1). */
    private static final float SPECTRUM_FLOOR_DB = 60f;
    /** Longest waveform prefix that spectrum() transforms. */
    private static final int MAX_FFT_SIZE = 1024;

    private final boolean mCycleColor;
    private float mHue = 200f;

    protected Renderer(boolean cycleColor) {
        mCycleColor = cycleColor;
    }

    /** Draws waveform into rect; an empty rect or frame draws nothing. */
    public final void render(Canvas canvas, byte[] waveform, Rect rect) {
        if (waveform == null || waveform.length < 2 || rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        onRender(canvas, waveform, rect);
    }

    protected abstract void onRender(Canvas canvas, byte[] waveform, Rect rect);

    /**
     * With colour cycling on, moves paint's hue on by one degree a frame and keeps its alpha.
     */
    protected void cycleColor(Paint paint) {
        if (!mCycleColor) {
            return;
        }
        mHue = (mHue + 1f) % 360f;
        int alpha = Color.alpha(paint.getColor());
        paint.setColor(Color.HSVToColor(alpha, new float[]{mHue, 0.8f, 1f}));
    }

    /** One sample scaled to -1..1. */
    protected static float sample(byte value) {
        return ((value & 0xff) - 128) / 128f;
    }

    /** Root mean square of the frame, 0 for silence up to 1 for full scale. */
    protected static float level(byte[] waveform) {
        double sum = 0;
        for (int i = 0; i < waveform.length; i++) {
            float s = sample(waveform[i]);
            sum += s * s;
        }
        return (float) Math.sqrt(sum / waveform.length);
    }

    /**
     * Levels of the frequency bins from 0 up to half the sample rate, each 0..1 on a dB scale
     * (SPECTRUM_FLOOR_DB below full scale gives 0). Uses the longest power-of-two prefix of the
     * frame, at most MAX_FFT_SIZE samples, so a frame of 1024 gives 512 bins.
     */
    protected static float[] spectrum(byte[] waveform) {
        int n = 1;
        while (n * 2 <= waveform.length && n * 2 <= MAX_FFT_SIZE) {
            n *= 2;
        }
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0; i < n; i++) {
            double window = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (n - 1));
            re[i] = sample(waveform[i]) * window;
        }
        fft(re, im);
        float[] levels = new float[n / 2];
        for (int i = 0; i < n / 2; i++) {
            // A full-scale sine comes out near 1 after the Hann window's gain of 1/2.
            double amplitude = Math.hypot(re[i], im[i]) * 4 / n;
            double db = amplitude > 0 ? 20 * Math.log10(amplitude) : -SPECTRUM_FLOOR_DB;
            float value = (float) ((db + SPECTRUM_FLOOR_DB) / SPECTRUM_FLOOR_DB);
            levels[i] = Math.max(0f, Math.min(1f, value));
        }
        return levels;
    }

    /** In-place radix-2 FFT; the length must be a power of two. */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            double wRe = Math.cos(angle);
            double wIm = Math.sin(angle);
            for (int i = 0; i < n; i += len) {
                double curRe = 1;
                double curIm = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k;
                    int b = a + len / 2;
                    double bRe = re[b] * curRe - im[b] * curIm;
                    double bIm = re[b] * curIm + im[b] * curRe;
                    re[b] = re[a] - bRe;
                    im[b] = im[a] - bIm;
                    re[a] += bRe;
                    im[a] += bIm;
                    double nextRe = curRe * wRe - curIm * wIm;
                    curIm = curRe * wIm + curIm * wRe;
                    curRe = nextRe;
                }
            }
        }
    }
}
