/*
 * Estimates musical properties from a list of recognized notes carrying pitch numbers and onset
 * times. tempoEstimateWithNotes tries every tempo from MinTempo to MaxTempo and keeps the one
 * whose whole-note length best fits the gaps between onsets, scoring each gap with
 * durationErrEstimateWithWholeTime. majorEstimateWithNotes picks a tonic pitch class from the
 * pitches alone, and sharpWithMajor maps a tonic to its SharpFromMajor entry.
 * notesEstimateWithNotes takes a chosen tempo and meter, quantizes each gap through
 * durationEstimateWithWholeTime and lays the notes into bars, writing duration and starttime into
 * the given note objects.
 */
package com.belsalor.sdk;

import android.util.Log;

import java.util.ArrayList;

public class MusicEstimateEngine {

    /**
     * Inclusive bounds of the tempo search; every integer tempo between them is scored.
     */
    final static int MinTempo = 30;
    final static int MaxTempo = 240;
    /**
     * Length of a whole note in the integer duration units used for duration, starttime and bar
     * lengths.
     */
    final static int StandardWhole = 1024;

    /**
     * Meter selectors for notesEstimateWithNotes; any other value falls back to a bar of
     * StandardWhole.
     */
    public final static int kTagMusicMeter44 = 0;
    public final static int kTagMusicMeter43 = 1;
    public final static int kTagMusicMeter42 = 2;
    public final static int kTagMusicMeter83 = 3;
    public final static int kTagMusicMeter86 = 4;

    /**
     * Indexed by tonic pitch class 0..11; only the absolute value is compared when breaking ties
     * in majorEstimateWithNotes.
     */
    static int[] SharpFromMajor = { 0, -5, 2, -3, 4, -1, 6, 1, -4, 3, -2, 5 };

    public static int tempoEstimateWithNotes(ArrayList<MusicRecognizeNote> notes) {
        int bestTempo = 0;
        int count = notes.size();
        if (count < 2) {
            Log.i("estimate", "tempoEstimate default 120");
            return 120;
        }

        // Onset gaps between consecutive notes; count notes give count-1 gaps.
        float[] mIntervalList = new float[count - 1];

        for (int i = 0; i < count - 1; i++) {
            MusicRecognizeNote beginNote = notes.get(i);
            MusicRecognizeNote endNote = notes.get(i + 1);
            float interval = endNote.time - beginNote.time;
            mIntervalList[i] = interval;
        }

        float minValue = 9999;

        // At tempo 120 the whole note lasts 240/120 = 2.0 time units; the tempo with the smallest
        // summed error wins, and because the comparison is strict, ties keep the slower tempo.
        for (int tempo = MinTempo; tempo <= MaxTempo; tempo++) {
            float wholeTime = 240/(float)tempo;
            float value = 0;
            for (int i = 0; i < count - 1; i++) {
                float interval = mIntervalList[i];
                float durationErr = durationErrEstimateWithWholeTime(wholeTime, interval);
                value += durationErr;
            }
            if (value < minValue) {
                minValue = value;
                bestTempo = tempo;
            }
        }

        Log.i("estimate", "tempo=" + bestTempo + ",minValue=" + minValue);
        return bestTempo;
    }

    /**
     * Returns the squared relative distance from the gap's fraction of a whole note to the nearest
     * of 1, 1/2, 1/4, 1/8 or 1/16. With wholeTime 2.0 and interval 0.6 the fraction is 0.3, the
     * quarter band applies, and the error is ((0.3-0.25)/0.25)^2 = 0.04.
     */
    public static float durationErrEstimateWithWholeTime(float wholeTime, float interval) {
        float durationErr = 0;
        float interval_f = interval;
        if (interval_f <= 0) {
            return durationErr;
        }
        // Strips whole notes so only the remainder is scored; because the test is strict, an exact
        // multiple stays at wholeTime and scores as a whole note with error 0.
        while (interval_f > wholeTime) {
            interval_f = interval_f - wholeTime;
        }

        float intervalPercent = interval_f/wholeTime;
        if (intervalPercent > 0.75f && intervalPercent <= 1.0f) {
            durationErr = (float)Math.pow((intervalPercent-1.0f)/1.0f, 2.0); //全音符
        }
        else if (intervalPercent > 0.375f && intervalPercent <= 0.75f) {
            durationErr = (float)Math.pow((intervalPercent-0.5f)/0.5f, 2.0);	//2分
        }
        else if (intervalPercent > 0.1875f && intervalPercent <= 0.375f) {
            durationErr = (float)Math.pow((intervalPercent-0.25f)/0.25f, 2.0);	//4分
        }
        else if (intervalPercent > 0.09375f && intervalPercent <= 0.1875f) {
            durationErr = (float)Math.pow((intervalPercent-0.125f)/0.125f, 2.0);	//8分
        }
        else if (intervalPercent > 0.0f && intervalPercent <= 0.09375f) {
            durationErr = (float)Math.pow((intervalPercent-0.0625f)/0.0625f, 2.0);	//16分
        }
        else {
            Log.i("estimate", "durationErr=0, wholeTime=" + wholeTime + ",interval=" + interval + ",percent=" + intervalPercent);
        }
        return durationErr;
    }

