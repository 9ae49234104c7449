/*
 * Turns a list of timed MIDI notes, given as JSON, into audio from one preset of a .sf2 sound font
 * and plays it on a background thread. Progress goes to the main thread. resetNotes parses and
 * sorts the notes, resetSoundSourcePathUrl picks the tone, and start snapshots both and hands them
 * to runScore on a new thread. runScore opens the font, which is cached by path and shared by
 * later starts, then mixes voices block by block into an AudioTrack and paces itself by the clock,
 * so a missing font or audio output still yields timed progress. The thread field tells an old
 * thread that it has been stopped or replaced.
 */
package com.jalritec.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays a score note by note with the sound of a tone (a SoundFont file). The notes are the ones
 * NoteLoader makes from a MusicXML stave; resetNotes takes them (and gives the range the tones are
 * checked against), play chooses what to play, start runs it on a thread of its own, stopThread
 * stops it. While it plays, listener.onProgress gets the part played (0 to 1) on the UI thread,
 * and once more when it has stopped, with isPlaying already false.
 *
 * The tone is a SoundFont (.sf2): its first preset gives, for each key, a sample that is pitched
 * to the note. Without a tone the player uses the default one the splash screen copies into the
 * app's files (merlin_gold.sf2). A tone file that is missing or cannot be read is skipped quietly:
 * the score then runs silently, with its progress, so the screen behaves the same.
 */
public class PFMusicXmlPlayer {

    private static final String TAG = "PFMusicXmlPlayer";
    /** The sound font the splash screen copies into the app's files. */
    private static final String DEFAULT_SOUND_FONT = "merlin_gold.sf2";
    /**
     * Output rate of the track and also the clock of the score: every millisecond-to-frame
     * conversion below multiplies by it and divides by 1000, so 1 ms is 22.05 frames.
     */
    private static final int SAMPLE_RATE = 22050;
    /**
     * Frames mixed and written per step; 1024 frames at 22050 Hz is about 46 ms, which is also how
     * far back a note's start can be moved.
     */
    private static final int BLOCK_FRAMES = 1024;
    /**
     * Length of the linear fade after a key is let go; render turns it into 120 * 22050 / 1000 =
     * 2646 frames.
     */
    private static final int RELEASE_MS = 120;
    /**
     * When a new note would exceed this many voices, the oldest voice is dropped.
     */
    private static final int MAX_VOICES = 32;
    /**
     * Least score time between two progress posts while playing.
     */
    private static final long PROGRESS_INTERVAL_MS = 100;

    public interface XmlPlayerListener {
        void onProgress(float progress);
    }

    /**
     * Read on the main thread each time a progress value is delivered, so it may be changed or
     * cleared while playing.
     */
    public XmlPlayerListener listener;
    /** True from start until the score ends or stopThread is called. */
    public volatile boolean isPlaying = false;

    /**
     * Kept only for the caller; the player itself never reads it.
     */
    private int tag = -1;
    /**
     * Sorted by onset and replaced as a whole by resetNotes, so a running thread keeps the array
     * it was given.
     */
    private Note[] notes = new Note[0];
    private int minMidi = 0;
    private int maxMidi = 0;
    /**
     * Null or empty means the default font; start reads it, the running thread does not.
     */
    private String soundSource;
    /**
     * The thread allowed to play; runScore stops looping as soon as this no longer names it, and
     * stopThread clears it.
     */
    private volatile Thread thread;
    private volatile boolean stopRequested;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Sound fonts already opened, by file path. */
    private final Map<String, SoundFont> fonts = new HashMap<String, SoundFont>();

    /**
     * One note in score time: onset and length in milliseconds, key as a MIDI number 0 to 127.
     */
    private static class Note {
        long onsetMs;
        long lengthMs;
        int midi;
    }

    public PFMusicXmlPlayer() {
    }

