/*
 * Gives a short vibration through one shared instance when a message arrives, and does nothing
 * without an application context or a vibrator.
 */
package com.almefen.demo.tools;

import android.content.Context;
import android.os.Vibrator;

import com.jalritec.ychmusic.MusicApplication;

/**
 * 新消息振动: a short double buzz when a message arrives.
 */
public class CCPVibrateUtil {

    /**
     * Alternating off/on times in milliseconds: no wait, buzz 180, pause 100, buzz 180.
     */
    private static final long[] NEW_MESSAGE_PATTERN = {0, 180, 100, 180};

    private static CCPVibrateUtil sInstance;

    public static synchronized CCPVibrateUtil getInstace() {
        if (sInstance == null) {
            sInstance = new CCPVibrateUtil();
        }
        return sInstance;
    }

    private CCPVibrateUtil() {
    }

    public void doVibrate() {
        Context context = MusicApplication.shareInstance();
        if (context == null) {
            return;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        try {
            // A repeat index of -1 plays the pattern once instead of looping it.
            vibrator.vibrate(NEW_MESSAGE_PATTERN, -1);
        } catch (SecurityException e) {
            // no VIBRATE permission: the message still arrives, silently
            e.printStackTrace();
        }
    }
}
