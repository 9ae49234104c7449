/*
 * View contract a presenter uses to push page images, grid mode, title, download state and share
 * visibility to a screen.
 */
package com.jalritec.ychmusic.activity3.soupu;

import com.jalritec.ychmusic.IBaseActivity;

public interface IQupuActivity extends IBaseActivity{
    void freshData(String[] picArray, boolean isGrid);

    void setTitle(String title);

    void setDownloadedState(int state);

    void setShareAble(boolean isShareAble);
}
