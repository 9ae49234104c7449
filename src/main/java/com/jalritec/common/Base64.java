package com.jalritec.common;

/**
 * Base64 (RFC 2045 alphabet, with padding) for the app's own data: the text of tip messages,
 * keys and signatures.
 */
public class Base64 {

    /** Encodes bytes on one line, without line breaks. */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Decodes Base64 text; line breaks and spaces in it are skipped. Text that is not Base64
     * gives an empty array, null gives null.
     */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
