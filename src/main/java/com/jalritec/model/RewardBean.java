/*
 * One reward: who gave it, who got it, for which music, how many coins and the giving user,
 * parcelable between Android components.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 打赏Bean
 *
 * @类名 RewardBean
 * 
 */
public class RewardBean implements Parcelable {


    public String id;
    /**
     * 打赏用户id
     */
    public String user_id;
    /**
     * 被打赏用户id
     */
    public String to_user_id;
    /**
     * 打赏音频id
     */
    public String music_id;
    /**
     * 打赏币数
     */
    public String coin;

    public UserBean user;

    public RewardBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in declaration order with user last; the Parcel constructor reads the
        // same order, so both must change together.
        dest.writeString(this.id);
        dest.writeString(this.user_id);
        dest.writeString(this.to_user_id);
        dest.writeString(this.music_id);
        dest.writeString(this.coin);
        // A null user is written as a null marker and read back as null.
        dest.writeParcelable(this.user, flags);
    }

    protected RewardBean(Parcel in) {
        this.id = in.readString();
        this.user_id = in.readString();
        this.to_user_id = in.readString();
        this.music_id = in.readString();
        this.coin = in.readString();
        // UserBean's class loader is passed so the nested user can be unmarshalled.
        this.user = in.readParcelable(UserBean.class.getClassLoader());
    }

    public static final Parcelable.Creator<RewardBean> CREATOR = new Parcelable.Creator<RewardBean>() {
        @Override
        public RewardBean createFromParcel(Parcel source) {
            return new RewardBean(source);
        }

        @Override
        public RewardBean[] newArray(int size) {
            return new RewardBean[size];
        }
    };
}
