/*
 * Turns bytes into an MD5 hex string.
 */
package com.eldetia.robospice;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * MD5 of the bytes as 32 lower-case hex digits.
     */
    public static String encode(byte[] data) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking turns a negative byte such as -1 into 255, printed "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
