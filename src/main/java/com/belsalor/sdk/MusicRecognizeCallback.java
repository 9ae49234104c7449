/*
 * Interface that delivers a list of recognized notes to an implementer.
 */
package com.belsalor.sdk;

import java.util.ArrayList;

public interface MusicRecognizeCallback {
    void recognizeNotes(ArrayList<MusicRecognizeNote> notes);
}
