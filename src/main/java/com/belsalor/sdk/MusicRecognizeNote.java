/*
 * Mutable note record holding pitch, onset time, quantized duration and start; isSameNote requires
 * equal pitch and onset times less than 0.01 apart.
 */
package com.belsalor.sdk;

public class MusicRecognizeNote {
    public int note = 0;
    public float time = 0.0f;
    public int duration = 0;
    public int starttime = 0;
    public int tempo = 0;

    public boolean removed = false;

    public boolean isSameNote(MusicRecognizeNote anotherNote)
    {
        return (note == anotherNote.note)
                && Math.abs(time - anotherNote.time) < 0.01;
    }
}
