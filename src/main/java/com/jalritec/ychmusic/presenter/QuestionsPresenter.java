/*
 * Loads the hot-question feed with paging, plus recommended sections and the shared question
 * configuration, for a question list screen. refresh resets the cursor and loadmore continues from
 * it; the first-page URL is remembered so that a network reply can be told apart from a cached
 * copy of the same page. The tagged reply handler sends recommended sections first and then merges
 * questions into the page. A reply marked as pre-cache fills the list only while it is still
 * empty, and a non-cached reply controls paging.
 */
package com.jalritec.ychmusic.presenter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFPage;
import com.jalritec.model.SectionBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.model.question.QuestionConfBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.question.IQuestionsFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsPresenter extends BasePresenter<IQuestionsFragment> implements RoboSpiceInterface {

    PFPage<QuestionBean> mPage = new PFPage<QuestionBean>();

    /**
     * The URL of the last first-page request, compared with incoming URLs to know when a reply
     * belongs to page 1.
     */
    private String mFirstPageUrl;

    public QuestionsPresenter(IQuestionsFragment fragment) {
        setBaseActivity(fragment);
    }

    public void refresh() {
        mPage.fresh();
        loadContacts();
    }

    public void loadmore() {
        loadContacts();
    }

    /**
     * Unlike the search presenter, this always asks the server and never reuses the shared
     * instance.
     */
    public void freshConf() {
        loadConf();
    }

    private void loadConf() {
        String url = PFInterface.questionConfUrl();
        RoboSpiceInstance manager = RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "loadRequestTag", 0, this);
        putNetworkTask(manager);
    }

    private void loadContacts() {
        // Page 0 means this is the first-page request, so its URL is remembered before sending.
        String url = PFInterface.questionHotUrl(mPage.page + 1, mPage.size, mPage.time);
        if (mPage.page == 0) {
            mFirstPageUrl = url;
        }
        RoboSpiceInstance manager = RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "freshRequestTag", 0, this);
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
                if (callbackObj.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    // Starts as an empty list, so the view always receives a list, even when
                    // "commend" or its "datas" is missing.
                    ArrayList<SectionBean> recommendSections = new ArrayList<>();
                    if (!jsonRoot.isNull("commend")){
                        JSONObject recommendObject = jsonRoot.optJSONObject("commend");
                        if (recommendObject != null && !recommendObject.isNull("datas")) {
                            recommendSections = gson.fromJson(recommendObject.optString("datas"), new TypeToken<List<SectionBean>>() {
                            }.getType());
                        }
                    }
                    baseActivity.freshRecommendContent(recommendSections);
                    if (!jsonRoot.isNull("questions")) {
                        ArrayList<QuestionBean> questions = gson.fromJson(jsonRoot.optJSONArray("questions").toString(), new TypeToken<List<QuestionBean>>() {
                        }.getType());
                        // A cached reply only fills an empty page and is ignored once data exists,
                        // so it cannot overwrite fresher network results.
                        if (callbackObj.isPreCache()) {
                            if (mPage.isEmpty()) {
                                mPage.dataArray = questions;
                                if (questions.size() > 0) {
                                    mPage.step(jsonRoot.optLong("time"));
                                }
                                baseActivity.freshList(mPage.dataArray);
                            }
                        } else {
                            // Page 0 replaces the list and later pages append to it. A first-page
                            // reply that follows a cached one starts the paging again.
                            if (mPage.page != 0 && mFirstPageUrl.equals(url)) {
                                // For example, if a cached first page has already moved mPage.page
                                // off 0, the network reply for the same URL resets it here, so it
                                // replaces the list instead of adding a copy.
                                mPage.fresh();
                            }
                            if (mPage.page == 0) {
                                mPage.dataArray = questions;
                            } else {
                                mPage.dataArray.addAll(questions);
                            }
                            baseActivity.freshList(mPage.dataArray);
                            if (questions.size() > 0) {
                                mPage.step(jsonRoot.optLong("time"));
                            }
                            // A short page ends paging: with a page size of 10, a reply of 4
                            // questions gives 4 % 10 = 4 and calls noMore, while exactly 10 does
                            // not.
                            if (questions.size() % mPage.size != 0 || questions.size() == 0) {
                                baseActivity.noMore();
                            }
                        }
                    } else {
                        // A reply with no "questions" is reported as a failed refresh, not as the
                        // end of the list.
                        baseActivity.freshFailed();
                    }
                } else if (callbackObj.getTag().equalsIgnoreCase("loadRequestTag")){
                    Gson gson = new Gson();
                    // The stored configuration is the shared instance that
                    // QuestionSearchPresenter.freshConf reuses without a request.
                    QuestionConfBean bean = gson.fromJson(jsonRoot.toString(), QuestionConfBean.class);
                    QuestionConfBean.setInstance(bean);
                    baseActivity.freshConf(bean);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(callbackObj, url);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance callbackObj, String url) {
        baseActivity.showCustomToast(R.string.load_failed);
        baseActivity.freshFailed();
    }
}
