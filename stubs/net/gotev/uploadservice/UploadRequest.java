/* Stand-in for android-upload-service (net.gotev.uploadservice): the served 3.3 has other
   callbacks than this app's. Only the members the app calls; written from the app's calls.
   Collects files and parameters, then startUpload() hands them to UploadService, which runs the
   task class the subclass names. */
package net.gotev.uploadservice;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class UploadRequest {

    protected final Context context;
    protected final UploadTaskParameters params = new UploadTaskParameters();

    public UploadRequest(Context context, String uploadId, String serverUrl) {
        if (uploadId == null || uploadId.length() == 0) {
            throw new IllegalArgumentException("An upload id is needed");
        }
        this.context = context;
        params.id = uploadId;
        params.serverUrl = serverUrl;
    }

    /** The UploadTask subclass that does this request's work. */
    protected abstract Class getTaskClass();

    public UploadRequest addParameter(String name, String value) {
        params.addParameter(name, value);
        return this;
    }

    public UploadRequest addFileToUpload(String path, String parameterName, String fileName,
                                         String contentType) throws FileNotFoundException {
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("No file at " + path);
        }
        params.getFiles().add(new UploadFile(path, parameterName, fileName, contentType));
        return this;
    }

    public UploadRequest setNotificationConfig(UploadNotificationConfig config) {
        params.notificationConfig = config;
        return this;
    }

    public UploadRequest setMaxRetries(int maxRetries) {
        params.maxRetries = Math.max(0, maxRetries);
        return this;
    }

    /** Starts the upload in UploadService and returns its id. */
    public String startUpload() throws MalformedURLException {
        new URL(params.serverUrl);
        params.taskClass = getTaskClass().getName();
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra(UploadService.EXTRA_PARAMS, params);
        context.startService(intent);
        return params.id;
    }
}
