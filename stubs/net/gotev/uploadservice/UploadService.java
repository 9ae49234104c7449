/* Stand-in for android-upload-service (net.gotev.uploadservice): the served 3.3 has other
   callbacks than this app's. Written from the app's calls. The service that runs each upload
   task on its own thread and stops when none is left; a task still running when it is
   destroyed is cancelled. Declare it in the manifest. */
package net.gotev.uploadservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class UploadService extends Service {

    static final String EXTRA_PARAMS = "net.gotev.uploadservice.params";
    static final String TAG = "UploadService";

    private final Map<String, UploadTask> tasks = new HashMap<String, UploadTask>();

    static String getActionBroadcast(Context context) {
        return context.getPackageName() + ".uploadservice.broadcast.status";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UploadTaskParameters params = intent == null ? null
                : (UploadTaskParameters) intent.getSerializableExtra(EXTRA_PARAMS);
        if (params == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        synchronized (tasks) {
            if (tasks.containsKey(params.id)) {
                Log.w(TAG, "Upload " + params.id + " is already running");
                return START_NOT_STICKY;
            }
        }
        UploadTask task;
        try {
            task = (UploadTask) Class.forName(params.taskClass).newInstance();
        } catch (Exception e) {
            Log.e(TAG, "Cannot create the task " + params.taskClass, e);
            stopIfIdle();
            return START_NOT_STICKY;
        }
        task.init(this, params);
        synchronized (tasks) {
            tasks.put(params.id, task);
        }
        new Thread(task, "upload-" + params.id).start();
        return START_NOT_STICKY;
    }

    void taskEnded(String uploadId) {
        synchronized (tasks) {
            tasks.remove(uploadId);
        }
        stopIfIdle();
    }

    private void stopIfIdle() {
        synchronized (tasks) {
            if (tasks.isEmpty()) {
                stopSelf();
            }
        }
    }

    @Override
    public void onDestroy() {
        synchronized (tasks) {
            for (UploadTask task : tasks.values()) {
                task.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
