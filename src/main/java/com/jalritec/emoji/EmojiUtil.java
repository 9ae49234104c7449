/*
 * Converts chat text so Unicode emoji go out as SoftBank private-use codes: the pair table becomes
 * a lookup map built on first use, and covertFromUnicodeToSB walks the text code point by code
 * point, swapping each known emoji.
 */
package com.jalritec.emoji;

import android.text.TextUtils;
import android.util.SparseIntArray;

/**
 * Emoji helpers for chat text.
 */
public class EmojiUtil {

    /** Unicode emoji and the SoftBank private-use code points older clients send and show. */
    private static final int[][] UNICODE_TO_SOFTBANK = {
            {0x1F604, 0xE415}, {0x1F603, 0xE057}, {0x1F60A, 0xE056}, {0x263A, 0xE414},
            {0x1F609, 0xE405}, {0x1F60D, 0xE106}, {0x1F618, 0xE418}, {0x1F61A, 0xE417},
            {0x1F633, 0xE40D}, {0x1F60C, 0xE40A}, {0x1F601, 0xE404}, {0x1F61C, 0xE105},
            {0x1F61D, 0xE409}, {0x1F612, 0xE40E}, {0x1F60F, 0xE402}, {0x1F613, 0xE108},
            {0x1F614, 0xE403}, {0x1F61E, 0xE058}, {0x1F616, 0xE407}, {0x1F625, 0xE401},
            {0x1F630, 0xE40F}, {0x1F628, 0xE40B}, {0x1F623, 0xE406}, {0x1F622, 0xE413},
            {0x1F62D, 0xE411}, {0x1F602, 0xE412}, {0x1F632, 0xE410}, {0x1F631, 0xE107},
            {0x1F620, 0xE059}, {0x1F621, 0xE416}, {0x1F62A, 0xE408}, {0x1F637, 0xE40C},
            {0x1F47F, 0xE11A}, {0x1F47D, 0xE10C}, {0x2764, 0xE022}, {0x1F494, 0xE023},
            {0x1F48B, 0xE003}, {0x1F44D, 0xE00E}, {0x1F44E, 0xE421}, {0x1F44C, 0xE420},
            {0x1F44A, 0xE00D}, {0x270A, 0xE010}, {0x270C, 0xE011}, {0x270B, 0xE012},
            {0x1F44B, 0xE41E}, {0x1F44F, 0xE41F}, {0x1F64F, 0xE41D}, {0x1F4AA, 0xE14C},
            {0x2728, 0xE32E}, {0x1F31F, 0xE335}, {0x1F525, 0xE11D}, {0x1F4A9, 0xE05A},
            {0x1F339, 0xE032}, {0x1F389, 0xE312}, {0x1F381, 0xE112}, {0x2600, 0xE04A},
            {0x2601, 0xE049}, {0x1F4A4, 0xE13C}, {0x1F3B5, 0xE03E}, {0x1F3B6, 0xE326},
            {0x1F3B8, 0xE041}, {0x1F3BA, 0xE042}, {0x1F3A4, 0xE03C}, {0x1F3A7, 0xE30A}
    };

    /**
     * Compared with a single char, which works because U+FE0F lies in the Basic Multilingual
     * Plane.
     */
    private static final int VARIATION_SELECTOR_16 = 0xFE0F;

    /**
     * Built on the first call and not changed after, so later calls share one map.
     */
    private static SparseIntArray sUnicodeToSoftbank;

    /**
     * synchronized so that two threads calling at once build and publish the map only once; the
     * field is read only through this method.
     */
    private static synchronized SparseIntArray unicodeToSoftbank() {
        if (sUnicodeToSoftbank == null) {
            SparseIntArray map = new SparseIntArray(UNICODE_TO_SOFTBANK.length);
            for (int[] pair : UNICODE_TO_SOFTBANK) {
                map.put(pair[0], pair[1]);
            }
            sUnicodeToSoftbank = map;
        }
        return sUnicodeToSoftbank;
    }

    /**
     * Replaces the Unicode emoji of a text with their SoftBank codes (e.g. U+1F604 with U+E415),
     * the form chat messages are sent in; the emoji-style selector after one is dropped. Other
     * characters stay as they are.
     */
    public static String covertFromUnicodeToSB(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        SparseIntArray map = unicodeToSoftbank();
        StringBuilder builder = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            // Reads whole code points, since most emoji here, such as U+1F604, are surrogate pairs
            // of two chars; i then moves past both, by 2 for U+1F604 and by 1 for U+263A.
            int codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            // -1 stands for no mapping; no SoftBank code in the table is negative, so it cannot
            // clash.
            int softbank = map.get(codePoint, -1);
            if (softbank == -1) {
                builder.appendCodePoint(codePoint);
            } else {
                builder.appendCodePoint(softbank);
                // Only a selector right after a replaced emoji is dropped; one after an unmapped
                // character goes through the other branch and is kept.
                if (i < text.length() && text.charAt(i) == VARIATION_SELECTOR_16) {
                    i++;
                }
            }
        }
        return builder.toString();
    }
}
