/*
 * Starts Baidu push for an activity and forwards tag changes to PushManager. The constructor first
 * restores the saved log cache. If no bind is recorded, it starts the push service with location
 * support. It then calls initWithApiKey, which starts the service again with mContext. Calling
 * onDestroy saves the log cache that the receiver has grown.
 */
package com.jalritec.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.jalritec.config.AppConstants;

import java.util.List;

/**
 * 百度推送的初始化与tag操作。
 */
public class PushHelper {

	private Activity mActivity;

	private Context mContext;


	public PushHelper(Activity mActivity, Context mContext) {
		this.mActivity = mActivity;
		this.mContext = mContext;
		onCreate();
		initWithApiKey();

	}


	public void onCreate() {

		// 从本地读取上次log cache
		Utils.logStringCache = Utils.getLogText(mActivity
				.getApplicationContext());

		mActivity.getResources();
		mActivity.getPackageName();


		// The bind flag is written by MyPushMessageReceiver in onBind and onUnbind; while it is
		// set, this branch is skipped and startWork runs only from initWithApiKey.
		if (!Utils.hasBind(mActivity.getApplicationContext())) {
			// 以apikey的方式登录
			PushManager.startWork(mActivity.getApplicationContext(),
					0,
					AppConstants.BAIDU_PUSH_API_KEY);
			// Push: 如果想基于地理位置推送，可以打开支持地理位置的推送的开关
			PushManager.enableLbs(mActivity.getApplicationContext());
		}
	}
	
	/**
	 * 以apikey的方式登录。
	 */
	public void pushStartWork()
	{
		PushManager.startWork(mContext, 0,
				AppConstants.BAIDU_PUSH_API_KEY);
	}
	
	/**
	 * 打开富媒体消息列表。
	 */
	public void openRichMediaList() {
		// 第三方推送富媒体消息拉取打开测试
		Intent sendIntent = new Intent();
		sendIntent.setClassName(mActivity.getBaseContext(),
				"com.baidu.android.pushservice.richmedia.MediaListActivity");
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mActivity.startActivity(sendIntent);
	}

	/**
	 * Push: 删除tag
	 * 
	 * @param tags
	 *            需要删除的tags
	 */
	public void deleteTags(String tags) {
		// Utils.getTagsList turns the string into a list; the result arrives later in
		// MyPushMessageReceiver.onDelTags.
		List<String> tagList = Utils.getTagsList(tags);
		PushManager.delTags(mActivity.getApplicationContext(), tagList);
	}

	public void setTags(String tags) {
		List<String> tagList = Utils.getTagsList(tags);
		// The result comes back later through MyPushMessageReceiver.onSetTags.
		PushManager.setTags(mActivity.getApplicationContext(), tagList);
	}

	/*
	 * Push: 以apikey的方式登录。
	 */
	public void initWithApiKey() {
		Log.i("BAIDU_PUSH","Push Start!");
		PushManager.startWork(mContext,
				0,
				AppConstants.BAIDU_PUSH_API_KEY);
	}

	public void onDestroy() {
		Utils.setLogText(mActivity.getApplicationContext(),
				Utils.logStringCache);
	}


	
}
