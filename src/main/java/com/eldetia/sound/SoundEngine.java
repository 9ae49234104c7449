/*
 * Owns one static SoundPool and a map from asset path to sample id that every play, stop and
 * release call goes through. loadSoundEffects runs loadKeyboardEffect on a new thread; that needs
 * mActivity set by the constructor, loads the piano samples from the app's assets, then posts
 * onLoadedVedio(1) to the GL thread. The tables pair note numbers, kept as strings and parsed on
 * each lookup, with asset paths, and pitchFromNote turns a semitone gap into the playback rate
 * CGNotePlayer passes to play. release frees the pool and lets loading run again.
 */
package com.eldetia.sound;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import org.cocos2dx.cpp.AppActivity;

public class SoundEngine {
    public static final String AGFolder = "notes/"+"ag/";
    public static final String EGFolder = "notes/"+"eg/";
    public static final String BassFolder = "notes/bass/";
    public static final String DrumFolder = "notes/drum/";
    /**
     * Loops index PianoAudioFiles up to this count, so it must equal that table's 20 rows.
     */
    public static final int PianoAudioCount = 20;
    public static final int MinBassNote = 28;
    public static final int MaxBassNote = 60;
    public static final int BassAudioCount = 11;
    public static final int DrumAudioCount = 14;
    public static boolean loaded = false;
    /**
     * Guitar note limits checked by CGNotePlayer unless its isHighLimited flag is false; being
     * public and not final, other code can change them.
     */
    public static int MinGuitarNote = 40;
    public static int MaxGuitarNote = 81;
    /**
     * Used as the row count for both guitar tables, which have 15 rows each.
     */
    public static int GuitarAudioCount = 15;
    /**
     * Not final, so not a compile-time constant: it must stay declared above PianoAudioFiles,
     * because static fields initialize in text order and an earlier table would read it as null,
     * building paths like "nullstandard_1.mp3".
     */
    public static String pianoFoler = "notes/piano/";

    /**
     * Column 0 is the sampled note as a string, column 1 the asset path; notes run every three
     * from 1 to 58, so any key from 1 to 59 is at most one semitone from a sample.
     */
    public static final String[][] PianoAudioFiles = new String[][]
            {
                    {"1", pianoFoler+"standard_1.mp3"},
                    {"4", pianoFoler+"standard_4.mp3"},
                    {"7", pianoFoler+"standard_7.mp3"},
                    {"10", pianoFoler+"standard_10.mp3"},
                    {"13", pianoFoler+"standard_13.mp3"},
                    {"16", pianoFoler+"standard_16.mp3"},
                    {"19", pianoFoler+"standard_19.mp3"},
                    {"22", pianoFoler+"standard_22.mp3"},
                    {"25", pianoFoler+"standard_25.mp3"},
                    {"28", pianoFoler+"standard_28.mp3"},
                    {"31", pianoFoler+"standard_31.mp3"},
                    {"34", pianoFoler+"standard_34.mp3"},
                    {"37", pianoFoler+"standard_37.mp3"},
                    {"40", pianoFoler+"standard_40.mp3"},
                    {"43", pianoFoler+"standard_43.mp3"},
                    {"46", pianoFoler+"standard_46.mp3"},
                    {"49", pianoFoler+"standard_49.mp3"},
                    {"52", pianoFoler+"standard_52.mp3"},
                    {"55", pianoFoler+"standard_55.mp3"},
                    {"58", pianoFoler+"standard_58.mp3"}

            };


    public static final String[][] AGuitarAudioFiles = new String[][]
            {
                    {"40", AGFolder+"aguitar_1.mp3"},
                    {"43", AGFolder+"aguitar_4.mp3"},
                    {"46", AGFolder+"aguitar_7.mp3"},
                    {"49", AGFolder+"aguitar_10.mp3"},
                    {"52", AGFolder+"aguitar_13.mp3"},
                    {"55", AGFolder+"aguitar_16.mp3"},
                    {"58", AGFolder+"aguitar_19.mp3"},
                    {"61", AGFolder+"aguitar_22.mp3"},
                    {"64", AGFolder+"aguitar_25.mp3"},
                    {"67", AGFolder+"aguitar_28.mp3"},
                    {"70", AGFolder+"aguitar_31.mp3"},
                    {"73", AGFolder+"aguitar_34.mp3"},
                    {"76", AGFolder+"aguitar_37.mp3"},
                    {"79", AGFolder+"aguitar_40.mp3"},
                    {"82", AGFolder+"aguitar_43.mp3"}

            };

