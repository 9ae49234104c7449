/*
 * Downloads the files of a score in the background, running at most two scores at a time. A static
 * map links each running AsyncTask to its score id. Progress, success and failure go to one static
 * listener, whichever was set last. When a task finishes, the content provider row for the score
 * is updated with is_downloaded set to 1 or 0. The map entry is removed when a task finishes or is
 * cancelled, so that score can be downloaded again.
 */
package com.jalritec.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.jalritec.dao.PFQupu;
import com.jalritec.player.PTTJDownLoadUtil;
import com.jalritec.ychmusic.MusicApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PFQupuDownloadUtil {

    private static ExecutorService TWO_TASK_EXECUTOR = Executors.newFixedThreadPool(2);

    // 下载任务 -> 曲谱 id
    private static HashMap<DownloadTask, Integer> taskList = new HashMap<>();

    /**
     * The listener is shared by every task, so a later downloadQupu or setListener redirects
     * callbacks for downloads already running.
     */
    private static QupuDownloadListener listener;

    public static boolean containQupuId(int qupuId) {
        // containsValue scans every map entry.
        return taskList.containsValue(qupuId);
    }

    public static void cancelQupuId(int qupuId) {
        if (containQupuId(qupuId)) {
            for (Map.Entry entry : taskList.entrySet()) {
                // cancel(true) may interrupt the running download. A cancelled task then gets
                // onCancelled instead of onPostExecute, so the listener and the database are not
                // told.
                if (((Integer) entry.getValue()) == qupuId) {
                    ((DownloadTask) entry.getKey()).cancel(true);
                    break;
                }
            }
        }
    }

    public static void downloadQupu(Context context, int qupuId, String[] urls, QupuDownloadListener l) {
        // A request for a score that is already downloading is ignored, and its listener is not
        // installed.
        if (!taskList.containsValue(qupuId)) {
            DownloadTask task = new DownloadTask(context);
            // The task is mapped before it starts, so onProgressUpdate can look up its score id.
            taskList.put(task, qupuId);

            listener = l;
            task.executeOnExecutor(TWO_TASK_EXECUTOR, urls);
            if (listener != null) {
                // The listener hears 0 at once, before any file has finished.
                listener.onDownloadProgress(qupuId, 0.f);
            }
        }
    }

    public static void pause() {
    }

    public static void setListener(QupuDownloadListener listener) {
        PFQupuDownloadUtil.listener = listener;
    }

    public static class DownloadTask extends AsyncTask<String, Float, Boolean> {

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            if (listener != null) {
                listener.onDownloadProgress(taskList.get(this), values[0]);
            }
        }

        private PTTJDownLoadUtil downLoadUtil;

        private int index;

        public DownloadTask(Context context) {
            super();
            downLoadUtil = new PTTJDownLoadUtil(context);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Each URL is saved under its MD5 name, one after another. The first failure stops the
            // loop and returns false.
            while (index < params.length) {
                boolean flag = downLoadUtil.downFiletoDecive(params[index], PTTJDownLoadUtil.MD5Encode(params[index]));
                if (!flag) {
                    return false;
                }
                ++index;
                // With 4 URLs, progress goes 0.25, 0.5, 0.75, 1.0. An empty array returns true
                // with no progress reports.
                publishProgress(index * 1.f / params.length);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            ContentValues values = new ContentValues();
            values.put("is_downloaded", aBoolean ? 1 : 0);
            // The selection is built from the score id, for example "_id=12".
            MusicApplication.shareInstance().getContentResolver().update(PFQupu.Qupu.CONTENT_URI, values, "_id=" + taskList.get(this), null);
            if (listener != null) {
                if (aBoolean) {
                    listener.onDownloadSuccess(taskList.get(this));
                } else {
                    listener.onDownloadFailed(taskList.get(this));
                }
            }

            // The entry is removed only after the listener calls, so containQupuId still returns
            // true while those callbacks run.
            taskList.remove(this);
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
            taskList.remove(this);
        }
    }

    public interface QupuDownloadListener {
        void onDownloadFailed(int qupuId);
        void onDownloadSuccess(int qupuId);
        void onDownloadProgress(int qupuId, float percent);
    }
}
