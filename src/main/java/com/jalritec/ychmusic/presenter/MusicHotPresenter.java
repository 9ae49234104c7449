/*
 * Loads dynamic topic lists for a fragment in three modes, hot, newest and followed, chosen by the
 * type constant passed to refresh. refresh resets the page state and builds a URL from the mode,
 * the topic id, optional extra query text and an optional user id. loadmore instead takes a
 * complete URL from the caller. Every reply is tagged "freshRequestTag", and onRequestSuccess
 * passes its parts to the view: paging info, a banner list with its aspect ratio, a title, and
 * either a filtered topic list or a recommended list.
 */
package com.jalritec.ychmusic.presenter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.common.PFPage;
import com.jalritec.model.DynamicTopicBean;
import com.jalritec.model.PageBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.dynamics.IDynamicFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle for dynamic topic lists (hot, newest and followed).
 */
public class MusicHotPresenter extends BasePresenter<IDynamicFragment> implements RoboSpiceInterface {

    /**
     * Mode values for refresh; any value other than NEWEST or FOLLOWED falls back to the hot URL.
     */
    public static final int FRAGMENT_TYPE_HOT = 1;
    public static final int FRAGMENT_TYPE_NEWEST = 2;
    public static final int FRAGMENT_TYPE_FOLLOWED = 3;

    PFPage<DynamicTopicBean> mPage = new PFPage<DynamicTopicBean>();

    /**
     * When positive, every URL built by refresh gets a userId parameter; 0 leaves it off.
     */
    private int mUserId = 0;

    public MusicHotPresenter(IDynamicFragment musicNewFragment) {
        super();
        setBaseActivity(musicNewFragment);
    }

    public void setUserId(int userId) {
        mUserId = userId;
    }

    public void refresh(int type, int topicId,String attach) {
        mPage.fresh();
        loadContacts(type, topicId,attach);
    }

    /**
     * The URL is used as given and page state is not read here, so the caller supplies the next
     * page's address.
     */
    public void loadmore(String url) {
        loadContacts(url);
    }

