/*
 * Builds the data these tests and the launcher need and posts it through the app-side helpers. It
 * makes a WAV tone and a PNG cover in memory, uploads each one with Qiniu's UploadManager and
 * keeps the id from the upload's answer. It then sends that id in the body of an Accounts.post
 * call to the server. A published work's answer carries its author, so album can be called next
 * with that author. shareToWeChatChat is separate from the rest: it drives a share sheet that is
 * already open and reads the last entry that WXAPIFactory.testSent recorded.
 */
package com.zennerel.app.Zither;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalritec.qiniu.Conf;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UploadManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

/**
 * Works posted to the stand-in server by another user of the app (their recording uploaded through
 * Qiniu, then published), as the tests' and the launcher's setup; a work's share to WeChat.
 */
public class Works {

    /** Registers a new author and publishes a work of theirs; price in yuan, "0" for a free work. */
    public static JsonObject publish(String title, String price) throws Exception {
        // Calls the three-argument form with an author just registered through Accounts.register,
        // so each call gets its own author. The password is fixed.
        return publish(Accounts.register(Accounts.newPhone(), "secret1"), title, price);
    }

    public static JsonObject publish(JsonObject author, String title, String price) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        // The upload is always a one-second 440 Hz tone. The "1000" duration below is a fixed
        // string and is not worked out from the tone, so the two must be changed together.
        body.addProperty("audio", upload(tone(440, 1)));
        body.addProperty("duration", "1000");
        body.addProperty("price", price);
        body.addProperty("instrument", "古筝");
        JsonObject answer = Accounts.post(AppHost.backend().baseUrl() + "/api/music/save2", body.toString(), author);
        // Puts the author's login answer into the server's answer. This is how a caller reaches
        // the author later, for example published.getAsJsonObject("author") before album.
        answer.add("author", author);
        return answer;
    }

    /** The author's works made into an album (course) at a price in yuan. */
    public static JsonObject album(JsonObject author, String title, String price, int... musicIds) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        body.addProperty("description", title);
        body.addProperty("price", price);
        body.addProperty("difficultyTag", "入门");
        body.addProperty("cover", upload(cover()));
        JsonArray musics = new JsonArray();
        // With no ids the server gets an empty "musics" array.
        for (int id : musicIds) {
            musics.add(id);
        }
        body.add("musics", musics);
        return Accounts.post(AppHost.backend().baseUrl() + "/api/album/publish", body.toString(), author);
    }

    private static int upload(byte[] data) throws Exception {
        // Blocking upload with a null key and the token from Conf.getVideoToken, used here for
        // images as well as audio. A refused upload throws instead of returning an id.
        ResponseInfo info = new UploadManager().syncPut(data, null, Conf.getVideoToken(), null);
        if (!info.isOK()) {
            throw new IllegalStateException("upload refused: " + info);
        }
        // Reads "id" from the upload's JSON answer. getInt throws if the answer has no such field.
        return info.response.getInt("id");
    }

    /** A small PNG, one colour. */
    public static byte[] cover() throws Exception {
        // An 8×8 RGB image. A new BufferedImage starts with all pixels zero, so the PNG is plain
        // black.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A mono 16-bit WAV of a sine tone. */
    public static byte[] tone(int hz, int seconds) {
        // 8000 samples per second, two bytes each. For one second that is 8000 samples and 16000
        // data bytes, and the RIFF size is 36 + 16000 = 16036. The 36 covers "WAVE", the 24-byte
        // fmt chunk and the data chunk's 8-byte header.
        int rate = 8000;
        int samples = rate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples * 2);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        // Two little-endian 16-bit fields: format 1 (PCM), then 1 channel.
        out.write(1);
        out.write(0);
        out.write(1);
        out.write(0);
        writeInt(out, rate);
        // Byte rate is the sample rate times 2 for mono 16-bit. Block align is 2 and bits per
        // sample is 16.
        writeInt(out, rate * 2);
        out.write(2);
        out.write(0);
        out.write(16);
        out.write(0);
        writeAscii(out, "data");
        writeInt(out, samples * 2);
        for (int i = 0; i < samples; i++) {
            // Peak is 8000 out of 32767. For example, at 440 Hz and i = 2: sin(2π·440·2/8000) =
            // sin(0.691) ≈ 0.637, which gives about 5100. Negative values are written as two's
            // complement, low byte first.
            int v = (int) (Math.sin(2 * Math.PI * hz * i / rate) * 8000);
            out.write(v & 0xff);
            out.write((v >> 8) & 0xff);
        }
        return out.toByteArray();
    }

    /**
     * Writes each char as its low byte, so only ASCII tags come out correct.
     */
    private static void writeAscii(ByteArrayOutputStream out, String s) {
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
    }

    /**
     * Little-endian, as WAV requires. This differs from the big-endian put32 that Questions uses
     * for MP4 boxes.
     */
    private static void writeInt(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) {
            out.write((v >> (8 * i)) & 0xff);
        }
    }

    /** Once the share sheet shows, picks its 微信聊天; answers the request the app sent to WeChat. */
    public static SendMessageToWX.Req shareToWeChatChat() throws Exception {
        // Waits, through AppHost.await, until the latest dialog is showing and holds a view with
        // the chat label.
        AppHost.await("the share sheet", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog sheet = ShadowDialog.getLatestDialog();
                return sheet != null && sheet.isShowing() && AppHost.withText(sheet.getWindow().getDecorView(), "微信聊天") != null;
            }
        });
        // Looks the label up again after the wait, so it is read from the sheet that is now on
        // screen.
        View chat = AppHost.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "微信聊天");
        // Climbs until the direct parent is an AdapterView, so the click goes to the whole row and
        // not to the label. This expects the label to sit inside an adapter row.
        while (!(chat.getParent() instanceof AdapterView)) {
            chat = (View) chat.getParent();
        }
        AdapterView<?> items = (AdapterView<?>) chat.getParent();
        // Clicks with the row's own position and an item id of 0.
        items.performItemClick(chat, items.getPositionForView(chat), 0);
        // Takes the most recent request recorded in WXAPIFactory.testSent. The list must not be
        // empty when this runs.
        return (SendMessageToWX.Req) WXAPIFactory.testSent.get(WXAPIFactory.testSent.size() - 1);
    }
}
