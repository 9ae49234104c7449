package com.example.wl.tiaoyinqi.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

/**
 * 从麦克风读取声音并测出音高（YIN 自相关算法），每帧把测得的频率交给监听器。
 * The listener runs on the recording thread, not the UI thread. A frame that is too quiet or has
 * no clear period is reported as 0, which the tuner treats as "no note".
 */
public class AudioProcess {
    private static final String TAG = "AudioProcess";

    /**
     * 44.1 kHz is the one rate every device must support for recording.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * Samples per analysed frame, about 93 ms; each frame gives one reading.
     */
    private static final int FRAME_SIZE = 4096;
    /**
     * Lowest and highest pitch searched. 50 Hz lies below every instrument's lowest string (B1,
     * about 62 Hz); 4000 Hz above the highest (G6) with its octave.
     */
    private static final float MIN_FREQ = 50f;
    private static final float MAX_FREQ = 4000f;
    /**
     * YIN's absolute threshold on the normalised difference: the first dip below it is taken as
     * the period.
     */
    private static final float YIN_THRESHOLD = 0.15f;
    /**
     * RMS of a frame (full scale = 1) below which it counts as silence.
     */
    private static final float SILENCE_RMS = 0.005f;

    public interface OnFreqChangedListener {
        void onFreqChanged(float freq);
    }

    private OnFreqChangedListener mListener;
    private AudioRecord mAudioRecord;
    private Thread mThread;
    private volatile boolean mRunning;

    private final int maxTau = (int) (SAMPLE_RATE / MIN_FREQ);
    private final int minTau = (int) (SAMPLE_RATE / MAX_FREQ);
    private final float[] mFrame = new float[FRAME_SIZE];
    private final float[] mDiff = new float[maxTau + 1];

    public void setOnFreqChangedListener(OnFreqChangedListener listener) {
        mListener = listener;
    }

    /**
     * Opens the microphone and starts the measuring thread.
     *
     * @throws IllegalStateException when the microphone cannot be opened (no permission, in use)
     */
    public synchronized void start() {
        if (mRunning) {
            return;
        }
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer holds at least two frames (bytes: two per sample), so none is lost while the
        // previous one is analysed.
        int bufferSize = Math.max(minBuffer, FRAME_SIZE * 2 * 2);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IllegalStateException("麦克风无法使用");
        }
        try {
            record.startRecording();
        } catch (IllegalStateException e) {
            record.release();
            throw e;
        }
        mAudioRecord = record;
        mRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(record);
            }
        }, TAG);
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Stops measuring and frees the microphone. Safe to call when start failed or was never
     * called.
     */
    public synchronized void stop() {
        mRunning = false;
        if (mThread != null) {
            mThread.interrupt();
            try {
                mThread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
        if (mAudioRecord != null) {
            try {
                mAudioRecord.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop: " + e);
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    private void readLoop(AudioRecord record) {
        short[] pcm = new short[FRAME_SIZE];
        long frameMillis = FRAME_SIZE * 1000L / SAMPLE_RATE;
        while (mRunning) {
            long begin = SystemClock.elapsedRealtime();
            int filled = 0;
            while (filled < FRAME_SIZE && mRunning) {
                int read = record.read(pcm, filled, FRAME_SIZE - filled);
                if (read <= 0) {
                    Log.w(TAG, "read: " + read);
                    mRunning = false;
                    return;
                }
                filled += read;
            }
            if (!mRunning) {
                return;
            }
            float freq = detectPitch(pcm);
            OnFreqChangedListener listener = mListener;
            if (listener != null && mRunning) {
                listener.onFreqChanged(freq);
            }
            // Keeps to the microphone's pace: a source that answers at once (no device behind it)
            // is not read faster than sound arrives.
            long rest = frameMillis - (SystemClock.elapsedRealtime() - begin);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * YIN pitch estimate of one frame.
     *
     * @return the frequency in Hz, or 0 for silence or no clear period
     */
    private float detectPitch(short[] pcm) {
        double energy = 0;
        double mean = 0;
        for (int n = 0; n < FRAME_SIZE; n++) {
            mean += pcm[n];
        }
        mean /= FRAME_SIZE;
        for (int n = 0; n < FRAME_SIZE; n++) {
            float v = (float) ((pcm[n] - mean) / 32768.0);
            mFrame[n] = v;
            energy += v * v;
        }
        if (Math.sqrt(energy / FRAME_SIZE) < SILENCE_RMS) {
            return 0;
        }

        // Difference function d(tau) = sum (x[j] - x[j + tau])^2 over a window that leaves room
        // for the longest period searched.
        int window = FRAME_SIZE - maxTau;
        for (int tau = 1; tau <= maxTau; tau++) {
            float sum = 0;
            for (int n = 0; n < window; n++) {
                float delta = mFrame[n] - mFrame[n + tau];
                sum += delta * delta;
            }
            mDiff[tau] = sum;
        }

        // Cumulative mean normalised difference: d'(tau) = d(tau) * tau / sum(d(1..tau)).
        mDiff[0] = 1;
        float running = 0;
        for (int tau = 1; tau <= maxTau; tau++) {
            running += mDiff[tau];
            mDiff[tau] = running == 0 ? 1 : mDiff[tau] * tau / running;
        }

        // First dip below the threshold, followed down to its local minimum.
        int tauEstimate = -1;
        for (int tau = Math.max(2, minTau); tau < maxTau; tau++) {
            if (mDiff[tau] < YIN_THRESHOLD) {
                while (tau + 1 < maxTau && mDiff[tau + 1] < mDiff[tau]) {
                    tau++;
                }
                tauEstimate = tau;
                break;
            }
        }
        if (tauEstimate < 0) {
            return 0;
        }

        // Parabolic interpolation through the minimum and its neighbours refines the period below
        // one sample.
        float better = tauEstimate;
        float s0 = mDiff[tauEstimate - 1];
        float s1 = mDiff[tauEstimate];
        float s2 = mDiff[tauEstimate + 1];
        float denominator = 2 * (2 * s1 - s2 - s0);
        if (denominator != 0) {
            better = tauEstimate + (s2 - s0) / denominator;
        }
        return SAMPLE_RATE / better;
    }
}
