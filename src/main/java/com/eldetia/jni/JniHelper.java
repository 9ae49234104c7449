/*
 * Provides static methods that forward calls to app services: recording and playback, photo
 * picking, uploads, HTTP requests, WeChat sharing, account data and screen navigation. Most
 * methods pass their arguments straight to a singleton or to a static manager method. The methods
 * take and return plain values such as strings, ints and booleans, so the boolean VIP state is
 * returned as 1 or 0. UI work is either posted to AppActivity's UI thread or started as an
 * activity from AppActivity's context.
 */
package com.eldetia.jni;

import android.content.Intent;
import android.util.Log;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.MusicPlatformManager;
import com.eldetia.html.HtmlParser;
import com.eldetia.image.utils.CopyOfImageActivity;
import com.eldetia.image.utils.CopyOfImageScaleActivity;
import com.eldetia.qiniu.manager.QiniuManager;
import com.eldetia.record.RecordManager;
import com.eldetia.robospice.RoboSpiceManager;
import com.eldetia.trans.VideoListActivity;
import com.jalritec.ychmusic.activity.MainActivity;
import com.zennerel.app.Zither.wxapi.WXManager;

import org.cocos2dx.cpp.AppActivity;

public class JniHelper {
    private static final String TAG = "JniHelper";

	/**
	 * The static methods below call MusicPlatformManager's static methods and don't go through
	 * this instance field.
	 */
	public MusicPlatformManager mMusicPlatformManager = new MusicPlatformManager();

	private static void MLOG(String log)
	{
		Log.i(TAG, log);
	}
	
	public JniHelper()
	{
		
	}



	//录音
	static public void prepareRecord()
	{
		// Each recording and playback method forwards to the shared RecordManager instance, so the
		// recording state lives there between calls.
		RecordManager.getInstance().prepareRecord();
	}
	static public void startRecord(String path)
	{
		RecordManager.getInstance().startRecord(path);
	}
	static public void pauseRecord()
	{
		RecordManager.getInstance().pauseRecord();
	}
	static public void resumeRecord()
	{
		RecordManager.getInstance().resumeRecord();
	}
	static public void stopRecord()
	{
		RecordManager.getInstance().stopRecord();
	}
	static public int getCurTime()
	{
		return RecordManager.getInstance().getCurTime();
	}
	static public int getTotalTime()
	{
		return RecordManager.getInstance().getTotalTime();
	}

	//播放
	static public void playRecord()
	{
		RecordManager.getInstance().playRecord();
	}
	static public void pausePlayRecord()
	{
		RecordManager.getInstance().pausePlayRecord();
	}
	static public void resumePlayRecord()
	{
		RecordManager.getInstance().resumePlayRecord();
	}
	static public void stopPlayRecord()
	{
		RecordManager.getInstance().stopPlayRecord();
	}
	static public void clearRecordFile()
	{
		RecordManager.getInstance().clearRecordFile();
	}

	//相机
	static public void pickPhotoFromCamera(String path, boolean isCrop)
    {
        Intent intent = new Intent();
        if(isCrop){
        	intent.setClass(AppActivity.instance,CopyOfImageScaleActivity.class);
        }
        else{
        	intent.setClass(AppActivity.getContext(),CopyOfImageActivity.class);
        }
        
        intent.putExtra("takePic", true);
        intent.putExtra("path", path);
        AppActivity.getContext().startActivity(intent);
    }
	
	/**
	 * This matches pickPhotoFromCamera, except that takePic is false, so the gallery opens instead
	 * of the camera.
	 */
	static public void pickPhotoFromAlbum(String path, boolean isCrop)
    {
        Intent intent = new Intent();
        if(isCrop){
        	intent.setClass(AppActivity.instance,CopyOfImageScaleActivity.class);
        }
        else{
        	intent.setClass(AppActivity.getContext(),CopyOfImageActivity.class);
        }
        intent.putExtra("takePic", false);
        intent.putExtra("path", path);
        AppActivity.getContext().startActivity(intent);
    }

