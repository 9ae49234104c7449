/*
 * Callbacks a presenter uses to deliver the album list, or report failure or no more pages.
 */
package com.jalritec.ychmusic.activity3.published;

import com.jalritec.model.AlbumBean;
import com.jalritec.ychmusic.IBaseActivity;

import java.util.List;

public interface IPublishedAlbums extends IBaseActivity{
    void freshList(List<AlbumBean> datas);

    void freshFailed();

    void noMore();
}
