/*
 * Shows a server-chosen page in an embedded web view. After a delay it asks the platform server
 * for a record, sending the device longitude and latitude. When the JSON reply has errorCode 0, it
 * loads the reply's "link" into the web view and shows its "title" in the header. A failed request
 * opens a retry dialog, which either schedules the delayed load again or closes the activity.
 * Links tapped in the page are routed to external apps or a new WebViewActivity instead of loading
 * in place. After each finished page, a bundled script asset is evaluated and the pull-to-refresh
 * frame is completed.
 */
package com.eldetia.trans;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.config.AppConstants;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.LePianoJavascriptInterface;
import com.jalritec.util.PFShare;
import com.jalritec.util.WebViewUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PhotoDetailsActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.zennerel.app.Zither.R;

import im.delight.android.webview.AdvancedWebView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

public class VideoListActivity extends BaseActivity implements PFHeader.PFHeaderListener,
		RoboSpiceInterface, AdvancedWebView.Listener {
	private static final String TAG = "VideoListActivity";
	private AdvancedWebView mWebView = null;
	private PFHeader mHeaderLayout;
	private ProgressBar bar;
	private PFShare mShare;
	protected PtrFrameLayout ptrFrameLayout;

	/**
	 * option is assigned before initViews, which installs the header as the action bar, so
	 * onCreateOptionsMenu finds it non-null.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_list);
		option = new WebViewActivity.PFWebOption();

		initViews();
		initEvents();

	}

	/**
	 * The title starts blank and is filled in by onRequestSuccess; the right header button stays
	 * hidden and the left one has no icon.
	 */
	@SuppressLint("JavascriptInterface")
	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);

		mHeaderLayout.getmLeftBtn().setVisibility(View.VISIBLE);
		mHeaderLayout.getmLeftBtn().setText("音约吧");
		mHeaderLayout.getmLeftBtn().setCompoundDrawables(null, null, null, null);
		mHeaderLayout.setDefaultTitle("", "");
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setListener(this);
		setSupportActionBar(mHeaderLayout);
		mHeaderLayout.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.action_share:
					// PFShare is built on the first share and reused until onDestroy clears it;
					// the current page URL and favicon are what get shared.
					if (mShare == null) {
						mShare = new PFShare(VideoListActivity.this);
					}
					mShare.shareLinkUrl(mWebView.getUrl(),
							mWebView.getFavicon());
					break;
				case R.id.action_reload:
					mWebView.reload();
					break;
				}
				return true;
			}

		});
		

		ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);
		// Stops horizontal swipes inside the page from being read as a pull-to-refresh gesture.
		ptrFrameLayout.disableWhenHorizontalMove(true);
		mWebView = (AdvancedWebView) findViewById(R.id.webview);
		// Registers this activity for AdvancedWebView's callbacks, so onPageFinished below runs
		// for every page load.
		mWebView.setListener(this, this);
		WebViewActivity.initWebView(mWebView, this);
		bar = (ProgressBar) findViewById(R.id.myProgressBar);
		WebChromeClient wvcc = new WebChromeClient() {

			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}

			// For example, progress 40 shows the bar (if hidden) at 40, and progress 100 hides it
			// again.
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					bar.setVisibility(View.GONE);
				} else {
					if (View.GONE == bar.getVisibility()) {
						bar.setVisibility(View.VISIBLE);
					}
					bar.setProgress(progress);

				}
				super.onProgressChanged(view, progress);

			}
		};

		lePianoJavascriptInterface = new LePianoJavascriptInterface(this,mWebView);
		mWebView.setWebChromeClient(wvcc);
		mWebView.setWebViewClient(new MyWebViewClient());

	}

	

	/**
	 * Default options; only read to decide whether the share/reload menu is inflated.
	 */
	private WebViewActivity.PFWebOption option;

	// show the menu only when the web options allow it
	public boolean onCreateOptionsMenu(Menu menu) {
		if (option.isMenuAble()) {
			getMenuInflater().inflate(R.menu.menu_concert_web, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Pending loads are dropped in onDestroy so loadLink never runs against a destroyed web view.
	 */
	private final Handler mLoadHandler = new Handler();

	/**
	 * Each call schedules one more delayed load; it is called from onCreate and again when the
	 * user picks retry.
	 */
	@Override
	protected void initEvents() {
		mLoadHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadLink();
			}
		}, AppConstants.LIST_DELAY_LOAD_TIME);
	}

	/**
	 * Builds the request URL, with the test host in debug mode and the platform server otherwise.
	 * For example, lon "120.1" and lat "30.2" end the URL with "appId=1&lon=120.1&lat=30.2"; a
	 * null value is formatted as "null". The "concert" tag is what onRequestSuccess checks.
	 */
	private void loadLink() {

		String url = "http://test.api.music.example/commend/byapp?appId=1";

		if (!AppConstants.IS_DEBUG_MODE) {
			url = AppConstants.PLATFORM_SERVER + "/commend/byapp?appId=1";
		}
		String lon = AccountInfoManager.sharedManager().getDeviceLon();
		String lat = AccountInfoManager.sharedManager().getDeviceLan();
		url = String.format("%s&lon=%s&lat=%s", url, lon, lat);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url,
				74, "concert", 0, this));
	}
	
	@Override
	public void onLeftClicked() {
		// Leaving goes back to MainActivity and removes this activity from the stack.
		startActivity(MainActivity.class);
		finish();
	}

	@Override
	public void onRightClicked() {

	}
	

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request,final String result,final String url) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.i(TAG, "size = " + url);
				Log.i(TAG, "size = " + result);
				dismissLoadingDialog();
				try {
					JSONObject object = new JSONObject(result);
					int code = object.optInt("errorCode");
					if (code == 0) {
						if (request.getTag().equalsIgnoreCase("concert")) {
							Gson gson = new Gson();
							// isNull is true for an absent key or a JSON null, so nothing is
							// loaded unless a link is present.
							if (!object.isNull("link")) {
								String link = object.optString("link");
								mWebView.loadUrl(link,
										WebViewActivity.getHeaders(link));
							}
							if (!object.isNull("title")) {
								mHeaderLayout.setDefaultTitle(
										object.optString("title"), "");
							}
						}
					} else {
						onRequestFailed(request, url);
						Log.i(TAG, "errorDetail");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onRequestFailed(request, url);
				}
			}
		});
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request,final String error) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissLoadingDialog();
				showAlertDialog("提示", "数据获取失败,是否重试?","重试" , new OnEnsureListener() {
					
					@Override
					public void ensure(boolean sure) {
						if (sure) {
							initEvents();
						}else {
							finish();
						}
						
					}
				});

			}
		});
	}

	/**
	 * Decides where each tapped link goes. Every branch returns true, so the web view itself never
	 * follows a link.
	 */
	class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			super.onPageStarted(view, url, icon);
			Log.i("WebViewActivity", "onPageStarted url = " + url);

		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("WebViewActivity", "PFClassroomDetailActivity url = " + url);
			Log.i("WebViewActivity",
					"PFClassroomDetailActivity originurl = "
							+ view.getOriginalUrl());

			if (url.startsWith("mailto:") || url.startsWith("geo:")
					|| url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(Intent.createChooser(intent, "使用其它应用"));
				return true;
			}

			// Matches only URLs whose last characters are ".apk"; a query string after it will not
			// match.
			if (url.endsWith(".apk")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				startActivity(Intent.createChooser(intent, "使用其它应用"));
				return true;
			}
			// If DefaultRequestHandler does not take the URL, it opens in a new WebViewActivity
			// and this activity closes.
			if (url.startsWith("http:") || url.startsWith("https://")) {

				if (!DefaultRequestHandler.webViewUrlPressed(url,
						VideoListActivity.this)) {
					startActivity(WebViewActivity.createActivity(
							VideoListActivity.this, url));
					VideoListActivity.this.finish();
				}
				return true;
			}
			// any other scheme is handed to an external app
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			// Clearing component and selector leaves the target to be resolved through the
			// chooser.
			intent.setComponent(null);
			intent.setSelector(null);
			startActivity(Intent.createChooser(intent, "使用其它应用"));
			return true;

		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

	}

	public class JavaScriptObject {
		Context mContext;

		public JavaScriptObject(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public boolean checkLink(String aLinkInContact, boolean toCloudReaderJSON) {
			boolean linkLoaded = DefaultRequestHandler
					.isInternalwebViewUrl(aLinkInContact, mContext, true);
			return linkLoaded;
		}

		@JavascriptInterface
		public void photoBrowser(String jsonString) {
			if (jsonString == null) {
				return;
			}
			try {
				JSONObject jsonObject;
				jsonObject = new JSONObject(jsonString);
				JSONArray array = jsonObject.optJSONArray("img_urls");
				if (array.length() > 0) {
					String[] strings = new String[array.length()];
					for (int i = 0; i < array.length(); ++i) {
						strings[i] = array.getString(i);
					}
					int index = jsonObject.optInt("index");
					startActivity(PhotoDetailsActivity.createIntent(
							VideoListActivity.this, strings, index));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onPageStarted(String url, Bitmap favicon) {

	}

	@Override
	public void onPageFinished(String url) {

		String filename = "lepiano.js";
		try {
			InputStream js1 = getAssets().open(filename);
			String jsString = WebViewActivity.inputStream2String(js1);
			WebViewUtils.evaluateJS(mWebView, jsString);
		} catch (IOException e) {
			e.printStackTrace();
		}
		ptrFrameLayout.refreshComplete();

	}

	@Override
	public void onPageError(int errorCode, String description, String failingUrl) {

	}

	@Override
	public void onDownloadRequested(String url, String userAgent,
			String contentDisposition, String mimeType, long contentLength) {

	}

	@Override
	public void onExternalPageRequest(String url) {

	}

	private LePianoJavascriptInterface lePianoJavascriptInterface;

	protected void onDestroy() {
		// Pending loads are removed before the web view is destroyed, so a delayed loadLink cannot
		// reach it afterwards.
		mLoadHandler.removeCallbacksAndMessages(null);
		mWebView.onDestroy();
		mShare = null;
		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	protected void onResume() {
		super.onResume();
		mWebView.onResume();
	}

	public void onBackPressed() {
		// The activity only handles back when the web view's onBackPressed returns true.
		if (mWebView.onBackPressed()) {
			super.onBackPressed();
		}
	}

}
