/*
 * Contract for a comments screen that receives a CommentBean list, exposes its Activity, and can
 * show or hide an empty-state layout.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.Activity;

import com.jalritec.model.CommentBean;
import com.jalritec.ychmusic.IBaseActivity;

import java.util.List;

public interface IMusicCommentsActivity extends IBaseActivity
{
    public Activity getActivity();
    public void freshComments(List<CommentBean> list);
    public void showEmptyLayout();
    public void hideEmptyLayout();
}