    public static final String[][] EGuitarAudioFiles = new String[][]
            {
                    {"40", EGFolder+"eguitar_1.mp3"},
                    {"43", EGFolder+"eguitar_4.mp3"},
                    {"46", EGFolder+"eguitar_7.mp3"},
                    {"49", EGFolder+"eguitar_10.mp3"},
                    {"52", EGFolder+"eguitar_13.mp3"},
                    {"55", EGFolder+"eguitar_16.mp3"},
                    {"58", EGFolder+"eguitar_19.mp3"},
                    {"61", EGFolder+"eguitar_22.mp3"},
                    {"64", EGFolder+"eguitar_25.mp3"},
                    {"67", EGFolder+"eguitar_28.mp3"},
                    {"70", EGFolder+"eguitar_31.mp3"},
                    {"73", EGFolder+"eguitar_34.mp3"},
                    {"76", EGFolder+"eguitar_37.mp3"},
                    {"79", EGFolder+"eguitar_40.mp3"},
                    {"82", EGFolder+"eguitar_43.mp3"}

            };

    public static final String[][] BassAudioFiles = new String[][]
            {
                    {"28", BassFolder+"bass_0_5.mp3"},
                    {"31", BassFolder+"bass_0_8.mp3"},
                    {"34", BassFolder+"bass_0_11.mp3"},
                    {"37", BassFolder+"bass_1_2.mp3"},
                    {"40", BassFolder+"bass_1_5.mp3"},
                    {"43", BassFolder+"bass_1_8.mp3"},
                    {"46", BassFolder+"bass_1_11.mp3"},
                    {"49", BassFolder+"bass_2_2.mp3"},
                    {"52", BassFolder+"bass_2_5.mp3"},
                    {"55", BassFolder+"bass_2_8.mp3"},
                    {"58", BassFolder+"bass_2_11.mp3"}
            };

    /**
     * Each row is the file, then up to two note numbers that trigger it; "-1" fills an unused
     * second column.
     */
    public static final String[][] DrumAudioFiles = new String[][]
            {
                    {DrumFolder+"drum_bass.mp3", "35", "36"},
                    {DrumFolder+"drum_snare.mp3", "38", "40"},
                    {DrumFolder+"drum_low_tom_1.mp3", "43", "-1"},
                    {DrumFolder+"drum_low_tom_2.mp3", "41", "-1"},
                    {DrumFolder+"drum_mid_tom_1.mp3", "47", "-1"},
                    {DrumFolder+"drum_cowbell.mp3", "56", "-1"},
                    {DrumFolder+"drum_closed_hihat.mp3", "42", "-1"},
                    {DrumFolder+"drum_open_hihat.mp3", "46", "-1"},
                    {DrumFolder+"drum_ride_cymbal.mp3", "51", "59"},
                    {DrumFolder+"drum_sticks.mp3", "31", "-1"},
                    {DrumFolder+"drum_crash_cymbal_1.mp3", "57", "-1"},
                    {DrumFolder+"drum_crash_cymbal_2.mp3", "49", "-1"},
                    {DrumFolder+"drum_roll_hihat.mp3", "44", "-1"},
                    {DrumFolder+"drum_side_stick.mp3", "37", "-1"}
            };

    /**
     * Null before loadKeyboardEffect and after release; play and stop require it to be set.
     */
    private static SoundPool sp_keyboard;

    /**
     * Maps each loaded asset path to the sample id SoundPool.load returned; play looks names up
     * here.
     */
    private static HashMap<String, Integer> spMap_keyboard;
    /**
     * Set by the constructor and used by loading and volume code; it also serves as both
     * constructor arguments when a temporary instance is made for the native callback.
     */
    public static AppActivity mActivity;

    private static ProgressDialog dialog;
    private static int xianNow = 0;
    private static int[] sourcesNow = {0,0,0,0,0,0,0};
    /**
     * Only stores the activity in the static field, so constructing any instance replaces the one
     * every static method uses.
     */
    public SoundEngine(AppActivity activity, Context context){
        mActivity = activity;
    }

    /**
     * Called with 1 on the GL thread once loadKeyboardEffect has queued all samples.
     */
    public native void onLoadedVedio(int value);

    /**
     * Keeps asset reads off the caller's thread; an IOException is only printed, and since
     * loadKeyboardEffect has already released, loaded stays false.
     */
    public static void loadSoundEffects(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    loadKeyboardEffect();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Raises the music stream to 7 only when it is below 5, with flags 0 so no volume UI shows;
     * does nothing while mActivity is null.
     */
    public static void adjustSystemVolume() {
        if (SoundEngine.mActivity != null) {
            AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
            if (am.getStreamVolume(AudioManager.STREAM_MUSIC) < 5) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
            }
        }
    }

