/*
 * Declares the callbacks a dynamics screen adds on top of IBaseActivity: it takes recommended and
 * empty-state music lists, topic lists with a first-page flag, page data, a title, attention and
 * failure signals, and advert beans with a width-to-height scale.
 */
package com.jalritec.ychmusic.activity3.dynamics;

import com.jalritec.common.PFAdvertiseView;
import com.jalritec.model.DynamicTopicBean;
import com.jalritec.model.MusicBean;
import com.jalritec.model.PageBean;
import com.jalritec.ychmusic.IBaseActivity;

import java.util.ArrayList;
import java.util.List;

public interface IDynamicFragment extends IBaseActivity{
    public void freshCommend(List<MusicBean> musicBeanList);
    public void freshEmptyCommend(List<MusicBean> musicBeanList);
    public void freshList(List<DynamicTopicBean> list, boolean initPage);
    public void noMore();
    public void freshPage(PageBean page);
    public void freshTitle(String s);
    public void freshAttention();
    public void freshFailed();
    public void freshAds(ArrayList<PFAdvertiseView.Bean> dataArray,float whScale);
}
