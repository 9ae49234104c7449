/*
 * Drives the screen for a single score: it pushes the pages, title, share availability and
 * download state to the activity, and it handles sharing, saving a page image and downloading.
 * Download state is read from the provider on a background task, and an id still held by the
 * download util counts as downloading. download() inserts the score row if it is absent, then
 * starts a download for a new or not-yet-downloaded row with this presenter as listener, and the
 * callbacks ignore ids other than the shown score's. The presenter is Parcelable and carries the
 * bean, qid and grid flag but not the activity, so setBaseActivity is needed again after restoring
 * and before parseData.
 */
package com.jalritec.ychmusic.presenter;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.dao.PFQupu;
import com.jalritec.model.QupuBean;
import com.jalritec.model.QupuLocal;
import com.jalritec.util.BitmapUtils;
import com.jalritec.util.PFQupuDownloadUtil;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.IBaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.soupu.IQupuActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Date;

public class QupuPresenter extends BasePresenter implements Parcelable, PFQupuDownloadUtil.QupuDownloadListener{

    private static final String TAG = "QupuPresenter";
    /**
     * The score being shown; setData must be called before parseData, download or any callback,
     * since they all dereference it.
     */
    private QupuBean data;
    private String qid;
    /**
     * Stored as 1 for grid and 0 otherwise, and written with writeInt in the parcel.
     */
    private int isGrid;
    private IQupuActivity qupuActivity;
    /**
     * Created on the first share and reused for later shares.
     */
    private PFShare mShare;

    /**
     * The pages and layout flag are pushed first, then the title; the download state arrives later
     * from a background task.
     */
    public void parseData(){
        qupuActivity.freshData(data.getPu_files(), isGrid());
        qupuActivity.setTitle(data.getName());
        freshDownloadState();
        freshShareAble();
    }

    private void freshDownloadState(){
        new FreshDownloadStateTask().execute();
    }

    private void freshShareAble(){
        // Sharing is enabled only when the bean has a non-empty share URL.
        qupuActivity.setShareAble(!TextUtils.isEmpty(data.getShareUrl()));
    }

    public void shareUrl(BaseActivity activity){
        if (mShare == null) {
            mShare = new PFShare(activity);
        }
        if (!TextUtils.isEmpty(data.getShareUrl())) {
            mShare.shareLinkUrl(data.getShareUrl());
        }
    }

    public void setGrid(boolean isGrid){
        if(isGrid)
            this.isGrid = 1;
        else
            this.isGrid = 0;
        // Re-running parseData redraws the pages in the new layout and also re-queries the
        // download state.
        parseData();
    }

    public void download(Context context){
        new DownloadTask().execute();
    }

