package com.zennerel.app.Zither;

import com.google.gson.JsonObject;
import com.jalritec.qiniu.Conf;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Questions posted to the stand-in server by other users of the app, as their phones would: a
 * student asks a teacher and pays with cash, a teacher answers with an uploaded video.
 */
public class Questions {

    /** The student asks the teacher (login answers) at a price in yuan and pays it from his cash; the question's id. */
    public static int askAndPay(JsonObject student, JsonObject teacher, String title, String price) throws Exception {
        String server = AppHost.backend().baseUrl();
        JsonObject body = new JsonObject();
        body.addProperty("toUserId", teacher.getAsJsonObject("user").get("id").getAsInt());
        body.addProperty("title", title);
        body.addProperty("price", price);
        JsonObject asked = Accounts.post(server + "/api/question/publish", body.toString(), student);
        JsonObject pay = new JsonObject();
        pay.addProperty("id", asked.getAsJsonObject("questionTrade").get("id").getAsString());
        JsonObject paid = Accounts.post(server + "/api/question_trade/cashpay", pay.toString(), student);
        if (paid.get("errorCode").getAsInt() != 0) {
            throw new IllegalStateException("not paid: " + paid);
        }
        return asked.getAsJsonObject("question").get("id").getAsInt();
    }

    /** The teacher answers the question with a video uploaded through Qiniu. */
    public static JsonObject answer(JsonObject teacher, int questionId, byte[] video) throws Exception {
        ResponseInfo info = new UploadManager().syncPut(video, null, Conf.getVideoToken(), null);
        if (!info.isOK()) {
            throw new IllegalStateException("upload refused: " + info);
        }
        JsonObject body = new JsonObject();
        body.addProperty("questionId", questionId);
        body.addProperty("video", info.response.getInt("id"));
        return Accounts.post(AppHost.backend().baseUrl() + "/api/question/answer", body.toString(), teacher);
    }

    /** A video file as a phone's camera writes it: an MP4 whose header gives its picture size and length. */
    public static File recording(int width, int height, int seconds) throws Exception {
        File file = File.createTempFile("answer", ".mp4");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(mp4(width, height, seconds));
        out.close();
        return file;
    }

    /** An MP4 header: ftyp, then moov with the movie header (length) and one track header (size). */
    public static byte[] mp4(int width, int height, int seconds) {
        ByteArrayOutputStream ftyp = box("ftyp", concat(ascii("isom"), int32(512), ascii("isommp41")));
        byte[] mvhd = new byte[100];
        put32(mvhd, 12, 1000);
        put32(mvhd, 16, seconds * 1000);
        byte[] tkhd = new byte[84];
        put32(tkhd, 12, 1);
        put32(tkhd, 40, 0x00010000);
        put32(tkhd, 56, 0x00010000);
        put32(tkhd, 72, 0x40000000);
        put32(tkhd, 76, width << 16);
        put32(tkhd, 80, height << 16);
        byte[] trak = box("trak", box("tkhd", tkhd).toByteArray()).toByteArray();
        byte[] moov = box("moov", concat(box("mvhd", mvhd).toByteArray(), trak)).toByteArray();
        return concat(ftyp.toByteArray(), moov);
    }

    private static ByteArrayOutputStream box(String type, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(int32(8 + body.length), 0, 4);
        out.write(ascii(type), 0, 4);
        out.write(body, 0, body.length);
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        try {
            return s.getBytes("US-ASCII");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] int32(int v) {
        byte[] b = new byte[4];
        put32(b, 0, v);
        return b;
    }

    private static void put32(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }
}
