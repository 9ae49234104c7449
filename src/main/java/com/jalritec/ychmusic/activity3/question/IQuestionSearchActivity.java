package com.jalritec.ychmusic.activity3.question;

import com.jalritec.model.question.QuestionConfBean;
import com.jalritec.model.question.QuestionSearchBean;
import com.jalritec.ychmusic.IBaseActivity;

import java.util.ArrayList;

/**
 * Callbacks the QuestionSearchPresenter uses to push the search results and the recommendation
 * config into the question search screen.
 */
public interface IQuestionSearchActivity extends IBaseActivity {

    /**
     * Receives the mixed question and teacher rows of every page loaded so far.
     */
    public void freshResult(ArrayList<QuestionSearchBean> results);

    public void freshConf(QuestionConfBean confBean);

    public void freshFailed();

    /**
     * Signals that no further pages are available.
     */
    public void noMore();
}
