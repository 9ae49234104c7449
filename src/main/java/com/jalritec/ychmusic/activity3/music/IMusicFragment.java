/*
 * Contract for a music list view extending IBaseActivity. It is handed MusicBean lists (main,
 * commended, and commended for the empty case) and advertisement beans with a float ratio. It also
 * receives calls for attention refresh, failure and end of data.
 */
package com.jalritec.ychmusic.activity3.music;

import com.jalritec.common.PFAdvertiseView;
import com.jalritec.model.MusicBean;
import com.jalritec.ychmusic.IBaseActivity;

import java.util.ArrayList;
import java.util.List;

public interface IMusicFragment extends IBaseActivity {
    public void freshList(List<MusicBean> list);

    public void freshCommend(List<MusicBean> list);

    public void freshEmptyCommend(List<MusicBean> list);

    public void freshAds(ArrayList<PFAdvertiseView.Bean> ads, float ratio);

    public void freshAttention();

    public void freshFailed();

    public void noMore();
}
