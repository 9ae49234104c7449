package net.gotev.uploadservice;

import android.content.Context;

import com.eldetia.qiniu.conf.Conf;

import java.io.FileNotFoundException;

/**
 * A request whose files go to Qiniu; the upload id names the local work it belongs to.
 */
public abstract class QinuUploadRequest extends UploadRequest {

    public QinuUploadRequest(Context context, String uploadId) {
        super(context, uploadId, Conf.UP_HOST);
    }

    @Override
    public QinuUploadRequest addParameter(String name, String value) {
        super.addParameter(name, value);
        return this;
    }

    @Override
    public QinuUploadRequest addFileToUpload(String path, String parameterName, String fileName,
                                             String contentType) throws FileNotFoundException {
        super.addFileToUpload(path, parameterName, fileName, contentType);
        return this;
    }

    /** The work's length, which the task posts with it. */
    public QinuUploadRequest addDuration(int duration) {
        params.duration = duration;
        return this;
    }
}
