/*
 * Configures an upload request whose work is done by QinuTalkUploadTask, the class returned by
 * getTaskClass.
 */
package net.gotev.uploadservice;

import android.content.Context;

public class QinuTalkUploadRequest extends QinuUploadRequest {

    public QinuTalkUploadRequest(Context context, String serverUrl) {
        super(context, serverUrl);
    }

    @Override
    protected Class getTaskClass() {
        return QinuTalkUploadTask.class;
    }

}
