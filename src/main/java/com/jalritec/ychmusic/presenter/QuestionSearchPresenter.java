/*
 * Runs question search for a search view: it keeps a keyword and a page cursor, requests result
 * pages, and loads the shared question configuration. search resets the cursor before loading,
 * while loadmore continues from the current page. Replies are split by tag: the configuration
 * branch stores the parsed bean as the shared QuestionConfBean instance, and the result branch
 * builds one list of rows from questions and teachers. Paging ends when the reply's page object is
 * missing or says there is no next page.
 */
package com.jalritec.ychmusic.presenter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFPage;
import com.jalritec.model.PageBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.model.question.QuestionConfBean;
import com.jalritec.model.question.QuestionSearchBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.question.IQuestionSearchActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionSearchPresenter extends BasePresenter<IQuestionSearchActivity> implements RoboSpiceInterface {

    /**
     * Paging cursor and accumulated rows; page 0 means the next reply starts a new list.
     */
    PFPage<QuestionSearchBean> mPage = new PFPage<QuestionSearchBean>();
    public String keyword;

    public QuestionSearchPresenter(IQuestionSearchActivity activity) {
        setBaseActivity(activity);
    }

    /**
     * Runs the search again with the current keyword, which is null until search(String) has set
     * one.
     */
    public void search() {
        mPage.fresh();
        loadContacts();
    }

    public void search(String keyword) {
        this.keyword = keyword;
        mPage.fresh();
        loadContacts();
    }

    /**
     * Does not reset the cursor, so the reply is appended to the rows already shown.
     */
    public void loadmore() {
        loadContacts();
    }

    /**
     * Uses the configuration already held in the shared instance when there is one, so a request
     * goes out only the first time; both paths end with the same freshConf and noMore calls.
     */
    public void freshConf() {
        if (QuestionConfBean.getInstance() == null) {
            loadConf();
        } else {
            baseActivity.freshConf(QuestionConfBean.getInstance());
            baseActivity.noMore();
        }
    }

    private void loadConf() {
        String url = PFInterface.questionConfUrl();
        RoboSpiceInstance manager = RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "loadRequestTag", 0, this);
        putNetworkTask(manager);
    }

    private void loadContacts() {
        // The page number sent is one more than the cursor, together with the keyword, page size
        // and time cursor.
        String url = PFInterface.questionSearchUrl(mPage.page + 1, keyword, mPage.size, mPage.time);
        RoboSpiceInstance manager = RoboSpiceManager.getInstance().startGetRequest(null, url, 72, "freshRequestTag", 0, this);
        putNetworkTask(manager);
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance callbackObj, String response, String url) {
        try {
            JSONObject jsonRoot = new JSONObject(response);
            int errorCode = jsonRoot.optInt("errorCode");
            if (errorCode != 0) {
                onRequestFailed(callbackObj, url);
            } else {
                if (callbackObj.getTag().equalsIgnoreCase("loadRequestTag")) {
                    Gson gson = new Gson();
                    // The whole reply root is parsed as the configuration, and it replaces the
                    // shared instance that freshConf checks later.
                    QuestionConfBean bean = gson.fromJson(jsonRoot.toString(), QuestionConfBean.class);
                    QuestionConfBean.setInstance(bean);
                    baseActivity.freshConf(bean);
                    baseActivity.noMore();
                } else if (callbackObj.getTag().equalsIgnoreCase("freshRequestTag")){
                    // Rows are built in display order: the questions first, then the placeholder
                    // row if needed, then the teacher header and the teachers.
                    ArrayList<QuestionSearchBean> beens = new ArrayList<>();
                    Gson gson = new Gson();
                    if (!jsonRoot.isNull("questions")) {
                        ArrayList<QuestionBean> questions = gson.fromJson(jsonRoot.getJSONArray("questions").toString(), new TypeToken<ArrayList<QuestionBean>>(){}.getType());
                        for (QuestionBean question : questions) {
                            beens.add(new QuestionSearchBean(question));
                        }
                    }
                    // On the first page with no questions, the placeholder makes the list
                    // non-empty, so step still runs even when no question matched.
                    if (mPage.page == 0 && beens.size() == 0) {
                        // empty-result placeholder item
                        beens.add(new QuestionSearchBean(12));
                    }
                    if (!jsonRoot.isNull("teachers")) {
                        ArrayList<QuestionBean.TeacherBean> teacherBtns = gson.fromJson(jsonRoot.getJSONArray("teachers").toString(), new TypeToken<ArrayList<QuestionBean.TeacherBean>>(){}.getType());
                        // Only the first page gets a teacher header; on later pages teachers are
                        // appended without one.
                        if (teacherBtns != null && teacherBtns.size() > 0 && mPage.page == 0) {
                            // teacher section header item
                            beens.add(new QuestionSearchBean(13));
                        }
                        for (QuestionBean.TeacherBean teacherBean : teacherBtns) {
                            beens.add(new QuestionSearchBean(teacherBean));
                        }
                    }
                    // The first page replaces the list and later pages append to it; step runs
                    // only when at least one row was added.
                    if (mPage.page == 0) {
                        mPage.dataArray = beens;
                    } else {
                        mPage.dataArray.addAll(beens);
                    }
                    if (beens.size() > 0) {
                        mPage.step(jsonRoot.optLong("time"));
                    }
                    baseActivity.freshResult(mPage.dataArray);
                    PageBean pageBean = null;
                    if (!jsonRoot.isNull("page")) {
                        pageBean = gson.fromJson(jsonRoot.optJSONObject("page").toString(), PageBean.class);
                    }
                    // The end of paging is decided by the reply's "page.next" flag, not by the row
                    // count, so a missing page object also ends paging.
                    if (pageBean == null || !pageBean.next) {
                        baseActivity.noMore();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(callbackObj, url);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance callbackObj, String url) {
        baseActivity.dismissLoadingDialog();
        baseActivity.showCustomToast(R.string.load_failed);
        baseActivity.freshFailed();
    }
}
