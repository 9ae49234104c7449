/*
 * Uploads a work's files through the Qiniu upload manager and then posts its metadata as JSON to
 * the music save endpoint. Whether a videoPath parameter is present sets how tempUris is read. For
 * a video, slot 0 is the video and slot 1 the image. Otherwise slot 0 is audio, 1 the image and 2
 * the digital audio, and slots 3 on are extra images. The topic fields are added only when they
 * hold a usable value.
 */
package net.gotev.uploadservice;

import android.text.TextUtils;
import android.util.Log;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.qiniu.android.storage.UploadManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QinuVideoUploadTask extends QinuUploadTask {

    @Override
    protected void saveProfile(RoboSpiceInterface listener) {
        onAllUploadComplete(listener);
    }

    @Override
    protected long getBodyLength() {
        return params.getFiles().size();
    }

    @Override
    protected void writeBody(UploadManager outputStream) {
        uploadFile((int) uploadedBodyBytes);
    }

    private void onAllUploadComplete(RoboSpiceInterface listener) {
        boolean isVideo = false;
        String videoPath = this.params.getParameterByKey("videoPath");
        // Any non-empty videoPath switches to the video layout; the path itself is not otherwise
        // used here.
        if(!TextUtils.isEmpty(videoPath)){
            isVideo = true;
        }

        String url = PFInterface.musicSaveUrl2();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("title", this.params.getParameterByKey("title"));
            jsonObject.put("price", this.params.getParameterByKey("price"));
            jsonObject.put("appId", "1");
            // Duration comes straight from the request params, not from the uploaded files.
            jsonObject.put("duration", this.params.getDuration());

            if (isVideo) {
                jsonObject.put("img", this.tempUris.get(1));
                jsonObject.put("video", this.tempUris.get(0));
            } else {
                // Extra images are the slots after the first three; with exactly three uploads
                // this is an empty array.
                jsonObject.put("imgs", this.getAttachmentsIntsArray());
                jsonObject.put("digitalAudio", this.tempUris.get(2));
                jsonObject.put("img", this.tempUris.get(1));
                jsonObject.put("audio", this.tempUris.get(0));
            }

            if(!TextUtils.isEmpty(params.getParameterByKey("topicName"))){
                jsonObject.put("topicName", params.getParameterByKey("topicName"));
            }

            if(!TextUtils.isEmpty(params.getParameterByKey("topicId"))){
                // topicId must parse as an integer. A value such as "0" is left out. A non-numeric
                // value throws NumberFormatException, which the JSONException catch does not
                // handle.
                if(Integer.valueOf(params.getParameterByKey("topicId")).intValue() > 0){
                    jsonObject.put("topicId", params.getParameterByKey("topicId"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String data = jsonObject.toString();
        Log.i("Publish", "data = " + data);

        RoboSpiceManager.getInstance().startPostRequest(null, url, data, "publish", listener);
    }

    /**
     * Copies tempUris from index 3 onward in order; for example, five uris give a two-element
     * array.
     */
    public JSONArray getAttachmentsIntsArray(){
        JSONArray finishedPoem = new JSONArray();
        for(int i = 3; i < tempUris.size(); i ++){
            finishedPoem.put(this.tempUris.get(i));
        }
        return finishedPoem;
    }

}
