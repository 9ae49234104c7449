/*
 * Configures an upload request whose work is done by QinuVideoUploadTask, the class returned by
 * getTaskClass.
 */
package net.gotev.uploadservice;

import android.content.Context;

public class QinuVideoUploadRequest extends QinuUploadRequest {

    public QinuVideoUploadRequest(Context context, String serverUrl) {
        super(context, serverUrl);
    }

    @Override
    protected Class getTaskClass() {
        return QinuVideoUploadTask.class;
    }

}
