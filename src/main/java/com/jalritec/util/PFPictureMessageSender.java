/*
 * Sends a picture to a group chat in two stages on a two-thread pool. First the local image file
 * is uploaded. Then the returned attachment id is written into the picture JSON, and that JSON
 * goes out as the body of a text message. sendPicturemessage returns a temporary local message id
 * at once. Later, the database row with that id is either re-keyed to the chat session id or
 * marked with status 2. Each failure is also broadcast as "NOTIFICATION_PICUTRE_MESSAGE" with an
 * error code and the same id. getInstance gives one shared sender.
 */
package com.jalritec.util;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.jalritec.model.im.ImageInfo;
import com.jalritec.qiniu.Conf;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.activity.PFPublishActivity;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.almefen.demo.sqlite.CCPSqliteManager;
import com.almefen.demo.ui.CCPHelper;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;

import java.io.File;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PFPictureMessageSender {
    private static final String TAG = "PFPictureMessageSender";
    /**
     * These codes are sent in the broadcast's "errorCode" extra so receivers can tell an upload
     * failure from a send failure.
     */
    public static final int PictureMessageErrorCodePictureFailed = 0x2dd;
    public static final int PictureMessageErrorCodeMessageFailed = 0x2c2;
    public static final int PictureMessageErrorCodeSuccess = 0x399;
    /**
     * At most two picture sends run at once; further tasks wait in the pool's queue.
     */
    ExecutorService pool = Executors.newFixedThreadPool(2);
    private static PFPictureMessageSender instance;

    public static PFPictureMessageSender getInstance() {
        // The sender is created on the first call and the same one is returned after that.
        if (instance == null)
            instance = new PFPictureMessageSender();
        return instance;
    }

    public PFPictureMessageSender() {

    }


    public void queenTask(SenderTask task) {
        // The pool calls the wrapper's run, which runs the task on a pool thread; the wrapper
        // thread is not started on its own.
        pool.execute(new Thread(task));
    }

    public String sendPicturemessage(String groupId, String pictureData, String userData) {
        // The temporary id is the local unuploaded prefix followed by the current millisecond
        // clock value. It names the database row until the chat layer gives a session id.
        String messageId = CCPSqliteManager.getLocalPictureUnuploadPrefix() + System.currentTimeMillis();
        String path = null;
        String width = null;
        String height = null;
        Gson gson = new Gson();
        if (pictureData != null) {
            JSONObject obj = null;
            try {
                obj = new JSONObject(pictureData);
                // The "img_info" object is parsed by Gson into ImageInfo. If parsing fails, path
                // stays null, so the check below rejects the call.
                ImageInfo bean = gson.fromJson(obj.getJSONObject("img_info").toString(), ImageInfo.class);
                path = bean.getPath();
                width = "" + bean.getWidth();
                height = "" + bean.getHeight();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "parame error: " + pictureData);
        }
        // If any required value is missing, null is returned so the caller knows nothing was
        // queued.
        if (groupId != null && userData != null && messageId != null && path != null && pictureData != null) {
            JSONObject obj = null;
            try {
                obj = new JSONObject(userData);
                // A "picture" key is removed from userData before sending. userData that is not
                // valid JSON is sent unchanged.
                if (obj.has("picture")) {
                    obj.remove("picture");
                    userData = obj.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();

            }

            SenderBean b = new SenderBean();
            b.groupId = groupId;
            b.userData = userData;
            b.pictureData = pictureData;
            b.messageId = messageId;
            b.path = path;
            b.width = width;
            b.height = height;
            queenTask(new SenderTask(b));


        } else {
            Log.i(TAG, "parame error: ");
            messageId = null;

        }
        return messageId;

    }

    static class SenderBean {
        String groupId;
        String userData;
        String pictureData;
        String messageId;
        String path;
        String width;
        String height;

        /**
         * Writes the server attachment id into img_info and drops the local "path", so the JSON
         * that is sent refers to the uploaded copy. If parsing fails, pictureData stays as it was.
         */
        public void updateAttachmentId(String attachmentId) {
            try {
                JSONObject obj = new JSONObject(pictureData);
                JSONObject picobj = obj.getJSONObject("img_info");
                picobj.put("id", attachmentId);

                if (picobj.has("path")) {
                    picobj.remove("path");
                }

                obj.remove("img_info");
                obj.put("img_info", picobj);

                this.pictureData = obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    ;

    static class SenderTask implements Runnable {

        SenderBean param;
        /**
         * Holds the numeric id from the upload response, parsed from its "id" field.
         */
        int attachmentId;
        private UploadManager uploadManager;

        public SenderTask(SenderBean param) {
            this.param = param;
        }

        void uploadPicture() {
            // The upload is tagged with the content type image/jpeg; the other optional arguments
            // are null apart from the one boolean flag set to true.
            UploadOptions options = new UploadOptions(null, "image/jpeg",
                    true, null, null);
            Log.i("qiniu", "workImagePath = " + param.path);
            String token = Conf.getImgToken();
            File testdata = new File(param.path);
            if (testdata.exists())
                Log.i("qiniu", "record File Exists");
            // The whole file is read into memory before upload. The exists check above only logs
            // and does not stop a missing file.
            byte[] data = PFPublishActivity.getBytesFromFile(testdata);
            uploadManager = new UploadManager();
            // No key is given for the upload. The completion callback carries the chain on to the
            // message send or to failure handling.
            uploadManager.put(data, null, token, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info,
                                     JSONObject res) {
                    Log.i("qiniu", info.toString());
                    if (info.isOK()) {
                        Log.i("qiniu", res.toString());
                        // The response's "id" is parsed as an integer and written back as a
                        // string, so a non-numeric id throws here.
                        attachmentId = Integer.valueOf(res.optString("id"));
                        param.updateAttachmentId("" + attachmentId);
                        sendMessage();
                    } else {
                        // 通过广播发送图片上传失败通知
                        notifySendResult(param.messageId, PictureMessageErrorCodePictureFailed);

                        try {
                            // Status 2 marks the local row, found by the temporary id, as failed.
                            CCPSqliteManager.getInstance().updateIMMessageSendStatusByMessageId(param.messageId, 2);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                    }

                }

            }, options);
        }

        void sendMessage() {

            // The picture travels as a text message whose body is the picture JSON string, now
            // holding the attachment id.
            ECMessage message = ECMessage.createECMessage(ECMessage.Type.TXT);
            message.setTo(param.groupId);
            message.setUserData(param.userData);
            ECTextMessageBody body = new ECTextMessageBody(param.pictureData);
            message.setBody(body);


            // CCPHelper gets the send callbacks. A non-null session id means the SDK accepted the
            // message, and the row is re-keyed to that id so later callbacks can find it.
            String sessionId = ECDevice.getECChatManager().sendMessage(message, CCPHelper.getInstance());
            if (sessionId != null) {
                try {
                    CCPSqliteManager.getInstance().updateIMMessageMessageIdBySessionId(param.messageId, sessionId);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                // 通过广播发送消息发送失败通知
                notifySendResult(param.messageId, PictureMessageErrorCodeMessageFailed);

                try {
                    CCPSqliteManager.getInstance().updateIMMessageSendStatusByMessageId(param.messageId, 2);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        }

        void notifySendResult(String messageId, int errorCode) {
            Intent intent = new Intent("NOTIFICATION_PICUTRE_MESSAGE");
            intent.putExtra("errorCode", errorCode);
            intent.putExtra("messageId", messageId);
            // The broadcast goes out through the application context, so any registered receiver
            // for this action gets it.
            MusicApplication.shareInstance().sendBroadcast(intent);
        }

        @Override
        public void run() {
            // run only starts the upload; sendMessage runs later, from the upload completion
            // callback.
            uploadPicture();
        }

    }

    ;


}