    /**
     * Tries each pitch class as tonic and counts notes on degrees 0, 2, 4, 7, 9 as main and on 1,
     * 3, 6, 8, 10 as out-of-scale; degrees 5 and 11 count as neither. Selection prefers fewer
     * out-of-scale notes, then more main notes, then the smaller absolute SharpFromMajor entry.
     * Returns 0 when the list is empty.
     */
    public static int majorEstimateWithNotes(ArrayList<MusicRecognizeNote> notes) {
        int theMajor = 0;
        Log.i("estimate", "majorEstimateWithNotes(ArrayList<MusicRecognizeNote> notes)");
        int count = notes.size();
        if (count == 0) {
            Log.i("estimate", "majorEstimate default " + theMajor);
            return theMajor;
        }
        // Starting at count lets the first candidate win unless every counted note is out of scale
        // for it.
        int numberOfSharp = count;
        int numberOfMain = 0;
        for (int mainImportant = 0; mainImportant < 12; mainImportant++) {
            int _numberOfSharp = 0;
            int _numberOfMain = 0;
            for (int i = 0; i < count; i++) {
                MusicRecognizeNote note = notes.get(i);
                if (note.note < 0) {
                    continue;
                }
                // Adding 12 keeps the value non-negative; pitch 62 with tonic 2 gives (62+12-2)%12
                // = 0, the tonic itself.
                int _note = (note.note + 12 - mainImportant) % 12;
                if (_note == 0 || _note == 2 || _note == 4 || _note == 7 || _note == 9) {
                    _numberOfMain++;
                }
                if (_note == 1 || _note == 3 || _note == 6 || _note == 8 || _note == 10) {
                    _numberOfSharp++;
                }
            }
            if (_numberOfSharp < numberOfSharp) {
                //更少的#
                theMajor = mainImportant;
                numberOfSharp = _numberOfSharp;
                numberOfMain = _numberOfMain;
            }
            else if (_numberOfSharp == numberOfSharp && _numberOfMain > numberOfMain) {
                //更多的主音
                theMajor = mainImportant;
                numberOfSharp = _numberOfSharp;
                numberOfMain = _numberOfMain;
            }
            else if (_numberOfSharp == numberOfSharp && _numberOfMain == numberOfMain) {
                //升降号比较少的那个
                if (Math.abs(SharpFromMajor[mainImportant]) < Math.abs(SharpFromMajor[theMajor])) {
                    theMajor = mainImportant;
                    numberOfSharp = _numberOfSharp;
                    numberOfMain = _numberOfMain;
                }
            }
        }
        Log.i("estimate", "major=" + theMajor + ",numberOfSharp=" + numberOfSharp + ",numberOfMain=" + numberOfMain);
        return theMajor;
    }

    /**
     * Wraps any integer into 0..11 before the lookup, so 14 reads index 2 and -1 reads index 11.
     */
    public static int sharpWithMajor(int keysignature) {
        while (keysignature >= 12) {
            keysignature = keysignature - 12;
        }
        while (keysignature < 0) {
            keysignature = keysignature + 12;
        }
        return SharpFromMajor[keysignature];
    }

