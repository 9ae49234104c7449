/*
 * Drives a fragment that lists music from followed users and sends follow requests. refresh resets
 * the page state and loadmore reuses it; both request page + 1 under "freshRequestTag".
 * payAttention posts under "acceptRequestTag", and onRequestSuccess branches on that tag. A
 * successful follow tells the view to update its follow state and then restarts the list through
 * refresh. Every request is handed to putNetworkTask.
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
 * Handle for the followed music list and the follow operation.
 */
public class MusicAttentionPresenter extends BasePresenter<IMusicFragment> implements RoboSpiceInterface {

    PFPage<MusicBean> mPage = new PFPage<MusicBean>();

    public MusicAttentionPresenter(IMusicFragment musicNewFragment) {
        super();
        setBaseActivity(musicNewFragment);
    }

    public void refresh() {
        mPage.fresh();
        loadContacts();
    }

    public void loadmore() {
        loadContacts();
    }

    private void loadContacts() {
        // The page sent is one past mPage.page. The success handler treats mPage.page == 0 as a
        // first-page reply that replaces the list instead of appending to it.
        String url = PFInterface.musicAttentionUrl(AccountInfoManager.sharedManager().loginUserId(), mPage.page + 1, mPage.size, mPage.time);
        RoboSpiceInstance request = RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "freshRequestTag", 0, MusicAttentionPresenter.this);
        putNetworkTask(request);
    }

    public void payAttention(int userId) {
        String url = PFInterface.friendshipFollowUrl();
        JSONObject object = new JSONObject();
        // If building the body throws, the error is only logged, and the POST is still sent with
        // whatever fields were set before it.
        try {
            object.put("userId", AccountInfoManager.sharedManager().loginUserId());
            object.put("toUserId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RoboSpiceInstance request = RoboSpiceManager.getInstance().startPostRequest(null, url, object.toString(), "acceptRequestTag", MusicAttentionPresenter.this);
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
                    ArrayList<MusicBean> list;
                    if(!object.isNull("musics")){
                        list = gson.fromJson(object.optJSONArray("musics").toString(), new TypeToken<List<MusicBean>>() {
                        }.getType());
                        // A pre-cached reply fills the list only when nothing is shown yet. It
                        // then returns before the commend sections are read, so cached data never
                        // replaces a loaded page or moves paging.
                        if (request.isPreCache()) {
                            if (mPage.isEmpty()) {
                                mPage.dataArray = list;
                                ((IMusicFragment) baseActivity).freshList(mPage.dataArray);
                            }
                            return;
                        } else {
                            if (mPage.page == 0) {
                                mPage.dataArray = list;
                            } else {
                                mPage.dataArray.addAll(list);
                            }
                            ((IMusicFragment) baseActivity).freshList(mPage.dataArray);
                            if (list.size() > 0) {
                                mPage.step(object.optLong("time"));
                            }
                            // A short page ends paging. With a page size of 10, a reply of 7 items
                            // gives 7 % 10 = 7 and calls noMore. This return also skips the
                            // commend and commendFollow updates below.
                            if (list.size() % mPage.size != 0 || list.size() == 0) {
                                baseActivity.noMore();
                                return;
                            }
                        }
                    }else{
                        // A null musics field empties the page. Unlike the short-page case, the
                        // handler then goes on to the recommendation lists.
                        mPage.clear();
                        ((IMusicFragment) baseActivity).freshList(mPage.dataArray);
                    }
                    //首款热门
                    if (!object.isNull("commend")) {
                        // When commend is absent or null, freshCommend receives null instead, so
                        // the view is still told there is nothing to show.
                        ArrayList<MusicBean> commed_list = gson.fromJson(object.optJSONArray("commend").toString(), new TypeToken<List<MusicBean>>() {
                        }.getType());
                        ((IMusicFragment) baseActivity).freshCommend(commed_list);
                    } else {
                        ((IMusicFragment) baseActivity).freshCommend(null);
                    }
                    // 空页面热门
                    if (object.has("commendFollow")) {
                        // Unlike commend, commendFollow is checked with has, so an absent key
                        // leaves the empty-page list as it was.
                        ArrayList<MusicBean> comment_list = gson.fromJson(object.optJSONArray("commendFollow").toString(), new TypeToken<List<MusicBean>>() {
                        }.getType());
                        ((IMusicFragment) baseActivity).freshEmptyCommend(comment_list);
                    }

                } else if (request.getTag().equals("acceptRequestTag")) {
                    // On a successful follow, the loading dialog is dismissed, the view updates
                    // its follow state, and refresh reloads the list from reset page state.
                    baseActivity.dismissLoadingDialog();
                    //响应关注和取消关注后再次刷新
                    baseActivity.freshAttention();
                    refresh();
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
        // Both tags show the same load-failed toast, including a failed follow request.
        baseActivity.showCustomToast(R.string.load_failed);
    }
}
