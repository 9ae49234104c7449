package com.belsalor.sdk;

/**
 * Listener of MusicRecognizeSDK, called on the main thread while recording.
 */
public interface MusicRecongizeInterface {

    /**
     * Level of the last recorded frame in dB of 16-bit samples (10*log10 of the mean square), so
     * digital silence gives 0 and a full-scale sine about 87.
     */
    void onVolumeChanged(double db);
}
