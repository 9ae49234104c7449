/* Stand-in for the yuntongxun ECSDK (IM/VoIP cloud SDK, not served): only the members the app calls.
   Sends messages through the relay of the stand-in backend (a file, voice or image body's local file is
   uploaded first and travels as the relay's URL), downloads a received message's file to its local path,
   and records voice messages. The device has no microphone here: a recording is AMR silence as long as
   the user held the button. */
package com.yuntongxun.ecsdk;

import android.util.Log;

import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ECChatManager {

    private static final String TAG = "ECSDK";
    /** The longest voice message. */
    private static final long MAX_RECORDING_MS = 60000;
    /** How often a recording reports its amplitude. */
    private static final long AMPLITUDE_INTERVAL_MS = 200;
    private static final byte[] AMR_HEADER = {'#', '!', 'A', 'M', 'R', '\n'};
    /** An AMR-NB frame without speech data (frame type 15): one every 20 ms of silence. */
    private static final byte AMR_NO_DATA_FRAME = 0x7C;

    public interface OnSendMessageListener {
        void onSendMessageComplete(ECError error, ECMessage message);

        void onProgress(String msgId, int totalByte, int progressByte);
    }

    public interface OnDownloadMessageListener {
        void onDownloadMessageComplete(ECError error, ECMessage message);

        void onProgress(String msgId, int totalByte, int progressByte);
    }

    public interface OnRecordTimeoutListener {
        void onRecordingTimeOut(long duration);

        void onRecordingAmplitude(double amplitude);
    }

    public interface OnStopVoiceRecordingListener {
        void onRecordingComplete();
    }

    private Recording recording;

    ECChatManager() {
    }

    /**
     * Sends a message to an IM account or a group id. Answers the message's id at once (null when the
     * SDK is not logged in or the message has no recipient or body); the listener hears the relay's
     * result on the main thread.
     */
    public String sendMessage(final ECMessage message, final OnSendMessageListener listener) {
        final String mySession = ECDevice.session;
        final String me = ECDevice.account;
        if (message == null || mySession == null || message.getTo() == null || message.getTo().isEmpty()
                || message.getBody() == null) {
            return null;
        }
        message.sent(me, System.currentTimeMillis());
        ECDevice.worker.execute(new Runnable() {
            @Override
            public void run() {
                ECError result;
                long size = 0;
                try {
                    String relayName = null;
                    if (message.getBody() instanceof ECFileMessageBody) {
                        ECFileMessageBody body = (ECFileMessageBody) message.getBody();
                        if (body.getRemoteUrl() == null || body.getRemoteUrl().isEmpty()) {
                            File file = body.getLocalUrl() == null ? null : new File(body.getLocalUrl());
                            if (file == null || !file.isFile()) {
                                complete(listener, new ECError(Relay.SEND_FAILED, "文件不存在"), message, 0);
                                return;
                            }
                            JSONObject up = Relay.upload(mySession, file);
                            ECError upError = Relay.errorOf(up);
                            if (upError.errorCode != Relay.OK) {
                                complete(listener, upError, message, 0);
                                return;
                            }
                            body.setRemoteUrl(up.optString("url"));
                            body.setLength(file.length());
                            relayName = up.optString("fileName");
                        }
                        size = body.getLength();
                    }
                    JSONObject fields = message.toJson();
                    if (relayName != null && message.getType() != ECMessage.Type.FILE) {
                        // a voice or picture travels under the relay's own (unique) name
                        fields.put("fileName", relayName);
                    }
                    JSONObject answer = Relay.call("POST", "/im/send", mySession, fields);
                    result = Relay.errorOf(answer);
                    if (result.errorCode == Relay.OK) {
                        message.sent(me, answer.optLong("time", message.getMsgTime()));
                    }
                } catch (IOException e) {
                    result = new ECError(Relay.NETWORK_ERROR, "网络连接失败");
                } catch (JSONException e) {
                    result = new ECError(Relay.SEND_FAILED, "消息格式错误");
                }
                complete(listener, result, message, size);
            }
        });
        return message.getMsgId();
    }

    private static void complete(final OnSendMessageListener listener, final ECError result,
                                 final ECMessage message, final long size) {
        if (listener == null) {
            return;
        }
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                if (result.errorCode == Relay.OK && size > 0) {
                    listener.onProgress(message.getMsgId(), (int) size, (int) size);
                }
                listener.onSendMessageComplete(result, message);
            }
        });
    }

    /**
     * Fetches a received message's file from the relay into the body's local path (set by the app; else
     * the app's cache folder); the listener hears the result on the main thread.
     */
    public void downloadMediaMessage(final ECMessage message, final OnDownloadMessageListener listener) {
        ECFileMessageBody body = message != null && message.getBody() instanceof ECFileMessageBody
                ? (ECFileMessageBody) message.getBody() : null;
        if (body == null || body.getRemoteUrl() == null || body.getRemoteUrl().isEmpty()) {
            downloaded(listener, new ECError(Relay.FILE_MISSING, "消息没有文件"), message, 0);
            return;
        }
        if (body.getLocalUrl() == null || body.getLocalUrl().isEmpty()) {
            File dir = new File(ECDevice.context.getCacheDir(), "ECSDK");
            String name = body.getFileName() == null || body.getFileName().isEmpty()
                    ? message.getMsgId() : new File(body.getFileName()).getName();
            body.setLocalUrl(new File(dir, name).getAbsolutePath());
        }
        final String url = body.getRemoteUrl();
        final File target = new File(body.getLocalUrl());
        ECDevice.worker.execute(new Runnable() {
            @Override
            public void run() {
                ECError result;
                try {
                    int status = Relay.download(url, target);
                    if (status == 200) {
                        result = new ECError(Relay.OK, "");
                    } else if (status == 404) {
                        result = new ECError(Relay.FILE_MISSING, "文件已不存在");
                    } else {
                        result = new ECError(Relay.NETWORK_ERROR, "下载失败[" + status + "]");
                    }
                } catch (IOException e) {
                    result = new ECError(Relay.NETWORK_ERROR, "网络连接失败");
                }
                downloaded(listener, result, message, target.length());
            }
        });
    }

    private static void downloaded(final OnDownloadMessageListener listener, final ECError result,
                                   final ECMessage message, final long size) {
        if (listener == null) {
            return;
        }
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                if (result.errorCode == Relay.OK) {
                    listener.onProgress(message.getMsgId(), (int) size, (int) size);
                }
                listener.onDownloadMessageComplete(result, message);
            }
        });
    }

    /**
     * Starts recording a voice message into the body's local file (an AMR file). The listener hears the
     * amplitude (0: no microphone here) while it runs and the time-out after 60 s, on the main thread.
     */
    public void startVoiceRecording(ECVoiceMessageBody body, final OnRecordTimeoutListener listener) {
        synchronized (this) {
            if (recording != null) {
                recording.finish();
            }
            File file = new File(body.getLocalUrl());
            try {
                File dir = file.getAbsoluteFile().getParentFile();
                if (dir != null && !dir.isDirectory()) {
                    dir.mkdirs();
                }
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(AMR_HEADER);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot record into " + file, e);
            }
            recording = new Recording(body, file);
        }
        final Recording rec = recording;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!rec.isDone()) {
                    try {
                        Thread.sleep(AMPLITUDE_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (rec.isDone()) {
                        return;
                    }
                    if (System.currentTimeMillis() - rec.start >= MAX_RECORDING_MS) {
                        rec.finish();
                        if (listener != null) {
                            ECDevice.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onRecordingTimeOut(MAX_RECORDING_MS);
                                }
                            });
                        }
                        return;
                    }
                    if (listener != null) {
                        ECDevice.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRecordingAmplitude(0.0);
                            }
                        });
                    }
                }
            }
        }, "ECSDK-recorder");
        t.setDaemon(true);
        t.start();
    }

    /** Ends the recording: its file is complete when this returns; the listener hears it on the main thread. */
    public void stopVoiceRecording(final OnStopVoiceRecordingListener listener) {
        Recording rec;
        synchronized (this) {
            rec = recording;
            recording = null;
        }
        if (rec != null) {
            rec.finish();
        }
        if (listener != null) {
            ECDevice.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRecordingComplete();
                }
            });
        }
    }

    /** One recording: the file gets one silent frame for each 20 ms between start and finish. */
    private static final class Recording {
        final ECVoiceMessageBody body;
        final File file;
        final long start = System.currentTimeMillis();
        private boolean done;

        Recording(ECVoiceMessageBody body, File file) {
            this.body = body;
            this.file = file;
        }

        synchronized boolean isDone() {
            return done;
        }

        synchronized void finish() {
            if (done) {
                return;
            }
            done = true;
            long ms = Math.min(System.currentTimeMillis() - start, MAX_RECORDING_MS);
            byte[] frames = new byte[(int) (ms / 20)];
            Arrays.fill(frames, AMR_NO_DATA_FRAME);
            try {
                FileOutputStream out = new FileOutputStream(file, true);
                try {
                    out.write(frames);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "recording: cannot write " + file, e);
            }
            body.setLength(file.length());
        }
    }
}