	//上传
	static public void uploadFile(final String filePath, final String upToken, final String key, final String mimeType)
	{
		// The upload is posted to AppActivity's UI thread, and the final parameters let the
		// Runnable capture them. The log line leaves out upToken.
		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("JniHelper", "uploadFile " + filePath + " " + key + " " + mimeType);
				QiniuManager.uploadFile(filePath, upToken, key, mimeType);
			}
		});
	}

	//toast
	static public void showToast(String message) {
		AppActivity.instance.showToast(message);
	}

	/**
	 * The timeout in seconds is truncated to an int, so 2.9 becomes 2.
	 */
	static public int startGetRequest(String urlString, boolean useCache, int cachePolicy, String className, String methodName, 
            String token, String devidenId, String userId, float second, String address){
		Log.i("RoboSpiceManager", "address = " + address);
		return RoboSpiceManager.getInstance().startGetRequest(urlString, useCache, cachePolicy, className, methodName, token, devidenId, userId, (int)second, address);
	}

	/**
	 * This overload differs by its int third parameter. It passes useCache as true, and option
	 * isn't forwarded.
	 */
	static public int startGetRequest(String urlString, int cachePolicy, int option, String className, String methodName, 
									  String token, String devidenId, String userId, float second, String address){
		Log.i("RoboSpiceM cachePolicy", "address = " + address + " cacheTimeout = " + second);
		return RoboSpiceManager.getInstance().startGetRequest(urlString, true, cachePolicy, className, methodName, token, devidenId, userId, (int)second, address);
	}

	static public int startPostRequest(String urlString, String json, String className, String methodName, String token, String devidenId, String userId, String address){
		return RoboSpiceManager.getInstance().startPostRequest(urlString, json, className, methodName, token, devidenId, userId, address);
	}

	//微信相关
    static public void addWXShare(final String title,final String content,final String url,final boolean isTimeline) {
		// The first argument is passed as null to the WXManager call.
		WXManager.getInstance().addWXShare(null, title, content, url, isTimeline);
    }


	static public void addWXSharePic(final String pictureUrl,final String title,final String digest,final boolean isTimeline) {
		WXManager.getInstance().addWXSharePic(pictureUrl, title, digest, isTimeline);
	}

	static public void addWXShareUrl(final String pictureUrl,final String title,final String digest,final String docCloudId,final boolean isTimeline) {
		WXManager.getInstance().addWXShareUrl(pictureUrl, title, digest, docCloudId, isTimeline);
	}

	static public void parseHtml(String url) {
		HtmlParser.getInstance().readElementWithUrl(url);
	}


	// AccountInfoManager
	public static String getUserToken() {
		// Only the fact that the token was loaded is logged, not its value.
		String tokenStr = AccountInfoManager.sharedManager().loginUserToken();
		Log.i("JNIHelper", "tokenStr loaded");
		return tokenStr;
	}

	public static int getUserId() {
		int userId = AccountInfoManager.sharedManager().loginUserId();
		return userId;
	}

	/**
	 * This returns 0 when MainActivity has no instance yet.
	 */
	public static int getUnreadMsgNum() {
		return MainActivity.instance != null ? MainActivity.instance.messageUnreadCount : 0;
	}

	public static void reloadProperty() {
		Log.i("reloadProperty", "test");
		AccountInfoManager.sharedManager().reloadUserProperty();
	}

	public static int getPropertyCoin() {
		Log.i("getPropertyCoin", "test");
		int coinNum = AccountInfoManager.sharedManager().userPropertyCoin();
		return coinNum;
	}

	public static void setPropertyCoin(int number) {
		Log.i("setPropertyCoin", "test");
		AccountInfoManager.sharedManager().saveUserPropertyCoin(number);
	}

	public static int getSuperVip() {
		Log.i("getSuperVip", "test");
		int superVipInt = AccountInfoManager.sharedManager().userPropertySuperVip();
		return superVipInt;
	}

	public static int isVip()
	{
		Log.i("getVipExpire", "test");
		boolean isVip = AccountInfoManager.sharedManager().isVip();
		// The boolean is turned into 1 or 0 for the caller.
		return isVip?1:0;
	}

	/**
	 * This always returns false.
	 */
	public static boolean getIsInReview() {
		return false;
	}

	//页面跳转
	public static void transToHomePage()
	{
		Log.i("transToHomePage", "test");
		MusicPlatformManager.openHome(AppActivity.getContext());
	}

	public static void transToMusicPage()
	{
		Log.i("transToMusicPage", "test");
		MusicPlatformManager.openMusicFragment(AppActivity.getContext());
	}

	public static boolean transToLoginPage()
	{
		Log.i("transToLoginPage", "test");
		// A user ID above 0 means someone is logged in, so no login screen opens and the method
		// returns false. Otherwise it returns the result of openLoginActivity.
		int userId = getUserId();
		if(userId>0)
			return false;
		return MusicPlatformManager.openLoginActivity(AppActivity.getContext());
	}

	public static void transToPurchasePage()
	{
		Log.i("transToPurchasePage", "test");
		MusicPlatformManager.openCoinActivity(AppActivity.getContext());
	}

	public static void transToPersonalCenter(int userId)
	{
		Log.i("transToPersonalCenter", "test");
		MusicPlatformManager.openPersonalInfoActivity(AppActivity.getContext(), userId);
	}

	public static void transToPFPublish(String recordPath, String path,
										long timeusedinsec) {
		// Both paths and the elapsed time in seconds are passed through unchanged.
		MusicPlatformManager.openDisplayActivity(AppActivity.getContext(), recordPath, path, timeusedinsec);
	}
	public static void transToVideo()
	{
		// The video list opens with a plain Intent from AppActivity's context, not through
		// MusicPlatformManager.
		Intent intent = new Intent(AppActivity.getContext(), VideoListActivity.class);
		AppActivity.getContext().startActivity(intent);
	}
	public static void transToPFVIP(){
		MusicPlatformManager.openMyVipActivity(AppActivity.getContext());
	}
}
