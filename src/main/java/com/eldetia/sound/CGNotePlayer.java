/*
 * Turns note numbers into sample playback for piano, acoustic and electric guitar, bass and drums,
 * all through SoundEngine's static sound pool. Each pitched method picks the table entry whose
 * note is nearest the request, derives a playback rate from the semitone gap with
 * SoundEngine.pitchFromNote, and returns the stream id from SoundEngine.play, or 0 when the note
 * is out of range or nothing played. Only the electric guitar keeps state: per track type it holds
 * up to eight stream ids and the start time of the track's last note. A later note on the same
 * track stops the earlier ones, while notes with equal start times sound together.
 * SoundEngine.loadKeyboardEffect must have run before any play call, since play reads the map it
 * builds.
 */
package com.eldetia.sound;

import android.util.Log;

public class CGNotePlayer {

    /**
     * One row per registered electric guitar track, each with eight stream id slots; 0 marks a
     * free slot, which is also the id SoundPool gives for a failed play.
     */
    int[][] eguitarSounds;
    /**
     * Start time of the most recent note on each track, compared with the next note's start time
     * to decide whether to cut the sounds still held.
     */
    int[] eguitarEndtime;
    /**
     * Track type key of each row; only the first eguitarTrackNumber entries are in use.
     */
    int[] eguitarTrackType;
    /**
     * Count of registered track types, which is also the index of the next row to hand out.
     */
    int eguitarTrackNumber;

    /**
     * Starts with no registered tracks and every slot free.
     */
    public CGNotePlayer(){
        eguitarSounds = new int[16][8];
        eguitarEndtime = new int[16];
        eguitarTrackType = new int[16];
        eguitarTrackNumber = 0;
        for(int i=0; i<16; i++){
            eguitarEndtime[i] = 0;
            eguitarTrackType[i] = 0;
            for(int j=0; j<8; j++){
                eguitarSounds[i][j] = 0;
            }
        }
    }

    /**
     * Shifts noteInt down by 23 so valid keys are 1 to 88; noteInt 60 gives 37, which matches the
     * standard_37 sample exactly and plays at rate 1.0. Inputs outside 24 to 111 return 0.
     */
    public int playKeyboardSound(int noteInt, float volume){
        int sound = 0;
        int param_note = noteInt - 23;
        if (param_note > 0 && param_note <= 88) {
            Log.i("noteplayerAndroid","note = "+param_note+"volume = "+volume+"file = "+SoundEngine.PianoAudioFiles[0][0]);
            int basicNote;
            float pitch;
            // Keys up to 60 use the nearest sampled note, spaced three apart; for 17 the nearest
            // is 16 (gap 1, against 2 to 19), so standard_16 plays at ascend_float[1], about
            // 1.059.
            if (param_note > 0 && param_note <= 60) {
                basicNote = Integer.parseInt(SoundEngine.PianoAudioFiles[0][0]);
                String basicFile = SoundEngine.PianoAudioFiles[0][1];
                int noteInterval = 999;
                for (int index=0;index<SoundEngine.PianoAudioCount;index++){
                    // The strict comparison keeps the earlier table row when two rows are equally
                    // close.
                    if (Math.abs(param_note - Integer.parseInt(SoundEngine.PianoAudioFiles[index][0])) < noteInterval) {
                        noteInterval = Math.abs(param_note - Integer.parseInt(SoundEngine.PianoAudioFiles[index][0]));
                        basicNote = Integer.parseInt(SoundEngine.PianoAudioFiles[index][0]);
                        basicFile = SoundEngine.PianoAudioFiles[index][1];
                    }
                }
                pitch = SoundEngine.pitchFromNote(basicNote, param_note);
                sound = SoundEngine.play(basicFile, pitch, volume);
            } else if (param_note >= 60 && param_note < 72) {
                String basicFile = SoundEngine.pianoFoler + "standard_60.mp3";
                pitch = SoundEngine.ascend_float[param_note - 60];
                sound = SoundEngine.play(basicFile, pitch, volume);
            } else if (param_note >= 72 && param_note <= 88) {
                String basicFile = SoundEngine.pianoFoler + "effect_72.mp3";
                // Keys 72 to 84 index ascend_float directly; 85 to 88 go through pitchFromNote, so
                // 86 gives 2 × 1.12246 ≈ 2.245.
                pitch = param_note <= 84 ? SoundEngine.ascend_float[param_note - 72] : SoundEngine.pitchFromNote(72, param_note);
                sound = SoundEngine.play(basicFile, pitch, volume);
            }
        }
        return sound;
    }

