/* Stand-in for android-upload-service (net.gotev.uploadservice): the served 3.3 has other
   callbacks than this app's. Only the members the app calls; written from the app's calls.
   Receives the upload tasks' status broadcasts and calls onProgress, onCompleted, onError or
   onCancelled; override the ones needed. */
package net.gotev.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Registers itself for the status action built from the app's package name. Each matching
 * broadcast goes, by its status extra, to one of four callbacks that do nothing unless overridden;
 * another action or an unknown status is ignored.
 */
public class UploadServiceBroadcastReceiver extends BroadcastReceiver {

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(UploadService.getActionBroadcast(context));
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !UploadService.getActionBroadcast(context).equals(intent.getAction())) {
            return;
        }
        String uploadId = intent.getStringExtra(UploadTask.EXTRA_ID);
        switch (intent.getIntExtra(UploadTask.EXTRA_STATUS, 0)) {
            case UploadTask.STATUS_PROGRESS:
                onProgress(uploadId, intent.getIntExtra(UploadTask.EXTRA_PROGRESS, 0));
                break;
            case UploadTask.STATUS_COMPLETED:
                onCompleted(uploadId, intent.getIntExtra(UploadTask.EXTRA_CODE, 0),
                        intent.getStringExtra(UploadTask.EXTRA_MESSAGE));
                break;
            case UploadTask.STATUS_ERROR:
                onError(uploadId, (Exception) intent.getSerializableExtra(UploadTask.EXTRA_ERROR));
                break;
            case UploadTask.STATUS_CANCELLED:
                onCancelled(uploadId);
                break;
            default:
                break;
        }
    }

    public void onProgress(String uploadId, int progress) {
    }

    public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
    }

    public void onError(String uploadId, Exception exception) {
    }

    public void onCancelled(String uploadId) {
    }
}
