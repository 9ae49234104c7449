/*
 * Receives callbacks from the Baidu push SDK and keeps a running text log of them in
 * Utils.logStringCache through updateContent. After a bind attempt it posts the push binding IDs
 * and device details to the app server. It records the bind state through Utils so that PushHelper
 * can skip startWork next time. Tapping a notification brings up PFLoadingActivity with the action
 * toPlan. Pass-through messages, tag results and unbind are only recorded, and unbind also clears
 * the stored bind flag.
 */
package com.jalritec.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.activity.PFLoadingActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push消息处理receiver。onBind用来处理startWork返回值；
 * onMessage用来接收透传消息； onSetTags、onDelTags、onListTags是tag相关操作的回调；
 * onNotificationClicked在通知被点击时回调。
 */
public class MyPushMessageReceiver extends FrontiaPushMessageReceiver implements RoboSpiceInterface{
	/** TAG to Log */
	public static final String TAG = "BAIDU_PUSH";

	/**
	 * 调用PushManager.startWork后，sdk将对push
	 * server发起绑定请求，这个过程是异步的。绑定请求的结果通过onBind返回。
	 * 这里获取的channel id和user id会上传到应用server中。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 * @param appid
	 *            应用id。errorCode非0时为null
	 * @param userId
	 *            应用user id。errorCode非0时为null
	 * @param channelId
	 *            应用channel
	 *            id。errorCode非0时为null
	 * @param requestId
	 *            向服务端发起的请求id。在追查问题时有用；
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		String responseString = "onBind errorCode=" + errorCode + " appid="
				+ appid + " userId=" + userId + " channelId=" + channelId
				+ " requestId=" + requestId;
		Log.d(TAG, responseString);

		// The bind flag is set only on success; a failed bind is still logged and still attempts
		// the upload.
		if (errorCode == 0) {
			// 绑定成功
			Utils.setBind(context, true);
		}
		updateContent(context, responseString);

		// Exceptions from building or sending the upload are swallowed here. On a failed bind
		// appid is null, so Integer.valueOf in uploadAPNs throws and nothing is posted.
		try {
			uploadAPNs(appid, userId, channelId, "");
		} catch (Exception e) {

		}
	}

	/**
	 * 接收透传消息的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            推送的消息
	 * @param customContentString
	 *            自定义内容,为空或者json字符串
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		String messageString = "透传消息 message=\"" + message
				+ "\" customContentString=" + customContentString;
		Log.d(TAG, messageString);

		// 自定义内容获取方式，mykey对应透传消息推送时自定义内容中设置的键
		if (customContentString != null & !TextUtils.isEmpty(customContentString)) {
			JSONObject customJson = null;
			try {
				customJson = new JSONObject(customContentString);
				if (!customJson.isNull("mykey")) {
					customJson.getString("mykey");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		updateContent(context, customContentString);
	}

	/**
	 * 接收通知点击的函数。注：推送通知被用户点击前，应用无法通过接口获取通知的内容。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		String notifyString = "通知点击 title=\"" + title + "\" description=\""
				+ description + "\" customContent=" + customContentString;
		Log.d(TAG, notifyString);

		updateContent(context, customContentString);

		// 启动应用，跳转至PFLoadingActivity
		Log.d(TAG, "isNotBackground");
		// A receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed for
		// startActivity to work from here.
		Intent intentTarget = new Intent();
		intentTarget.setAction("toPlan");
		intentTarget.addCategory(Intent.CATEGORY_DEFAULT);
		intentTarget.setClass(context, PFLoadingActivity.class);
		intentTarget.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intentTarget.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intentTarget);
	}

	/**
	 * setTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
	 * @param sucessTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onSetTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		Log.d(TAG, responseString);

		updateContent(context, responseString);
	}

	/**
	 * delTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
	 * @param sucessTags
	 *            成功删除的tag
	 * @param failTags
	 *            删除失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onDelTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		Log.d(TAG, responseString);

		updateContent(context, responseString);
	}

	/**
	 * listTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示列举tag成功；非0表示失败。
	 * @param tags
	 *            当前应用设置的所有tag。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
		String responseString = "onListTags errorCode=" + errorCode + " tags="
				+ tags;
		Log.d(TAG, responseString);

		updateContent(context, responseString);
	}

	/**
	 * PushManager.stopWork() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示从云推送解绑定成功；非0表示失败。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		String responseString = "onUnbind errorCode=" + errorCode
				+ " requestId = " + requestId;
		Log.d(TAG, responseString);

		if (errorCode == 0) {
			// 解绑定成功
			Utils.setBind(context, false);
		}
		updateContent(context, responseString);
	}

	/**
	 * Appends one timestamped line to the shared cache. For example, cache "a" plus content "b" at
	 * 10:05:30 gives "a\n10-05-30: b", and an empty cache gets no leading newline. The cache lives
	 * only in memory here; PushHelper.onDestroy saves it.
	 */
	private void updateContent(Context context, String content) {
		Log.d(TAG, "updateContent -> " + content);
		// Concatenating with "" turns a null cache into the text "null", which then counts as
		// non-empty.
		String logText = "" + Utils.logStringCache;

		if (!logText.equals("")) {
			logText += "\n";
		}

		// Hyphens separate the fields, so times are written as 10-05-30.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("HH-mm-ss");
		logText += sDateFormat.format(new Date()) + ": ";
		logText += content;

		Utils.logStringCache = logText;
		Log.d(TAG, "updateContent ->" + content);
	}


	/**
	 * 上传推送绑定信息到应用服务器
	 */
	public void uploadAPNs(String appid, String userid, String channelid,
			String tag) {
		String fullUrl = PFInterface.tokenUploadUrl();
		JSONObject jsonObjectRequest = new JSONObject();
		// A JSONException stops filling at the failing key, and the request is still sent with the
		// fields added so far.
		try {

			jsonObjectRequest.put("userId",
					AccountInfoManager.sharedManager().loginUserId());
			jsonObjectRequest.put("bid", MusicApplication.shareInstance()
					.getPackageName());
			jsonObjectRequest.put("bvrs", MusicApplication.shareInstance()
					.getVersion());
			jsonObjectRequest.put("deviceToken", "token");
			jsonObjectRequest.put("osType", "Android");
			jsonObjectRequest.put("osVersion", MusicApplication
					.shareInstance().getOSVersion());
			jsonObjectRequest.put("deviceType", MusicApplication.shareInstance()
					.getDevice());
			jsonObjectRequest
					.put("language", MusicApplication.shareInstance().getLanguage());
			jsonObjectRequest.put("apnsTag", tag);
			// appid must be numeric text; a null or non-numeric value throws
			// NumberFormatException, which is not caught here and reaches the caller.
			jsonObjectRequest.put("baeAppId",Integer.valueOf(appid).intValue());
			jsonObjectRequest.put("baeChannelId",channelid);
			jsonObjectRequest.put("baeUserId",userid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The server reply is not parsed; success and failure are only logged.
		RoboSpiceManager.getInstance().startPostRequest(null, fullUrl, jsonObjectRequest.toString(), "freshRequestTag",this);
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String data, String fullUrl) {
		Log.i("BAIDU","uploadtoken:success");
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String fullUrl) {
		Log.i("BAIDU","uploadtoken:failed");
	}
}
