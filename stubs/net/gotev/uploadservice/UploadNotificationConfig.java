/* Stand-in for android-upload-service (net.gotev.uploadservice): the served 3.3 has other
   callbacks than this app's. Only the members the app calls; written from the app's calls.
   Asks for a status-bar notification that follows the upload; holds its texts. */
package net.gotev.uploadservice;

import java.io.Serializable;

public class UploadNotificationConfig implements Serializable {

    final String title = "上传";
    final String inProgress = "正在上传";
    final String completed = "上传完成";
    final String error = "上传失败";

    public UploadNotificationConfig() {
    }
}