    /**
     * Copies a page to the pictures folder: a downloaded page from its file:// copy, a network page
     * from the image loader's disc cache, where QupuPageAdapter put it.
     */
    public void doSave(BaseActivity activity, String url){
        File src = url.startsWith("file://") ? new File(Uri.parse(url).getPath()) : ImageLoader.getInstance().getDiscCache().get(url);
        // The current time in milliseconds in the file name keeps repeated saves of the same page
        // from overwriting each other.
        File dest = new File(BitmapUtils.getPictureDir(activity), "IMG_YYPaPa_" + System.currentTimeMillis() + ".jpg");
        if(BitmapUtils.copyFile(src, dest)){
            // The media scanner broadcast makes the new file visible to gallery apps.
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));
            activity.showCustomToast("图片已保存到 " + dest.getAbsolutePath());
        }else{
            activity.showCustomToast("保存失败，请稍后重试");
        }
    }

    /**
     * Reads the stored download flag for the shown score off the UI thread and hands it to the
     * activity.
     */
    private class FreshDownloadStateTask extends AsyncTask<Void, Void, Integer>{

        @Override
        protected Integer doInBackground(Void... params) {

            String projection[] = { "_id", "is_downloaded" };
            String selection = "_id=" + data.getId();
            Cursor cursor = MusicApplication.shareInstance().getContentResolver().query(PFQupu.Qupu.CONTENT_URI, projection, selection, null, "_id");
            // If the score has no local row, the state stays 0.
            int state = 0;
            int id = 0;
            if(cursor != null && cursor.moveToNext()) {
                id = cursor.getInt(0);
                state = cursor.getInt(1);
                cursor.close();
                // A queued download overrides the stored flag.
                if(PFQupuDownloadUtil.containQupuId(id)){
                    state = QupuLocal.DOWNLOADSTATE_DOWNLOADING;
                }
            }else if(cursor != null){
                cursor.close();
            }
            return state;
        }

        @Override
        protected void onPostExecute(Integer state) {
            super.onPostExecute(state);
            qupuActivity.setDownloadedState(state);
        }
    }

    /**
     * Ensures the score has a local row, then returns the id to download, or 0 when no download
     * should start.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Integer>{

        @Override
        protected Integer doInBackground(Void... params) {

            Context context = MusicApplication.shareInstance().getApplicationContext();

            String projection[] = { "_id", "is_downloaded" };
            String selection = "_id=" + data.getId();
            Cursor cursor = context.getContentResolver().query(PFQupu.Qupu.CONTENT_URI, projection, selection, null, "_id");
            int state = 0;
            int id = 0;
            // For an existing row, its stored flag is kept, and the row is not rewritten.
            if(cursor != null && cursor.moveToNext()) {
                id = cursor.getInt(0);
                state = cursor.getInt(1);
                cursor.close();
            }else{
                if(cursor != null){
                    cursor.close();
                }

                ContentValues values = new ContentValues();
                values.put("_id", data.getId());
                values.put("composition", data.getComposition());
                values.put("lyrics", data.getLyrics());
                values.put("name", data.getName());
                values.put("origin", data.getOrigin());
                values.put("origin_url", data.getOrigin_url());
                values.put("pu_file_type", data.getPu_file_type());
                // The creation time drives the newest-first order of the list screen.
                values.put("DATECREATED", new Date().getTime());
                values.put("shareUrl", data.getShareUrl());

                // The pages are joined with ";", so ["a","b"] becomes "a;b", which is the form the
                // list presenter splits apart again.
                StringBuffer pu_files_string_bf = new StringBuffer();
                for(int i=0; i<data.getPu_files().length; i++){
                    pu_files_string_bf.append(data.getPu_files()[i]);
                    if(i<data.getPu_files().length-1) {
                        pu_files_string_bf.append(";");
                    }
                }
                values.put("pu_files", pu_files_string_bf.toString());
                values.put("singer", data.getSinger());
                values.put("USER_ID", AccountInfoManager.sharedManager().loginUserId());

                // 0 marks the row as not yet downloaded, which is why a fresh insert always leads
                // to a download below.
                values.put("is_downloaded", 0);
                Uri uri = context.getContentResolver().insert(PFQupu.Qupu.CONTENT_URI, values);
                // parseId takes the numeric last segment of the returned URI as the new row id.
                id = (int) ContentUris.parseId(uri);
            }
            // Traces: an existing row with state 0 returns its id, an existing row with a non-zero
            // state returns 0, and a new row keeps state 0 and returns its new id.
            return state == 0 ? id : 0;
        }

        @Override
        protected void onPostExecute(Integer id) {
            super.onPostExecute(id);
            // Only a positive id starts a download; 0 means the score is already downloaded or in
            // another non-zero state.
            if(id > 0){
                Context context = MusicApplication.shareInstance().getApplicationContext();
                PFQupuDownloadUtil.downloadQupu(context, id, data.getPu_files(), QupuPresenter.this);
                qupuActivity.showCustomToast(context.getString(R.string.qupu_download_started));
            }
        }
    }

    public boolean isGrid() {
        return isGrid == 0 ? false : true;
    }

    @Override
    public void setBaseActivity(IBaseActivity baseActivity) {
        super.setBaseActivity(baseActivity);
        qupuActivity = (IQupuActivity) baseActivity;
    }

    public void setData(QupuBean data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order data, qid, isGrid, and the Parcel constructor reads them
        // back in that same order.
        dest.writeParcelable(this.data, 0);
        dest.writeString(this.qid);
        dest.writeInt(this.isGrid);
    }

    public QupuPresenter() {
    }

    protected QupuPresenter(Parcel in) {
        this.data = in.readParcelable(QupuBean.class.getClassLoader());
        this.qid = in.readString();
        this.isGrid = in.readInt();
    }

    public static final Parcelable.Creator<QupuPresenter> CREATOR = new Parcelable.Creator<QupuPresenter>() {
        public QupuPresenter createFromParcel(Parcel source) {
            return new QupuPresenter(source);
        }

        public QupuPresenter[] newArray(int size) {
            return new QupuPresenter[size];
        }
    };

    @Override
    public void onDownloadSuccess(int id) {
        // Callbacks for other scores' ids are ignored, so only the shown score updates the screen.
        if(id == data.getId()) {
            Log.i(TAG, "success");
            qupuActivity.showCustomToast("曲谱" + data.getName() + "已完成下载");
            qupuActivity.setDownloadedState(QupuLocal.DOWNLOADSTATE_DOWNLOADED);
        }
    }

    @Override
    public void onDownloadFailed(int id) {
        if(id == data.getId()) {
            Log.i(TAG, "failed");
            qupuActivity.showCustomToast("曲谱下载失败，请稍后重试");
            qupuActivity.setDownloadedState(QupuLocal.DOWNLOADSTATE_FAILED);
        }
    }

    @Override
    public void onDownloadProgress(int id, float value) {
        // Progress only marks the state as downloading; the value itself is only logged.
        if(id == data.getId()) {
            Log.i(TAG, "progress: " + value);
            qupuActivity.setDownloadedState(QupuLocal.DOWNLOADSTATE_DOWNLOADING);
        }
    }
}