    /**
     * The loaded guard makes repeat calls do nothing, and loaded is set only at the very end. The
     * pool allows 16 simultaneous streams on the music stream.
     */
    public static void loadKeyboardEffect() throws IOException{
        if(!loaded){
            adjustSystemVolume();
            sp_keyboard = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
            spMap_keyboard = new HashMap<String, Integer>();
            AssetManager ass = mActivity.getAssets();
            // The two fixed files come first because CGNotePlayer plays them for keys 61 to 88;
            // every PianoAudioFiles row follows. Each descriptor is closed right after its load
            // call.
            try {
            AssetFileDescriptor dsp = ass.openFd(pianoFoler+"standard_60.mp3");
            spMap_keyboard.put(pianoFoler+"standard_60.mp3", sp_keyboard.load(dsp, 1));
            dsp.close();
            dsp = ass.openFd(pianoFoler+"effect_72.mp3");
            spMap_keyboard.put(pianoFoler+"effect_72.mp3",sp_keyboard.load(dsp, 1));
            dsp.close();
            for(int i=0; i<PianoAudioCount; i++){
                dsp = ass.openFd(PianoAudioFiles[i][1]);
                spMap_keyboard.put(PianoAudioFiles[i][1], sp_keyboard.load(dsp, 1));
                dsp.close();
            }
            } catch (IOException e) {
                release();
                throw e;
            }
            Log.i("InitSound", "Keyboard Loaded");
            keyboardLoaded = true;
            // The callback must run through runOnGLThread; the extra thread only posts it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // A throwaway instance is needed because onLoadedVedio is an instance
                            // method; its constructor reassigns mActivity to the same activity.
                            new SoundEngine(mActivity, mActivity).onLoadedVedio(1);
                        }
                    });
                }
            }).start();

            loaded = true;
        }
    }

    /**
     * Set once loading finishes; release does not clear it.
     */
    private static boolean keyboardLoaded = false;
    public static void showLoadingWhileLoadSound(){
        if(!keyboardLoaded){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {


                }
            });
        }
    }

    /**
     * Rate multipliers for 0 to 12 semitones up, each about 2^(k/12), ending at exactly 2.0 for
     * the octave.
     */
    static float[] ascend_float = {
            1.0f,1.05946f, 1.12246f, 1.18920f, 1.25992f, 1.33483f, 1.41421f, 1.49830f, 1.58740f, 1.68179f, 1.78179f, 1.88774f, 2.0f,
    };

    /**
     * Whole octaves beyond 12 are taken out as factors of 2, so the remaining gap indexes
     * ascend_float within 1 to 12; 16 to 40 is 24 semitones, one loop leaves 12, giving 2 × 2.0 =
     * 4.0, while 40 to 16 gives 0.25 and equal notes give 1.0.
     */
    static float pitchFromNote(int noteInt, int toNoteInt) {
        float pitch = 1.0f;
        if (toNoteInt > noteInt)
        {
            int err = toNoteInt - noteInt;
            while (err > 12)
            {
                err -= 12;
                pitch *= 2.0;
            }
            pitch *= ascend_float[err];
        }
        else if (toNoteInt < noteInt)
        {
            int err = -(toNoteInt - noteInt);
            while (err > 12)
            {
                err -= 12;
                pitch /= 2.0;
            }
            pitch /= ascend_float[err];
        }
        return pitch;
    }

    /**
     * Plays once (priority 1, loop 0) with equal left and right volume at the given rate,
     * returning the SoundPool stream id, or 0 when filename was never put in the map.
     */
    public static int play(String filename, float pitch, float volume){
        Log.i("soundPlay", "file = "+ filename);
        if(spMap_keyboard.containsKey(filename)){
            return sp_keyboard.play(spMap_keyboard.get(filename), volume, volume, 1, 0, pitch);
        }
        return 0;
    }

    public static void stop(int i){
        sp_keyboard.stop(i);
    }

    public static void changeVolume(boolean isAdd){
        Log.i("changevolume", "is ad " + isAdd);
    }
    /**
     * Works when nothing was loaded, since both fields are null-checked; afterwards loaded is
     * false so loadKeyboardEffect can run again, while keyboardLoaded keeps its value.
     */
    public static void release(){
        if (sp_keyboard != null) {
            sp_keyboard.release();
            sp_keyboard = null;
        }
        if (spMap_keyboard != null) {
            spMap_keyboard.clear();
        }
        loaded = false;
    }
}
