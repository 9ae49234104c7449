/* Stand-in for android-upload-service (net.gotev.uploadservice): the served 3.3 has other
   callbacks than this app's. Written from the app's calls. One file of a request: its path,
   form field name, file name and content type. */
package net.gotev.uploadservice;

import java.io.File;
import java.io.Serializable;

public class UploadFile implements Serializable {

    private final String path;
    private final String paramName;
    private final String fileName;
    private final String contentType;

    UploadFile(String path, String paramName, String fileName, String contentType) {
        this.path = path;
        this.paramName = paramName;
        this.fileName = fileName != null ? fileName : new File(path).getName();
        this.contentType = contentType;
    }

    public String getPath() {
        return path;
    }

    public String getParamName() {
        return paramName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }
}
