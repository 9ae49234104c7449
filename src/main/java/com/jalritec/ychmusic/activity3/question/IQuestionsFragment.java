package com.jalritec.ychmusic.activity3.question;

import com.jalritec.model.SectionBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.model.question.QuestionConfBean;
import com.jalritec.ychmusic.IBaseActivity;

import java.util.ArrayList;

/**
 * Callbacks the QuestionsPresenter uses to push the hot question list, the recommended sections
 * and the question config into the question list screen.
 */
public interface IQuestionsFragment extends IBaseActivity {

    /**
     * Receives every page loaded so far.
     */
    public void freshList(ArrayList<QuestionBean> datas);

    public void freshFailed();

    /**
     * Receives the recommended sections, an empty list when the reply has none.
     */
    public void freshRecommendContent(ArrayList<SectionBean> datas);

    /**
     * Signals that no further pages are available.
     */
    public void noMore();

    public void freshConf(QuestionConfBean confBean);
}
