/*
 * Holds one comment with its author and an optional parent comment; the type field tells plain
 * comments from title rows by using the three constants.
 */
package com.jalritec.model;

import java.io.Serializable;

/**
 * 内容评论
 * 
 */
public class CommentBean {

    public String id = "";
    public String user_id = "";
    public String content = "";
    public String create_time = "";
    public CommentUser user = null;
    public String parent_id;
    public String is_teacher;
    public int type = 0;
    public int totalSum=0;
    public Parent parent;

    /**
     * Both the field initializer and this constructor leave type at TYPE_COMMENT, so a bean built
     * without setting type counts as a plain comment.
     */
    public CommentBean() {
        type = 0;
    }

	/* 评论用户 */
    public class CommentUser implements Serializable {
        /**
         * These three fields have package access and empty-string defaults; code outside the
         * package reads them only through the getters below.
         */
        String nickname = "";
        String gender = "";
        String portrait = "";
        /** 是不是老师  1 是 */
        public String is_teacher = "";

        public String getNickname() {
            return nickname;
        }

        public String getGender() {
            return gender;
        }

        public String getPortrait() {
            return portrait;
        }

    }

    public static final int TYPE_COMMENT = 0;
    public static final int TYPE_TEACHER_COMMENT_TITLE = 10;
    public static final int TYPE_USER_COMMENT_TITLE = 11;

    public class Parent {
        public String id;
        public String is_teacher;
        public String create_time;
        public String user_id;
        public String nickname;
        public String gender;
        public String content;
        public String portrait;
    }


}