    /**
     * When isHighLimited is false the range check is skipped and any note is matched to its
     * nearest sample, however far; inside the range, 41 maps to the note-40 sample at about 1.059.
     */
    public int playAGuitarSound(int noteInt, float volume, boolean isHighLimited){
        int sound = 0;
        if ((noteInt >= SoundEngine.MinGuitarNote && noteInt <= SoundEngine.MaxGuitarNote) || !isHighLimited)
        {
            int basicNote = Integer.parseInt(SoundEngine.AGuitarAudioFiles[0][0]);
            String basicFile = SoundEngine.AGuitarAudioFiles[0][1];
            int noteInterval = 999;
            for (int index=0; index<SoundEngine.GuitarAudioCount; index++){
                if (Math.abs(noteInt - Integer.parseInt(SoundEngine.AGuitarAudioFiles[index][0])) < noteInterval) {
                    noteInterval = Math.abs(noteInt - Integer.parseInt(SoundEngine.AGuitarAudioFiles[index][0]));
                    basicNote = Integer.parseInt(SoundEngine.AGuitarAudioFiles[index][0]);
                    basicFile = SoundEngine.AGuitarAudioFiles[index][1];
                }
            }
            float pitch = SoundEngine.pitchFromNote(basicNote, noteInt);
            sound = SoundEngine.play(basicFile, pitch, volume);
        }
        return sound;
    }

    public int playEGuitarSound(int noteInt, float volume, boolean isHighLimited, int starttime, int trackType){
        int sound = 0;
        if ((noteInt >= SoundEngine.MinGuitarNote && noteInt <= SoundEngine.MaxGuitarNote) || !isHighLimited) {
            // Finds or registers the row for this track type before anything is stopped, so a new
            // type starts with an empty row.
            int track = trackInEGuitarWithTrackType(trackType);
            // Only a strictly later start cuts the held notes; notes sharing one start time, such
            // as a chord, accumulate in the row.
            if(eguitarEndtime[track]<starttime){
                stopEGuitarSounds(track);
            }
            int basicNote = Integer.parseInt(SoundEngine.EGuitarAudioFiles[0][0]);
            String basicFile = SoundEngine.EGuitarAudioFiles[0][1];
            int noteInterval = 999;
            for (int i=0;i<SoundEngine.GuitarAudioCount;i++)
            {
                if (Math.abs(noteInt - Integer.parseInt(SoundEngine.EGuitarAudioFiles[i][0])) < noteInterval) {
                    noteInterval = Math.abs(noteInt - Integer.parseInt(SoundEngine.EGuitarAudioFiles[i][0]));
                    basicNote = Integer.parseInt(SoundEngine.EGuitarAudioFiles[i][0]);
                    basicFile = SoundEngine.EGuitarAudioFiles[i][1];
                }
            }
            float pitch = SoundEngine.pitchFromNote(basicNote, noteInt);
            sound = SoundEngine.play(basicFile, pitch, volume);
            // The new id goes in the first free slot; when all eight are used, slot 7 is
            // overwritten and the stream it held is no longer stopped by this class.
            int emptySound = emptySoundInEguitar(track);
            eguitarSounds[track][emptySound] = sound;
            // Saved so the next call on this track can compare its start time against it.
            eguitarEndtime[track] = starttime;
        }
        return sound;
    }

