/*
 * Holds one trade record as nine string fields and lets it pass between Android components as a
 * Parcelable, by writing and reading those fields in one fixed order.
 */
package com.jalritec.ychmusic.activity3.question;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestionTradeBean implements Parcelable {

    public String id;
    public String trade_id;
    public String question_id;
    public String user_id;
    public String price;
    public String total_fee;
    public String expire;
    public String status;
    public String create_time;

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly. A field
        // added here must be read at the same position there, or every later field is read
        // shifted.
        dest.writeString(this.id);
        dest.writeString(this.trade_id);
        dest.writeString(this.question_id);
        dest.writeString(this.user_id);
        dest.writeString(this.price);
        dest.writeString(this.total_fee);
        dest.writeString(this.expire);
        dest.writeString(this.status);
        dest.writeString(this.create_time);
    }

    /**
     * The no-argument constructor leaves every field null.
     */
    public QuestionTradeBean() {
    }

    protected QuestionTradeBean(Parcel in) {
        this.id = in.readString();
        this.trade_id = in.readString();
        this.question_id = in.readString();
        this.user_id = in.readString();
        this.price = in.readString();
        this.total_fee = in.readString();
        this.expire = in.readString();
        this.status = in.readString();
        this.create_time = in.readString();
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild single instances and arrays when
     * unparcelling.
     */
    public static final Parcelable.Creator<QuestionTradeBean> CREATOR = new Parcelable.Creator<QuestionTradeBean>() {
        @Override
        public QuestionTradeBean createFromParcel(Parcel source) {
            return new QuestionTradeBean(source);
        }

        @Override
        public QuestionTradeBean[] newArray(int size) {
            return new QuestionTradeBean[size];
        }
    };
}
