/*
 * Wraps a feed entry: its author, its topic and its DynamicDataBean post, plus flags for pinning
 * and for being a clone. clone gives a deep copy of the three nested beans and marks only the copy
 * with isClone "1"; both flags are parcelled with the rest.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalritec.ychmusic.activity2.topic.PFTalksActivity;

public class DynamicTopicBean implements Parcelable, Cloneable {
    /**
     * id
     */
    public String id;
    /**
     * 置顶
     */
    public String top_user;
    /**
     * 动态数据来源 转载或动态 A 动态 b转载
     */
    public String origin;
    /**
     * 用户
     */
    public UserBean user;
    /**
     * 话题
     */
    public PFTalksActivity.TopicBean topic;
    /**
     * 动态数据
     */
    public DynamicDataBean data;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Nested beans are cloned one by one after the shallow super.clone, each only when
        // non-null, so editing the copy's user, topic or post leaves the original untouched.
        DynamicTopicBean bean = (DynamicTopicBean) super.clone();

        if (bean.user != null) {
            bean.user = (UserBean) bean.user.clone();
        }
        if (bean.topic != null) {
            bean.topic = (PFTalksActivity.TopicBean) bean.topic.clone();
        }

        if (bean.data != null) {
            bean.data = (DynamicDataBean) bean.data.clone();
        }

        bean.isClone = "1";
        return bean;
    }

    public String isClone;
    public String isTop;

    /**
     * True only when top_user is "1" (case is ignored); null, empty or any other value gives
     * false. The isTop string field is not consulted here.
     */
    public boolean isTop() {
        return !TextUtils.isEmpty(top_user) && top_user.equalsIgnoreCase("1");
    }


    public DynamicTopicBean() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order, matched by the Parcel constructor: three strings, three nested parcelables
        // that may be null, then isClone and isTop, so a clone marker survives a round trip.
        dest.writeString(this.id);
        dest.writeString(this.top_user);
        dest.writeString(this.origin);
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.topic, flags);
        dest.writeParcelable(this.data, flags);
        dest.writeString(this.isClone);
        dest.writeString(this.isTop);
    }

    protected DynamicTopicBean(Parcel in) {
        this.id = in.readString();
        this.top_user = in.readString();
        this.origin = in.readString();
        this.user = in.readParcelable(UserBean.class.getClassLoader());
        this.topic = in.readParcelable(PFTalksActivity.TopicBean.class.getClassLoader());
        this.data = in.readParcelable(DynamicDataBean.class.getClassLoader());
        this.isClone = in.readString();
        this.isTop = in.readString();
    }

    public static final Creator<DynamicTopicBean> CREATOR = new Creator<DynamicTopicBean>() {
        @Override
        public DynamicTopicBean createFromParcel(Parcel source) {
            return new DynamicTopicBean(source);
        }

        @Override
        public DynamicTopicBean[] newArray(int size) {
            return new DynamicTopicBean[size];
        }
    };
}
