/*
 * Describes one piece of music or video with its counters, prices, media urls, sharing flags and
 * author, and can be passed between Android components as a Parcelable. The nested User carries
 * the author with an optional TeacherBean, parcelled inside the music. Counters and ids default to
 * 0 and a few strings to empty, so an unset bean reads as zero rather than null for those fields.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MusicBean implements Parcelable {

    /**
     * Ints such as audio, video, img and cover default to 0 and are parcelled with writeInt, so
     * they never come back null.
     */
    public int id = 0;
    public int user_id = 0;
    public int visitor = 0;
    public String title;
    public int audio = 0;
    public int video = 0;
    public int digital_audio = 0;
    public int img = 0;
    public int img_width = 0;
    public int img_height = 0;
    public int purchase_num = 0;
    public int comment_num = 0;
    public int like_num = 0;
    public int hot_num = 0;
    public int view_num = 0;
    public int play_num = 0;
    public int cover = 0;
    public int price = 0;
    public String price_rmb = "";
    public String tags = "";
    public String vip_discount;
    public String vip_free;
    public String create_time = "";
    public String visitor_like = null;
    public String stave_type = null;

    /** 缩略图 */
    public String img_url;
    /** 封面 */
    public String cover_url;
    /* 音频url */
    public String a_normal;
    public String v_normal;
    public String v_m3u8;
    public User user;

    public String purchased;
    public String album_id;
    public String app_id;
    public String duration;
    public String share_link;

    public String imgs;
    public boolean share_auto;
    public boolean reward_auto;

    public MusicBean() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order differs from declaration order in places: imgs follows img, v_m3u8 comes
        // before v_normal, and a_normal comes after purchased. The Parcel constructor reads in
        // exactly this order, so a new field has to be added at the same spot in both.
        dest.writeInt(this.id);
        dest.writeInt(this.user_id);
        dest.writeInt(this.visitor);
        dest.writeString(this.title);
        dest.writeInt(this.audio);
        dest.writeInt(this.video);
        dest.writeInt(this.digital_audio);
        dest.writeInt(this.img);
        dest.writeString(this.imgs);
        dest.writeInt(this.img_width);
        dest.writeInt(this.img_height);
        dest.writeInt(this.purchase_num);
        dest.writeInt(this.comment_num);
        dest.writeInt(this.like_num);
        dest.writeInt(this.hot_num);
        dest.writeInt(this.view_num);
        dest.writeInt(this.play_num);
        dest.writeInt(this.cover);
        dest.writeInt(this.price);
        dest.writeString(this.price_rmb);
        dest.writeString(this.tags);
        dest.writeString(this.create_time);
        dest.writeString(this.visitor_like);
        dest.writeString(this.stave_type);
        dest.writeString(this.img_url);
        dest.writeString(this.cover_url);
        dest.writeString(this.v_m3u8);
        dest.writeString(this.v_normal);
        // A null user is written as a null marker and read back as null.
        dest.writeParcelable(this.user, flags);
        dest.writeString(this.purchased);
        dest.writeString(this.a_normal);
        dest.writeString(this.album_id);
        dest.writeString(this.app_id);
        dest.writeString(this.duration);
        dest.writeString(this.share_link);
        // Booleans go out as a single byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte(share_auto ? (byte) 1 : (byte) 0);
        dest.writeByte(reward_auto ? (byte) 1 : (byte) 0);
    }

    /**
     * Every value read here replaces the field default, so a string written as null comes back
     * null even where the initializer gives an empty string.
     */
    protected MusicBean(Parcel in) {
        this.id = in.readInt();
        this.user_id = in.readInt();
        this.visitor = in.readInt();
        this.title = in.readString();
        this.audio = in.readInt();
        this.video = in.readInt();
        this.digital_audio = in.readInt();
        this.img = in.readInt();
        this.imgs = in.readString();
        this.img_width = in.readInt();
        this.img_height = in.readInt();
        this.purchase_num = in.readInt();
        this.comment_num = in.readInt();
        this.like_num = in.readInt();
        this.hot_num = in.readInt();
        this.view_num = in.readInt();
        this.play_num = in.readInt();
        this.cover = in.readInt();
        this.price = in.readInt();
        this.price_rmb = in.readString();
        this.tags = in.readString();
        this.create_time = in.readString();
        this.visitor_like = in.readString();
        this.stave_type = in.readString();
        this.img_url = in.readString();
        this.cover_url = in.readString();
        this.v_m3u8 = in.readString();
        this.v_normal = in.readString();
        this.user = in.readParcelable(User.class.getClassLoader());
        this.purchased = in.readString();
        this.a_normal = in.readString();
        this.album_id = in.readString();
        this.app_id = in.readString();
        this.duration = in.readString();
        this.share_link = in.readString();
        this.share_auto = in.readByte() != 0;
        this.reward_auto = in.readByte() != 0;
    }

    /**
     * Entry point Android uses to rebuild MusicBean objects and arrays from a parcel.
     */
    public static final Parcelable.Creator<MusicBean> CREATOR = new Parcelable.Creator<MusicBean>() {
        @Override
        public MusicBean createFromParcel(Parcel source) {
            return new MusicBean(source);
        }

        @Override
        public MusicBean[] newArray(int size) {
            return new MusicBean[size];
        }
    };

    /**
     * Author of a music item; static, so it can be created and parcelled on its own without an
     * enclosing MusicBean instance.
     */
    public static class User implements Parcelable {
        public String nickname = "";
        public int gender = 0;
        public int portrait = 0;
        public String reward_coin = "";
        /**
         * 是不是老师
         */
        public String is_teacher = "";
        public TeacherBean teacher;

        public User() {
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order here is matched by the User Parcel constructor; teacher is last and may
            // be null.
            dest.writeString(this.nickname);
            dest.writeInt(this.gender);
            dest.writeInt(this.portrait);
            dest.writeString(this.reward_coin);
            dest.writeString(this.is_teacher);
            dest.writeParcelable(this.teacher, flags);
        }

        protected User(Parcel in) {
            this.nickname = in.readString();
            this.gender = in.readInt();
            this.portrait = in.readInt();
            this.reward_coin = in.readString();
            this.is_teacher = in.readString();
            // TeacherBean's class loader lets the nested teacher be found when unmarshalling; a
            // null marker yields null.
            this.teacher = in.readParcelable(TeacherBean.class.getClassLoader());
        }

        public static final Creator<User> CREATOR = new Creator<User>() {
            @Override
            public User createFromParcel(Parcel source) {
                return new User(source);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };
    }
}
