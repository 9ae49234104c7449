/*
 * Plain data holder for one comment on a question, with the author's user record and a star rating
 * that starts at 0.
 */
package com.jalritec.model.question;

import com.jalritec.model.UserBean;

public class CommentBean {
    public int id;
    public int user_id;
    public String content;
    public float star = 0;
    public String create_time;
    public UserBean user; //用户信息
    public int questionId;
}