    /**
     * Unlike the guitar methods there is no override; notes outside 28 to 60 return 0. Note 60
     * maps to the 58 sample at ascend_float[2], about 1.122.
     */
    public int playBassSound(int noteInt, float volume){
        int sound = 0;
        if (noteInt >= SoundEngine.MinBassNote && noteInt <= SoundEngine.MaxBassNote)
        {
            int basicNote = Integer.parseInt(SoundEngine.BassAudioFiles[0][0]);
            String basicFile = SoundEngine.BassAudioFiles[0][1];
            int noteInterval = 999;
            for (int i=0;i<SoundEngine.BassAudioCount;i++)
            {
                if (Math.abs(noteInt - Integer.parseInt(SoundEngine.BassAudioFiles[i][0])) < noteInterval) {
                    noteInterval = Math.abs(noteInt - Integer.parseInt(SoundEngine.BassAudioFiles[i][0]));
                    basicNote = Integer.parseInt(SoundEngine.BassAudioFiles[i][0]);
                    basicFile = SoundEngine.BassAudioFiles[i][1];
                }
            }
            float pitch = SoundEngine.pitchFromNote(basicNote, noteInt);
            sound = SoundEngine.play(basicFile, pitch, volume);
        }
        return sound;
    }

    /**
     * Drums are matched exactly, not by nearest: noteInt must equal one of a row's two number
     * columns, and the first matching row plays at rate 1. The noteInt > 0 test keeps the "-1"
     * placeholders from matching; 35 and 36 both play drum_bass.
     */
    public int playDrumSound(int noteInt, float volume) {
        int sound = 0;
        if (noteInt > 0) {
            for (int i = 0; i < SoundEngine.DrumAudioCount; i++) {
                if (noteInt == Integer.parseInt(SoundEngine.DrumAudioFiles[i][1]) || noteInt == Integer.parseInt(SoundEngine.DrumAudioFiles[i][2])) {
                    sound = SoundEngine.play(SoundEngine.DrumAudioFiles[i][0], 1, volume);
                    break;
                }
            }
        }
        return sound;
    }

    /**
     * Linear search over registered types; when none matches, the loop leaves i equal to
     * eguitarTrackNumber, so the new type is stored there and that same index is returned.
     */
    private  int trackInEGuitarWithTrackType(int trackType){
        int i = 0;
        for(i=0; i<eguitarTrackNumber; i++){
            if(eguitarTrackType[i] == trackType){
                return i;
            }
        }
        // register a new track for this type at the next free slot
        eguitarTrackType[eguitarTrackNumber] = trackType;
        eguitarTrackNumber = eguitarTrackNumber+1;
        return i;
    }

    /**
     * Returns the first slot holding 0, or 7 when all eight are taken.
     */
    public int emptySoundInEguitar(int track){
        int i=0;
        for(i=0;i<8;i++){
            if(eguitarSounds[track][i]==0){
                return i;
            }
        }
        return 7;
    }

    /**
     * Stops every held stream on every registered track and frees the slots; the track types stay
     * registered.
     */
    public void stopEGuitarSounds(){
        for(int track = 0; track<eguitarTrackNumber; track++){
            for(int i = 0; i < 8; i++) {
                if (eguitarSounds[track][i]>0) {
                    SoundEngine.stop(eguitarSounds[track][i]);
                    eguitarSounds[track][i] = 0;
                }
            }
        }
    }

    /**
     * Same as above for one row; playEGuitarSound calls it before a later note on that track.
     */
    public void stopEGuitarSounds(int track){
        for(int i = 0; i < 8; i++)
        {
            if (eguitarSounds[track][i]>0)
            {
                SoundEngine.stop(eguitarSounds[track][i]);
                eguitarSounds[track][i] = 0;
            }
        }
    }
}
