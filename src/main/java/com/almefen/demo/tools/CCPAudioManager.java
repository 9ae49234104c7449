package com.almefen.demo.tools;

import android.content.Context;
import android.media.AudioManager;

/**
 * 听筒/扬声器切换 for voice messages: playing through the earpiece puts the phone in
 * communication mode with the speakerphone off; resetSpeakerState() gives back the audio mode
 * and speakerphone setting that were in force before the first switch.
 */
public class CCPAudioManager {

    private static CCPAudioManager sInstance;

    private boolean saved = false;
    private int savedMode;
    private boolean savedSpeakerphoneOn;

    public static synchronized CCPAudioManager getInstance() {
        if (sInstance == null) {
            sInstance = new CCPAudioManager();
        }
        return sInstance;
    }

    private CCPAudioManager() {
    }

    /**
     * @param isEarpiece true: play through the earpiece (call mode); false: through the speaker
     */
    public synchronized void switchSpeakerEarpiece(Context context, boolean isEarpiece) {
        AudioManager audioManager = audioManager(context);
        if (audioManager == null) {
            return;
        }
        if (!saved) {
            savedMode = audioManager.getMode();
            savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            saved = true;
        }
        if (isEarpiece) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /** Back to the audio mode and speakerphone setting from before the first switch. */
    public synchronized void resetSpeakerState(Context context) {
        if (!saved) {
            return;
        }
        AudioManager audioManager = audioManager(context);
        if (audioManager == null) {
            return;
        }
        audioManager.setMode(savedMode);
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        saved = false;
    }

    private static AudioManager audioManager(Context context) {
        if (context == null) {
            return null;
        }
        return (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
