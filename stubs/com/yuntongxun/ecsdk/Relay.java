/* Stand-in for the yuntongxun ECSDK (IM/VoIP cloud SDK, not served): the SDK's link to its cloud. The real
   cloud cannot be had; the stand-in backend relays instead, at the address of the setting "zither.server"
   (the app's own server setting). Protocol (answers are JSON {"code":200 or an error code,"msg":...}):
     POST /im/login {userid, appKey, token, authType, mode}  -> {code, session}
     POST /im/logout                                          (header X-IM-SESSION)
     POST /im/upload?name=<file name>  body: the file's bytes -> {code, fileName, url}
     GET  /im/file?fileName=<name>                            -> the bytes (404 if gone)
     POST /im/send {msgId, to, type, userData, text | url, fileName, fileExt, length[, width, height]}
                                                              -> {code, msgId, time}
     GET  /im/poll                                            -> {code, items: [message | call signal]}
     POST /im/call {callId, to, callType}                     -> {code}
     POST /im/call/signal {callId, event: alerting|answer|release|reject, reason} -> {code} */
package com.yuntongxun.ecsdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

final class Relay {

    /** Success, as the SDK's callbacks report it. */
    static final int OK = 200;
    /** The relay could not be reached. */
    static final int NETWORK_ERROR = 171139;
    /** The relay refused a message (unknown recipient, bad content), or its file is missing locally. */
    static final int SEND_FAILED = 170003;
    /** The file a message names is not on the relay (any more). */
    static final int FILE_MISSING = 170011;
    /** The SDK is not initialized or not logged in. */
    static final int NOT_LOGGED_IN = 171003;

    private static final String SESSION_HEADER = "X-IM-SESSION";

    private Relay() {
    }

    private static String base() throws IOException {
        String server = System.getProperty("zither.server");
        if (server == null || server.isEmpty()) {
            throw new IOException("no IM server: the setting zither.server is not set");
        }
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }

    /** A JSON request; body null for GET. */
    static JSONObject call(String method, String path, String session, JSONObject body) throws IOException {
        HttpURLConnection c = open(base() + path, method, session);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = c.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        return answer(c);
    }

    /** Puts a local file on the relay. */
    static JSONObject upload(String session, File file) throws IOException {
        HttpURLConnection c = open(base() + "/im/upload?name=" + URLEncoder.encode(file.getName(), "UTF-8"),
                "POST", session);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        c.setFixedLengthStreamingMode(file.length());
        OutputStream out = c.getOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            copy(in, out);
        } finally {
            in.close();
            out.close();
        }
        return answer(c);
    }

    /** Fetches a file the relay holds into target; the HTTP status (200 when it is there). */
    static int download(String url, File target) throws IOException {
        HttpURLConnection c = open(url, "GET", null);
        int status = c.getResponseCode();
        if (status != 200) {
            c.disconnect();
            return status;
        }
        File dir = target.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        File part = new File(target.getPath() + ".part");
        InputStream in = c.getInputStream();
        OutputStream out = new FileOutputStream(part);
        try {
            copy(in, out);
        } finally {
            in.close();
            out.close();
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("cannot replace " + target);
        }
        if (!part.renameTo(target)) {
            throw new IOException("cannot write " + target);
        }
        return status;
    }

    private static HttpURLConnection open(String url, String method, String session) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5000);
        c.setReadTimeout(15000);
        c.setUseCaches(false);
        if (session != null) {
            c.setRequestProperty(SESSION_HEADER, session);
        }
        return c;
    }

    private static JSONObject answer(HttpURLConnection c) throws IOException {
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            try {
                copy(in, buf);
            } finally {
                in.close();
            }
        }
        String text = new String(buf.toByteArray(), "UTF-8");
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("the IM relay answered HTTP " + status + " without JSON");
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
    }

    /** The error an answer reports (code 200: success). */
    static ECError errorOf(JSONObject answer) {
        return new ECError(answer.optInt("code", SEND_FAILED), answer.optString("msg"));
    }
}
