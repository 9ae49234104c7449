/*
 * Contract for an album screen: the implementer is given the album's MusicBean list and its
 * AlbumBean, as MusicAlbumActivity below shows.
 */
package com.jalritec.ychmusic.activity3.music;

import com.jalritec.model.AlbumBean;
import com.jalritec.model.MusicBean;
import com.jalritec.ychmusic.IBaseActivity;

import java.util.List;

public interface IMusicAlbumActivity extends IBaseActivity
{
    public void freshList(List<MusicBean> result);

    public void freshAlbum(AlbumBean albumBean);
}
