/*
 * Uploads the request's files through the Qiniu upload manager, then posts a JSON answer to the
 * question-answer endpoint. The answer holds the questionId parameter and the first uploaded uri.
 */
package net.gotev.uploadservice;

import android.util.Log;

import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.qiniu.android.storage.UploadManager;

import org.json.JSONException;
import org.json.JSONObject;

public class QinuAnswerUploadTask extends QinuUploadTask {

    @Override
    protected void saveProfile(RoboSpiceInterface listener) {
        onAllUploadComplete(listener);
    }

    @Override
    protected long getBodyLength() {
        // The length is the number of files, not a byte total.
        return params.getFiles().size();
    }

    @Override
    protected void writeBody(UploadManager outputStream) {
        // uploadedBodyBytes is narrowed to int and passed to uploadFile, in the file-count units
        // set by getBodyLength.
        uploadFile((int) uploadedBodyBytes);
    }

    private void onAllUploadComplete(RoboSpiceInterface listener) {
        String url = PFInterface.questionAnswerUrl();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("questionId", this.params.getParameterByKey("questionId"));
            // Index 0 must exist; an empty tempUris throws IndexOutOfBoundsException, which the
            // JSONException catch does not handle.
            jsonObject.put("video", this.tempUris.get(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String data = jsonObject.toString();
        Log.i("Publish", "data = " + data);

        RoboSpiceManager.getInstance().startPostRequest(null, url, data, "publish", listener);
    }

}
