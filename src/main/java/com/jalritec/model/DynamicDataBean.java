/*
 * Carries one feed post, whether a plain post, an image post or a repost of other content, and
 * moves it between Android components as a Parcelable. Its nested InsideDataBean and AnswerBean
 * are copied by clone and written as nested parcelables. writeToParcel and the Parcel constructor
 * walk the fields in the same fixed order, so any new field must be added to both at the same
 * position.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalritec.model.question.QuestionBean;

public class DynamicDataBean implements Parcelable, Cloneable {
    public InsideDataBean data;
    public QuestionBean.AnswerBean answer;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone copies every field by reference; the two nested beans are then cloned in
        // turn so the copy does not share them with the original, while the String fields can stay
        // shared because Strings are immutable.
        DynamicDataBean o = (DynamicDataBean) super.clone();
        // The null checks keep a post without data or answer cloneable; the copy simply keeps null
        // there.
        if (o.data != null) {
            o.data = (InsideDataBean) o.data.clone();
        }
        if (o.answer != null) {
            o.answer = (QuestionBean.AnswerBean) o.answer.clone();
        }

        return o;
    }
    /**
     * 动态数据id
     */
    public String id;
    /**
     * 动态话题id,如果为0表示此动态不是发布在话题下的
     */
    public String topic_id;
    /**
     * 发布会员id
     */
    public String user_id;
    /**
     * 动态内容:1.如果是动态(无图动态，不传recommendImg字段):就是动态内容。 2.如果是动态(有图，对应me_topic表的recommendImg字段)：
     * 此字段为空，data:{}中有动态内容
     * 3.如果是转载的专辑、思考、曲谱、讲座、弹话、测评、话题、音频，只有分享语，分享的内容变成话题data.
     * 4.如果是转载的动态,分享语，分享的动态变成
     */
    public String content;
    /**
     * 有图动态(图片地址用逗号隔开)
     */
    public String imgs;
    /**
     * 有图动态(图片宽)
     */
    public String img_w;
    /**
     * 有图动态(图片高)
     */
    public String img_h;
    /**
     * 评估数,转载之后，会在转载内容旁边显示数量(转载表评论总数)
     */
    public String comment_num;
    /**
     * 赞数,转载之后，会在转载内容旁边显示数量(转载表赞总数)
     */
    public String like_num;
    /**
     * 浏览数,如果是转载动态,则获取转载表中"浏览总数",如果是转载非动态,则是（被）转载表“转载总数”
     */
    public String view_num;
    /**
     * 创建时间
     */
    public String create_time;
    /**
     * 1.如果是动态，此字段为空 2.专辑，讲座，测评，话题显示标题 3.代表话题，标题（话题中的内容）为空
     */
    public String title;

    public String title_prefix;

    /**
     * 音频(不带图的动态，如果是音频,音频地址在audio，播放地址,视频在video,封面在img,标题在title,播放使常规的音频视频播放)
     */
    public String audio;
    /**
     * 视频(不带图的动态，如果是视频,视频地址在video,播放地址,音频在audio,封面在img,标题在title,播放使常规的音频视频播放)
     */
    public String video;
    /**
     * 长度
     */
    public String duration;
    /**
     * 动态是音频和视频时的封面
     */
    public String img;
    /**
     * 有图动态(宽度)
     */
    public String img_width;
    /**
     * 有图动态(高度)
     */
    public String img_height;
    /**
     * 价格
     */
    public String price;
    /**
     * 封面
     */
    public String img_url;

    public String to_user_id;
    /**
     * 转载表中的状态
     */
    public String status;

    /**
     * 评估数
     */
    public String star;
    /**
     * 是否参与评论 0 未 1 已
     */
    public String commented;
    /**
     * 是否购买 0 未 1 已
     */
    public String purchased;

    public String description;
    public String difficulty_tag;//难度
    public String join_num;//参与人数
    public String cover;

    /**
     * 点赞 0 用户未点过 >0 用户自己已点过
     */
    public String visitor_like;

    public String share_link;

    /**
     * Splits imgs on commas, so "a.jpg,b.jpg" gives two entries; null or empty imgs gives null,
     * not an empty array, so callers must check for null. An empty part between two commas is
     * kept, while trailing empty parts are dropped by String.split.
     */
    public String[] imgArray() {
        return !TextUtils.isEmpty(imgs) ? imgs.split(",") : null;
    }

    public DynamicDataBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field is written, including title_prefix and the two nested beans, which come
        // after cover rather than in declaration order; the Parcel constructor must keep this
        // exact sequence.
        dest.writeString(this.id);
        dest.writeString(this.topic_id);
        dest.writeString(this.user_id);
        dest.writeString(this.content);
        dest.writeString(this.imgs);
        dest.writeString(this.img_w);
        dest.writeString(this.img_h);
        dest.writeString(this.comment_num);
        dest.writeString(this.like_num);
        dest.writeString(this.view_num);
        dest.writeString(this.create_time);
        dest.writeString(this.title);
        dest.writeString(this.audio);
        dest.writeString(this.video);
        dest.writeString(this.duration);
        dest.writeString(this.img);
        dest.writeString(this.img_width);
        dest.writeString(this.img_height);
        dest.writeString(this.price);
        dest.writeString(this.img_url);
        dest.writeString(this.to_user_id);
        dest.writeString(this.status);
        dest.writeString(this.star);
        dest.writeString(this.commented);
        dest.writeString(this.purchased);
        dest.writeString(this.description);
        dest.writeString(this.difficulty_tag);
        dest.writeString(this.join_num);
        dest.writeString(this.cover);
        dest.writeString(this.title_prefix);
        // writeParcelable records the class name, or a null marker, ahead of the bean, so a null
        // data or answer is written and read back as null.
        dest.writeParcelable(this.data, flags);
        dest.writeParcelable(this.answer, flags);
        dest.writeString(this.visitor_like);
        dest.writeString(this.share_link);
    }

    /**
     * Reads fields back in the same order writeToParcel wrote them; any mismatch would put later
     * values into the wrong fields.
     */
    protected DynamicDataBean(Parcel in) {
        this.id = in.readString();
        this.topic_id = in.readString();
        this.user_id = in.readString();
        this.content = in.readString();
        this.imgs = in.readString();
        this.img_w = in.readString();
        this.img_h = in.readString();
        this.comment_num = in.readString();
        this.like_num = in.readString();
        this.view_num = in.readString();
        this.create_time = in.readString();
        this.title = in.readString();
        this.audio = in.readString();
        this.video = in.readString();
        this.duration = in.readString();
        this.img = in.readString();
        this.img_width = in.readString();
        this.img_height = in.readString();
        this.price = in.readString();
        this.img_url = in.readString();
        this.to_user_id = in.readString();
        this.status = in.readString();
        this.star = in.readString();
        this.commented = in.readString();
        this.purchased = in.readString();
        this.description = in.readString();
        this.difficulty_tag = in.readString();
        this.join_num = in.readString();
        this.cover = in.readString();
        this.title_prefix = in.readString();
        // The class loaders of the nested bean types are passed so their parcelable classes can be
        // found when unmarshalling.
        this.data = in.readParcelable(InsideDataBean.class.getClassLoader());
        this.answer = in.readParcelable(QuestionBean.AnswerBean.class.getClassLoader());
        this.visitor_like = in.readString();
        this.share_link = in.readString();
    }

    /**
     * CREATOR is the static field Android looks up to rebuild instances and arrays of this class
     * from a parcel.
     */
    public static final Creator<DynamicDataBean> CREATOR = new Creator<DynamicDataBean>() {
        @Override
        public DynamicDataBean createFromParcel(Parcel source) {
            return new DynamicDataBean(source);
        }

        @Override
        public DynamicDataBean[] newArray(int size) {
            return new DynamicDataBean[size];
        }
    };
}