    private void loadContacts(int type, int topicId, String attach) {
        // The hot URL is the default; the followed URL takes no topicId.
        String url = PFInterface.topicHotUrl(mPage.page + 1, mPage.size, mPage.time,topicId);
        if (type == FRAGMENT_TYPE_NEWEST) {
            url = PFInterface.topicNewestUrl(mPage.page + 1, mPage.size, mPage.time, topicId);
        } else if (type == FRAGMENT_TYPE_FOLLOWED) {
            url = PFInterface.topicFollowedUrl(mPage.page + 1, mPage.size, mPage.time);
        }
        if (attach != null) {
            // attach is appended as raw query text after an &, so "a=1" turns "...?p=1" into
            // "...?p=1&a=1". It is not encoded here.
            url = String.format("%s&%s", url, attach);
        }
        if (mUserId > 0) {
            url = String.format("%s&userId=%d", url, mUserId);
        }

        RoboSpiceInstance request = RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "freshRequestTag", 0, MusicHotPresenter.this);
        putNetworkTask(request);
    }

    private void loadContacts(String url) {
        RoboSpiceInstance request = RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "freshRequestTag", 0, MusicHotPresenter.this);
        putNetworkTask(request);
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        try {
            JSONObject object = new JSONObject(msg);
            int errorCode = object.optInt("errorCode");
            if (errorCode == 0) {
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    // Page info, banners and title are each optional, and each is handed to the
                    // view only when present and non-null.
                    if(!object.isNull("page")){
                        PageBean pageBean  = gson.fromJson(object.optJSONObject("page").toString(), new TypeToken<PageBean>() {}.getType());
                        baseActivity.freshPage(pageBean);
                    }

                    // 轮播图
                    if (!object.isNull("ads") && !object.optJSONObject("ads").isNull("datas")) {
                        // The ratio stays 0 unless width and height are both present and positive.
                        // A 750 by 300 banner gives 750 / 300.0 = 2.5.
                        float widthHeightRatio = 0.0F;
                        if (object.optJSONObject("ads").has("width") && object.optJSONObject("ads").has("height")) {
                            int width = Integer.valueOf(object.optJSONObject("ads").optString("width"));
                            int height = Integer.valueOf(object.optJSONObject("ads").optString("height"));
                            if (width > 0 && height > 0) {
                                widthHeightRatio = width / (height * 1.0F);
                            }
                        }
                        ArrayList<PFAdvertiseView.Bean> list = gson
                                .fromJson(object.optJSONObject("ads").optJSONArray("datas").toString(),
                                        (new TypeToken<ArrayList<PFAdvertiseView.Bean>>() {
                                        }).getType());
                        ((IDynamicFragment) baseActivity).freshAds(list, widthHeightRatio);
                    }

                    if(!object.isNull("title")){
                        String title = object.optString("title");
                        baseActivity.freshTitle(title);
                    }

                    if (!object.isNull("datas")) {
                        // tmplist keeps the raw reply, while list holds only the supported items
                        // and is what gets stored.
                        ArrayList<DynamicTopicBean> tmplist = gson.fromJson(object.optJSONArray("datas").toString(), new TypeToken<List<DynamicTopicBean>>() {}.getType());
                        ArrayList<DynamicTopicBean> list = new ArrayList<>();
                        // Only items with a supported origin are kept. The end check below uses
                        // the returned count, so dropped items do not end paging early.
                        for (int i = 0; i < tmplist.size(); ++i) {
                            DynamicTopicBean bean = tmplist.get(i);
                            if (isTypeSupport(bean.origin)) {
                                list.add(bean);
                            }
                        }
                        // A cached reply fills only an empty list, and it never advances paging or
                        // ends it.
                        if (request.isPreCache()) {
                            if (mPage.isEmpty()) {
                                mPage.dataArray = list;
                                ((IDynamicFragment) baseActivity).freshList(mPage.dataArray,false);
                            }
                        } else {
                            // Live replies replace the list on the first page and append after
                            // that.
                            if (mPage.page == 0) {
                                mPage.dataArray = list;
                            } else {
                                mPage.dataArray.addAll(list);
                            }
                            if (tmplist.size() > 0) {
                                mPage.step(object.optLong("time"));
                            }
                            ((IDynamicFragment) baseActivity).freshList(mPage.dataArray,false);
                            // With a page size of 10, a reply of 10 raw items keeps paging open
                            // even if filtering kept only 6, while a reply of 4 raw items calls
                            // noMore.
                            if(tmplist.size() % mPage.size != 0 || tmplist.size() == 0){
                                baseActivity.noMore();
                            }
                        }
                    } else if (!object.isNull("commend")) {
                        // When datas is null, the reply's commend list is shown instead, without
                        // filtering, and freshList is passed true instead of false.
                        ArrayList<DynamicTopicBean> list = gson.fromJson(object.optJSONArray("commend").toString(), new TypeToken<List<DynamicTopicBean>>() {}.getType());
                        if (request.isPreCache()) {
                            if (mPage.isEmpty()) {
                                mPage.dataArray = list;
                                ((IDynamicFragment) baseActivity).freshList(mPage.dataArray,true);
                            }
                        } else {
                            if (mPage.page == 0) {
                                mPage.dataArray = list;
                            } else {
                                mPage.dataArray.addAll(list);
                            }
                            ((IDynamicFragment) baseActivity).freshList(mPage.dataArray,true);
                            if (list.size() > 0) {
                                mPage.step(object.optLong("time"));
                            }
                            // Here the end check counts the commend list itself, since nothing is
                            // filtered out of it.
                            if (list.size() % mPage.size != 0 || list.size() == 0) {
                                baseActivity.noMore();
                            }
                        }
                    } else {
                        ((IDynamicFragment) baseActivity).freshList(null,false);
                    }
                }
            } else {
                onRequestFailed(request, url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(request, url);
        }

    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        baseActivity.showCustomToast(R.string.load_failed);
        // Besides showing the toast, the view is told through freshFailed. A nonzero errorCode and
        // malformed JSON both end here.
        baseActivity.freshFailed();
    }

    /**
     * 返回是否为支持的类型
     *
     * @param type
     * @return
     */
    private boolean isTypeSupport(String type) {
        boolean isSupport = false;
        // Origins are matched case-insensitively against music, talk, question, album and common;
        // any other origin is dropped from the datas list.
        if (type.equalsIgnoreCase("music") || type.equalsIgnoreCase("talk")
                || type.equalsIgnoreCase("question") || type.equalsIgnoreCase("album")
                || type.equalsIgnoreCase("common")) {
            isSupport = true;
        }
        return isSupport;
    }
}
