/*
 * Shows a success screen after the user signs up for an item, whose title comes from the passed
 * data. It offers share buttons for the item's share link and a button that opens the trade
 * details. On creation it reads the extras and wires the buttons. It then sends a group-check
 * request. If the response holds a "group" object, the back button changes into one that opens
 * that group's chat.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertDetailActivity;
import com.jalritec.ychmusic.activity2.group.PFGroupChatActivity;
import com.jalritec.ychmusic.activity2.group.PFGroupInfoActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PFParticpationSuccessActivity extends BaseActivity implements RoboSpiceInterface{
	private TextView textButton = null;
	private TextView concertDes = null;
	private ImageButton shareWechatButton = null;
	private ImageButton shareTimelineButton = null;
	private ImageButton shareWeiboButton = null;
	private Button backButton = null;
	private PFClassDetailActivity.Bean mData = null;
	private PFConcertDetailActivity.OptionsBean mOptions = null;
	private int concertTradeId = 0;
	private PFShare mPFShare = null;

	/**
	 * Packs the three values under the keys "data", "options" and "trade_id", which onCreate reads
	 * back, so the keys on both sides must match.
	 */
	public static Intent createIntent(Context context, PFClassDetailActivity.Bean data, PFConcertDetailActivity.OptionsBean options, int mConcertTradeId) {
		Intent intent = new Intent(context, PFParticpationSuccessActivity.class);
		intent.putExtra("data", data);
		intent.putExtra("options", options);
		intent.putExtra("trade_id", mConcertTradeId);
		return intent;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_concert_success); 
		Intent intent = getIntent();
		mData = intent.getParcelableExtra("data");
		mOptions = intent.getParcelableExtra("options");
		// Falls back to 0 when the intent carries no trade id.
		concertTradeId = intent.getIntExtra("trade_id", 0);
		mPFShare = new PFShare(this);
		// initViews must run first, because it assigns backButton, which the request started by
		// initEvents may later rewrite in onCheckGroupSuccess.
		initViews();
		initEvents();
		
	}
	
	@Override
	protected void initViews() {
		textButton = (TextView) findViewById(R.id.text_button);
		concertDes = (TextView) findViewById(R.id.concert_des);
		shareWechatButton = (ImageButton) findViewById(R.id.share_friends);
		shareTimelineButton = (ImageButton) findViewById(R.id.share_timeline);
		shareWeiboButton = (ImageButton)findViewById(R.id.share_weibo);
		backButton = (Button) findViewById(R.id.back_button);
		textButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the trade details for the received trade id and closes this screen, so it
				// is not left on the back stack.
				startActivity(PFWeikeTradeDetailsActivity.createActivity(PFParticpationSuccessActivity.this, concertTradeId));
				finish();
			}
		});
		// mData must be non-null here, since its title is read straight away.
		concertDes.setText("你已成功报名了"+"《"+mData.title+"》"+"，赶快分享给好友，越多人参加价格越优惠哦！");
		shareWechatButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				shareToWechat();
			}
		});
		shareTimelineButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				shareToTimeline();
			}
		});
		shareWeiboButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToWeibo();
			}
		});
		// Default behaviour only, which onCheckGroupSuccess replaces once the group check finds a
		// group.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void initEvents() {
		loadContacts();
	}
	
	/**
	 * All three share methods send the same mOptions.shareLink and differ only in the ShareType
	 * passed to PFShare.
	 */
	private  void shareToWechat(){
		mPFShare.shareLinkUrl(mOptions.shareLink, PFShare.ShareType.TYPE_WeChat_TALK);
    }
    private   void shareToTimeline(){
    	mPFShare.shareLinkUrl(mOptions.shareLink, PFShare.ShareType.Type_WeChat_TIMELINE);
    }
    private void shareToWeibo() {
    	mPFShare.shareLinkUrl(mOptions.shareLink, PFShare.ShareType.Type_WeiBo);
	}
    
    private void loadContacts() {
		String url = PFInterface.weikeTradeCheckGroupPayUrl(mData.id);
		// The request is tagged "freshRequestTag", and onRequestSuccess checks that tag before
		// handling the group. This activity is passed in as the callback.
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 72, "freshRequestTag", 0, this));
	}
    
    /**
     * Relies on infoBean having been set just before the call, because the new click handler reads
     * its group id, name and portrait.
     */
    private void onCheckGroupSuccess(){
    	backButton.setText("进入班级");
    	backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PFParticpationSuccessActivity.this, PFGroupChatActivity.class);
				intent.putExtra("groupId", infoBean.group_id_ronglian);
				
				intent.putExtra("groupName",infoBean.name);
				intent.putExtra("userdata",PFChatActivity.sortUserDataGroup(Integer.valueOf(mData.group_id), infoBean.portrait, infoBean.name, infoBean.group_id_ronglian));
				startActivity(intent);
				finish();
			}
		});
    }
    
    /**
     * Assigned only when a successful response contains a non-null "group" object, and stays null
     * otherwise.
     */
    private PFGroupInfoActivity.InfoBean infoBean;
	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result,
			String requestCacheKey) {
		try {
			JSONObject object = new JSONObject(result);
			// optInt yields 0 when "errorCode" is missing, so a reply without that field is
			// treated as success.
			int errorCode = object.optInt("errorCode");
			if (errorCode == 0) {
				if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
					Gson gson = new Gson();
					JSONObject bean = null;
					// If "group" is null or absent, nothing changes and the button keeps closing
					// the screen.
					if (!object.isNull("group")) {
						bean = object.optJSONObject("group");
						infoBean = gson.fromJson(bean.toString(), PFGroupInfoActivity.InfoBean.class);
						onCheckGroupSuccess();
					}
				}

			} else {
				// A non-zero error code is routed to onRequestFailed, which does nothing.
				onRequestFailed(request, requestCacheKey);
			}
		} catch (JSONException e) {
			// Malformed JSON is only printed, and the screen stays as it is.
			e.printStackTrace();
		}
	}
	/**
	 * Left empty, so a failed group check leaves the default back button in place.
	 */
	@Override
	public void onRequestFailed(RoboSpiceInstance request, String requestCacheKey) {
		
	}
}
