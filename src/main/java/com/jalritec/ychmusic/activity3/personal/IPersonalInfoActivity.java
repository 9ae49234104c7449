/*
 * Declares the callbacks a personal-profile screen must implement on top of IBaseActivity. They
 * cover receiving user data, teacher details, permissions and changes to friendship or blacklist
 * state. They also cover paging state, topic lists and an end-of-list signal. checkLogined and
 * getActivity let a caller query the screen rather than push data into it.
 */
package com.jalritec.ychmusic.activity3.personal;

import android.app.Activity;

import com.jalritec.model.DynamicTopicBean;
import com.jalritec.model.PageBean;
import com.jalritec.model.UserBean;
import com.jalritec.ychmusic.IBaseActivity;
import com.jalritec.ychmusic.activity2.topic.PFTalksActivity;

import java.util.ArrayList;

public interface IPersonalInfoActivity extends IBaseActivity {

    void onUserInfo(UserBean userBean, String result);

    void onFriendShipBlack(com.jalritec.ychmusic.activity.PersonalInfoActivity.Friendship friendship);

    void onFriendShipUnBlack(com.jalritec.ychmusic.activity.PersonalInfoActivity.Friendship friendship);

    void onTeacher(UserBean.Teacher teacher);

    void caculateFriendShip(com.jalritec.ychmusic.activity.PersonalInfoActivity.Permission permiss);

    void onFriendShipCancel(com.jalritec.ychmusic.activity.PersonalInfoActivity.Friendship friendship);

    void onFriendShipAttention(com.jalritec.ychmusic.activity.PersonalInfoActivity.Friendship friendship);

    void onPermission(com.jalritec.ychmusic.activity.PersonalInfoActivity.Permission permission);

    void updatePageBean(PageBean pageBean);

    boolean checkLogined();

    Activity getActivity();

    void updatePersonalTopic(ArrayList<DynamicTopicBean> topicDataList);

    /**
     * Takes PFTalksActivity.TopicBean items, unlike updatePersonalTopic, which takes
     * DynamicTopicBean items.
     */
    void updatePersonalTopics(ArrayList<PFTalksActivity.TopicBean> topicDataList);

    void noMore();
}
