/*
 * Loads one album's details and its track list with a single GET request and pushes both to the
 * album view. loadAlbumInfo builds the URL from the album id and the current page state.
 * onRequestSuccess then parses the reply: an "album" object goes to freshAlbum, and a "musics"
 * array replaces or extends the page data before freshList. The view given to the constructor is
 * kept in its own field, and that field is the one every callback here uses.
 */
package com.jalritec.ychmusic.presenter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFPage;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.MusicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.activity3.music.IMusicActivity;
import com.jalritec.ychmusic.activity3.music.IMusicAlbumActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicAlbumPresenter extends BasePresenter<IMusicActivity> implements RoboSpiceInterface {
    /**
     * Page state starts at page 0 with size 10000 and time 0. Unlike the other list presenters in
     * this package, loadAlbumInfo sends mPage.page itself rather than page + 1.
     */
    private PFPage<MusicBean> mPage = new PFPage<MusicBean>(0, 10000, 0L);
    private int id;
    private IMusicAlbumActivity albumActivity;
    private AlbumBean albumBean;

    public MusicAlbumPresenter(IMusicAlbumActivity albumActivity, int id) {
        this.albumActivity = albumActivity;
        this.id = id;
    }

    public void loadAlbumInfo() {
        String url = PFInterface.musicAlbumDetailInfoUrl(id, mPage.page, mPage.size, 0L);
        RoboSpiceManager.getInstance().startGetRequest(null, url, false, "freshRequestTag", 0, this);
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        try {
            JSONObject object = new JSONObject(msg);
            int errorCode = object.optInt("errorCode");
            // A nonzero errorCode is routed to onRequestFailed, which takes no action, so the view
            // keeps whatever it last showed.
            if (errorCode == 0) {
                Gson gson = new Gson();
                if (object.has("album")) {
                    albumBean = gson.fromJson(object.optString("album").toString(), AlbumBean.class);
                    albumActivity.freshAlbum(albumBean);
                }
                if (object.has("musics")) {
                    ArrayList<MusicBean> list = gson.fromJson(object.optJSONArray("musics").toString(), new TypeToken<List<MusicBean>>() {
                    }.getType());
                    if (mPage.page == 0) {
                        mPage.dataArray = list;
                    } else {
                        mPage.dataArray.addAll(list);
                    }
                    // mPage.step is called only when the reply held tracks, so an empty reply
                    // leaves the page state unchanged for the next request.
                    if (list.size() > 0) {
                        mPage.step(object.optLong("time"));
                    }
                    albumActivity.freshList(mPage.dataArray);
                }
            } else {
                onRequestFailed(request, url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {

    }
}
