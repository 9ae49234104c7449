/*
 * Holds a coin amount and a remark for one reward, parcelled as an int then a string.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 打赏币描述
 *
 * @类名 RewardCoinBean
 * 
 */
public class RewardCoinBean implements Parcelable {

    /**
     * Coin amount as an int, unlike the String coin of RewardBean; defaults to 0.
     */
    public int value = 0;
    /** 本次打赏使用的备注（如：打赏费用） */
    public String remark = "";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing value then remark is the order the Parcel constructor reads; a null remark is
        // written and read back as null.
        dest.writeInt(this.value);
        dest.writeString(this.remark);
    }

    public RewardCoinBean() {
    }

    protected RewardCoinBean(Parcel in) {
        this.value = in.readInt();
        this.remark = in.readString();
    }

    public static final Parcelable.Creator<RewardCoinBean> CREATOR = new Parcelable.Creator<RewardCoinBean>() {
        @Override
        public RewardCoinBean createFromParcel(Parcel source) {
            return new RewardCoinBean(source);
        }

        @Override
        public RewardCoinBean[] newArray(int size) {
            return new RewardCoinBean[size];
        }
    };
}
