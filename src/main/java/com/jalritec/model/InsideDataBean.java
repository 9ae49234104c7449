/*
 * Holds the summary of content a post points to (title, prefix, description, link, image and media
 * details) and can be cloned and parcelled.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 来自那个专辑的，内容
 */
public class InsideDataBean implements Parcelable, Cloneable {

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // A shallow copy is enough here because every field is an immutable String.
        return super.clone();
    }

    public String title;
    /** 难度描述标签 */
    public String title_prefix;
    public String description;
    public String link;
    public String create_time;
    public String img_url;
    public String media_icon;
    public String media_duration;

    public InsideDataBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // title_prefix is written before title, unlike the declaration order; the Parcel
        // constructor reads in this same order, and both must change together.
        dest.writeString(this.title_prefix);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.img_url);
        dest.writeString(this.media_icon);
        dest.writeString(this.media_duration);
        dest.writeString(this.link);
        dest.writeString(this.create_time);
    }

    protected InsideDataBean(Parcel in) {
        this.title_prefix = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.img_url = in.readString();
        this.media_icon = in.readString();
        this.media_duration = in.readString();
        this.link = in.readString();
        this.create_time = in.readString();
    }

    /**
     * Rebuilds beans from a parcel through the protected constructor; newArray only sizes an array
     * of nulls.
     */
    public static final Parcelable.Creator<InsideDataBean> CREATOR = new Parcelable.Creator<InsideDataBean>() {
        @Override
        public InsideDataBean createFromParcel(Parcel source) {
            return new InsideDataBean(source);
        }

        @Override
        public InsideDataBean[] newArray(int size) {
            return new InsideDataBean[size];
        }
    };
}
