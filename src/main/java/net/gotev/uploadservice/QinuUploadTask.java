package net.gotev.uploadservice;

import com.jalritec.qiniu.Conf;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Uploads the request's files one by one to Qiniu, keeping each returned attachment id in tempUris in
 * file order, then lets the subclass save the result (saveProfile); the server's answer to that
 * completes or fails the upload.
 */
public abstract class QinuUploadTask extends UploadTask {

    /** How much of getBodyLength() is done; the Qiniu tasks count finished files. */
    protected long uploadedBodyBytes;
    /** The attachment ids Qiniu returned, in the order of the request's files. */
    protected final ArrayList<String> tempUris = new ArrayList<String>();
    private UploadManager uploadManager;

    protected abstract void saveProfile(RoboSpiceInterface listener);

    protected abstract long getBodyLength();

    protected abstract void writeBody(UploadManager outputStream) throws Exception;

    @Override
    protected void upload() throws Exception {
        uploadedBodyBytes = 0;
        tempUris.clear();
        uploadManager = new UploadManager();
        long total = getBodyLength();
        broadcastProgress(0, total);
        while (uploadedBodyBytes < total) {
            if (!shouldContinue) {
                return;
            }
            long before = uploadedBodyBytes;
            writeBody(uploadManager);
            if (uploadedBodyBytes <= before) {
                throw new IOException("writeBody made no progress");
            }
            broadcastProgress(uploadedBodyBytes, total);
        }
        saveProfile(new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String string, String url) {
                String error = errorIn(string);
                if (error == null) {
                    broadcastCompleted(200, string == null ? "" : string);
                } else {
                    broadcastError(new IOException(error));
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {
                broadcastError(new IOException("Request failed: " + url));
            }
        });
    }

    /** Uploads the request's file at index and records its attachment id; throws if it fails. */
    protected void uploadFile(int index) {
        UploadFile file = params.getFiles().get(index);
        String type = file.getContentType() == null ? "" : file.getContentType();
        String token = type.startsWith("image/") ? Conf.getImgToken() : Conf.getVideoToken();
        UploadOptions options = new UploadOptions(null, type, true, null, null);
        ResponseInfo info = uploadManager.syncPut(file.getPath(), null, token, options);
        if (info == null || !info.isOK() || info.response == null) {
            throw new IllegalStateException("Upload of " + file.getPath() + " failed: " + info);
        }
        tempUris.add(info.response.optString("id"));
        uploadedBodyBytes++;
    }

    /** The server's message when its answer carries a non-zero errorCode, else null. */
    private static String errorIn(String response) {
        if (response == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("errorCode") && json.optInt("errorCode", 0) != 0) {
                return "errorCode " + json.optInt("errorCode") + ": " + json.optString("errorDetail");
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }
}
