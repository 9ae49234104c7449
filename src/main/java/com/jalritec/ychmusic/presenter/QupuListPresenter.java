/*
 * Loads the locally stored scores from the content provider, newest first, into a list that the
 * list activity shows, and keeps that list in step with downloads. The position-based actions
 * (reTry, open, cancel, delete) index into the list that loadData publishes, so a load has to
 * finish before they are used. Each row object is held both in the list and in the id-keyed map. A
 * download callback that changes an entry through the map therefore changes the same object the
 * list holds, and the whole list is then pushed to the activity again.
 */
package com.jalritec.ychmusic.presenter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.jalritec.dao.PFQupu;
import com.jalritec.model.QupuLocal;
import com.jalritec.util.PFQupuDownloadUtil;
import com.jalritec.ychmusic.IBaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.soupu.IQupuListActivity;
import com.jalritec.ychmusic.activity3.soupu.QupuActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class QupuListPresenter extends BasePresenter implements PFQupuDownloadUtil.QupuDownloadListener{

    /**
     * The same object as the base activity, cast in setBaseActivity; it receives refreshed lists
     * and toasts.
     */
    private IQupuListActivity qupuListActivity;
    /**
     * Rows in query order; positions coming from the activity index into this list, which each
     * load replaces as a whole.
     */
    private ArrayList<QupuLocal> datas;
    /**
     * The same row objects as datas, keyed by row _id, so download callbacks can find an entry by
     * the id they report.
     */
    private HashMap<Integer, QupuLocal> map;

    @Override
    public void setBaseActivity(IBaseActivity baseActivity) {
        super.setBaseActivity(baseActivity);
        // The cast throws ClassCastException if the activity does not implement IQupuListActivity.
        qupuListActivity = (IQupuListActivity) baseActivity;
    }

    public void loadData(final Context context){
        new AsyncTask<Void, Void, Void>(){
            private ArrayList<QupuLocal> newDatas;
            private HashMap<Integer, QupuLocal> newMap;

            @Override
            protected Void doInBackground(Void... params) {
                // Both collections are rebuilt on the background thread. onPostExecute then
                // publishes them and hands the new list to the activity, and later download
                // callbacks look up entries in map by row _id.
                newDatas = new ArrayList<>();
                newMap = new HashMap<>();
                // DATECREATED is stamped with the current time when QupuPresenter inserts a row,
                // so the most recently added score comes first.
                String sortOrder = "DATECREATED DESC";
                Uri uri = PFQupu.Qupu.CONTENT_URI;
                // The reads below use indexes 0 to 8, so they must stay in the order of this
                // array.
                String projection[] = new String[]{
                        "_id",
                        "name",
                        "composition",
                        "lyrics",
                        "singer",
                        "origin",
                        "pu_files",
                        "is_downloaded",
                        "shareUrl",
                };
                String selection = null;
                String values[] = null;
                Cursor cursor = context.getContentResolver().query(uri, projection, selection, values, sortOrder);

                if(cursor != null){
                    while (cursor.moveToNext()) {

                        QupuLocal qupuLocal = new QupuLocal();

                        qupuLocal.setId(cursor.getInt(0));
                        qupuLocal.setName(cursor.getString(1));
                        qupuLocal.setComposition(cursor.getString(2));
                        qupuLocal.setLyrics(cursor.getString(3));
                        qupuLocal.setSinger(cursor.getString(4));
                        qupuLocal.setOrigin(cursor.getString(5));
                        // Pages are stored as one string joined with ";", so "a.jpg;b.jpg" splits
                        // back into two page entries.
                        qupuLocal.setPu_files(cursor.getString(6).split(";"));
                        qupuLocal.setDownloadState(cursor.getInt(7));
                        qupuLocal.setShareUrl(cursor.getString(8));

                        // The stored flag records only finished downloads, so a row whose id is
                        // still held by the download util is shown as downloading.
                        if(qupuLocal.getDownloadState() != QupuLocal.DOWNLOADSTATE_DOWNLOADED && PFQupuDownloadUtil.containQupuId(qupuLocal.getId())){
                            qupuLocal.setDownloadState(QupuLocal.DOWNLOADSTATE_DOWNLOADING);
                        }

                        newMap.put(qupuLocal.getId(), qupuLocal);
                        newDatas.add(qupuLocal);
                    }
                    cursor.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Both fields are replaced together on the UI thread, and only after the
                // background pass has finished.
                datas = newDatas;
                map = newMap;
                qupuListActivity.onFreshData(datas);
            }
        }.execute();
    }

    public void reTry(Context context, int position){
        QupuLocal qupuLocal = datas.get(position);
        // Passing this presenter as listener means the progress, success and failure callbacks
        // below update this row.
        PFQupuDownloadUtil.downloadQupu(context, qupuLocal.getId(), qupuLocal.getPu_files(), QupuListPresenter.this);
        qupuListActivity.showCustomToast(context.getString(R.string.qupu_download_started));
    }

    public void open(Context context, int position){
        QupuLocal qupuLocal = datas.get(position);
        Intent intent = QupuActivity.getIntent(context, qupuLocal);
        context.startActivity(intent);
    }

    public void cancel(int position){
        // Only ids the download util currently holds are cancelled; for any other id nothing
        // happens.
        if(PFQupuDownloadUtil.containQupuId(datas.get(position).getId())){
            PFQupuDownloadUtil.cancelQupuId(datas.get(position).getId());
        }
    }

    public void delete(Context context, int position){
        // Any pending download for the row is cancelled before the row itself is removed.
        if(PFQupuDownloadUtil.containQupuId(datas.get(position).getId())){
            PFQupuDownloadUtil.cancelQupuId(datas.get(position).getId());
        }
        context.getContentResolver().delete(PFQupu.Qupu.CONTENT_URI, "_id=" + datas.get(position).getId(), null);
        // Reloading rebuilds datas, so positions match the table again after the removal.
        loadData(context);
    }

    public ArrayList<QupuLocal> getDatas() {
        return datas;
    }

    @Override
    public void onDownloadSuccess(int id) {
        // The map holds the same object as datas, so the state change shows in the list pushed on
        // the next line.
        QupuLocal qupuLocal = map.get(id);
        qupuLocal.setDownloadState(QupuLocal.DOWNLOADSTATE_DOWNLOADED);
        qupuListActivity.onFreshData(datas);
        qupuListActivity.showCustomToast("曲谱" + qupuLocal.getName() + "已完成下载");
    }

    @Override
    public void onDownloadFailed(int id) {
        QupuLocal qupuLocal = map.get(id);
        qupuLocal.setDownloadState(QupuLocal.DOWNLOADSTATE_FAILED);
        qupuListActivity.onFreshData(datas);
        qupuListActivity.showCustomToast("曲谱" + qupuLocal.getName() + "下载失败");
    }

    @Override
    public void onDownloadProgress(int id, float value) {
        QupuLocal qupuLocal = map.get(id);
        qupuLocal.setDownloadState(QupuLocal.DOWNLOADSTATE_DOWNLOADING);
        // The value is multiplied by 100, so 0.42 becomes 42.
        qupuLocal.setProgress(value * 100);
        qupuListActivity.onFreshData(datas);
    }
}
