/*
 * Holds a user's profile, counters, follow state and VIP fields, mostly as strings, plus an
 * optional nested Teacher. Both classes are Parcelable: writeToParcel and the Parcel constructor
 * keep one field order, and the teacher is appended last as a nested parcelable. clone copies the
 * user and gives the copy its own Teacher object. isVip applies the same check as TeacherBean,
 * comparing vip_expire with PFSystemTime.sysTimeInterval().
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jalritec.common.PFSystemTime;

public class UserBean implements Parcelable,Cloneable{

    public String user_id;

    public String id;

    public String nickname;
    /**
     * f 女 m 男
     */
    public String gender;
    /**
     * 标签
     */
    public String tags;
    /**
     * 签名
     */
    public String description;
    /**
     * 头像
     */
    public String portrait;
    /**
     * 生日
     */
    public String birthday;
    /**
     * 老师收费价tea_price_min
     */
    public String call_price;

    /**
     * 老师相册可以传照片tea_album_enable
     */
    public String album;
    public String city;
    /**
     * 提问额度
     */
    public String quantity;
    /**
     * 是否签到
     */
    public String checkin;
    /**
     * 粉丝数
     */
    public String follower_num;
    /**
     * 关注数
     */
    public String follow_num;
    /**
     * 是否关注
     */
    public String followed;
    /**
     * 是否关注推荐
     */
    public String follow_commend;
    /**
     * 是否是老师
     */
    public String is_teacher;

    public String super_vip;
    public String vip_expire;


//    教师信息，若有
    public Teacher teacher;

    /**
     * super.clone copies the fields shallowly. The teacher reference is then replaced by a clone,
     * so changing the copy's teacher leaves the original's teacher untouched. Strings are
     * immutable, so sharing them between the two copies is harmless.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        UserBean tb = (UserBean) super.clone();
        // Skips copying when there is no teacher, so the clone keeps a null teacher.
        if(tb.teacher!=null){
            tb.teacher = (Teacher) tb.teacher.clone();
        }
        return tb;
    }

    /**
     * Static nested class, so it can be built and unparcelled without a UserBean instance.
     */
    public static class Teacher implements Parcelable,Cloneable {
        public String user_id;
        public String portrait;
        /**
         * 擅长标签
         */
        public String teach_tags;
        public String phone;
        public String school;
        /**
         * 自己是否可提问
         */
        public String q_enable;
        /**
         * 是否购买过当前老师
         */
        public String q_purchased;
        /**
         * 星级
         */
        public String star;
        public String service;
        public String price_min;
        public String price_max;
        /**
         * 推荐价
         */
        public String price_commend;

        public String nickname;

        public String gender;

        public String birthday;

        public String description;

        @Override
        protected Object clone() throws CloneNotSupportedException {
            // A shallow copy is enough here because every field is an immutable String.
            return super.clone();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order differs from the declaration order (price_commend goes last, portrait after
            // birthday); the Parcel constructor must follow this sequence.
            dest.writeString(this.user_id);
            dest.writeString(this.teach_tags);
            dest.writeString(this.phone);
            dest.writeString(this.school);
            dest.writeString(this.q_enable);
            dest.writeString(this.q_purchased);
            dest.writeString(this.star);
            dest.writeString(this.service);
            dest.writeString(this.price_min);
            dest.writeString(this.price_max);
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.birthday);
            dest.writeString(this.portrait);
            dest.writeString(this.description);
            dest.writeString(this.price_commend);
        }

        public Teacher() {
        }

        /**
         * Reads the 16 strings in the order writeToParcel wrote them.
         */
        protected Teacher(Parcel in) {
            this.user_id = in.readString();
            this.teach_tags = in.readString();
            this.phone = in.readString();
            this.school = in.readString();
            this.q_enable = in.readString();
            this.q_purchased = in.readString();
            this.star = in.readString();
            this.service = in.readString();
            this.price_min = in.readString();
            this.price_max = in.readString();
            this.nickname = in.readString();
            this.gender = in.readString();
            this.birthday = in.readString();
            this.portrait = in.readString();
            this.description = in.readString();
            this.price_commend = in.readString();
        }

        public static final Parcelable.Creator<Teacher> CREATOR = new Parcelable.Creator<Teacher>() {
            @Override
            public Teacher createFromParcel(Parcel source) {
                return new Teacher(source);
            }

            @Override
            public Teacher[] newArray(int size) {
                return new Teacher[size];
            }
        };
    }

    public boolean isSuperVip(){
           // A null super_vip gives false; any case of "1" gives true.
           return "1".equalsIgnoreCase(super_vip);
    }
    public boolean isVip(){
        //计算当前 vip 是不是有效
        float currentTime = 0;
        currentTime +=PFSystemTime.sysTimeInterval();
        // Parsed before isSuperVip is checked, so a null or non-numeric vip_expire throws, even
        // for super VIPs.
        float vip_inval = Float.parseFloat(vip_expire);
        Log.i("timestarp","time:"+currentTime);

        // An expiry equal to the current value counts as expired; super VIPs pass regardless of
        // expiry.
        return isSuperVip() ||vip_inval>currentTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 20 strings followed by the teacher; the Parcel constructor reads them back in
        // this order.
        dest.writeString(this.user_id);
        dest.writeString(this.id);
        dest.writeString(this.nickname);
        dest.writeString(this.gender);
        dest.writeString(this.tags);
        dest.writeString(this.portrait);
        dest.writeString(this.birthday);
        dest.writeString(this.call_price);
        dest.writeString(this.description);
        dest.writeString(this.super_vip);
        dest.writeString(this.vip_expire);
        dest.writeString(this.quantity);
        dest.writeString(this.checkin);
        dest.writeString(this.is_teacher);
        dest.writeString(this.album);
        dest.writeString(this.city);
        dest.writeString(this.follower_num);
        dest.writeString(this.follow_num);
        dest.writeString(this.followed);
        dest.writeString(this.follow_commend);
        // writeParcelable records the object's class name with its contents, or a null marker when
        // teacher is null, so a user without a teacher round-trips as null.
        dest.writeParcelable(this.teacher, flags);
    }

    public UserBean() {
    }

    protected UserBean(Parcel in) {
        this.user_id = in.readString();
        this.id = in.readString();
        this.nickname = in.readString();
        this.gender = in.readString();
        this.tags = in.readString();
        this.portrait = in.readString();
        this.birthday = in.readString();
        this.call_price = in.readString();
        this.description = in.readString();
        this.super_vip = in.readString();
        this.vip_expire = in.readString();
        this.quantity = in.readString();
        this.checkin = in.readString();
        this.is_teacher = in.readString();
        this.album = in.readString();
        this.city = in.readString();
        this.follower_num = in.readString();
        this.follow_num = in.readString();
        this.followed = in.readString();
        this.follow_commend = in.readString();
        // The class loader lets readParcelable resolve the recorded class name; the null marker
        // comes back as a null teacher.
        this.teacher = in.readParcelable(Teacher.class.getClassLoader());
    }

    /**
     * Android looks up this static CREATOR field by name to unparcel UserBean instances.
     */
    public static final Parcelable.Creator<UserBean> CREATOR = new Parcelable.Creator<UserBean>() {
        @Override
        public UserBean createFromParcel(Parcel source) {
            return new UserBean(source);
        }

        @Override
        public UserBean[] newArray(int size) {
            return new UserBean[size];
        }
    };
}
