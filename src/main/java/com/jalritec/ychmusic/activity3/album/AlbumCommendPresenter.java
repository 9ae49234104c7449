/*
 * Loads the album recommendation page and feeds the parsed parts to an IAlbumCommendFragment.
 * refresh resets paging through mPage.fresh, while loadmore keeps it. Both choose the filtered or
 * unfiltered URL by whether the id is above -1, and each request asks for page mPage.page + 1.
 * onRequestSuccess splits one JSON response into ads, progress, recommended sections and albums,
 * calling the matching view method for each in that order, while mPage accumulates albums across
 * pages. A non-zero errorCode or a JSONException ends in onRequestFailed.
 */
package com.jalritec.ychmusic.activity3.album;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.common.PFPage;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.ProgressBean;
import com.jalritec.model.SectionBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.presenter.BasePresenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumCommendPresenter extends BasePresenter<IAlbumCommendFragment> implements RoboSpiceInterface {
    /**
     * Public because the fragment clears it when the album filter changes.
     */
    public PFPage<AlbumBean> mPage = new PFPage<>();
    public AlbumCommendPresenter(IAlbumCommendFragment musicNewFragment) {
        setBaseActivity(musicNewFragment);
    }

    public void refresh(int id) {
        mPage.fresh();
        if (id > -1) {
            loadContactsWithId(id);
        } else {
            loadContacts();
        }
    }

    public void loadmore(int id) {
        if (id > -1) {
            loadContactsWithId(id);
        } else {
            loadContacts();
        }
    }

    private void loadContacts() {
        // Builds the URL from the next page number, the page size and the time value that
        // mPage.step recorded after the previous non-empty page.
        String url = PFInterface.albumCommendUrl(mPage.page + 1, mPage.size, mPage.time);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "freshRequestTag", 0, this));
    }

    public void loadContactsWithId(int id) {
        String url = PFInterface.albumCommendUrl(mPage.page + 1, mPage.size, mPage.time, id);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "freshRequestTag", 0, this));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        try {
            JSONObject object = new JSONObject(msg);
            int errorCode = object.optInt("errorCode");
            if (errorCode == 0) {
                // Only responses tagged freshRequestTag, the tag both loaders use, are handled.
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();

                    // Ads are delivered only when "ads" holds "datas" and has both width and
                    // height keys. For example, width 750 and height 300 give w_h 2.5; a side that
                    // is not positive leaves w_h at 0, which freshAds ignores.
                    if (!object.isNull("ads") && !object.optJSONObject("ads").isNull("datas")) {
                        int width, height;
                        float w_h = 0;
                        if (object.optJSONObject("ads").has("width") && object.optJSONObject("ads").has("height")) {
                            width = Integer.valueOf(object.optJSONObject("ads").optString("width"));
                            height = Integer.valueOf(object.optJSONObject("ads").optString("height"));
                            if (width > 0 && height > 0)
                                w_h = width / (height * 1.0f);
                            ArrayList<PFAdvertiseView.Bean> ads = gson.fromJson(object.optJSONObject("ads").optJSONArray("datas").toString(),
                                    new TypeToken<ArrayList<PFAdvertiseView.Bean>>() {
                                    }.getType());

                            ((IAlbumCommendFragment) this.baseActivity).freshAds(ads, w_h);
                        }
                    }

                    // A missing "progress" sends null, so the fragment hides its continue line.
                    if (!object.isNull("progress")) {
                        ProgressBean progressBean = gson.fromJson(object.optJSONObject("progress").toString(), new TypeToken<ProgressBean>() {
                        }.getType());
                        this.baseActivity.freshProgress(progressBean);
                    } else {
                        this.baseActivity.freshProgress(null);
                    }
                    // Starts empty, so a response without commend data still calls
                    // freshRecommendContent and the section is hidden.
                    ArrayList<SectionBean> sectionBeen = new ArrayList<>();
                    if (!object.isNull("commend")) {
                        JSONObject commend = object.optJSONObject("commend");
                        if (commend != null && !commend.isNull("datas")) {
                            sectionBeen = gson.fromJson(commend.optString("datas"), new TypeToken<List<SectionBean>>() {
                            }.getType());
                        }
                    }
                    ((IAlbumCommendFragment) this.baseActivity).freshRecommendContent(sectionBeen);

                    if (!object.isNull("albums")) {
                        ArrayList<AlbumBean> list = gson.fromJson(object.optJSONArray("albums").toString(), new TypeToken<List<AlbumBean>>() {
                        }.getType());
                        // A pre-cache response fills the page only while mPage is empty and never
                        // advances it, so cached albums cannot overwrite or duplicate network
                        // pages.
                        if (request.isPreCache()) {
                            if (mPage.isEmpty()) {
                                mPage.dataArray = list;
                                ((IAlbumCommendFragment) this.baseActivity).freshAlbumList(mPage.dataArray);
                            }
                        } else {
                            // Page 0 replaces the list and later pages append to it. step runs
                            // only for a non-empty list, so an empty page does not advance the
                            // page number or the time value.
                            if (mPage.page == 0) {
                                mPage.dataArray = list;
                            } else {
                                mPage.dataArray.addAll(list);
                            }
                            if (list.size() > 0)
                                mPage.step(object.optLong("time"));
                            ((IAlbumCommendFragment) this.baseActivity).freshAlbumList(mPage.dataArray);
                            // With a page size of 10, 7 albums or 0 albums call noMore, while 10
                            // albums leave load-more open.
                            if (list.size() % mPage.size != 0 || list.size() == 0) {
                                baseActivity.noMore();
                            }
                        }
                    } else {
                        ((IAlbumCommendFragment) this.baseActivity).freshAlbumList(null);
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

    /**
     * Acts only for freshRequestTag requests: it resets the refresh and footer state, then shows
     * the load_failed toast.
     */
    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
            baseActivity.freshFailed();
            baseActivity.showCustomToast(R.string.load_failed);
        }
    }
}
