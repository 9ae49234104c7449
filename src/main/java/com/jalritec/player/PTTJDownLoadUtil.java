package com.jalritec.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads a URL into the app's private files folder (Context.getFileStreamPath), under a name
 * the caller gives, normally MD5Encode(url) so each URL maps to one cached file. Blocking: call
 * it off the UI thread.
 */
public class PTTJDownLoadUtil {

    private static final String TAG = "PTTJDownLoadUtil";

    private static final int CONNECT_TIMEOUT = 10000;

    private static final int READ_TIMEOUT = 15000;

    private final Context mContext;

    public PTTJDownLoadUtil(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Downloads url to the private file filename; true when the whole file arrived. The data goes
     * to a temporary file first and replaces filename only when complete, so a broken download
     * never looks like a cached file. Redirects are followed.
     */
    public boolean downFiletoDecive(String url, String filename) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filename)) {
            return false;
        }
        File target = mContext.getFileStreamPath(filename);
        File temp = new File(target.getParentFile(), filename + ".part");
        if (target.getParentFile() != null && !target.getParentFile().exists()) {
            target.getParentFile().mkdirs();
        }
        HttpURLConnection conn = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // Identity encoding keeps Content-Length the size of the file.
            conn.setRequestProperty("Accept-Encoding", "identity");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "download " + url + " answered " + code);
                return false;
            }
            long expected = conn.getContentLength();
            input = conn.getInputStream();
            output = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                total += read;
            }
            output.flush();
            output.close();
            output = null;
            if (expected >= 0 && total != expected) {
                Log.w(TAG, "download " + url + " ended after " + total + " of " + expected + " bytes");
                temp.delete();
                return false;
            }
            if (target.exists() && !target.delete()) {
                temp.delete();
                return false;
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                return false;
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "download " + url + " failed: " + e);
            temp.delete();
            return false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // the failure is already reported
                }
                temp.delete();
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** MD5 of the string's UTF-8 bytes as 32 lower-case hex digits; "" for null. */
    public static String MD5Encode(String origin) {
        if (origin == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(origin.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a non-empty file is at path (a finished download). */
    public static boolean fileexits(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.length() > 0;
    }
}
