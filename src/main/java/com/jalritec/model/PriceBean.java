/*
 * Describes one ticket type of a concert together with how many tickets of it are being bought,
 * and can be parcelled between Android components. Every field except ticket_num is a String.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @类名 PriceBean
 * 
 */
public class PriceBean implements Parcelable {

    /** 门票类型id */
    public String id;
    /** 音乐会id */
    public String concert_id;
    /** 门票名称 */
    public String title;
    /** 描述 */
    public String detail;
    /** 价格 */
    public String price;
    /** 退票： 0 否 1 是退 */
    public String refund;
    /** 入场时最多携带人数 */
    public String max_num;
    /** 每人限购 */
	public String limit_max;
	public String order_num;
	/** 购买票数 */
	public int ticket_num = 0;

    /**
     * The empty constructor leaves all strings null and ticket_num at 0.
     */
    public PriceBean() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in declaration order, ending with ticket_num as an int; the Parcel
        // constructor reads them back in this same order, so both must change together.
        dest.writeString(this.id);
        dest.writeString(this.concert_id);
        dest.writeString(this.title);
        dest.writeString(this.detail);
        dest.writeString(this.price);
        dest.writeString(this.refund);
        dest.writeString(this.max_num);
        dest.writeString(this.limit_max);
        dest.writeString(this.order_num);
        dest.writeInt(this.ticket_num);
    }

    protected PriceBean(Parcel in) {
        this.id = in.readString();
        this.concert_id = in.readString();
        this.title = in.readString();
        this.detail = in.readString();
        this.price = in.readString();
        this.refund = in.readString();
        this.max_num = in.readString();
        this.limit_max = in.readString();
        this.order_num = in.readString();
        // The ticket_num read from the parcel replaces the 0 default, so a bean carries its chosen
        // count across a parcel round trip.
        this.ticket_num = in.readInt();
    }

    public static final Parcelable.Creator<PriceBean> CREATOR = new Parcelable.Creator<PriceBean>() {
        @Override
        public PriceBean createFromParcel(Parcel source) {
            return new PriceBean(source);
        }

        @Override
        public PriceBean[] newArray(int size) {
            return new PriceBean[size];
        }
    };
}
