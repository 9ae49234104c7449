/* Stand-in for the yuntongxun ECSDK (IM/VoIP cloud SDK, not served): only the members the app calls.
   Call audio settings, applied to the device's AudioManager (a call here carries no media). */
package com.yuntongxun.ecsdk;

import android.content.Context;
import android.media.AudioManager;

public class ECVoIPSetupManager {

    ECVoIPSetupManager() {
    }

    public void setMute(boolean mute) {
        AudioManager audio = audio();
        if (audio != null) {
            audio.setMicrophoneMute(mute);
        }
    }

    public void enableLoudSpeaker(boolean enable) {
        AudioManager audio = audio();
        if (audio != null) {
            audio.setSpeakerphoneOn(enable);
        }
    }

    private static AudioManager audio() {
        Context context = ECDevice.context;
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
