/*
 * Contract for a screen that is given a GiftBean list, can refresh coins, is told of completion
 * with a gift id, and shows a success toast.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.Activity;

import com.jalritec.model.GiftBean;
import com.jalritec.ychmusic.IBaseActivity;

import java.util.List;

public interface IMusicDashangActivity extends IBaseActivity
{
    public void freshPrice(List<GiftBean> result);

    public void freshCoin();

    public Activity getActivity();

    public void dashangCompete(int giftId);

    public void showShangSuccessToast();
}
