/*
 * Bridges the app and WeChat: it turns share requests passed as Intent extras into WeChat send
 * requests, and receives WeChat's callbacks. onCreate registers the API and hands the launching
 * Intent to handleIntent. Without a "type" extra, the activity waits for onReq or onResp; with
 * one, shareWithIntent picks one of three message builders by type. For URL shares with an icon, a
 * background thread downloads the thumbnail into the static iconBitmap and then signals the static
 * shareHandler, which runs the share on the main thread. onResp closes the screen, except when a
 * successful share carries a task: then doTask posts it to the server and closes only on the
 * server's answer.
 */
package com.zennerel.app.Zither.wxapi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.zennerel.app.Zither.R;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SdCardPath")
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler{
	
    /**
     * Minimum value of getWXAppSupportAPI() for which checkTimelineSupport reports timeline
     * sharing as available.
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	private IWXAPI api;
	private static final int THUMB_SIZE = 150;
	/**
	 * Thumbnail shared between the download thread and addWXShareUrl. It is reset to null on each
	 * typed launch so a previous share's icon is not reused, and it stays null if the download or
	 * decode fails.
	 */
	private static Bitmap iconBitmap = null;
	private static Handler shareHandler=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");
		// handleIntent returns whether the Intent was a WeChat callback, which it dispatches to
		// onReq or onResp on this handler.
		boolean answered = api.handleIntent(getIntent(), this);
		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		if (type==null) {
			// WeChat's answer closes the screen in onResp, a task's only after doTask's answer
			if (!answered) finish();
		}else{
			iconBitmap = null;
			// Created on the main thread, so handleMessage runs there. It rereads getIntent()
			// rather than using the captured Intent, so a later onNewIntent changes what gets
			// shared.
			shareHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					Intent intent = getIntent();
					shareWithIntent(intent);
				}
			};
			String iconUrlStr = intent.getStringExtra("iconUrlStr");
			if (iconUrlStr != null) {
				// download the thumbnail first, then share from the handler
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// A message is sent on success and in both caught failures, so in
							// those cases the share still goes ahead, without a thumbnail when
							// iconBitmap stayed null.
							InputStream in = new URL(iconUrlStr).openStream();
							try {
								iconBitmap = BitmapFactory.decodeStream(in);
							} finally {
								in.close();
							}
							shareHandler.sendMessage(new Message());
						} catch (MalformedURLException e) {
							e.printStackTrace();
							shareHandler.sendMessage(new Message());
						} catch (IOException e) {
							e.printStackTrace();
							shareHandler.sendMessage(new Message());
						}
					}
				}).start();
			} else
				shareWithIntent(intent);
		}
		
	}

	@Override
	protected void initViews() {
		
	}

	@Override
	protected void initEvents() {
		
	}
	
	/**
	 * Requires a non-null "type" extra. A type other than the three known ones sends nothing and
	 * leaves the activity open.
	 */
	public void shareWithIntent(Intent intent){
    	String type=intent.getStringExtra("type");
		if (type.equals("share")) {
			addWXShare(intent);
		}else if (type.equals("sharePic")) {
			addWXSharePic(intent);
		}else if (type.equals("shareUrl")) {
			addWXShareUrl(intent);
		}
	}
	
	public void addWXShare(Intent intent) {
		String iconName = intent.getStringExtra("iconName");
		String text = intent.getStringExtra("text");
		String urlStr = intent.getStringExtra("urlStr");
		// Timeline posts drop the description and keep only the title and thumbnail.
		boolean timeLine = intent.getBooleanExtra("timeLine", false);
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = urlStr;
		
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = intent.getStringExtra("title");
		msg.description = timeLine ? "" : text;
		// iconName is read as a local file path, and the decoded bitmap is converted into the
		// message's thumbnail bytes.
		Bitmap thumb = BitmapFactory.decodeFile(iconName);;
		msg.thumbData = WXUtil.bmpToByteArray(thumb, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = timeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
    	
		// Closing right after sendReq means this instance does not wait for WeChat's answer.
		finish();
	}
	
	public void addWXSharePic(Intent intent) {
		String picPath = intent.getStringExtra("picPath");
		String text = intent.getStringExtra("text");
		boolean timeLine = intent.getBooleanExtra("timeLine", false);
		// The whole decoded picture is sent as the image object. The text becomes only the title,
		// and no thumbnail is set.
		WXImageObject imgObj = new WXImageObject(BitmapFactory.decodeFile(picPath));

		WXMediaMessage msg = new WXMediaMessage(imgObj);
		msg.title = text;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = timeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);

		finish();
	}
	
	public void addWXShareUrl(Intent intent) {
		String iconUrlStr = intent.getStringExtra("iconUrlStr");
		String titleStr = intent.getStringExtra("titleStr");
		String descStr = intent.getStringExtra("descStr");
		String docUrlStr = intent.getStringExtra("docUrlStr");
		boolean timeLine = intent.getBooleanExtra("timeLine", false);
		WXMediaMessage msg = new WXMediaMessage();
		// For the timeline, the description text is used as the title and the description is left
		// empty; for example, descStr "Lesson 3" shows as the title there.
		msg.title = timeLine ? descStr : titleStr;
		msg.description = timeLine?"":descStr;
		if (iconBitmap != null)
			msg.setThumbImage(iconBitmap);
		
		WXWebpageObject webPage = new WXWebpageObject();
		webPage.webpageUrl = docUrlStr;
		msg.mediaObject = webPage;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = timeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
		
		finish();
	}

    public void sendToWXSceneSession() {
    	BitmapDrawable mapDrawable=new BitmapDrawable("");
    	Bitmap bmp =mapDrawable.getBitmap();

    	WXImageObject imgObj = new WXImageObject(bmp);

    	WXMediaMessage msg = new WXMediaMessage();
    	msg.mediaObject = imgObj;
    	SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("appdata");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
		Log.i("sendToWXSceneSession", "Sent");
		finish();
    }

    public void sendToWXSceneTimeline() {
        if (!checkTimelineSupport()) {
            Toast.makeText(this, "不支持分享到朋友圈，请更新微信版本", Toast.LENGTH_LONG).show();
        	finish();
            return;
        }
        BitmapDrawable mapDrawable=new BitmapDrawable("");
    	Bitmap bmp =mapDrawable.getBitmap();

    	WXImageObject imgObj = new WXImageObject(bmp);

    	WXMediaMessage msg = new WXMediaMessage();
    	msg.mediaObject = imgObj;
    	SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("appdata");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
		Log.i("sendToWXSceneTimeline", "Sent");
		finish();
    }

    /**
     * Appends the current millisecond count to type; for example, "img" at 1234 ms gives
     * "img1234", and a null type yields just "1234".
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    boolean checkTimelineSupport() {
        return api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
    }

	@Override
    protected void onNewIntent(Intent intent) {
		Log.i("onNewIntent", "onNewIntent");
    	super.onNewIntent(intent);
    	// setIntent makes later getIntent() calls, such as the one in shareHandler, see this
    	// Intent instead of the launching one.
    	setIntent(intent);
        api.handleIntent(intent, this);
    }
	
	/**
	 * Any request from WeChat, whatever its type, opens AppActivity and closes this screen; the
	 * switch only logs.
	 */
	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
			Log.i("onReq", "COMMAND_GETMESSAGE_FROM_WX");
			break;
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			Log.i("onReq", "COMMAND_SHOWMESSAGE_FROM_WX");
			break;
		default:
			break;
		}
		Log.i("onReq", "onReq");
    	Intent intent = new Intent();
    	intent.setClass(this, AppActivity.class);
    	startActivity(intent);
    	finish();
	}

	/**
	 * Pay answers only close the screen. Auth success broadcasts the code under
	 * NOTIFICATION_FRESH_WEIXIN_CODE before closing. Any other type shows a toast mapped from
	 * errCode.
	 */
	@Override
	public void onResp(BaseResp resp) {
		Log.i("onResp", "onResp");
		if (resp.getType()==ConstantsAPI.COMMAND_PAY_BY_WX) {
			finish();
		}else if (resp.getType()==ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
			// Share answers for a logged-out user close immediately, since doTask sends the login
			// user id.
			if (!AccountInfoManager.sharedManager().isUserLogined()) {
				finish();
				return;
			}
			if (resp.errCode == 0) {
		    	SendMessageToWX.Resp rs = (SendMessageToWX.Resp)resp;
				JSONObject transaction;
				try {
					// The transaction is read as JSON whose "object" entry is itself a JSON
					// string; for example, {"object":"{\"taskId\":3,\"taskStep\":1}"} leads to
					// doTask(3, 1). A transaction that is not such JSON throws, is caught, and the
					// screen closes.
					transaction = new JSONObject(rs.transaction);
					JSONObject openObject = new JSONObject(transaction.getString("object"));
					int taskId = openObject.getInt("taskId");
					int taskStep = openObject.getInt("taskStep");
		        	// A taskId of zero or less skips the task and closes the screen.
		        	if (taskId>0) {
			        	try {
			        		doTask(taskId, taskStep);
			        		return;
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			finish();
		}else if (resp.getType()==ConstantsAPI.COMMAND_SENDAUTH) {
			if (resp.errCode == 0) {
				String code = ((SendAuth.Resp)resp).code;
				code = ((SendAuth.Resp)resp).code;
				Intent intent = new Intent("NOTIFICATION_FRESH_WEIXIN_CODE");
				intent.putExtra("code", code);
				sendBroadcast(intent);
			}
			finish();
		}else {
			int result = 0;
	
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				result = R.string.errcode_success;
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				result = R.string.errcode_cancel;
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = R.string.errcode_deny;
				break;
			default:
				result = R.string.errcode_unknown;
				break;
			}
	
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/**
	 * Posts userId, taskId and taskStep as JSON to the task URL behind a loading dialog. Success
	 * reloads the user's properties before closing; failure only closes.
	 */
	public void doTask(int taskId, int taskStep){
		showLoadingDialog("请求中");
		String url=PFInterface.taskExecuteUrl();
		
		JSONObject param = new JSONObject();
		try { 
			param.put("userId", AccountInfoManager.sharedManager().loginUserId());
			param.put("taskId", taskId); 
			param.put("taskStep", taskStep); 
		} catch (JSONException e) {
			// A failed put is only logged, so the request goes out with whichever fields were
			// already added.
			e.printStackTrace();
		}
		String jsonString = param.toString();
		putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonString, "", 
				new RoboSpiceInterface() {
			@Override
			public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
				AccountInfoManager.sharedManager().reloadUserProperty();
				dismissLoadingDialog();
				finish();
			}
			@Override
			public void onRequestFailed(RoboSpiceInstance request, String url) {
				dismissLoadingDialog();
				finish();
			}
		}));
	}
}
