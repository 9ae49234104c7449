/*
 * Loads the newest-music list page by page for an IMusicFragment view and pushes the results back
 * to it. refresh resets the shared PFPage before requesting, while loadmore requests from the
 * page's current state; both go through one GET request whose reply arrives in onRequestSuccess.
 * The reply handler merges the "musics" array into mPage, advances the page with the server's
 * "time" value, tells the view when no more pages remain, and then forwards any "commend" array.
 * Parse errors and non-zero error codes end in a load-failed toast.
 */
package com.jalritec.ychmusic.presenter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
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
 * 音乐领域的最新音乐模块控制器
 */
public class MusicNewPresenter extends BasePresenter<IMusicFragment> implements RoboSpiceInterface {

    /**
     * Holds the page number, page size, time cursor and accumulated items; every request URL is
     * built from it and every successful live reply updates it.
     */
    PFPage<MusicBean> mPage = new PFPage<MusicBean>(0,90, 0);

    public MusicNewPresenter(IMusicFragment bufenBaseActivity) {
        super();
        setBaseActivity(bufenBaseActivity);
    }

    public void refresh(){
        // The page is reset before loading; the reply handler replaces the list only when
        // mPage.page is 0 and appends otherwise.
        mPage.fresh();
        loadContacts();
    }

    public void loadmore(){
        loadContacts();
    }

    private void loadContacts() {
        // The page index sent is mPage.page+1, so a stored page of 0 requests page 1.
        String url = PFInterface.musicNewestUrl(mPage.page+1, AccountInfoManager.sharedManager().loginUserId(),mPage.size,mPage.time);
        // The tag "freshRequestTag" is what onRequestSuccess checks before processing the reply.
        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(null,url, 74,"freshRequestTag",0, this);
        putNetworkTask(instance);
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance spiceInstance, String content, String url) {

        try {
            JSONObject object = new JSONObject(content);

            // optInt yields 0 when "errorCode" is absent, so a reply without it is treated as
            // success.
            int errorCode = object.optInt("errorCode");

            if (errorCode == 0){

                if (spiceInstance.getTag().equalsIgnoreCase("freshRequestTag")){
                    Gson gson = new Gson();

                    if ((!object.isNull("musics"))){
                        ArrayList<MusicBean> list = gson.fromJson(object.optJSONArray("musics").toString(), new TypeToken<List<MusicBean>>() {}.getType());

                        // A pre-cached reply only fills an empty page and then returns, so it
                        // never overwrites live data, never advances the page and skips the
                        // "commend" handling.
                        if (spiceInstance.isPreCache()) {
                            if (mPage.isEmpty()) {
                                mPage.dataArray = list;
                                baseActivity.freshList(mPage.dataArray);
                            }
                            return;
                        }else{
                            if (mPage.page == 0){
                                mPage.dataArray = list;
                            } else {
                                mPage.dataArray.addAll(list);
                            }
                            baseActivity.freshList(mPage.dataArray);

                            // An empty batch leaves the page untouched, so the next loadmore asks
                            // for the same page again.
                            if (list.size() > 0){
                                mPage.step(object.optLong("time"));
                            }

                            // A batch counts as not final only when its size is a non-zero
                            // multiple of the page size: with a size of 20, a reply of 20 items
                            // keeps loading open, while 7 or 0 items call noMore.
                            if (list.size() % mPage.size == 0 && list.size() != 0){
                                //加载未完
                            } else {
                                //加载完成
                                baseActivity.noMore();
                                // Returning here means "commend" is forwarded only when more pages
                                // remain or "musics" was null.
                                return;
                            }
                        }
                    }

                    if ((!object.isNull("commend"))){
                        ArrayList<MusicBean> list = gson.fromJson(object.optJSONArray("commend").toString(), new TypeToken<List<MusicBean>>() {}.getType());
                        baseActivity.freshCommend(list);
                    }
                }

            } else {
                //加载失败
                onRequestFailed(spiceInstance, url);
            }
        } catch (JSONException e) {
            // A malformed reply takes the same path as a server error and shows the load-failed
            // toast.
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
