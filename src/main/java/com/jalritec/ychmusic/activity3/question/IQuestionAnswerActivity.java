package com.jalritec.ychmusic.activity3.question;

import android.app.Activity;

import com.jalritec.model.CommendBean;
import com.jalritec.model.question.CommentBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.ychmusic.IBaseActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;

import java.util.ArrayList;

/**
 * Callbacks for the question answer screen: the question with its pay options, the comment
 * pages, the answer upload and the purchase of the answer.
 */
public interface IQuestionAnswerActivity extends IBaseActivity {

    public Activity getActivity();

    /**
     * The loaded question; options are the pay options of its answer (null until a reply has
     * carried them).
     */
    public void onQuestion(QuestionBean data, PFGoodsBuyActivity.Options options);

    public void freshCommend(CommendBean commendBean);

    /**
     * Upload progress of the video answer, from 0 to 1.
     */
    public void onAnswerProgress(double persent);

    public void onAnswered();

    public void onRejected();

    /**
     * The asker's comment on the answer, or null when there is none.
     */
    public void onUserComment(CommentBean userComment);

    /**
     * The current user's own comment, or null when there is none.
     */
    public void onVisitorComment(CommentBean userComment);

    /**
     * All comments loaded so far.
     */
    public void onComments(ArrayList<CommentBean> comments);

    public void onAnswerComment(CommentBean data);

    /**
     * Signals that no further comment pages are available.
     */
    public void noMore();

    public void showPayDialog(String tradeId);

    public void onPurchased();
}
