package com.belsalor.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.com.fft.source.Complex1D;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Records the microphone (44.1 kHz, mono, 16 bit) into "<path>.wav", feeds every frame of 1024
 * samples through the note recognition engine and keeps the recognised notes. Afterwards the notes
 * can be written as a MusicXML score with createScore, addRest, addNote and saveScore.
 *
 * Callbacks (listener, buffer callback, mycallback) are delivered on the main thread. Paused frames
 * are neither written nor recognised, so note times and the file leave the paused time out.
 */
public class MusicRecognizeSDK {

    private static final String TAG = "MusicRecognizeSDK";

    private static final int SAMPLE_RATE = 44100;
    /** Samples per recognised frame; the engines get this many samples and FFT bins. */
    private static final int FRAME_SIZE = 1024;
    /** The frame is zero-padded to twice its size, so FRAME_SIZE bins span 0 to the Nyquist rate. */
    private static final int FFT_SIZE = FRAME_SIZE * 2;

    /** instrumentIndex of startRecord: 0 uses LaierRecognizeFunction (D4..E5), 1 YundiRecognizeFunction (D5..E6). */
    private static final int INSTRUMENT_YUNDI = 1;

    /** One whole note is 1024 units, so a quarter is 256 and MusicXML divisions can take the units as they are. */
    private static final int WHOLE_UNIT = 1024;
    private static final int DIVISIONS = WHOLE_UNIT / 4;
    /** Smallest written value (a 64th); durations are rounded to it. */
    private static final int MIN_UNIT = WHOLE_UNIT / 64;
    /** Written note values, longest first: plain and dotted. */
    private static final int[] NOTE_VALUES = {1024, 768, 512, 384, 256, 192, 128, 96, 64, 48, 32, 24, 16};

    private static MusicRecognizeSDK _sharedInstance = new MusicRecognizeSDK();

    public static MusicRecognizeSDK sharedInstance() {
        return _sharedInstance;
    }

    /** Gets the recognised notes of each frame that produced some, removed ones included. */
    public MusicRecognizeCallback mycallback;

    private MusicRecongizeInterface listener;
    private BufferCallback bufferCallback;
    private Handler mainHandler;

    private volatile boolean paused = false;
    private RecordThread recordThread;

    private final Object notesLock = new Object();
    private final ArrayList<MusicRecognizeNote> resultNotes = new ArrayList<MusicRecognizeNote>();

    private Score score;

    private MusicRecognizeSDK() {
    }

    public void setListener(MusicRecongizeInterface listener) {
        this.listener = listener;
    }

