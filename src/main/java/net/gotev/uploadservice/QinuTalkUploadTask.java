/*
 * Uploads the request's files through the Qiniu upload manager, counting length in files like the
 * other Qinu tasks. Nothing is saved afterwards: saveProfile reports success to the listener at
 * once with null arguments.
 */
package net.gotev.uploadservice;

import com.jalritec.robospice.RoboSpiceInterface;
import com.qiniu.android.storage.UploadManager;

public class QinuTalkUploadTask extends QinuUploadTask {


    @Override
    protected void saveProfile(RoboSpiceInterface listener) {
        listener.onRequestSuccess(null, null, null);
    }

    @Override
    protected long getBodyLength() {
        return params.getFiles().size();
    }

    @Override
    protected void writeBody(UploadManager outputStream) {
        uploadFile((int) uploadedBodyBytes);
    }


}