    /**
     * Notes are expected in onset order, since each duration comes from the gap to the next note.
     * Bar lengths are in StandardWhole units: 4/4 is 1024, 3/4 and 6/8 are 768, 2/4 is 512 and 3/8
     * is 384. paraEndtime is the position inside the current bar and paraStarttime is the absolute
     * start of that bar.
     */
    public static ArrayList<MusicRecognizeNote> notesEstimateWithNotes(ArrayList<MusicRecognizeNote> notes, int tempo, int musicmeter)
    {
        Log.i("estimate", "notesEstimateWithNotes");
        float wholeTime = 240/(float)tempo;

        int perMusicwhole = StandardWhole;
        if (musicmeter == kTagMusicMeter44) {
            perMusicwhole = 1024;
        }
        else if (musicmeter == kTagMusicMeter43) {
            perMusicwhole = 768;
        }
        else if (musicmeter == kTagMusicMeter42) {
            perMusicwhole = 512;
        }
        else if (musicmeter == kTagMusicMeter83) {
            perMusicwhole = 384;
        }
        else if (musicmeter == kTagMusicMeter86) {
            perMusicwhole = 768;
        }
        ArrayList<MusicRecognizeNote> noteArray = new ArrayList<>();
        ArrayList<MusicRecognizeNote> addNotes = new ArrayList<>();
        // Filling a bar exactly (for example paraEndtime 900 plus duration 100 gives endtime 1000,
        // 24 short of 1024) stretches duration to 124 and starts a new bar.
        int paraEndtime = 0;
        int paraStarttime = 0;
        int count = notes.size();

        for (int index = 0; index < count; index++) {
            MusicRecognizeNote beginNote = notes.get(index);

            // The last note has no successor, so it is given the time left in the current bar and
            // closes that bar.
            float interval = (perMusicwhole-paraEndtime) * wholeTime / StandardWhole;

            if (index+1 < count) {
                MusicRecognizeNote endNote = notes.get(index+1);
                interval = endNote.time - beginNote.time;
            }

            int noteDuration = durationEstimateWithWholeTime(wholeTime, interval);

            int endtime = paraEndtime + noteDuration;
            boolean flag = false;

            // A note crossing the bar line by under 128 units is trimmed; one falling short of the
            // line by under 128, or the last note, is stretched to it. With bar 1024, paraEndtime 960 and duration 128,
            // endtime 1088 is trimmed to 1024 and duration to 64.
            if (endtime >= perMusicwhole) {
                // The modulo handles notes longer than a bar; when the overshoot is neither under
                // 128 nor within 128 of the next line, the length is kept and the bar still
                // closes.
                int moved = (endtime - perMusicwhole) % perMusicwhole;    //需要移动的长度
                if (moved < 128) {
                    //调整
                    noteDuration -= moved;
                    endtime -= moved;
                }
                else if (perMusicwhole - moved < 128){
                    noteDuration += (perMusicwhole - moved);
                    endtime += (perMusicwhole - moved);
                }

                flag = true;
            }
            else if (perMusicwhole - endtime < 128 || index + 1 == count) {
                noteDuration += (perMusicwhole - endtime);    //满打满算，按照该时值理解
                endtime += (perMusicwhole - endtime);
                flag = true;
            }

            // Only the stored duration is capped at a whole note; endtime keeps the full length,
            // so later start times still account for it.
            beginNote.duration = Math.min(noteDuration, 1024);
            beginNote.starttime = paraEndtime + paraStarttime;
            // The input note objects are updated and buffered; they reach the result when a bar
            // closes, and the last note always closes its bar.
            addNotes.add(beginNote);

            if (flag) {
                for (int i = 0; i < addNotes.size(); i++) {
                    MusicRecognizeNote subNote = addNotes.get(i);
                    noteArray.add(subNote);
                }
                addNotes.clear();

                // Carries any overflow into the next bar, advancing the absolute bar start by one
                // bar length per wrap.
                while (endtime >= perMusicwhole) {
                    endtime -= perMusicwhole;
                    paraStarttime += perMusicwhole;
                }
            }
            paraEndtime = endtime;
        }
        Log.i("estimate", "notesEstimate notes="+notes.size()+",noteArray="+noteArray.size());
        return noteArray;
    }

    /**
     * Each full wholeTime removed adds StandardWhole, and the remaining fraction maps to the
     * nearest of 1, 3/4, 1/2, 3/8, 1/4, 3/16, 1/8 or 1/16 of a whole note, with band edges at the
     * midpoints. With wholeTime 2.0 and interval 2.7 the loop leaves 0.7 and 1024, the fraction
     * 0.35 adds 384, and the result is 1408.
     */
    public static int durationEstimateWithWholeTime(float wholeTime, float interval) {
        int duration = 0;
        //先调整到响应区间
        while (interval > wholeTime) {
            interval = interval - wholeTime;
            duration += StandardWhole;
        }

        float intervalPercent = interval/wholeTime;
        if (intervalPercent > 0.875 && intervalPercent <= 1.0) {
            duration += StandardWhole;	//全音符
        }
        else if (intervalPercent > 0.625 && intervalPercent <= 0.875) {
            duration += (StandardWhole*3/4);	//可能是3/4,附点2分
        }
        else if (intervalPercent > 0.4375 && intervalPercent <= 0.625) {
            duration += (StandardWhole/2);	//2分
        }
        else if (intervalPercent > 0.3125 && intervalPercent <= 0.4375) {
            duration += (StandardWhole*3/8);	//可能是3/8,附点4分
        }
        else if (intervalPercent > 0.21875 && intervalPercent <= 0.3125) {
            duration += (StandardWhole/4);	//4分
        }
        else if (intervalPercent > 0.15625 && intervalPercent <= 0.21875) {
            duration += (StandardWhole*3/16);	//可能是3/16,附点8分
        }
        else if (intervalPercent > 0.09375 && intervalPercent <= 0.15625) {
            duration += (StandardWhole/8);	//8分
        }
        else if (intervalPercent > 0.0 && intervalPercent <= 0.09375) {
            duration += (StandardWhole/16);	//16分
        }
        else {
            //读不出时值
            duration = 0;
        }
        return duration;
    }
}