    public void setBufferCallback(BufferCallback bufferCallback) {
        this.bufferCallback = bufferCallback;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Starts a new recording into recordPath + ".wav" and clears the notes of the last one. A
     * recording still running is ended first. instrumentIndex picks the recognition engine.
     */
    public void startRecord(String recordPath, int instrumentIndex) {
        endRecord();
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        synchronized (notesLock) {
            resultNotes.clear();
        }
        paused = false;
        LaierRecognizeFunction.sharedInstance().clearData();
        YundiRecognizeFunction.sharedInstance().clearData();

        RandomAccessFile wavFile = null;
        try {
            File file = new File(recordPath + ".wav");
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            wavFile = new RandomAccessFile(file, "rw");
            wavFile.setLength(0);
            writeWavHeader(wavFile, 0);
        } catch (IOException e) {
            Log.e(TAG, "cannot create " + recordPath + ".wav", e);
            closeQuietly(wavFile);
            wavFile = null;
        }

        recordThread = new RecordThread(wavFile, instrumentIndex);
        recordThread.start();
    }

    /**
     * Stops the recording and waits until the wav file is complete. Does nothing when not
     * recording, so it may be called more than once.
     */
    public void endRecord() {
        RecordThread thread = recordThread;
        recordThread = null;
        if (thread == null) {
            return;
        }
        thread.running = false;
        try {
            thread.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        paused = false;
    }

    /** A copy of the notes recognised so far, in time order; time is seconds from the start. */
    public ArrayList<MusicRecognizeNote> getResultNotes() {
        synchronized (notesLock) {
            return new ArrayList<MusicRecognizeNote>(resultNotes);
        }
    }

    /**
     * Begins a new score. musicMeter is one of MusicEstimateEngine.kTagMusicMeter*, sharps the key
     * as a count of sharps (negative: flats), as MusicEstimateEngine.sharpWithMajor gives it.
     */
    public void createScore(int tempo, int musicMeter, int sharps) {
        score = new Score(tempo, musicMeter, sharps);
    }

    /** Appends a rest of duration units (a whole note is 1024); zero or less adds nothing. */
    public void addRest(int duration) {
        if (score != null) {
            score.add(-1, duration);
        }
    }

    /** Appends a note by MIDI number lasting duration units (a whole note is 1024). */
    public void addNote(int midiNote, int duration) {
        if (score != null) {
            score.add(midiNote, duration);
        }
    }

    /**
     * Writes the score begun by createScore as MusicXML to filePath. Returns 0 on success, -1 when
     * no score was begun or the file cannot be written.
     */
    public int saveScore(String filePath) {
        if (score == null) {
            return -1;
        }
        Writer writer = null;
        try {
            File file = new File(filePath);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write(score.toMusicXml());
            writer.flush();
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "saveScore " + filePath, e);
            return -1;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*********************************************************************************************************************/

    /** Reads the microphone until running is cleared, then finishes the wav file. */
    private class RecordThread extends Thread {

        volatile boolean running = true;
        private final RandomAccessFile wavFile;
        private final int instrumentIndex;
        private int dataBytes = 0;
        private long processedSamples = 0;

        RecordThread(RandomAccessFile wavFile, int instrumentIndex) {
            super("MusicRecognizeSDK");
            // A recording left running must not keep the process alive.
            setDaemon(true);
            this.wavFile = wavFile;
            this.instrumentIndex = instrumentIndex;
        }

        @Override
        public void run() {
            AudioRecord record = null;
            try {
                int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                int bufferSize = Math.max(minBuffer, FRAME_SIZE * 2 * 4);
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "AudioRecord not initialized");
                    return;
                }
                record.startRecording();

                short[] frame = new short[FRAME_SIZE];
                int filled = 0;
                long readSamples = 0;
                long startedAt = System.nanoTime() / 1000000;
                while (running) {
                    int read = record.read(frame, filled, FRAME_SIZE - filled);
                    if (read < 0) {
                        Log.e(TAG, "AudioRecord.read " + read);
                        break;
                    }
                    if (read == 0) {
                        SystemClock.sleep(5);
                        continue;
                    }
                    // A microphone blocks until the samples exist; a source that answers at once
                    // is held to real time (the wall clock, which a host's SystemClock need not be), so
                    // frames and note times keep their real pace.
                    readSamples += read;
                    long wait = startedAt + readSamples * 1000 / SAMPLE_RATE - System.nanoTime() / 1000000;
                    if (wait > 0) {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    filled += read;
                    if (filled < FRAME_SIZE) {
                        continue;
                    }
                    filled = 0;
                    if (paused) {
                        continue;
                    }
                    processFrame(frame);
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "AudioRecord", e);
            } catch (IllegalStateException e) {
                Log.e(TAG, "AudioRecord", e);
            } catch (SecurityException e) {
                Log.e(TAG, "AudioRecord: no RECORD_AUDIO permission", e);
            } finally {
                if (record != null) {
                    try {
                        if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            record.stop();
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    record.release();
                }
                finishWav();
            }
        }

        private void processFrame(short[] frame) {
            float time = (float) processedSamples / SAMPLE_RATE;
            processedSamples += FRAME_SIZE;

            writePcm(frame);

            double sum = 0;
            for (int i = 0; i < FRAME_SIZE; i++) {
                sum += (double) frame[i] * frame[i];
            }
            double meanSquare = sum / FRAME_SIZE;
            final double db = meanSquare > 1 ? 10 * Math.log10(meanSquare) : 0;

            // Hann window, then magnitudes scaled back to sample amplitude: a sine of amplitude A
            // gives about A in its bin.
            Complex1D spectrum = new Complex1D();
            spectrum.x = new double[FFT_SIZE];
            spectrum.y = new double[FFT_SIZE];
            for (int i = 0; i < FRAME_SIZE; i++) {
                double window = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FRAME_SIZE - 1));
                spectrum.x[i] = frame[i] * window;
            }
            fft(spectrum);
            int[] magnitudes = new int[FRAME_SIZE];
            for (int i = 0; i < FRAME_SIZE; i++) {
                double magnitude = Math.hypot(spectrum.x[i], spectrum.y[i]);
                magnitudes[i] = (int) Math.min(Integer.MAX_VALUE, magnitude * 4 / FRAME_SIZE);
            }

            ArrayList<MusicRecognizeNote> notes;
            if (instrumentIndex == INSTRUMENT_YUNDI) {
                notes = YundiRecognizeFunction.sharedInstance().soundingNote(frame, magnitudes, FRAME_SIZE, SAMPLE_RATE / 2, time);
            } else {
                notes = LaierRecognizeFunction.sharedInstance().soundingNote(frame, magnitudes, FRAME_SIZE, SAMPLE_RATE / 2, time);
            }
            if (!notes.isEmpty()) {
                applyNotes(notes);
            }

            // Waveform as 8-bit unsigned samples centred on 128, like android.media.audiofx.Visualizer.
            final byte[] wave = new byte[FRAME_SIZE];
            for (int i = 0; i < FRAME_SIZE; i++) {
                wave[i] = (byte) ((frame[i] >> 8) + 128);
            }
            // Spectrum in Visualizer's layout: [0] DC, [1] Nyquist, then re/im pairs. The even bins
            // of the padded FFT are the bins of a FRAME_SIZE FFT.
            final byte[] fftBytes = new byte[FRAME_SIZE];
            double scale = 1.0 / FRAME_SIZE / 256.0 * 4;
            fftBytes[0] = toByte(spectrum.x[0] * scale);
            fftBytes[1] = toByte(spectrum.x[FRAME_SIZE] * scale);
            for (int k = 1; k < FRAME_SIZE / 2; k++) {
                fftBytes[2 * k] = toByte(spectrum.x[2 * k] * scale);
                fftBytes[2 * k + 1] = toByte(spectrum.y[2 * k] * scale);
            }

            final ArrayList<MusicRecognizeNote> found = notes;
            Handler handler = mainHandler;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MusicRecongizeInterface l = listener;
                    if (l != null) {
                        l.onVolumeChanged(db);
                    }
                    BufferCallback callback = bufferCallback;
                    if (callback != null) {
                        callback.onWave(wave);
                        callback.onFFt(fftBytes);
                    }
                    MusicRecognizeCallback recognizeCallback = mycallback;
                    if (recognizeCallback != null && !found.isEmpty()) {
                        recognizeCallback.recognizeNotes(found);
                    }
                }
            });
        }

        private void writePcm(short[] frame) {
            if (wavFile == null) {
                return;
            }
            byte[] bytes = new byte[frame.length * 2];
            for (int i = 0; i < frame.length; i++) {
                bytes[2 * i] = (byte) (frame[i] & 0xff);
                bytes[2 * i + 1] = (byte) ((frame[i] >> 8) & 0xff);
            }
            try {
                wavFile.write(bytes);
                dataBytes += bytes.length;
            } catch (IOException e) {
                Log.e(TAG, "write wav", e);
            }
        }

        private void finishWav() {
            if (wavFile == null) {
                return;
            }
            try {
                wavFile.seek(0);
                writeWavHeader(wavFile, dataBytes);
            } catch (IOException e) {
                Log.e(TAG, "finish wav", e);
            } finally {
                closeQuietly(wavFile);
            }
        }
    }

    /**
     * An added note is appended; a removed one (the engine correcting itself) takes its match out.
     */
    private void applyNotes(ArrayList<MusicRecognizeNote> notes) {
        synchronized (notesLock) {
            for (int i = 0; i < notes.size(); i++) {
                MusicRecognizeNote note = notes.get(i);
                if (note.removed) {
                    for (int j = resultNotes.size() - 1; j >= 0; j--) {
                        if (resultNotes.get(j).isSameNote(note)) {
                            resultNotes.remove(j);
                            break;
                        }
                    }
                } else {
                    resultNotes.add(note);
                }
            }
        }
    }

    private static byte toByte(double value) {
        long v = Math.round(value);
        if (v > 127) {
            v = 127;
        } else if (v < -128) {
            v = -128;
        }
        return (byte) v;
    }

    /** In-place radix-2 FFT; the length of data.x must be a power of two. */
    private static void fft(Complex1D data) {
        double[] re = data.x;
        double[] im = data.y;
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

    /** 44-byte RIFF header of 16-bit mono PCM at SAMPLE_RATE with dataBytes of samples. */
    private static void writeWavHeader(RandomAccessFile file, int dataBytes) throws IOException {
        int byteRate = SAMPLE_RATE * 2;
        byte[] header = new byte[44];
        putAscii(header, 0, "RIFF");
        putInt(header, 4, 36 + dataBytes);
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, 1);
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, byteRate);
        putShort(header, 32, 2);
        putShort(header, 34, 16);
        putAscii(header, 36, "data");
        putInt(header, 40, dataBytes);
        file.write(header);
    }

    private static void putAscii(byte[] bytes, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            bytes[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >> 8);
        bytes[offset + 2] = (byte) (value >> 16);
        bytes[offset + 3] = (byte) (value >> 24);
    }

    private static void putShort(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >> 8);
    }

    private static void closeQuietly(RandomAccessFile file) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*********************************************************************************************************************/

    /**
     * Notes and rests in order, written out bar by bar: a value crossing a bar line is split, and
     * the parts of a note are tied.
     */
    private static class Score {
        private final int tempo;
        private final int sharps;
        private final int beats;
        private final int beatType;
        private final int measureLength;
        /** Pairs of {midi note or -1 for a rest, duration}. */
        private final ArrayList<int[]> events = new ArrayList<int[]>();

        Score(int tempo, int musicMeter, int sharps) {
            this.tempo = tempo > 0 ? tempo : 120;
            this.sharps = Math.max(-7, Math.min(7, sharps));
            if (musicMeter == MusicEstimateEngine.kTagMusicMeter43) {
                beats = 3;
                beatType = 4;
            } else if (musicMeter == MusicEstimateEngine.kTagMusicMeter42) {
                beats = 2;
                beatType = 4;
            } else if (musicMeter == MusicEstimateEngine.kTagMusicMeter83) {
                beats = 3;
                beatType = 8;
            } else if (musicMeter == MusicEstimateEngine.kTagMusicMeter86) {
                beats = 6;
                beatType = 8;
            } else {
                beats = 4;
                beatType = 4;
            }
            measureLength = WHOLE_UNIT * beats / beatType;
        }

        void add(int midiNote, int duration) {
            int rounded = (duration + MIN_UNIT / 2) / MIN_UNIT * MIN_UNIT;
            if (rounded <= 0) {
                return;
            }
            events.add(new int[]{midiNote, rounded});
        }

        String toMusicXml() {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml.append("<!DOCTYPE score-partwise PUBLIC \"-//Recordare//DTD MusicXML 3.0 Partwise//EN\" \"http://www.musicxml.org/dtds/partwise.dtd\">\n");
            xml.append("<score-partwise version=\"3.0\">\n");
            xml.append("  <part-list>\n    <score-part id=\"P1\">\n      <part-name>Music</part-name>\n    </score-part>\n  </part-list>\n");
            xml.append("  <part id=\"P1\">\n");

            int measureNumber = 1;
            openMeasure(xml, measureNumber);
            int position = 0;
            for (int e = 0; e < events.size(); e++) {
                int midiNote = events.get(e)[0];
                int remaining = events.get(e)[1];
                boolean first = true;
                while (remaining > 0) {
                    if (position == measureLength) {
                        xml.append("    </measure>\n");
                        measureNumber++;
                        openMeasure(xml, measureNumber);
                        position = 0;
                    }
                    int part = Math.min(remaining, measureLength - position);
                    int left = part;
                    for (int v = 0; v < NOTE_VALUES.length && left > 0; v++) {
                        while (left >= NOTE_VALUES[v]) {
                            left -= NOTE_VALUES[v];
                            boolean last = (remaining - part + left) == 0;
                            appendNote(xml, midiNote, NOTE_VALUES[v], !first, !last);
                            first = false;
                        }
                    }
                    position += part;
                    remaining -= part;
                }
            }
            if (events.isEmpty()) {
                xml.append("      <note>\n        <rest measure=\"yes\"/>\n        <duration>").append(measureLength).append("</duration>\n      </note>\n");
            } else if (position < measureLength) {
                // The last bar is filled up with rests.
                int left = measureLength - position;
                for (int v = 0; v < NOTE_VALUES.length && left > 0; v++) {
                    while (left >= NOTE_VALUES[v]) {
                        left -= NOTE_VALUES[v];
                        appendNote(xml, -1, NOTE_VALUES[v], false, false);
                    }
                }
            }
            xml.append("    </measure>\n  </part>\n</score-partwise>\n");
            return xml.toString();
        }

        private void openMeasure(StringBuilder xml, int number) {
            xml.append("    <measure number=\"").append(number).append("\">\n");
            if (number != 1) {
                return;
            }
            xml.append("      <attributes>\n");
            xml.append("        <divisions>").append(DIVISIONS).append("</divisions>\n");
            xml.append("        <key>\n          <fifths>").append(sharps).append("</fifths>\n          <mode>major</mode>\n        </key>\n");
            xml.append("        <time>\n          <beats>").append(beats).append("</beats>\n          <beat-type>").append(beatType).append("</beat-type>\n        </time>\n");
            xml.append("        <clef>\n          <sign>G</sign>\n          <line>2</line>\n        </clef>\n");
            xml.append("      </attributes>\n");
            xml.append("      <direction placement=\"above\">\n        <direction-type>\n          <metronome>\n");
            xml.append("            <beat-unit>quarter</beat-unit>\n            <per-minute>").append(tempo).append("</per-minute>\n");
            xml.append("          </metronome>\n        </direction-type>\n        <sound tempo=\"").append(tempo).append("\"/>\n      </direction>\n");
        }

        /** value is one of NOTE_VALUES; midiNote -1 writes a rest. */
        private void appendNote(StringBuilder xml, int midiNote, int value, boolean tieStop, boolean tieStart) {
            xml.append("      <note>\n");
            if (midiNote < 0) {
                xml.append("        <rest/>\n");
            } else {
                appendPitch(xml, midiNote);
            }
            xml.append("        <duration>").append(value).append("</duration>\n");
            if (midiNote >= 0 && tieStop) {
                xml.append("        <tie type=\"stop\"/>\n");
            }
            if (midiNote >= 0 && tieStart) {
                xml.append("        <tie type=\"start\"/>\n");
            }
            boolean dotted = Integer.bitCount(value) == 2;
            int plain = dotted ? value * 2 / 3 : value;
            xml.append("        <type>").append(typeName(plain)).append("</type>\n");
            if (dotted) {
                xml.append("        <dot/>\n");
            }
            if (midiNote >= 0 && (tieStop || tieStart)) {
                xml.append("        <notations>\n");
                if (tieStop) {
                    xml.append("          <tied type=\"stop\"/>\n");
                }
                if (tieStart) {
                    xml.append("          <tied type=\"start\"/>\n");
                }
                xml.append("        </notations>\n");
            }
            xml.append("      </note>\n");
        }

        /** Black keys are spelled with sharps, or with flats in a flat key. */
        private void appendPitch(StringBuilder xml, int midiNote) {
            String[] sharpSteps = {"C", "C", "D", "D", "E", "F", "F", "G", "G", "A", "A", "B"};
            String[] flatSteps = {"C", "D", "D", "E", "E", "F", "G", "G", "A", "A", "B", "B"};
            int[] sharpAlters = {0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0};
            int[] flatAlters = {0, -1, 0, -1, 0, 0, -1, 0, -1, 0, -1, 0};
            int pitchClass = midiNote % 12;
            boolean flats = sharps < 0;
            String step = flats ? flatSteps[pitchClass] : sharpSteps[pitchClass];
            int alter = flats ? flatAlters[pitchClass] : sharpAlters[pitchClass];
            xml.append("        <pitch>\n          <step>").append(step).append("</step>\n");
            if (alter != 0) {
                xml.append("          <alter>").append(alter).append("</alter>\n");
            }
            xml.append("          <octave>").append(midiNote / 12 - 1).append("</octave>\n        </pitch>\n");
        }

        private static String typeName(int value) {
            switch (value) {
                case 1024:
                    return "whole";
                case 512:
                    return "half";
                case 256:
                    return "quarter";
                case 128:
                    return "eighth";
                case 64:
                    return "16th";
                case 32:
                    return "32nd";
                default:
                    return "64th";
            }
        }
    }
}
