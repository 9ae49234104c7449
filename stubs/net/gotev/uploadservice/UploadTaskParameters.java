/* Stand-in for android-upload-service (net.gotev.uploadservice): the served 3.3 has other
   callbacks than this app's. Written from the app's calls. What a request hands to its task in
   the UploadService: id, server URL, retries, files and form parameters; duration and
   getParameterByKey serve the app's Qiniu tasks. */
package net.gotev.uploadservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UploadTaskParameters implements Serializable {

    String id;
    String serverUrl;
    String taskClass;
    int maxRetries;
    int duration;
    UploadNotificationConfig notificationConfig;
    private final ArrayList<UploadFile> files = new ArrayList<UploadFile>();
    private final ArrayList<String[]> parameters = new ArrayList<String[]>();

    public String getId() {
        return id;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public List<UploadFile> getFiles() {
        return files;
    }

    void addParameter(String name, String value) {
        parameters.add(new String[]{name, value});
    }

    /** The value of the last parameter added under key, or null. */
    public String getParameterByKey(String key) {
        for (int i = parameters.size() - 1; i >= 0; i--) {
            if (parameters.get(i)[0].equals(key)) {
                return parameters.get(i)[1];
            }
        }
        return null;
    }

    public int getDuration() {
        return duration;
    }
}
