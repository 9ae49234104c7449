/*
 * Declares the view side of a music detail screen. It has methods that receive loaded data: a
 * MusicBean, AlbumBean, CommendBean, comment, reward and tone lists, and RewardsBean. Other
 * methods change screen state: title, follow and black states, pay and unlock prompts, follow
 * changes and load failure. It extends IBaseActivity, and an implementer must also hand out its
 * Activity and a PFMusicXmlPlayer on request.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.Activity;

import com.jalritec.model.AlbumBean;
import com.jalritec.model.CommendBean;
import com.jalritec.model.CommentBean;
import com.jalritec.model.MusicBean;
import com.jalritec.model.RewardCoinBean;
import com.jalritec.model.RewardsBean;
import com.jalritec.util.PFMusicXmlPlayer;
import com.jalritec.ychmusic.IBaseActivity;
import com.jalritec.ychmusic.activity.PFWorkDetailActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;

import java.util.ArrayList;

public interface IMusicActivity extends IBaseActivity
{
    public void freshMusic(MusicBean result);

    public void freshAlbum(AlbumBean bean);

    public void freshCommend(CommendBean bean);

    public void freshComment();

    public void freshCommentList(ArrayList<CommentBean> result);

    public void setTitle(String title);

    public void freshLike(MusicBean result);

    public void freshRewards(RewardsBean result);

    public void freshRewardList(ArrayList<RewardCoinBean> result);

    public void freshCD(ArrayList<PFWorkDetailActivity.ToneBean> arrayList);

    public Activity getActivity();

    public void onLoadingFailed();

    /**
     * Both states arrive together in one call as plain ints.
     */
    public void setFollowAndBlackState(int followState,int blackState);

    /**
     * Both pay dialogs take a PFGoodsBuyActivity.Options together with one extra string.
     */
    public void showPayDialog(PFGoodsBuyActivity.Options result,String reward);
    public void showPayAlbumDialog(PFGoodsBuyActivity.Options options, String explain);

    public void followed(int uid);

    public void unlocked(MusicBean result);

    public void showUnlockTips(MusicBean result);
    public void unfollowed(int uid);

    public void freshYuedou();
    public PFMusicXmlPlayer getPlayer();
}
