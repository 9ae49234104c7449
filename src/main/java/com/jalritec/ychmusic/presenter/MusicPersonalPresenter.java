/*
 * Loads one user's music list page by page for an IMusicFragment view, together with an optional
 * advertisement block. refresh resets mPage and loadmore continues from it; both send one GET
 * request built from the profile owner's id, the logged-in user's id and the page state. The reply
 * handler merges the "musics" array into mPage, hands any "ads" data and its width-to-height ratio
 * to the view, and finally pushes the whole list. Parse errors and non-zero error codes end in a
 * load-failed toast.
 */
package com.jalritec.ychmusic.presenter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.common.PFPage;
import com.jalritec.model.MusicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.music.IMusicFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音乐领域的个人页控制器
 */
public class MusicPersonalPresenter extends BasePresenter<IMusicFragment> implements RoboSpiceInterface {

    /**
     * Shared paging state: the request reads page, size and time from it, and the reply writes the
     * list and advances it.
     */
    PFPage<MusicBean> mPage = new PFPage<MusicBean>();

    /**
     * Id of the user whose music is listed, sent alongside the logged-in user's id in the URL.
     */
    private int userId;

    public MusicPersonalPresenter(IMusicFragment bufenBaseActivity, int userId) {
        super();
        this.userId = userId;
        setBaseActivity(bufenBaseActivity);
    }

    public void refresh(){
        // Resetting first lets the reply handler see page 0 and replace the list instead of
        // appending to it.
        mPage.fresh();
        loadContacts();
    }

    public void loadmore(){
        loadContacts();
    }

    private void loadContacts() {
        String url = PFInterface.personalMusicListUrl(userId, AccountInfoManager.sharedManager().loginUserId(), mPage.page+1, mPage.size, mPage.time);
        // Only replies carrying "freshRequestTag" are processed in onRequestSuccess.
        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(null,url, 72,"freshRequestTag",0, this);
        putNetworkTask(instance);
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance spiceInstance, String content, String url) {

        try {
            JSONObject object = new JSONObject(content);

            int errorCode = object.optInt("errorCode");

            // optInt gives 0 for a missing "errorCode", so such a reply is processed as success.
            if (errorCode == 0){

                if (spiceInstance.getTag().equalsIgnoreCase("freshRequestTag")){
                    Gson gson = new Gson();

                    if ((!object.isNull("musics"))){
                        ArrayList<MusicBean> list = gson.fromJson(object.optJSONArray("musics").toString(), new TypeToken<List<MusicBean>>() {}.getType());

                        // Page 0 replaces the list and any later page appends; unlike the
                        // newest-music list there is no pre-cache branch and no noMore call.
                        if (mPage.page == 0){
                            mPage.dataArray = list;
                        } else {
                            mPage.dataArray.addAll(list);
                        }

                        // The time cursor and page only move when the batch had items, so an empty
                        // batch leaves the next request unchanged.
                        if (list.size() > 0){
                            mPage.step(object.optLong("time"));
                        }
                    }

                    if (!object.isNull("ads")){
                        // The ratio stays 0 unless both dimensions are present and positive; for
                        // example width 640 and height 320 give 2.0.
                        float w_h = 0;
                        if (object.optJSONObject("ads").has("width")
                                &&object.optJSONObject("ads").has("height")){
                            int width = Integer.valueOf(object.optJSONObject("ads").optString("width"));
                            int height = Integer.valueOf(object.optJSONObject("ads").optString("height"));
                            if (width > 0 && height > 0){
                                w_h = (float)width/(float)height;
                            }
                        }
                        // The ad items come from the "datas" array inside "ads", and the ratio
                        // computed above goes with them to freshAds.
                        ArrayList<PFAdvertiseView.Bean> list = gson.fromJson(object.optJSONObject("ads").optJSONArray("datas").toString(), new TypeToken<ArrayList<PFAdvertiseView.Bean>>(){}.getType());
                        baseActivity.freshAds(list, w_h);
                    }

                    // The list is pushed after the ads and even when "musics" was null, in which
                    // case the view gets whatever mPage already held.
                    baseActivity.freshList(mPage.dataArray);
                }

            } else {
                //加载失败
                onRequestFailed(spiceInstance, url);
            }
        } catch (JSONException e) {
            // Parse failures are reported the same way as a non-zero error code.
            e.printStackTrace();
            //加载失败
            onRequestFailed(spiceInstance, url);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance spiceInstance, String url) {
        baseActivity.showCustomToast(R.string.load_failed);
    }
}
