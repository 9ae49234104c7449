/*
 * Holds a teacher profile, mostly as strings with coordinates as floats, and can travel through an
 * Android Parcel. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order, and CREATOR uses that constructor to rebuild instances. The avatar bitmap lives only in
 * memory. isVip combines the super_vip flag with a comparison of vip_expire against
 * PFSystemTime.sysTimeInterval().
 */
package com.jalritec.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jalritec.common.PFSystemTime;

public class TeacherBean implements Parcelable {

    public String teach_tags;
    public String phone;
    public String school;
    public String q_enable;
    public String q_purchased;
    public String album_enable;
    public String album_num;
    public String star;
    public String service;
    public String price_min;
    public String price_max;
    public String user_id;
    public float longitude;
    public float latitude;
    public String address;
    public String nickname;
    public String gender;
    public String portrait;
    public String description;

    public String super_vip;
    public String vip_expire;
    /**
     * Not written to the parcel, so an instance rebuilt through CREATOR has a null avatar until
     * setAvatar is called.
     */
    private Bitmap avatar;

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    /**
     * 是否是超级会员
     */
    public boolean isSuperVip() {
        // Calling equalsIgnoreCase on the literal means a null super_vip gives false instead of
        // throwing.
        return "1".equalsIgnoreCase(super_vip);
    }

    /**
     * (超级会员或者老师有效期)
     */
    public boolean isVip() {
        //计算当前 vip 是不是有效
        float currentTime = 0;
        currentTime += PFSystemTime.sysTimeInterval();
        // This parse runs before the isSuperVip check, so a null vip_expire throws
        // NullPointerException and a non-numeric one throws NumberFormatException, even for super
        // VIPs.
        float vip_inval = Float.parseFloat(vip_expire);
        Log.i("timestarp","time:"+currentTime);
        // Valid when the user is a super VIP or the expiry is strictly later than the current
        // value; an equal value counts as expired.
        return isSuperVip() || vip_inval > currentTime;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the wire format: 19 strings with the two floats after user_id. The
        // constructor below must read in exactly this sequence, or values land in the wrong
        // fields.
        dest.writeString(this.teach_tags);
        dest.writeString(this.phone);
        dest.writeString(this.school);
        dest.writeString(this.q_enable);
        dest.writeString(this.q_purchased);
        dest.writeString(this.album_enable);
        dest.writeString(this.album_num);
        dest.writeString(this.star);
        dest.writeString(this.service);
        dest.writeString(this.price_min);
        dest.writeString(this.price_max);
        dest.writeString(this.user_id);
        dest.writeFloat(this.longitude);
        dest.writeFloat(this.latitude);
        dest.writeString(this.address);
        dest.writeString(this.nickname);
        dest.writeString(this.gender);
        dest.writeString(this.portrait);
        dest.writeString(this.description);
        dest.writeString(this.super_vip);
        dest.writeString(this.vip_expire);
    }

    public TeacherBean() {
    }

    /**
     * Mirrors writeToParcel field by field. Adding a field means adding it at the same position in
     * both places.
     */
    protected TeacherBean(Parcel in) {
        this.teach_tags = in.readString();
        this.phone = in.readString();
        this.school = in.readString();
        this.q_enable = in.readString();
        this.q_purchased = in.readString();
        this.album_enable = in.readString();
        this.album_num = in.readString();
        this.star = in.readString();
        this.service = in.readString();
        this.price_min = in.readString();
        this.price_max = in.readString();
        this.user_id = in.readString();
        this.longitude = in.readFloat();
        this.latitude = in.readFloat();
        this.address = in.readString();
        this.nickname = in.readString();
        this.gender = in.readString();
        this.portrait = in.readString();
        this.description = in.readString();
        this.super_vip = in.readString();
        this.vip_expire = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name to unparcel TeacherBean instances and
     * arrays.
     */
    public static final Parcelable.Creator<TeacherBean> CREATOR = new Parcelable.Creator<TeacherBean>() {
        @Override
        public TeacherBean createFromParcel(Parcel source) {
            return new TeacherBean(source);
        }

        @Override
        public TeacherBean[] newArray(int size) {
            return new TeacherBean[size];
        }
    };
}
