/*
 * Fetches one user's published albums page by page and hands the accumulated list to the view.
 * refresh resets the PFPage state and loadmore keeps it. Both build a URL from the target user id,
 * the login user id, the next page number, the page size and the time cursor, then queue a GET
 * tagged "freshRequestTag". On errorCode 0 the albums array is parsed with Gson and replaces the
 * list when mPage.page is 0, or is appended otherwise, and freshList gets the whole list. Non-zero
 * error codes and JSON errors both go to onRequestFailed.
 */
package com.jalritec.ychmusic.activity3.published;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFPage;
import com.jalritec.model.AlbumBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.presenter.BasePresenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishedAlbumsPresenter extends BasePresenter<IPublishedAlbums> implements RoboSpiceInterface {
    /**
     * mPage holds the page number, page size, time cursor and accumulated dataArray, shared by
     * outgoing requests and incoming responses.
     */
    PFPage<AlbumBean> mPage = new PFPage<>();
    private int userId;

    public PublishedAlbumsPresenter(IPublishedAlbums fragment, int uid){
        userId = uid;
        setBaseActivity(fragment);
    }

    public void refresh() {
        mPage.fresh();
        loadContacts();
    }

    public void loadmore() {
        loadContacts();
    }

    private void loadContacts() {
        // The page requested is always mPage.page + 1, so page 0 asks for page 1.
        String url = PFInterface.personalAlbumListUrl(userId,  AccountInfoManager.sharedManager().loginUserId(), mPage.page + 1, mPage.size, mPage.time);
        // The tag is what onRequestSuccess matches, case-insensitively, before it handles a
        // response.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(null, url, 72, "freshRequestTag", 0, this));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        try {
            JSONObject object = new JSONObject(msg);
            int errorCode = object.optInt("errorCode");
            if(errorCode == 0) {
                if(request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    if (!object.isNull("albums")) {
                        ArrayList<AlbumBean> list = gson.fromJson(object.optJSONArray("albums").toString(),
                                new TypeToken<List<AlbumBean>>() {
                                }.getType());
                        if (mPage.page == 0) {
                            mPage.dataArray = list;
                        } else {
                            mPage.dataArray.addAll(list);
                        }
                        // The page and time cursor advance only on a non-empty batch. An empty
                        // batch leaves the list size unchanged, which makes the fragment end
                        // paging.
                        if (list.size() > 0) {
                            mPage.step(object.optLong("time"));
                        }
                    }
                    ((IPublishedAlbums) baseActivity).freshList(mPage.dataArray);
                }
            }
            else{
                onRequestFailed(request, url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(request, url);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // Both server errors and parse errors end here and only show the load-failed toast.
        baseActivity.showCustomToast(R.string.load_failed);
    }
}
