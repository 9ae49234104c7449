/*
 * Holds one question as delivered by the server: the asker and target users, the title, the price,
 * and flags that are mostly string codes. UserBean and TeacherBean are non-static inner classes,
 * so each instance is tied to an enclosing QuestionBean. AnswerBean is a static nested class for
 * the answer's media. It can be cloned and passed through an Android Parcel, while the outer class
 * itself is not Parcelable.
 */
package com.jalritec.model.question;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestionBean {

    public int id;
    public AnswerBean answer;
    public class UserBean {
        public int id;
        public String nickname = "";   //昵称
        public int portrait = 0;     //头像，0为默认
        public int is_teacher;
        public TeacherBean teacher;
    }

    public String feedback;
    public String imgs;
    public UserBean user;
    public int user_id;
    public UserBean to_user;
    public int to_user_id;
    public String title;
    public double price;
    public String status; //状态，close为提问人关闭
    public class TeacherBean {
        public int user_id;
        public String nickname;
        public float star;
        public int portrait;
        public String description;
        public int purchased; // 0:已购买, 1:未购买, 2:本人
        public String birthday;
        public int gender;
        public String phone;
        public String school;
        public String teach_tags;
        public int q_enable; //0:提问开关未开启, 1:提问开关已开启
        public String service; // 0:不显示服务, 1:显示服务
        public int q_purchased; //1:可以购买
        public float price_max;
        public float price_min;
    }
    public String reason; //status 为 close 时，返回提问人关闭原因
    public String visitor; // 0:屏蔽信息，1:正常显示
    public String visitor_purchased; // 0:显示完整，1:部分显示
    public String create_time;
    public float star;
    public String vip_free; // 0:不显示vip免费标志，1:显示vip免费标志
    public String vip_discount; // 0:不显示vip折扣标志，1:显示vip折扣标志
    public int purchased; // 0:不显示直接购买按钮，1:显示直接购买按钮
    public String share_link; //返回分享连接

    /**
     * Answer media (image, normal and m3u8 video, size, duration) that can be copied or sent
     * between components.
     */
    public static class AnswerBean implements Cloneable, Parcelable {
        public int id;
        public int width;
        public int height;
        public String img_url;
        public String v_normal;
        public String v_m3u8;
        public String duration;
        public String create_time;

        @Override
        public Object clone() throws CloneNotSupportedException {
            // Object.clone gives a shallow copy; every field is a primitive or an immutable
            // String, so the copy shares no mutable state.
            return super.clone();
        }

        @Override
        public int describeContents() {
            // 0 means no file descriptors are written into the parcel.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here (id, width, height, duration, v_normal, img_url, v_m3u8,
            // create_time) must match the read order in the Parcel constructor exactly, or fields
            // come back swapped.
            dest.writeInt(this.id);
            dest.writeInt(this.width);
            dest.writeInt(this.height);
            dest.writeString(this.duration);
            dest.writeString(this.v_normal);
            dest.writeString(this.img_url);
            dest.writeString(this.v_m3u8);
            dest.writeString(this.create_time);
        }

        public AnswerBean() {
        }

        protected AnswerBean(Parcel in) {
            this.id = in.readInt();
            this.width = in.readInt();
            this.height = in.readInt();
            this.duration = in.readString();
            this.v_normal = in.readString();
            this.img_url = in.readString();
            this.v_m3u8 = in.readString();
            this.create_time = in.readString();
        }

        /**
         * Required by Parcelable so Android can rebuild an AnswerBean, or an array of them, from a
         * parcel.
         */
        public static final Creator<AnswerBean> CREATOR = new Creator<AnswerBean>() {
            @Override
            public AnswerBean createFromParcel(Parcel source) {
                return new AnswerBean(source);
            }

            @Override
            public AnswerBean[] newArray(int size) {
                return new AnswerBean[size];
            }
        };
    }
}
