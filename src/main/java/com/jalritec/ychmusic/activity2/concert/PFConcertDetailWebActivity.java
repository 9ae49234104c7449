/*
 * Shows one concert's detail page in an AdvancedWebView, inside a pull-to-refresh frame with a
 * toolbar menu and a bottom sign-up bar. The concert id comes from the launching intent, either
 * directly or from a parcelled Bean. After a short delay, loadConcertDetail sends a GET whose JSON
 * reply fills data, mPrices, options, comments and mConcertUrl, and the web view then loads that
 * link with headers. When page progress reaches 100, checkBottomLayout uses the stored concert and
 * prices to decide whether the sign-up bar shows and which price range it prints. Pull-to-refresh,
 * broadcasts received by the two receivers, and the reload menu item all lead back into that
 * request or a page reload.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.config.AppConstants;
import com.jalritec.model.PriceBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.LePianoJavascriptInterface;
import com.jalritec.util.PFShare;
import com.jalritec.util.WebViewUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;

import im.delight.android.webview.AdvancedWebView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

/**
   音乐会详情页
 */
public class PFConcertDetailWebActivity extends BaseActivity implements
        PFHeader.PFHeaderListener, RoboSpiceInterface,
        PullToRefreshBase.OnRefreshListener2<ListView>, AdvancedWebView.Listener,
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Intent extra key for a bare concert id; onCreate reads it only when the parcelled concert
     * extra is absent.
     */
    private static final String INTENT_PARAM_CONCERT_ID = "CONCERT_ID";
    /**
     * Intent extra key for a parcelled PFConcertDetailActivity.Bean, which takes precedence over
     * the id extra.
     */
    private static final String INTENT_PARAM_CONCERT_DATA = "CONCERT_DATA";
    private static final String TAG = "ConcertDetailWeb";
    private static int REQUEST_CLASSROOM_COMMENT = 1;
    private PFHeader mHeaderLayout = null;
    private AdvancedWebView mWebView = null;

    /**
     * Concert id sent in the detail request; it stays 0 when the intent carries neither extra.
     */
    private int mConcertId;
    /**
     * Optional query fragment from the attach extra, appended after an ampersand: for request URL
     * U and attach a=b the request goes to U&a=b.
     */
    private String urlAttach = null;
    private ProgressBar bar;
    /**
     * Null until a reply carries a non-null prices array; checkBottomLayout hides the bottom bar
     * while it is null or empty.
     */
    private ArrayList<PriceBean> mPrices = null;//价格列表

    /**
     * Concert being shown, taken from the intent and replaced by each reply's concert object;
     * onClick and checkBottomLayout do nothing while it is null.
     */
    private PFConcertDetailActivity.Bean data;
    /**
     * Replaced by a freshly parsed list whenever a reply contains a non-null comments array.
     */
    private ArrayList<PFConcertCommentActivity.Comment> comments = new ArrayList<>();
    private boolean liking = false;
    private boolean pageReady = false;
    public static Intent createActivity(Context context, int concertId) {
        Intent intent = new Intent(context,
                PFConcertDetailWebActivity.class);
        intent.putExtra(INTENT_PARAM_CONCERT_ID, concertId);
        return intent;
    }

    /**
     * The attach value goes under the literal key attach, which onCreate reads back into
     * urlAttach.
     */
    public static Intent createActivity(Context context, int concertId, String attach) {
        Intent intent = new Intent(context, PFConcertDetailWebActivity.class);
        intent.putExtra(INTENT_PARAM_CONCERT_ID, concertId);
        intent.putExtra("attach", attach);
        return intent;
    }

    /**
     * onCreate parses the bean's id string with Integer.valueOf, so a non-numeric id throws
     * NumberFormatException at launch.
     */
    public static Intent createActivity(Context context, PFConcertDetailActivity.Bean concert) {
        Intent intent = new Intent(context,
                PFConcertDetailWebActivity.class);
        intent.putExtra(INTENT_PARAM_CONCERT_DATA, concert);

        return intent;
    }


    /**
     * Repeats the concert detail request whenever a broadcast reaches this receiver.
     */
    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        loadConcertDetail();
        }
    }

    /**
     * Same as LoginReceiver: any broadcast it receives triggers a fresh detail request.
     */
    class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadConcertDetail();
        }
    }


    private LoginReceiver mLoginReveiver;
    private LogoutReceiver mLogoutReveiver;

    protected PtrFrameLayout ptrFrameLayout;

    private LePianoJavascriptInterface lePianoJavascriptInterface;
    /**
     * Created with its default values; in the shown code only isMenuAble is read, to decide
     * whether the share and reload menu is inflated.
     */
    private WebViewActivity.PFWebOption option;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Id resolution order is the parcelled bean first, then the id extra; initViews must run
        // before initEvents, which attaches the pull handler to ptrFrameLayout and schedules the
        // first load.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concert_new_detail);

        Intent intent = getIntent();
        if (intent.hasExtra(INTENT_PARAM_CONCERT_DATA)) {
            data = intent.getParcelableExtra(INTENT_PARAM_CONCERT_DATA);
            mConcertId = Integer.valueOf(data.id);
        } else if (intent.hasExtra(INTENT_PARAM_CONCERT_ID)) {
            mConcertId = intent.getIntExtra(INTENT_PARAM_CONCERT_ID, 0);
        }

        urlAttach = intent.getStringExtra("attach");
        option = new WebViewActivity.PFWebOption();
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        // The web view is torn down before super.onDestroy, and the reference to the share helper
        // built with this activity is dropped.
        mWebView.onDestroy();
        mShare = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onBackPressed(){
        //自己处理onBackPressed
        if(mWebView.onBackPressed()){
            super.onBackPressed();
        }
    }

    @Override
    @SuppressLint("JavascriptInterface")
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        // The right button stays hidden and the title stays blank until a reply supplies a title.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("", "");
        mHeaderLayout.setListener(this);
        // Making the header the support action bar lets onCreateOptionsMenu inflate the share and
        // reload items into it.
        setSupportActionBar(mHeaderLayout);
        mHeaderLayout.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_share) {
                    // The share helper is created on the first share tap and reused; nothing is
                    // shared until the intent or a reply supplies a concert with a non-empty
                    // share_link.
                    if (mShare == null) {
                        mShare = new PFShare(PFConcertDetailWebActivity.this);
                    }
                    if (data!=null && ! TextUtils.isEmpty(data.share_link))
                        mShare.shareLinkUrl(data.share_link);
                } else if(id == R.id.action_reload) {
                    mWebView.reload();
                }
                return true;
            }
        });


        attendButton = (Button) findViewById(R.id.btn_attend);
        attendButton.setOnClickListener(this);

        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);
        // Horizontal swipes inside the page do not start a pull-to-refresh.
        ptrFrameLayout.disableWhenHorizontalMove(true);


        mWebView = (AdvancedWebView) findViewById(R.id.webview);
        mWebView.setListener(this,this);
        WebViewActivity.initWebView(mWebView,this);


        //注入 lepiano.js
        lePianoJavascriptInterface = new LePianoJavascriptInterface(this,mWebView);
        // The script is evaluated here before any page has loaded, and again by onPageStarted and
        // onPageFinished for each page; a missing asset only prints the IOException.
        String filename = "lepiano.js";
        try {
            InputStream inputStream = getAssets().open(filename);
            String data = WebViewActivity.inputStream2String(inputStream);
            WebViewUtils.evaluateJS(mWebView,data);
        } catch (IOException e) {
            e.printStackTrace();
        }

        bar = (ProgressBar) findViewById(R.id.myProgressBar);
        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides, a running pull refresh is completed and the bottom bar is
                // recomputed from the latest data; below 100 the bar is reshown and advanced,
                // which also blocks new pulls because checkCanDoRefresh requires the bar to be
                // gone.
                if (newProgress == 100) {
                    bar.setVisibility(View.GONE);
                    if (ptrFrameLayout.isRefreshing()) {
                        ptrFrameLayout.refreshComplete();
                    }
                    checkBottomLayout();
                } else {
                    if (View.GONE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        };

        mWebView.setWebChromeClient(chromeClient);
        mWebView.setWebViewClient(new MyWebViewClient());
    }

    class MyWebViewClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.i("WebViewActivity","onPageStarted url = "+url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true;
            Log.i("WebViewActivity","PFClassroomDetailActivity url = "+url);
            Log.i("WebViewActivity", "PFClassroomDetailActivity originurl = " + view.getOriginalUrl());

            if (!url.startsWith("mailto:") && !url.startsWith("geo:") && !url.startsWith("tel:") && !url.endsWith(".apk")
                    && (url.startsWith("http:") || url.startsWith("https://"))) {
                if (!DefaultRequestHandler.webViewUrlPressed(url,
                        PFConcertDetailWebActivity.this)) {
                    // Only when DefaultRequestHandler declines does the default client decide; if
                    // it handled the URL, result stays true.
                    result = super.shouldOverrideUrlLoading(view, url);
                }
            } else {
                // 其它链接交给外部应用打开
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(url));
                startActivity(Intent.createChooser(intent, "使用其它应用"));
            }

            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    private Button attendButton = null;

    private PFShare mShare = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without this inflation the header shows no share or reload items.
        if (option.isMenuAble()) {
            getMenuInflater().inflate(R.menu.menu_concert_web, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Opens the header toolbar's own overflow instead of the default panel.
        return mHeaderLayout.showOverflowMenu();
    }

    @Override
    protected void initEvents() {

        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View header, View content) {
                // A pull is allowed only when the web content is scrolled to its top and the
                // progress bar is hidden, meaning no page is loading.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        mWebView, content) && bar.getVisibility() == View.GONE;

            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Once a reply has supplied a link, the whole detail request is repeated; before
                // that, only the current page reloads.
                if (!TextUtils.isEmpty(mConcertUrl))
                    loadConcertDetail();
                else
                    mWebView.reload();
            }
        });

        // The handler is created on the main thread from onCreate, so the first request starts
        // there after AppConstants.LIST_DELAY_LOAD_TIME.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                loadConcertDetail();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    /**
     * 加载音乐会详情
     */
    private void loadConcertDetail() {
        String url = PFInterface.concertSimpleUrl(mConcertId);
        if (urlAttach != null) {
            url = String.format("%s&%s", url, urlAttach);
        }
        // The concert tag is what onRequestSuccess matches, ignoring case, to parse the reply into
        // the fields.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "concert", 0, this));
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
        // Parsing and view updates are posted with runOnUiThread, so this callback can arrive on
        // any thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "size = " + url);
                Log.i(TAG, "size = " + msg);
                dismissLoadingDialog();
                try {
                    JSONObject jsonobj = new JSONObject(msg);
                    // optInt returns 0 for a missing key, so a reply without errorCode is treated
                    // as success.
                    int errorCode = jsonobj.optInt("errorCode"); // 错误码

                    if (errorCode == 0) {
                        if (request.getTag().equalsIgnoreCase("concert")) {
                            Gson gson = new Gson();
                            // isNull is true for a missing key or a JSON null, so a section absent
                            // from the reply leaves the previous value in place.
                            if (!jsonobj.isNull("title")) {
                                mHeaderLayout.setDefaultTitle(jsonobj.optString("title"), "");
                            }
                            if (!jsonobj.isNull("concert")) {
                                data = gson.fromJson(jsonobj.optJSONObject("concert").toString(), new TypeToken<PFConcertDetailActivity.Bean>() {
                                }.getType());
                            }


                            if (!jsonobj.isNull("prices")) {
                                mPrices = gson.fromJson(jsonobj.optJSONArray("prices").toString(), new TypeToken<List<PriceBean>>() {
                                }.getType());

                            }

                            if (!jsonobj.isNull("options")) {
                                // Kept only to be passed on to the participation screen from
                                // onClick.
                                options = gson.fromJson(jsonobj.optJSONObject("options").toString(), PFGoodsBuyActivity.Options.class);
                            }

                            if (!jsonobj.isNull("comments")) {
                                comments.clear();
                                comments = gson.fromJson(jsonobj.optJSONArray("comments").toString(), new TypeToken<List<PFConcertCommentActivity.Comment>>() {
                                }.getType());
                            }

                            if (!jsonobj.isNull("link")) {
                                // The link is loaded here with headers built for it, and freshData
                                // at the end of run loads mConcertUrl again.
                                mConcertUrl = jsonobj.optString("link");

                                Map<String, String> headers = WebViewActivity.getHeaders(mConcertUrl);
                                mWebView.loadUrl(mConcertUrl,headers);
                            }

                            // A pre-cached response returns here and so skips the freshData call
                            // below.
                            if (request.isPreCache()) {
                                return;
                            }
                        } else if (request.getTag().equalsIgnoreCase("otherRequestTag")) {

                            showCustomToast("订单已生成");
                        }
                    }else{
                        // A nonzero error code goes down the failure path, which ends any refresh
                        // and shows the network-failure alert.
                        onRequestFailed(request,url);
                        Log.i(TAG, "errorDetail");

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after success, error codes and JSON parse failures alike, so an
                // unparsable reply still reloads any link kept from an earlier reply.
                freshData(data);
            }
        });
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissLoadingDialog();
                // Without this, a failed pull refresh would leave the header spinning.
                if (ptrFrameLayout.isRefreshing()) {
                    ptrFrameLayout.refreshComplete();
                }
                showAlertDialog("提示", "网络请求失败，请稍后重试");
            }
        });
    }

    private String mConcertUrl = "";
    private PFGoodsBuyActivity.Options options;

    /**
     * Reloads the last link from a reply with its headers; it does nothing until a reply has
     * supplied a non-empty link.
     */
    private void freshData(PFConcertDetailActivity.Bean data) {
        if (!TextUtils.isEmpty(mConcertUrl)) {
            Map<String, String> headers = WebViewActivity.getHeaders(mConcertUrl);
            mWebView.loadUrl(mConcertUrl,headers);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Listener from PullToRefreshBase; a pull on such a view repeats the detail request.
        loadConcertDetail();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
    }


    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // Evaluates the bundled script again at each page start, so each new page gets it.
        String filename = "lepiano.js";
        try {
            InputStream inputStream = getAssets().open(filename);
            String data = WebViewActivity.inputStream2String(inputStream);
            WebViewUtils.evaluateJS(mWebView, data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageFinished(String url) {
        // Evaluates the script once more when the page finishes.
        String filename = "lepiano.js";
        try {
            InputStream inputStream = getAssets().open(filename);
            String data = WebViewActivity.inputStream2String(inputStream);
            WebViewUtils.evaluateJS(mWebView, data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        Log.i(TAG, "onPageError");
    }

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Log.i(TAG, "onDownloadRequested");
    }

    @Override
    public void onExternalPageRequest(String url) {
        Log.i(TAG, "onExternalPageRequest");
    }


    @Override
    public void onClick(View v) {
        // Taps are ignored until concert data exists; a logged-out user is sent to phone login and
        // the tap is dropped, so they must tap again after signing in.
        if (null != data) {
            if (!AccountInfoManager.sharedManager().isUserLogined()) {
                startActivity(new Intent(this, PFPhoneLoginActivity.class));
                return;
            }
            switch (v.getId()) {
                case R.id.btn_attend:   //立即报名
                    // options and mPrices are passed as the last reply left them and may still be
                    // null.
                    startActivity(PFParticpationActivity.createIntent(PFConcertDetailWebActivity.this, data, options, mPrices));
                    break;
                default:
                    break;

            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "Item click " + position);
    }

    /**
     * Recomputes the sign-up bar from data and mPrices each time a page finishes loading.
     */
    private void checkBottomLayout() {
        if (data != null) {

            // The bar starts hidden and only the checks below make it visible.
            findViewById(R.id.bottom_layout).setVisibility(View.GONE);
            Long begin_time = PFDateFormat.farmatTime(data.begin_time);
            Long end_time = PFDateFormat.farmatTime(data.end_time);
            Long show_time = PFDateFormat.farmatTime(data.show_time);
            Long nowTime = PFDateFormat.getCurrentDate().getTime();

            // Example: with now between begin_time and end_time, is_financing 0 shows the bar;
            // is_financing 1 shows it only for status FINANCING or SUCCESSFUL. Outside the window
            // it stays hidden.
            if (nowTime >= begin_time && nowTime <= end_time)
                // is_financing  1 = 众筹  0 = 非众筹
                if (data.is_financing.equalsIgnoreCase("1")) {
                    if (data.status.equalsIgnoreCase("FINANCING") || data.status.equalsIgnoreCase("SUCCESSFUL")) {
                        findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.bottom_layout).setVisibility(View.GONE);
                    }
                } else
                    findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);

            //已结束或失败
            if (data.status.equalsIgnoreCase("FINISHED") || data.status.equalsIgnoreCase("FAILED")) {
                attendButton.setEnabled(false);
                attendButton.setText("立即报名");
            } else {
                attendButton.setEnabled(true);
                attendButton.setText("立即报名");
            }

            // Even inside the sale window, no prices means no bar.
            if (mPrices == null || mPrices.size() <= 0) {
                findViewById(R.id.bottom_layout).setVisibility(View.GONE);
            }

            if (findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE && (mPrices != null && mPrices.size() > 0)) {
                findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                // The scan starts at Float.MAX_VALUE and 0, so a single price of 30 gives
                // min=max=30; Float.valueOf throws on a price string that is not a number.
                float min = Float.MAX_VALUE;
                float max = 0;
                TextView price = (TextView) findViewById(R.id.concert_price);
                for (int j = 0; j < mPrices.size(); j++) {
                    PriceBean priceBean = mPrices.get(j);
                    if (Float.valueOf(priceBean.price) < min) {
                        min = Float.valueOf(priceBean.price);
                    }
                    if (Float.valueOf(priceBean.price) > max) {
                        max = Float.valueOf(priceBean.price);
                    }
                }

                String priceStr = "";
                findViewById(R.id.price_unit).setVisibility(View.VISIBLE);

                // Traced examples: prices [0,0] print the free label and hide the unit; [50,50]
                // print ￥50.00; [0,80] print the free label followed by ~￥80.00; [20,80] print
                // ￥20.00~￥80.00. A negative minimum matches no branch and leaves the text empty.
                if (min == max && min == 0) {
                    priceStr = "免费";
                    findViewById(R.id.price_unit).setVisibility(View.GONE);
                } else if (min == max && min > 0) {
                    priceStr = String.format("￥%.2f", min);
                } else if (min == 0 && max > 0) {
                    priceStr = String.format("免费~￥%.2f", max);
                } else if (min > 0 && max > 0 && max > min) {
                    priceStr = String.format("￥%.2f~￥%.2f", min, max);
                }
                price.setText(priceStr);
            }

        }
    }
}
