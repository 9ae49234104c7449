/*
 * Exposes this object to the pages of a WebView under the script name "lePiano", so page code can
 * open score screens, share a link, browse photos, launch other apps, check links and close the
 * host activity. Calls also run the other way: onJConnected, onJDisconnected and onJCommand run
 * page functions through WebViewUtils.evaluateJS. Each call that needs the host reads it through a
 * SoftReference. Page calls arrive on a WebView worker thread, so methods that change the UI post
 * their work to the activity's UI thread. isConnected always returns false, getTotalKeyNum always
 * returns 0, and several other bridge methods do nothing.
 */
package com.jalritec.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.jalritec.model.QupuBean;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.activity.PhotoDetailsActivity;
import com.jalritec.ychmusic.activity3.soupu.QupuActivity;

import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

public class LePianoJavascriptInterface {
	private static final String LEPIANO = "lePiano";
	private static final String TAG = "LePianoJavascriptInterface";
	/**
	 * A soft reference does not keep the activity alive by itself, so the system may clear it
	 * under memory pressure.
	 */
	private SoftReference<Activity> activity;
	private WebView webView;
	private PFShare mShare;
	
	public LePianoJavascriptInterface(Activity activity, WebView webView) {
		assert(activity != null && webView != null);
		this.webView = webView;
		this.activity = new SoftReference<Activity>(activity);
		
		// Only methods marked @JavascriptInterface can be called from page script, for example
		// window.lePiano.closeWindow(). The onJ* methods have no mark, so only Java code can call
		// them.
		this.webView.addJavascriptInterface(this, LEPIANO);
	}
	
	private void init() {
		
	}
	
	@JavascriptInterface
	public void scan() {
		init();
	}
	
	@JavascriptInterface
	public void autoConnect() {
		
	}
	
	@JavascriptInterface
	public void autoDisconnect() {
		
	}
	
	@JavascriptInterface
	public void disconnecte() {
		
	}
	
	@JavascriptInterface
	public boolean isConnected() {
		return false;
	}
	
	@JavascriptInterface
	public int getTotalKeyNum() {
		return 0;
	}
	
	@JavascriptInterface
	public void readPitchValue() {
		
	}
	
	@JavascriptInterface
	public void readModValue() {
		
	}
	
	@JavascriptInterface
	public void writeAllLightOn(boolean lightOn) {
		
	}
	
	@JavascriptInterface
	public void writeLightOn(int lightTag, boolean lightOn) {
		
	}
	
	@JavascriptInterface
	public void transToAppWithUri(String data) {
		Intent logedIn = new Intent("NOTIFICATION_USER_LOG_IN_COMPLETE");
		// The string is parsed as a Uri and passed to PFPackageUtils.transToApp. The host activity
		// is then finished.
		PFPackageUtils.transToApp(activity.get(), Uri.parse(data));
		activity.get().finish();
	}
	
	@JavascriptInterface
	public void shareWithUri(final String uri) {
		if (activity.get() instanceof BaseActivity) {
			// Nothing happens unless the host is a BaseActivity, because PFShare is built from
			// one.
			activity.get().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					String shareUrl = uri;
					// The PFShare is created on first use and then reused for later shares.
					if (mShare == null) {
						mShare = new PFShare((BaseActivity)activity.get());
					}
					
					if (webView != null) {
						// If the page passes null, the current page URL is shared; the page
						// favicon is passed along with the link.
						if (shareUrl == null) {
							shareUrl = webView.getUrl();
						}
						mShare.shareLinkUrl(shareUrl, webView.getFavicon());
					}
				}
			});
		}
	}
	
	@JavascriptInterface
	public void openQupuWithId(int qupuId) {
		Intent intent = QupuActivity.getIntent(activity.get(), qupuId);
		activity.get().startActivity(intent);
	}
	
	@JavascriptInterface
	public void openQupuWithData(final String data) {
		activity.get().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Gson gson = new Gson();
				// Gson maps the JSON text onto QupuBean, and the score screen opens with that
				// bean.
				QupuBean bean = gson.fromJson(data, QupuBean.class);
				Intent intent = QupuActivity.getIntent(activity.get(), bean);
				activity.get().startActivity(intent);
			}
		});
		// The raw data is logged here, which can happen before the posted runnable has run.
		Log.d(TAG, data);
	}
	
	@JavascriptInterface
	public void closeWindow() {
		activity.get().finish();
	}
	
	@JavascriptInterface
	public String getVersion() {
		return MusicApplication.shareInstance().getVersion();
	}
	
	public void onJConnected() {
		WebViewUtils.evaluateJS(webView, "LePianoConnected()");
	}
	
	public void onJDisconnected(int error) {
		// For example, onJDisconnected(3) runs LePianoDisconnected(3) in the page.
		WebViewUtils.evaluateJS(webView, String.format("LePianoDisconnected(%d)", error));
	}
	
	public void onJCommand(int id, int cmd, int value) {
		// onJCommand(1, 2, 64) runs LePianoCommand(1, 2, 64) in the page.
		WebViewUtils.evaluateJS(webView, String.format("LePianoCommand(%d, %d, %d)", id, cmd, value));
	}
	
	@JavascriptInterface
	public boolean checkLink(String data){
		boolean b = DefaultRequestHandler.isInternalwebViewUrl(data,activity.get(),false);
		return b;
	}

	@JavascriptInterface
	public void photoBrowser(String data) {
		String[] photos = null;
		int index;
		if (data != null) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(data);
				// The expected input is {"img_urls":[...],"index":n}. An empty array returns
				// without opening anything.
				JSONArray jsonarray = jsonObject.optJSONArray("img_urls");
				if (jsonarray.length() > 0) {
					photos = new String[jsonarray.length()];
					for (int i = 0; i < jsonarray.length(); i++) {
						photos[i] = jsonarray.getString(i);
					}
				}else{
          return;
        }

        // optInt gives 0 when "index" is missing, so the viewer then starts at the first photo.
        index = jsonObject.optInt("index");
				activity.get().startActivity(PhotoDetailsActivity.createIntent(activity.get(), photos, index));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}
	
	@JavascriptInterface
	public boolean transToAppWithUri(String data, String ackUrl) {
		boolean result = isYCHAppInstalled(data);
		if (result) {
			activity.get().startActivity(activity.get().getPackageManager().getLaunchIntentForPackage(data));
		}
		return result;
	}
	
	/**
	 * 检测指定包名的应用是否已安装
	 */
	public boolean isYCHAppInstalled(final String packageName) { 
        boolean installed =false; 
        try { 
              // getPackageInfo throws NameNotFoundException for a package that is not installed,
              // and that case becomes false. The GET_SIGNATURES flag only changes what the
              // returned info holds.
              installed = activity.get().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES) != null; 
        } catch(PackageManager.NameNotFoundException e) { 
        	e.printStackTrace();
        	installed =false; 
        } 
        return installed; 
  }

}
