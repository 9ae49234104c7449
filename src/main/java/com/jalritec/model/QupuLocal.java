/*
 * Extends QupuBean with a local download state and progress, and parcels them after the fields
 * QupuBean writes.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 对应到我的曲谱
 *
 */
public class QupuLocal extends QupuBean {

    /**
     * Download state values; downloadState is a plain int, so nothing limits it to these three,
     * and being static but not final they can be reassigned.
     */
    public static int DOWNLOADSTATE_DOWNLOADED = 1;
    public static int DOWNLOADSTATE_DOWNLOADING = 2;
    public static int DOWNLOADSTATE_FAILED = 0;
    
    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * 下载状态
     */
    int downloadState;

    /**
     * 下载进度
     */
    float progress;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes its fields first, then state and progress are appended; the Parcel
        // constructor calls super(in) first to keep the same order.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.downloadState);
        dest.writeFloat(this.progress);
    }

    public QupuLocal() {
    }

    protected QupuLocal(Parcel in) {
        super(in);
        this.downloadState = in.readInt();
        this.progress = in.readFloat();
    }

    public static final Creator<QupuLocal> CREATOR = new Creator<QupuLocal>() {
        @Override
        public QupuLocal createFromParcel(Parcel source) {
            return new QupuLocal(source);
        }

        @Override
        public QupuLocal[] newArray(int size) {
            return new QupuLocal[size];
        }
    };
}
