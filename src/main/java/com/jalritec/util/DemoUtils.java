package com.jalritec.util;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small helpers of the IM screens: file extensions, the length of a recorded voice, the value
 * part of "key=value" texts.
 */
public class DemoUtils {

    /** AMR-NB frame sizes (without the 1-byte frame header) by frame type 0..15. */
    private static final int[] AMR_FRAME_SIZES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] AMR_MAGIC = {'#', '!', 'A', 'M', 'R', '\n'};
    /** Bytes a second of AMR-NB 12.2 kbit/s, for files that cannot be read frame by frame. */
    private static final int AMR_BYTES_PER_SECOND = 1600;

    /** "voice.AMR" gives "amr"; "" when the name has no extension. */
    public static String getExtensionName(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return "";
        }
        String name = new File(filename).getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase();
    }

    /**
     * Length of a voice file in whole seconds (rounded), 0 when the file is missing or empty.
     * AMR files are measured by their frames (20 ms each); other audio by its metadata.
     */
    public static long calculateVoiceTime(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }
        File file = new File(filePath);
        if (!file.isFile() || file.length() == 0) {
            return 0;
        }
        long millis = amrDurationMillis(file);
        if (millis < 0) {
            millis = metadataDurationMillis(filePath);
        }
        if (millis < 0) {
            millis = file.length() * 1000L / AMR_BYTES_PER_SECOND;
        }
        return Math.round(millis / 1000.0);
    }

    /** -1 when the file is not AMR. */
    private static long amrDurationMillis(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] magic = new byte[AMR_MAGIC.length];
            if (in.read(magic) != magic.length) {
                return -1;
            }
            for (int i = 0; i < magic.length; i++) {
                if (magic[i] != AMR_MAGIC[i]) {
                    return -1;
                }
            }
            long frames = 0;
            int header;
            while ((header = in.read()) != -1) {
                int size = AMR_FRAME_SIZES[(header >> 3) & 0x0F];
                long skipped = 0;
                while (skipped < size) {
                    long n = in.skip(size - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }
                frames++;
            }
            return frames * 20;
        } catch (IOException e) {
            return -1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static long metadataDurationMillis(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return TextUtils.isEmpty(duration) ? -1 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return -1;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** The text after the last separator: ("tel=10086", "=") gives "10086"; the whole text without it. */
    public static String getLastwords(String srcText, String separator) {
        if (srcText == null || TextUtils.isEmpty(separator)) {
            return srcText;
        }
        int index = srcText.lastIndexOf(separator);
        if (index < 0) {
            return srcText;
        }
        return srcText.substring(index + separator.length());
    }
}
