package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 曲谱：一首曲子的谱页图片和出处。Filled by Gson from the score page's JSON, passed to QupuActivity as
 * the "data" extra, and stored in the qupu table on download (QupuLocal adds the download state).
 */
public class QupuBean implements Parcelable {

    /** 曲谱id, also the _id of its row in the qupu table */
    private int id;
    /** 曲名 */
    private String name;
    /** 作曲 */
    private String composition;
    /** 作词 */
    private String lyrics;
    /** 演唱 */
    private String singer;
    /** 来源 */
    private String origin;
    /** 来源地址 */
    private String origin_url;
    /** 谱页文件类型 */
    private String pu_file_type;
    /** 谱页图片地址，一页一个 */
    private String[] pu_files;
    /** 分享地址；为空时不显示分享按钮 */
    private String shareUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComposition() {
        return composition;
    }

    public void setComposition(String composition) {
        this.composition = composition;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getOrigin_url() {
        return origin_url;
    }

    public String getPu_file_type() {
        return pu_file_type;
    }

    /**
     * Never null: a bean without pages answers an empty array.
     */
    public String[] getPu_files() {
        return pu_files == null ? new String[0] : pu_files;
    }

    public void setPu_files(String[] pu_files) {
        this.pu_files = pu_files;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public QupuBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * QupuLocal appends its own fields after these, so the order here is fixed.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.composition);
        dest.writeString(this.lyrics);
        dest.writeString(this.singer);
        dest.writeString(this.origin);
        dest.writeString(this.origin_url);
        dest.writeString(this.pu_file_type);
        dest.writeStringArray(this.pu_files);
        dest.writeString(this.shareUrl);
    }

    protected QupuBean(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.composition = in.readString();
        this.lyrics = in.readString();
        this.singer = in.readString();
        this.origin = in.readString();
        this.origin_url = in.readString();
        this.pu_file_type = in.readString();
        this.pu_files = in.createStringArray();
        this.shareUrl = in.readString();
    }

    public static final Parcelable.Creator<QupuBean> CREATOR = new Parcelable.Creator<QupuBean>() {
        @Override
        public QupuBean createFromParcel(Parcel source) {
            return new QupuBean(source);
        }

        @Override
        public QupuBean[] newArray(int size) {
            return new QupuBean[size];
        }
    };
}
