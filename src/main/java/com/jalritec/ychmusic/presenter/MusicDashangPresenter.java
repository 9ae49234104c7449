/*
 * Loads the gift list for a reward screen and posts a coin reward for one music item. loadData
 * just calls loadGifts, a GET tagged "fourthRequestTag"; dashang posts the user, music, coin count
 * and gift id under "reward". Both requests go through putNetworkTask. onRequestSuccess closes the
 * loading dialog for any reply. For a reward reply it then saves the user's coin balance and
 * broadcasts the music's new reward total; for a gift reply it passes the parsed gifts to
 * freshPrice.
 */
package com.jalritec.ychmusic.presenter;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.model.GiftBean;
import com.jalritec.model.RewardCoinBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.music.IMusicDashangActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打赏Presenter
 */
public class MusicDashangPresenter extends BasePresenter implements RoboSpiceInterface {


    private final ArrayList<RewardCoinBean> coins;
    private int musicId;
    private IMusicDashangActivity musicDashangActivity;

    public MusicDashangPresenter(IMusicDashangActivity musicDashangActivity, ArrayList<RewardCoinBean> coins, int musicId) {
        super();
        assert musicDashangActivity != null;
        this.musicDashangActivity = musicDashangActivity;
        this.musicId = musicId;
        this.coins = coins;
    }

    public void loadData() {
        loadGifts();
    }

    public void loadGifts() {
        String url = PFInterface.rewardGiftsUrl();
        RoboSpiceInstance request = RoboSpiceManager.getInstance().startGetRequest(null, url, true, "fourthRequestTag", 3600, MusicDashangPresenter.this);
        putNetworkTask(request);
    }

    public void dashang(int num, int giftId) {
        String rewardUrl = PFInterface.musicRewardUrl();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("musicId", musicId);
            jsonObject.put("coin", num);
            jsonObject.put("giftId", giftId);
        } catch (JSONException e) {
            // A body-building error is only logged; the POST still goes out with the fields set
            // before the error.
            e.printStackTrace();
        }
        String data = jsonObject.toString();
        Log.i("Dashang", "data = " + data);
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(musicDashangActivity.getActivity(), rewardUrl, data, "reward", MusicDashangPresenter.this));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        // The loading dialog is dismissed before parsing, so it closes even when the reply turns
        // out to be an error.
        musicDashangActivity.dismissLoadingDialog();
        try {
            JSONObject object = new JSONObject(msg);
            int errorCode = object.optInt("errorCode");
            if (errorCode == 0) {
                if (request.getTag().equalsIgnoreCase("reward")) {
                    if (object.has("_property") && !object.isNull("_property")) {
                        if (object.optJSONObject("_property").has("coin") && !object.optJSONObject("_property").isNull("coin")) {
                            int userId = object.optJSONObject("_property").optInt("userId");
                            // The balance in _property is saved only when its userId matches the
                            // logged-in user. A reply about another account therefore leaves the
                            // local coin count unchanged and shows no success toast.
                            if (userId == AccountInfoManager.sharedManager().loginUserId()) {
                                int coin = object.optJSONObject("_property").optInt("coin");
                                AccountInfoManager.sharedManager().saveUserPropertyCoin(coin);
                                musicDashangActivity.freshCoin();
                                musicDashangActivity.showShangSuccessToast();
                            }
                        }
                    }

                    if (object.has("rewardCoin") && !object.isNull("rewardCoin")) {
                        // The new reward total is sent as a broadcast with action
                        // MUSIC_FRESH_REWARD_COIN. The field arrives as text and is parsed to an
                        // int, so "120" becomes 120.
                        Intent intent = new Intent("MUSIC_FRESH_REWARD_COIN");
                        String rewardCoinText = object.optString("rewardCoin");
                        int coin = Integer.valueOf(rewardCoinText);
                        intent.putExtra("rewardCoin", coin);
                        musicDashangActivity.getActivity().sendBroadcast(intent);
                    }
                }

                // The tags are checked one after the other rather than with else. A gift reply
                // without a gifts key changes nothing.
                if (request.getTag().equalsIgnoreCase("fourthRequestTag")) {
                    if (object.has("gifts")) {
                        Gson gson = new Gson();
                        List<GiftBean> prices = gson.fromJson(object.optJSONArray("gifts").toString(), new TypeToken<List<GiftBean>>() {
                        }.getType());
                        musicDashangActivity.freshPrice(prices);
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

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // Every failure shows the reward_failed toast, including a failed gift load, a nonzero
        // errorCode or malformed JSON.
        musicDashangActivity.showCustomToast(R.string.reward_failed);
    }

}
