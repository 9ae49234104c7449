/*
 * Callbacks through which AlbumCommendPresenter pushes parsed response parts and loading state to
 * its view, implemented by AlbumCommendFragment.
 */
package com.jalritec.ychmusic.activity3.album;

import com.jalritec.common.PFAdvertiseView;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.MusicBean;
import com.jalritec.model.ProgressBean;
import com.jalritec.model.SectionBean;
import com.jalritec.ychmusic.IBaseActivity;

import java.util.ArrayList;
import java.util.List;

public interface IAlbumCommendFragment extends IBaseActivity {
    void freshList(List<MusicBean> datas);

    void freshRecommendContent(ArrayList<SectionBean> datas);

    void freshAlbumList(List<AlbumBean> datas);

    void freshAds(ArrayList<PFAdvertiseView.Bean> ads, float w_h);

    void freshCommend(List<MusicBean> commends);

    void freshEmptyCommend(List<MusicBean> commends);

    void freshAttention();

    void freshFailed();

    /**
     * Tells the view that the last page has arrived, so load-more should stop asking.
     */
    void noMore();

    void freshProgress(ProgressBean data);
}
