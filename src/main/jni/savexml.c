/*
 * libsavexml: the natives of com.jalritec.musicscore.MusicScoreManager.
 * recordNote() collects the recognised notes, resetRecord() clears them and
 * saveNotesTo() writes them as a MusicXML score (60 bpm, 4 divisions a quarter).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <math.h>

typedef struct {
    float t;
    float freq;
    int midi_key;
} Note;

static Note *notes = NULL;
static int note_count = 0;
static int note_capacity = 0;
static int record_id = 0;

JNIEXPORT void JNICALL Java_com_jalritec_musicscore_MusicScoreManager_recordNote(JNIEnv *env, jobject thiz,
        jfloat t, jfloat freq, jint midi_key) {
    if (note_count == note_capacity) {
        int capacity = note_capacity ? note_capacity * 2 : 64;
        Note *grown = realloc(notes, capacity * sizeof(Note));
        if (grown == NULL) {
            return;
        }
        notes = grown;
        note_capacity = capacity;
    }
    notes[note_count].t = t;
    notes[note_count].freq = freq;
    notes[note_count].midi_key = midi_key;
    note_count++;
}

JNIEXPORT void JNICALL Java_com_jalritec_musicscore_MusicScoreManager_resetRecord(JNIEnv *env, jobject thiz, jint id) {
    note_count = 0;
    record_id = id;
}

static void write_pitch(FILE *f, int midi_key) {
    static const char steps[12] = {'C', 'C', 'D', 'D', 'E', 'F', 'F', 'G', 'G', 'A', 'A', 'B'};
    static const int alters[12] = {0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0};
    int pc = ((midi_key % 12) + 12) % 12;
    fprintf(f, "        <pitch>\n          <step>%c</step>\n", steps[pc]);
    if (alters[pc]) {
        fprintf(f, "          <alter>1</alter>\n");
    }
    fprintf(f, "          <octave>%d</octave>\n        </pitch>\n", midi_key / 12 - 1);
}

JNIEXPORT jint JNICALL Java_com_jalritec_musicscore_MusicScoreManager_saveNotesTo(JNIEnv *env, jobject thiz,
        jstring fileName, jint noBook) {
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *f;
    int i;
    if (path == NULL) {
        return -1;
    }
    f = fopen(path, "w");
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (f == NULL) {
        return -1;
    }
    fprintf(f, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
               "<!DOCTYPE score-partwise PUBLIC \"-//Recordare//DTD MusicXML 3.0 Partwise//EN\" "
               "\"http://www.musicxml.org/dtds/partwise.dtd\">\n"
               "<score-partwise version=\"3.0\">\n"
               "  <work>\n    <work-number>%d</work-number>\n  </work>\n"
               "  <identification>\n    <miscellaneous>\n"
               "      <miscellaneous-field name=\"record\">%d</miscellaneous-field>\n"
               "    </miscellaneous>\n  </identification>\n"
               "  <part-list>\n    <score-part id=\"P1\">\n      <part-name>Music</part-name>\n"
               "    </score-part>\n  </part-list>\n"
               "  <part id=\"P1\">\n    <measure number=\"1\">\n"
               "      <attributes>\n        <divisions>4</divisions>\n"
               "        <clef>\n          <sign>G</sign>\n          <line>2</line>\n        </clef>\n"
               "      </attributes>\n", (int) noBook, record_id);
    for (i = 0; i < note_count; i++) {
        /* a note lasts until the next one starts; the last one is a quarter */
        int duration = 4;
        if (i + 1 < note_count) {
            duration = (int) lroundf((notes[i + 1].t - notes[i].t) * 4.0f);
            if (duration < 1) {
                duration = 1;
            }
        }
        fprintf(f, "      <note>\n");
        write_pitch(f, notes[i].midi_key);
        fprintf(f, "        <duration>%d</duration>\n      </note>\n", duration);
    }
    fprintf(f, "    </measure>\n  </part>\n</score-partwise>\n");
    if (fclose(f) != 0) {
        return -1;
    }
    return 0;
}
