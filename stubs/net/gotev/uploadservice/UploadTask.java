/* Stand-in for android-upload-service (net.gotev.uploadservice): the served 3.3 has other
   callbacks than this app's. Written from the app's calls. Runs one upload on the service's
   thread: upload() is tried again up to maxRetries times when it throws; the subclass reports
   progress, completion or error through the broadcast methods, which UploadServiceBroadcastReceiver
   turns into its callbacks, and an optional notification follows along. */
package net.gotev.uploadservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Runs upload() in a loop on the service's thread and calls it again after an exception, until
 * maxRetries extra attempts are spent. The task ends through end(), which lets only the first
 * completed, error or cancelled report broadcast and remove the task from the service.
 */
public abstract class UploadTask implements Runnable {

    static final String EXTRA_STATUS = "status";
    static final String EXTRA_ID = "id";
    static final String EXTRA_PROGRESS = "progress";
    static final String EXTRA_CODE = "serverResponseCode";
    static final String EXTRA_MESSAGE = "serverResponseMessage";
    static final String EXTRA_ERROR = "errorException";
    static final int STATUS_PROGRESS = 1;
    static final int STATUS_COMPLETED = 2;
    static final int STATUS_ERROR = 3;
    static final int STATUS_CANCELLED = 4;

    protected UploadService service;
    protected UploadTaskParameters params;
    protected volatile boolean shouldContinue = true;
    private boolean ended;

    void init(UploadService service, UploadTaskParameters params) {
        this.service = service;
        this.params = params;
    }

    /** Does the upload; it may end later, through broadcastCompleted or broadcastError. */
    protected abstract void upload() throws Exception;

    @Override
    public final void run() {
        // This stub starts each retry at once, unlike the library, which waits between attempts.
        for (int attempt = 0; ; attempt++) {
            try {
                upload();
                if (!shouldContinue) {
                    broadcastCancelled();
                }
                return;
            } catch (Exception e) {
                if (!shouldContinue) {
                    broadcastCancelled();
                    return;
                }
                Log.w(UploadService.TAG, "Upload " + params.id + " attempt " + (attempt + 1) + " failed", e);
                if (attempt >= params.maxRetries) {
                    broadcastError(e);
                    return;
                }
            }
        }
    }

    void cancel() {
        shouldContinue = false;
    }

    protected void broadcastProgress(long uploaded, long total) {
        int progress = total <= 0 ? 0 : (int) (uploaded * 100 / total);
        Intent intent = statusIntent(STATUS_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS, progress);
        send(intent);
        notifyStatus(params.notificationConfig == null ? null : params.notificationConfig.inProgress, progress, true);
    }

    protected void broadcastCompleted(int serverResponseCode, String serverResponseMessage) {
        if (!end()) {
            return;
        }
        Intent intent = statusIntent(STATUS_COMPLETED);
        intent.putExtra(EXTRA_CODE, serverResponseCode);
        intent.putExtra(EXTRA_MESSAGE, serverResponseMessage);
        send(intent);
        notifyStatus(params.notificationConfig == null ? null : params.notificationConfig.completed, -1, false);
        service.taskEnded(params.id);
    }

    protected void broadcastError(Exception exception) {
        if (!end()) {
            return;
        }
        Intent intent = statusIntent(STATUS_ERROR);
        intent.putExtra(EXTRA_ERROR, exception);
        send(intent);
        notifyStatus(params.notificationConfig == null ? null : params.notificationConfig.error, -1, false);
        service.taskEnded(params.id);
    }

    protected void broadcastCancelled() {
        if (!end()) {
            return;
        }
        send(statusIntent(STATUS_CANCELLED));
        if (params.notificationConfig != null) {
            manager().cancel(params.id.hashCode());
        }
        service.taskEnded(params.id);
    }

    private synchronized boolean end() {
        if (ended) {
            return false;
        }
        ended = true;
        return true;
    }

    private Intent statusIntent(int status) {
        Intent intent = new Intent(UploadService.getActionBroadcast(service));
        intent.setPackage(service.getPackageName());
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_ID, params.id);
        return intent;
    }

    private void send(Intent intent) {
        service.sendBroadcast(intent);
    }

    private NotificationManager manager() {
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void notifyStatus(String text, int progress, boolean ongoing) {
        UploadNotificationConfig config = params.notificationConfig;
        if (config == null) {
            return;
        }
        Notification.Builder builder = new Notification.Builder(service)
                .setSmallIcon(ongoing ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_upload_done)
                .setContentTitle(config.title)
                .setContentText(text)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing);
        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        }
        manager().notify(params.id.hashCode(), builder.build());
    }
}