    /**
     * Takes the notes NoteLoader made (its JSON); notes that cannot be read leave an empty score.
     */
    public synchronized void resetNotes(String json) {
        // Reads "t" (onset), "d" (length) and "m" (key) from each object; entries that are not
        // objects, or whose key is outside 0 to 127, are skipped.
        List<Note> list = new ArrayList<Note>();
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object == null) {
                        continue;
                    }
                    Note note = new Note();
                    // Negative onsets count as 0 and lengths under 1 ms as 1 ms, so every kept
                    // note has a start and at least one millisecond of length.
                    note.onsetMs = Math.max(0, object.optLong("t"));
                    note.lengthMs = Math.max(1, object.optLong("d"));
                    note.midi = object.optInt("m", -1);
                    if (note.midi >= 0 && note.midi <= 127) {
                        list.add(note);
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "notes not readable", e);
            }
        }
        // Arrays.sort on objects is stable, so notes with the same onset keep their JSON order;
        // runScore relies on this ascending order to walk the score with a single index.
        Note[] sorted = list.toArray(new Note[list.size()]);
        Arrays.sort(sorted, new Comparator<Note>() {
            @Override
            public int compare(Note a, Note b) {
                return a.onsetMs < b.onsetMs ? -1 : (a.onsetMs > b.onsetMs ? 1 : 0);
            }
        });
        notes = sorted;
        // Both start at 0 so an empty score reports 0 for each; the first note sets both, e.g.
        // keys 64, 60, 67 give 60 and 67.
        int min = 0, max = 0;
        for (int i = 0; i < sorted.length; i++) {
            if (i == 0 || sorted[i].midi < min) {
                min = sorted[i].midi;
            }
            if (i == 0 || sorted[i].midi > max) {
                max = sorted[i].midi;
            }
        }
        minMidi = min;
        maxMidi = max;
    }

    /** The lowest MIDI key of the score, 0 without notes. */
    public int minMidiNote() {
        return minMidi;
    }

    /** The highest MIDI key of the score, 0 without notes. */
    public int maxMidiNote() {
        return maxMidi;
    }

    /**
     * The tone to play with: a SoundFont file on this device, or its url (downloaded into the
     * app's files when the score starts). Null goes back to the default tone.
     */
    public synchronized void resetSoundSourcePathUrl(String pathOrUrl) {
        soundSource = pathOrUrl;
    }

    /**
     * Chooses the notes to play; null keeps the ones resetNotes gave. start plays them.
     */
    public void play(String notes) {
        // Does not start playing; null leaves the current notes in place.
        if (notes != null) {
            resetNotes(notes);
        }
    }

    /**
     * Plays the score from its start on a thread of its own; a score already playing is stopped
     * first.
     */
    public synchronized void start(Context context) {
        // Stops the old thread first so that at most one thread is named by the thread field.
        stopThread();
        // Snapshots the notes and the tone now, so resetNotes or resetSoundSourcePathUrl during
        // playback only take effect at the next start.
        final Note[] score = notes;
        final String source = soundSource;
        // Only the application context is kept, and it is used just for the files directory.
        final Context appContext = context != null ? context.getApplicationContext() : null;
        // Reset after stopThread so the new thread does not see the old stop request.
        stopRequested = false;
        isPlaying = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runScore(score, source, appContext);
            }
        }, "PFMusicXmlPlayer");
        thread.start();
    }

    /** Stops playing; the player thread ends after its current block. */
    public void stopThread() {
        // Both flags are set before interrupting, so a thread woken from its sleep sees the
        // request at its next loop check.
        stopRequested = true;
        isPlaying = false;
        Thread t = thread;
        // A thread never interrupts itself here, e.g. when stopThread is reached from code running
        // on the player thread.
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
        }
        // With the field cleared, the old thread finds no newer start at its end, so it clears the
        // flags and posts its final progress.
        thread = null;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    /** What setTag gave, -1 before. */
    public int getTag() {
        return tag;
    }

    /** Stops playing and closes the tone files; the player can still start again later. */
    public void destroy() {
        // Clearing the listener drops progress posts still queued from the stopped thread; fonts
        // are closed and forgotten, so the next start opens them again.
        stopThread();
        listener = null;
        synchronized (fonts) {
            for (SoundFont font : fonts.values()) {
                font.close();
            }
            fonts.clear();
        }
    }

    /* ------------------------------------------------------------------------------------------
     * the player thread
     * ------------------------------------------------------------------------------------------ */

    private static class Voice {
        /**
         * The zone's sample frames, the same array the zone holds.
         */
        short[] data;
        /**
         * Fractional read position into data, advanced by step once per output frame.
         */
        double pos;
        /**
         * Source frames per output frame; it sets the pitch and converts the sample's rate at
         * once.
         */
        double step;
        int loopStart;
        int loopEnd;      // 0: no loop
        long framesLeft;  // frames until the key is let go
        /**
         * Frames of fade still to go once released.
         */
        int releaseLeft;
        boolean released;
    }

    private void runScore(Note[] score, String source, Context context) {
        // The score ends with the latest note end, not the last onset: notes 0+500 and 100+2000
        // give 2100 ms.
        long totalMs = 0;
        for (Note note : score) {
            totalMs = Math.max(totalMs, note.onsetMs + note.lengthMs);
        }
        // Opened before the clock starts; a null font means no voices and no track, but the loop
        // below still runs in time.
        SoundFont font = openFont(source, context);
        AudioTrack track = null;
        if (font != null) {
            for (Note note : score) {
                font.zoneFor(note.midi); // reads the samples before the clock starts
            }
            track = openTrack();
        }
        // 2100 ms gives 2100 * 22050 / 1000 = 46305 frames.
        long totalFrames = totalMs * SAMPLE_RATE / 1000;
        long frame = 0;
        int next = 0;
        List<Voice> voices = new ArrayList<Voice>();
        short[] block = new short[BLOCK_FRAMES];
        float[] mix = new float[BLOCK_FRAMES];
        long startNanos = System.nanoTime();
        // Starting 100 ms below zero makes the first block post progress at once.
        long lastProgress = -PROGRESS_INTERVAL_MS;
        try {
            // Runs while not stopped and still the current thread, as long as notes remain or
            // voices are still sounding or fading, so the tail of the last note is not cut off.
            while (!stopRequested && thread == Thread.currentThread()
                    && (frame < totalFrames || !voices.isEmpty())) {
                long blockEnd = frame + BLOCK_FRAMES;
                // Every note whose onset frame falls before the end of this block starts now, at
                // the block's start: an onset of 100 ms is frame 2205, inside the block from 2048
                // to 3072, so it sounds from frame 2048.
                while (next < score.length && score[next].onsetMs * SAMPLE_RATE / 1000 < blockEnd) {
                    Note note = score[next++];
                    if (font != null) {
                        Voice voice = font.voice(note, frame);
                        if (voice != null) {
                            // Voices are kept in start order, so index 0 is the oldest.
                            if (voices.size() >= MAX_VOICES) {
                                voices.remove(0);
                            }
                            voices.add(voice);
                        }
                    }
                }
                if (track != null) {
                    Arrays.fill(mix, 0f);
                    // Walks backward so that removing a finished voice does not skip the next one.
                    for (int i = voices.size() - 1; i >= 0; i--) {
                        if (!render(voices.get(i), mix)) {
                            voices.remove(i);
                        }
                    }
                    for (int i = 0; i < BLOCK_FRAMES; i++) {
                        // Halves the mix, then clamps to the 16-bit range, so several loud voices
                        // clip rather than wrap around.
                        float v = mix[i] * 0.5f;
                        block[i] = (short) Math.max(-32768, Math.min(32767, v));
                    }
                    try {
                        track.write(block, 0, BLOCK_FRAMES);
                    } catch (RuntimeException e) {
                        Log.w(TAG, "audio output failed, going on silently", e);
                        // Dropping the track sends later blocks down the silent branch and skips
                        // stop and release at the end.
                        track = null;
                    }
                } else {
                    // With no output, voices are neither rendered nor kept; the clock and progress
                    // go on.
                    voices.clear();
                }
                frame = blockEnd;
                // keeps to the score's own time, whatever the audio output takes
                long dueMs = frame * 1000 / SAMPLE_RATE - 100;
                long elapsedMs = (System.nanoTime() - startNanos) / 1000000;
                if (dueMs > elapsedMs) {
                    Thread.sleep(dueMs - elapsedMs);
                }
                long playedMs = frame * 1000 / SAMPLE_RATE;
                // Posts at most one value per 100 ms of score time, capped at 1.
                if (playedMs - lastProgress >= PROGRESS_INTERVAL_MS) {
                    lastProgress = playedMs;
                    postProgress(totalMs > 0 ? Math.min(1f, (float) playedMs / totalMs) : 1f);
                }
            }
        } catch (InterruptedException e) {
            // stopThread
        } finally {
            // stop can throw when the track never got to play; release runs either way.
            if (track != null) {
                try {
                    track.stop();
                } catch (IllegalStateException e) {
                    // never started
                }
                track.release();
            }
        }
        // True when no stop was asked for, that is, when the score ran out of notes and voices.
        boolean finished = !stopRequested;
        synchronized (this) {
            if (thread != null && thread != Thread.currentThread()) {
                return; // a newer start plays now and reports its own progress
            }
            // Only the thread still named, or any thread once stopThread has cleared the field,
            // resets the flags, so a newer start's isPlaying stays true.
            isPlaying = false;
            thread = null;
        }
        long playedMs = frame * 1000 / SAMPLE_RATE;
        // A score that ran out reports 1, and so does an empty one; a stopped score reports where
        // it stood, e.g. stopped at 1050 ms of 2100 ms reports 0.5.
        postProgress(finished || totalMs == 0 ? 1f : Math.min(1f, (float) playedMs / totalMs));
    }

    private void postProgress(final float progress) {
        // The listener is read when the post runs on the main thread, not when it was queued.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                XmlPlayerListener l = listener;
                if (l != null) {
                    l.onProgress(progress);
                }
            }
        });
    }

    /** Adds one block of the voice to mix; false once the voice has faded out. */
    private static boolean render(Voice v, float[] mix) {
        // 2646 frames at 22050 Hz.
        int releaseFrames = RELEASE_MS * SAMPLE_RATE / 1000;
        for (int i = 0; i < mix.length; i++) {
            int index = (int) v.pos;
            // With a loop, a position past the loop end moves back by whole loop lengths: with a
            // loop from 1000 to 1500, position 1503.2 becomes 1003.2.
            if (v.loopEnd > 0) {
                while (index >= v.loopEnd) {
                    v.pos -= v.loopEnd - v.loopStart;
                    index = (int) v.pos;
                }
            }
            int following = index + 1;
            // At the loop's last frame the interpolation partner wraps to the loop start, so the
            // loop joins without a jump.
            if (v.loopEnd > 0 && following >= v.loopEnd) {
                following = v.loopStart;
            }
            // A sample without a loop ends the voice as soon as its data runs out, even while the
            // key is still held.
            if (index >= v.data.length || following >= v.data.length) {
                return false;
            }
            double frac = v.pos - index;
            // Linear interpolation between neighbouring frames: at pos 10.25 it takes 75% of frame
            // 10 and 25% of frame 11.
            float sample = (float) (v.data[index] * (1 - frac) + v.data[following] * frac);
            float gain = 0.8f;
            if (!v.released) {
                // framesLeft counts down once per frame, and the frame on which it reaches zero
                // starts the release.
                if (v.framesLeft-- <= 0) {
                    v.released = true;
                    v.releaseLeft = releaseFrames;
                }
            }
            if (v.released) {
                if (v.releaseLeft <= 0) {
                    return false;
                }
                // Linear fade: halfway through the release, with 1323 frames left, the gain is 0.8
                // * 0.5 = 0.4.
                gain *= (float) v.releaseLeft / releaseFrames;
                v.releaseLeft--;
            }
            mix[i] += sample * gain;
            v.pos += v.step;
        }
        return true;
    }

    private static AudioTrack openTrack() {
        try {
            int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // At least four blocks of 16-bit mono (1024 * 2 * 4 = 8192 bytes), or the device
            // minimum if that is larger.
            int size = Math.max(min, BLOCK_FRAMES * 2 * 4);
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size,
                    AudioTrack.MODE_STREAM);
            track.play();
            return track;
        } catch (RuntimeException e) {
            Log.w(TAG, "no audio output", e);
            return null;
        }
    }

    /**
     * The sound font of the tone: downloaded first when it is a url, the default font when none
     * is set. Null (silent) when it is missing or not a sound font.
     */
    private SoundFont openFont(String source, Context context) {
        File file = null;
        // A null or empty source means the default font in the files directory; without a context
        // no file can be found and playback is silent.
        if (source == null || source.length() == 0) {
            if (context != null) {
                file = new File(context.getFilesDir(), DEFAULT_SOUND_FONT);
            }
        } else if (source.startsWith("http://") || source.startsWith("https://")) {
            if (context != null) {
                // A url is stored under a name built from NoteLoader.md5 of the url, so an
                // existing file for the same url is reused and not fetched again.
                file = new File(context.getFilesDir(), "tone_" + NoteLoader.md5(source));
                if (!file.isFile() && !NoteLoader.download(source, file)) {
                    Log.i(TAG, "tone not downloaded, playing silently: " + source);
                    return null;
                }
            }
        } else {
            // Anything else is taken as a path on the device.
            file = new File(source);
        }
        if (file == null || !file.isFile()) {
            Log.i(TAG, "no tone file, playing silently: " + file);
            return null;
        }
        // Cached by path and shared with later threads; fonts is also the lock destroy holds while
        // closing them.
        synchronized (fonts) {
            SoundFont font = fonts.get(file.getPath());
            if (font == null) {
                try {
                    // A file that fails to parse is not cached, so the next start tries it again.
                    font = SoundFont.open(file);
                    fonts.put(file.getPath(), font);
                } catch (IOException e) {
                    Log.i(TAG, "tone file not readable, playing silently: " + file, e);
                    return null;
                }
            }
            return font;
        }
    }

    /* ------------------------------------------------------------------------------------------
     * SoundFont 2
     * ------------------------------------------------------------------------------------------ */

    /** One key range of the preset, with its sample and tuning. */
    private static class Zone {
        /**
         * Key range, later narrowed to the preset's range; rootKey -1 means the sample's own pitch
         * is used.
         */
        int lo = 0, hi = 127;
        int rootKey = -1;
        int tuneCents = 0;
        /**
         * Low two bits of the sample modes; 1 and 3 make loadSample keep the loop.
         */
        int sampleModes = 0;
        int sampleId = -1;
        /**
         * Null until zoneFor first loads it; an empty array marks a sample that cannot sound.
         */
        short[] data;
        /**
         * Loop bounds in frames relative to data; loopEnd stays 0 for no loop.
         */
        int loopStart, loopEnd;
        int sampleRate;
    }

    /**
     * Reads the first preset (bank 0, program 0 when there is one) of a .sf2 file; samples are read
     * from the file when a key first needs them.
     */
    private static class SoundFont {
        /**
         * Kept open for sample reads until close.
         */
        private final RandomAccessFile file;
        /**
         * Byte position of the sample data in the file; -1 until read finds it.
         */
        private long smplOffset = -1;
        private long smplBytes;
        private byte[] shdr;
        private final List<Zone> zones = new ArrayList<Zone>();

        private SoundFont(RandomAccessFile file) {
            this.file = file;
        }

        static SoundFont open(File path) throws IOException {
            // Closes the file whenever read fails, and turns runtime errors from malformed data,
            // such as an index past an array, into IOException so openFont handles both alike.
            RandomAccessFile raf = new RandomAccessFile(path, "r");
            SoundFont font = new SoundFont(raf);
            try {
                font.read();
            } catch (IOException e) {
                raf.close();
                throw e;
            } catch (RuntimeException e) {
                raf.close();
                throw new IOException("not a sound font", e);
            }
            return font;
        }

        void close() {
            try {
                file.close();
            } catch (IOException e) {
                // closing anyway
            }
        }

        private void read() throws IOException {
            byte[] head = new byte[12];
            file.seek(0);
            file.readFully(head);
            // The file must begin with RIFF and carry the form type sfbk at byte 8.
            if (!"RIFF".equals(new String(head, 0, 4, "US-ASCII"))
                    || !"sfbk".equals(new String(head, 8, 4, "US-ASCII"))) {
                throw new IOException("not a sound font");
            }
            // The RIFF size counts the bytes after its 8-byte header; the end is held to the file
            // length so a wrong size cannot read past it.
            long end = Math.min(file.length(), 8 + (u32(head, 4)));
            Map<String, byte[]> pdta = new HashMap<String, byte[]>();
            long pos = 12;
            byte[] chunk = new byte[12];
            // Walks the top-level chunks; only LIST chunks are entered, and within them only the
            // smpl chunk of sdta and every pdta subchunk are used.
            while (pos + 8 <= end) {
                file.seek(pos);
                file.readFully(chunk, 0, 8);
                String id = new String(chunk, 0, 4, "US-ASCII");
                long size = u32(chunk, 4);
                if ("LIST".equals(id)) {
                    file.readFully(chunk, 8, 4);
                    String type = new String(chunk, 8, 4, "US-ASCII");
                    long sub = pos + 12;
                    long subEnd = pos + 8 + size;
                    while (sub + 8 <= subEnd) {
                        file.seek(sub);
                        file.readFully(chunk, 0, 8);
                        String subId = new String(chunk, 0, 4, "US-ASCII");
                        long subSize = u32(chunk, 4);
                        if ("sdta".equals(type) && "smpl".equals(subId)) {
                            // Only the position and size of smpl are kept; its audio is read
                            // later, one sample at a time.
                            smplOffset = sub + 8;
                            smplBytes = subSize;
                        } else if ("pdta".equals(type)) {
                            // pdta subchunks are read whole into memory, keyed by their
                            // four-letter id.
                            byte[] data = new byte[(int) subSize];
                            file.readFully(data);
                            pdta.put(subId, data);
                        }
                        // Chunks are padded to an even size, so an odd size skips one more byte: a
                        // 37-byte chunk takes 8 + 37 + 1 = 46 bytes.
                        sub += 8 + subSize + (subSize & 1);
                    }
                }
                pos += 8 + size + (size & 1);
            }
            // Both the sample data and the phdr and shdr subchunks are required; without them the
            // font fails with an IOException.
            if (smplOffset < 0 || !pdta.containsKey("phdr") || !pdta.containsKey("shdr")) {
                throw new IOException("sound font without samples or presets");
            }
            shdr = pdta.get("shdr");
            readPreset(pdta);
        }

        private void readPreset(Map<String, byte[]> pdta) throws IOException {
            byte[] phdr = pdta.get("phdr");
            byte[] pbag = pdta.get("pbag");
            byte[] pgen = pdta.get("pgen");
            byte[] inst = pdta.get("inst");
            byte[] ibag = pdta.get("ibag");
            byte[] igen = pdta.get("igen");
            if (pbag == null || pgen == null || inst == null || ibag == null || igen == null) {
                throw new IOException("sound font without instruments");
            }
            // phdr records are 38 bytes, so five records give four presets.
            int presets = phdr.length / 38 - 1; // the last record ends the list
            if (presets < 1) {
                throw new IOException("sound font without presets");
            }
            // Keeps the preset with the smallest bank * 256 + program; a tie keeps the earlier
            // one, so bank 0 program 0 wins when present.
            int chosen = 0;
            for (int p = 0; p < presets; p++) {
                int program = u16(phdr, p * 38 + 20), bank = u16(phdr, p * 38 + 22);
                int best = u16(phdr, chosen * 38 + 20) + (u16(phdr, chosen * 38 + 22) << 8);
                if ((bank << 8) + program < best) {
                    chosen = p;
                }
            }
            // A preset's bags run up to the bag index of the next record, so the closing record is
            // needed here.
            int bagFrom = u16(phdr, chosen * 38 + 24);
            int bagTo = u16(phdr, (chosen + 1) * 38 + 24);
            // Each bag holds its first generator index and the next bag's index ends it, so both
            // must lie inside pbag.
            for (int b = bagFrom; b < bagTo && (b + 1) * 4 + 2 <= pbag.length; b++) {
                int genFrom = u16(pbag, b * 4), genTo = u16(pbag, (b + 1) * 4);
                int lo = 0, hi = 127, instrument = -1;
                for (int g = genFrom; g < genTo && g * 4 + 4 <= pgen.length; g++) {
                    int oper = u16(pgen, g * 4);
                    // Of the preset's generators only operator 43 (two bytes read as low and high
                    // key) and operator 41 (the instrument index) are used.
                    if (oper == 43) {
                        lo = pgen[g * 4 + 2] & 0xff;
                        hi = pgen[g * 4 + 3] & 0xff;
                    } else if (oper == 41) {
                        instrument = u16(pgen, g * 4 + 2);
                    }
                }
                // The instrument's record and the next one must both fit, because the next one
                // gives where its bags end.
                if (instrument >= 0 && (instrument + 1) * 22 + 22 <= inst.length) {
                    readInstrument(instrument, lo, hi, inst, ibag, igen);
                }
            }
            if (zones.isEmpty()) {
                throw new IOException("sound font preset without samples");
            }
        }

        private void readInstrument(int instrument, int presetLo, int presetHi, byte[] inst,
                                    byte[] ibag, byte[] igen) {
            int bagFrom = u16(inst, instrument * 22 + 20);
            int bagTo = u16(inst, (instrument + 1) * 22 + 20);
            // A first bag without a sample becomes the global zone whose root key, tuning and
            // sample modes the later zones start from.
            Zone global = null;
            for (int b = bagFrom; b < bagTo && (b + 1) * 4 + 2 <= ibag.length; b++) {
                int genFrom = u16(ibag, b * 4), genTo = u16(ibag, (b + 1) * 4);
                Zone zone = new Zone();
                // The key range is not taken from the global zone; each zone starts at 0 to 127.
                if (global != null) {
                    zone.rootKey = global.rootKey;
                    zone.tuneCents = global.tuneCents;
                    zone.sampleModes = global.sampleModes;
                }
                int coarse = 0, fine = 0;
                boolean tuned = false;
                for (int g = genFrom; g < genTo && g * 4 + 4 <= igen.length; g++) {
                    int oper = u16(igen, g * 4);
                    // Amounts are signed 16-bit, so tuning can be negative.
                    int amount = (short) u16(igen, g * 4 + 2);
                    if (oper == 43) {
                        zone.lo = igen[g * 4 + 2] & 0xff;
                        zone.hi = igen[g * 4 + 3] & 0xff;
                    } else if (oper == 58) {
                        zone.rootKey = amount;
                    } else if (oper == 51) {
                        coarse = amount;
                        tuned = true;
                    } else if (oper == 52) {
                        fine = amount;
                        tuned = true;
                    } else if (oper == 54) {
                        zone.sampleModes = amount & 3;
                    } else if (oper == 53) {
                        zone.sampleId = amount & 0xffff;
                    }
                }
                // Coarse counts 100 cents and fine one cent: coarse 2 and fine -10 give 190 cents;
                // a zone setting neither keeps the global tuning.
                if (tuned) {
                    zone.tuneCents = coarse * 100 + fine;
                }
                // A zone without a sample never sounds; only the first bag can become the global
                // zone.
                if (zone.sampleId < 0) {
                    if (b == bagFrom) {
                        global = zone; // the instrument's global zone
                    }
                    continue;
                }
                // The zone sounds only where its own range and the preset's range overlap; if they
                // do not overlap, the zone is dropped.
                zone.lo = Math.max(zone.lo, presetLo);
                zone.hi = Math.min(zone.hi, presetHi);
                // The sample header record must lie inside shdr.
                if (zone.lo <= zone.hi && (zone.sampleId + 1) * 46 <= shdr.length) {
                    int type = u16(shdr, zone.sampleId * 46 + 44);
                    if ((type & 0x8000) == 0) { // ROM samples are not in the file
                        zones.add(zone);
                    }
                }
            }
        }

        /** The zone that sounds key, its samples read; the nearest range when none covers it. */
        synchronized Zone zoneFor(int key) {
            // The first zone at the smallest distance wins: key 30 against ranges 36-60 and 61-96
            // gives distances 6 and 31, so 36-60.
            Zone best = null;
            int distance = Integer.MAX_VALUE;
            for (Zone zone : zones) {
                int d = key < zone.lo ? zone.lo - key : (key > zone.hi ? key - zone.hi : 0);
                if (d < distance) {
                    distance = d;
                    best = zone;
                }
            }
            // Loads the sample once; a failed read stores an empty array so it is not retried and
            // voice returns null for it. The method is synchronized because threads from different
            // starts can call it on the same cached font and its file position.
            if (best != null && best.data == null) {
                try {
                    loadSample(best);
                } catch (IOException e) {
                    Log.w(TAG, "sample not readable", e);
                    best.data = new short[0];
                }
            }
            return best;
        }

        private void loadSample(Zone zone) throws IOException {
            // Sample header records are 46 bytes; start, end and both loop points are frame
            // indices into the whole smpl chunk.
            int at = zone.sampleId * 46;
            long start = u32(shdr, at + 20);
            long end = u32(shdr, at + 24);
            long loopStart = u32(shdr, at + 28);
            long loopEnd = u32(shdr, at + 32);
            zone.sampleRate = (int) u32(shdr, at + 36);
            int original = shdr[at + 40] & 0xff;
            // Read as a signed byte, so the cent correction can be negative; it is added on top of
            // the zone tuning.
            int correction = shdr[at + 41];
            // A zone without its own root key takes the sample's original pitch, or 60 when that
            // is above 127.
            if (zone.rootKey < 0) {
                zone.rootKey = original <= 127 ? original : 60;
            }
            zone.tuneCents += correction;
            // Frames are held to the header's length, to what the smpl chunk holds, and to at most
            // 1 << 22 = 4194304.
            long frames = Math.min(end - start, (smplBytes / 2) - start);
            frames = Math.min(frames, 1 << 22);
            // A sample of one frame or less, or with no rate, becomes empty and never sounds.
            if (frames <= 1 || zone.sampleRate <= 0) {
                zone.data = new short[0];
                return;
            }
            byte[] bytes = new byte[(int) frames * 2];
            file.seek(smplOffset + start * 2);
            file.readFully(bytes);
            short[] data = new short[(int) frames];
            for (int i = 0; i < data.length; i++) {
                // Little-endian 16-bit: the low byte is taken unsigned and the high byte keeps its
                // sign.
                data[i] = (short) ((bytes[i * 2] & 0xff) | (bytes[i * 2 + 1] << 8));
            }
            zone.data = data;
            // The loop is kept only in a looping mode and only when it lies inside the frames
            // read; otherwise loopEnd stays 0 and the sample plays once.
            if ((zone.sampleModes == 1 || zone.sampleModes == 3)
                    && loopStart >= start && loopEnd > loopStart + 1 && loopEnd - start <= frames) {
                zone.loopStart = (int) (loopStart - start);
                zone.loopEnd = (int) (loopEnd - start);
            }
        }

        /** A voice for the note; null when its key has no usable sample. */
        Voice voice(Note note, long blockStart) {
            Zone zone = zoneFor(note.midi);
            if (zone == null || zone.data == null || zone.data.length < 2) {
                return null;
            }
            Voice v = new Voice();
            v.data = zone.data;
            // Key 64 on a zone rooted at 60 with no tuning is 400 cents.
            double cents = (note.midi - zone.rootKey) * 100 + zone.tuneCents;
            // 2^(cents/1200) times the sample's rate over the output rate: 400 cents on a 44100 Hz
            // sample gives about 1.26 * 2 = 2.52 source frames per output frame.
            v.step = Math.pow(2, cents / 1200.0) * zone.sampleRate / SAMPLE_RATE;
            // Also rejects a NaN step.
            if (!(v.step > 0)) {
                return null;
            }
            v.loopStart = zone.loopStart;
            v.loopEnd = zone.loopEnd;
            long onsetFrame = note.onsetMs * SAMPLE_RATE / 1000;
            // a note starting inside this block starts with it (a block is under 50 ms)
            v.framesLeft = note.lengthMs * SAMPLE_RATE / 1000 - Math.max(0, blockStart - onsetFrame);
            return v;
        }

        private static int u16(byte[] b, int at) {
            return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8);
        }

        /**
         * Returned as a long so values of 2^31 and above stay positive.
         */
        private static long u32(byte[] b, int at) {
            return (b[at] & 0xffL) | ((b[at + 1] & 0xffL) << 8) | ((b[at + 2] & 0xffL) << 16)
                    | ((b[at + 3] & 0xffL) << 24);
        }
    }
}
