package com.jalritec.ychmusic.activity2.topic;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holder of the talk comment bean. The comments of a talk are listed and written on
 * PFTalkActivity itself, so this class has no screen of its own and is never started.
 */
public abstract class PFTalkCommentsActivity extends Activity {

    /**
     * One comment of a talk, filled by Gson from the "comments" array or the "comment" object of
     * the server reply (field names are the JSON keys), and passed in broadcasts as a Parcelable.
     * parent_id and parent are set only on a reply to another comment.
     */
    public static class Comment implements Parcelable {
        public String id = "";
        public String user_id = "";
        public String content = "";
        public String create_time = "";
        public CommentUser user;
        public String parent_id;
        public Parent parent;

        public Comment() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in Comment(Parcel).
            dest.writeString(this.id);
            dest.writeString(this.user_id);
            dest.writeString(this.content);
            dest.writeString(this.create_time);
            dest.writeParcelable(this.user, flags);
            dest.writeString(this.parent_id);
            dest.writeParcelable(this.parent, flags);
        }

        protected Comment(Parcel in) {
            this.id = in.readString();
            this.user_id = in.readString();
            this.content = in.readString();
            this.create_time = in.readString();
            this.user = in.readParcelable(CommentUser.class.getClassLoader());
            this.parent_id = in.readString();
            this.parent = in.readParcelable(Parent.class.getClassLoader());
        }

        public static final Creator<Comment> CREATOR = new Creator<Comment>() {
            @Override
            public Comment createFromParcel(Parcel source) {
                return new Comment(source);
            }

            @Override
            public Comment[] newArray(int size) {
                return new Comment[size];
            }
        };
    }

    /**
     * The author of a comment, from the comment's nested "user" object.
     */
    public static class CommentUser implements Parcelable {
        String nickname = "";
        String gender = "";
        /** attachment id of the portrait */
        String portrait = "";

        public String getNickname() {
            return nickname;
        }

        public String getPortrait() {
            return portrait;
        }

        public CommentUser() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.portrait);
        }

        protected CommentUser(Parcel in) {
            this.nickname = in.readString();
            this.gender = in.readString();
            this.portrait = in.readString();
        }

        public static final Creator<CommentUser> CREATOR = new Creator<CommentUser>() {
            @Override
            public CommentUser createFromParcel(Parcel source) {
                return new CommentUser(source);
            }

            @Override
            public CommentUser[] newArray(int size) {
                return new CommentUser[size];
            }
        };
    }

    /**
     * The comment a reply answers, from the comment's nested "parent" object; nickname is its
     * author's name, shown as "回复 nickname : content".
     */
    public static class Parent implements Parcelable {
        public String id;
        public String user_id;
        public String content;
        public String nickname;

        public Parent() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.user_id);
            dest.writeString(this.content);
            dest.writeString(this.nickname);
        }

        protected Parent(Parcel in) {
            this.id = in.readString();
            this.user_id = in.readString();
            this.content = in.readString();
            this.nickname = in.readString();
        }

        public static final Creator<Parent> CREATOR = new Creator<Parent>() {
            @Override
            public Parent createFromParcel(Parcel source) {
                return new Parent(source);
            }

            @Override
            public Parent[] newArray(int size) {
                return new Parent[size];
            }
        };
    }
}
