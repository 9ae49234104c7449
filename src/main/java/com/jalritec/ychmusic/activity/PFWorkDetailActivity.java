package com.jalritec.ychmusic.activity;

import android.app.Activity;

/**
 * Holder of the work detail beans that the music screen, the record display and the reward
 * list parse from the server. The work detail itself is shown by MusicActivity, so this class has
 * no screen of its own and is never started.
 */
public abstract class PFWorkDetailActivity extends Activity {

    /**
     * One tone (sound set) of the "tones" array, filled by Gson; the field names are the JSON
     * keys. min and max are the lowest and highest MIDI notes the tone covers, as decimal strings,
     * so a piece plays with it only if all its notes lie within [min, max].
     */
    public static class ToneBean {
        /** 音色名称 */
        public String title;
        /** "0" marks a free tone, any other value a paid one */
        public String free;
        /** attachment id of the tone's sound file, a decimal string */
        public String file;
        /** attachment id of the tone's cover image */
        public String icon;
        /** lowest MIDI note covered */
        public String min;
        /** highest MIDI note covered */
        public String max;
    }

    /**
     * One coin amount a listener can reward a work with, filled by Gson.
     */
    public static class RewardCoin {
        /** 打赏约豆数 */
        public int value;
    }
}
