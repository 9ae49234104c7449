/*
 * Loads one music work's details without a screen of its own. It implements IMusicActivity so
 * MusicPresenter can report back to it, and it hands the loaded bean to a MusicProloaderListener.
 * loadMusic shows the host's loading dialog and asks the presenter for the work, and freshMusic
 * dismisses the dialog and forwards the bean. Dialog and task calls reach the host only when the
 * context is a BaseActivity. Nearly all other view callbacks are empty.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.jalritec.menu.OnEnsureListener;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.CommendBean;
import com.jalritec.model.CommentBean;
import com.jalritec.model.MusicBean;
import com.jalritec.model.RewardCoinBean;
import com.jalritec.model.RewardsBean;
import com.jalritec.util.PFMusicXmlPlayer;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.activity.PFWorkDetailActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.presenter.MusicPresenter;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.util.ArrayList;

public class MusicPreloader implements IMusicActivity{
    private int musicId;
    private BaseActivity mContext;
    private MusicPresenter presenter;

    /**
     * A context that is not a BaseActivity leaves mContext null. The dialog and task methods then
     * do nothing, and getActivity returns null.
     */
    public MusicPreloader(Context context, int musicId, MusicProloaderListener listener) {
        if(context instanceof BaseActivity) {
            mContext = (BaseActivity) context;
        }
        this.musicId = musicId;
        this.listener = listener;
        presenter = new MusicPresenter(this, musicId);
    }

    /**
     * The result arrives later through freshMusic, not as a return value.
     */
    public void loadMusic() {
        showLoadingDialog("加载中");
        presenter.loadMusicInfo(null);
    }


    @Override
    public void freshMusic(MusicBean musicBean){
        // The dialog is dismissed before the listener runs. A null listener means the bean is
        // dropped.
        dismissLoadingDialog();
        if(listener != null) {
            listener.onMusicLoad(musicBean);
        }
    }

    @Override
    public void freshAlbum(AlbumBean albumBean){
    }

    @Override
    public void freshRewardList(ArrayList<RewardCoinBean> coinBeanList){

    }

    @Override
    public void freshRewards(RewardsBean rewardsBean){

    }

    @Override
    public void freshYuedou(){

    }

    @Override
    public void freshCommentList(ArrayList<CommentBean> commentList){

    }

    @Override
    public void showPayDialog(PFGoodsBuyActivity.Options buyOptions, String mItemTradeId){

    }

    @Override
    public void showPayAlbumDialog(PFGoodsBuyActivity.Options buyOptions, String mItemTradeId){

    }

    @Override
    public void freshCommend(CommendBean commendBean){

    }

    @Override
    public void freshComment(){

    }

    @Override
    public void freshLike(MusicBean musicBean){

    }

    @Override
    public void setTitle(String str){

    }

    @Override
    public void followed(int userId){

    }

    @Override
    public void unfollowed(int userId){

    }

    @Override
    public void showUnlockTips(MusicBean musicBean){

    }

    @Override
    public void unlocked(MusicBean musicBean){

    }

    @Override
    public void setFollowAndBlackState(int blackState, int state){

    }

    @Override
    public void freshCD(ArrayList<PFWorkDetailActivity.ToneBean> toneBeans){

    }

    @Override
    public Activity getActivity(){
        // Returns null when the constructor was given a context other than a BaseActivity.
        return mContext;
    }

    @Override
    public PFMusicXmlPlayer getPlayer(){
        // No player exists here, so callers always get null.
        return null;
    }

    @Override
    public void onLoadingFailed(){

    }

    @Override
    public void putAsyncTask(AsyncTask asyncTask){
        // The task is handed to the host activity only when one was kept.
        if(mContext != null) {
            mContext.putAsyncTask(asyncTask);
        }
    }

    @Override
    public void showLoadingDialog(String text){
        if(mContext != null) {
            mContext.showLoadingDialog(text);
        }

    }

    @Override
    public void dismissLoadingDialog(){
        if(mContext != null) {
            mContext.dismissLoadingDialog();
        }
    }

    @Override
    public void showCustomToast(int resId){

    }

    @Override
    public void showCustomToast(String text){

    }

    @Override
    public void showAlertDialog(String title, String message){

    }

    @Override
    public void showAlertDialog(String title, String message, OnEnsureListener li){

    }

    @Override
    public void showDialog(int[] icons, String[] titles, int cancel_color_id, DialogPlus.Gravity gravity, boolean isExpanded, boolean isCancelable, OnItemClickListener itemClickListenler){

    }

    /**
     * Receives the work loaded by loadMusic.
     */
    public interface MusicProloaderListener{
        void onMusicLoad(MusicBean musicBean);
    }

    /**
     * Set in the constructor; may be null, which freshMusic checks.
     */
    private MusicProloaderListener listener;
}
