/*
 * Configures an upload request whose work is done by QinuAnswerUploadTask, the class returned by
 * getTaskClass.
 */
package net.gotev.uploadservice;

import android.content.Context;

public class QinuAnswerUploadRequest extends QinuUploadRequest {

    public QinuAnswerUploadRequest(Context context, String serverUrl) {
        super(context, serverUrl);
    }

    @Override
    protected Class getTaskClass() {
        return QinuAnswerUploadTask.class;
    }

}
