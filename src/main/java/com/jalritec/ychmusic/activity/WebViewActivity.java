/*
 * Shows a web page inside the app and keeps every navigation under its own control. onCreate reads
 * the url and an optional PFWebOption from the Intent. initViews configures the web view with its
 * title and progress callbacks, and initEvents sets up pull-to-refresh and makes the first load
 * with the app's request headers. Each link the page follows goes through MyWebViewClient, which
 * either opens an in-app screen, loads the link in this view with fresh headers, or hands the
 * address to another app. The public static helpers for headers, web view settings and stream
 * reading need no instance of the screen.
 */
package com.jalritec.ychmusic.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.config.AppUtils;
import com.jalritec.util.LePianoJavascriptInterface;
import com.jalritec.util.PFPackageUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.presenter.BasePresenter;

import org.kobjects.htmlview.DefaultRequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import im.delight.android.webview.AdvancedWebView;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/**
 * 网页浏览页: loads the "url" extra with the app's request headers, takes its title from the page,
 * and hands links that lead to a screen of the app to DefaultRequestHandler.
 */
public class WebViewActivity extends BaseActivity<BasePresenter> implements PFHeader.PFHeaderListener,
        AdvancedWebView.Listener {

    private static final String TAG = "WebViewActivity";
    public static final String EXTRA_URL = "url";
    /**
     * Carries a serialized PFWebOption; when it is absent, onCreate falls back to the defaults.
     */
    public static final String EXTRA_OPTION = "option";

    /**
     * Options of the page screen, sent along in the Intent.
     */
    public static class PFWebOption implements Serializable {
        private static final long serialVersionUID = 1L;
        /** menu in the header; shown unless switched off */
        private boolean menuAble = true;

        public boolean isMenuAble() {
            return menuAble;
        }

        public void setMenuAble(boolean menuAble) {
            this.menuAble = menuAble;
        }
    }

    /**
     * Without an option the defaults apply, so the header menu stays enabled.
     */
    public static Intent createActivity(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    public static Intent createActivity(Context context, String url, PFWebOption option) {
        Intent intent = createActivity(context, url);
        intent.putExtra(EXTRA_OPTION, option);
        return intent;
    }

    /**
     * The headers the app's own requests carry (see RoboSpiceGetRequest); empty values are left out.
     */
    public static Map<String, String> getHeaders(String url) {
        // The headers are built anew for each URL because the API token is derived from the URL
        // being requested.
        Map<String, String> headers = new HashMap<String, String>();
        putHeader(headers, "X-MEET-API-VERSION", "1.0");
        putHeader(headers, "X-MEET-APP-ID", "1");
        putHeader(headers, "X-MEET-API-TOKEN", AppUtils.getAPIToken(url));
        // The user id is an int turned into text, so this header is always sent. An empty token or
        // user agent simply drops its header.
        putHeader(headers, "X-MEET-USER-ID", AccountInfoManager.sharedManager().loginUserId() + "");
        putHeader(headers, "X-MEET-USER-TOKEN", AccountInfoManager.sharedManager().loginUserToken());
        putHeader(headers, "User-Agent", AppUtils.getUserAgent());
        return headers;
    }

    private static void putHeader(Map<String, String> headers, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            headers.put(key, value);
        }
    }

    /**
     * Settings every page of the app needs: scripts, DOM storage, pages fitted to the width and the
     * app's user agent after the web view's own.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void initWebView(WebView webView, Context context) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        String userAgent = AppUtils.getUserAgent();
        if (!TextUtils.isEmpty(userAgent)) {
            // The app's agent is appended rather than replacing the web view's own, so the page
            // sees both. Calling this twice on one view would append it twice.
            settings.setUserAgentString(settings.getUserAgentString() + " " + userAgent);
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it; what was read before an error is returned.
     */
    public static String inputStream2String(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int n;
            // read returns -1 only at the end of the stream, and each pass copies just the n bytes
            // actually read.
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // toString(String) declares UnsupportedEncodingException, which is an IOException, so
            // the platform default charset serves as the fallback.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return out.toString();
        }
    }

    protected PFHeader mHeaderLayout;
    protected AdvancedWebView mWebView;
    protected PtrFrameLayout ptrFrameLayout;
    private ProgressBar bar;
    private PFWebOption option;
    /**
     * The first page's URL; isSameHost compares every later link against its host.
     */
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        mUrl = getIntent().getStringExtra(EXTRA_URL);
        option = (PFWebOption) getIntent().getSerializableExtra(EXTRA_OPTION);
        // With this default, option is never null after onCreate.
        if (option == null) {
            option = new PFWebOption();
        }
        // initViews must come first: initEvents uses mWebView and bar, and its first load needs
        // the clients already set.
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mHeaderLayout.setDefaultTitle("", "");
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setListener(this);

        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);
        // Horizontal swipes inside the page do not start a pull-to-refresh.
        ptrFrameLayout.disableWhenHorizontalMove(true);
        bar = (ProgressBar) findViewById(R.id.myProgressBar);

        mWebView = (AdvancedWebView) findViewById(R.id.webview);
        mWebView.setListener(this, this);
        initWebView(mWebView, this);
        // the app's bridge for its pages, "lePiano" (the sheet-music search opens a score through it)
        new LePianoJavascriptInterface(this, mWebView);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (title != null) {
                    // Each page title replaces the header title, which starts out empty.
                    mHeaderLayout.setDefaultTitle(title, "");
                }
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar's visibility also serves as the loading flag that checkCanDoRefresh
                // reads; it is hidden only at 100 percent.
                if (progress == 100) {
                    bar.setVisibility(View.GONE);
                } else {
                    bar.setVisibility(View.VISIBLE);
                    bar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }
        });
        mWebView.setWebViewClient(new MyWebViewClient());
    }

    @Override
    protected void initEvents() {
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // only at the top of the page and while no page is loading
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mWebView, header)
                        && bar.getVisibility() == View.GONE;
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The refresh indicator started by the pull is stopped again in onPageFinished or
                // onPageError.
                mWebView.reload();
            }
        });
        // With no url extra, nothing is loaded and the page stays blank.
        if (!TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl, getHeaders(mUrl));
        }
    }

    class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, "shouldOverrideUrlLoading url = " + url);
            if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(Intent.createChooser(intent, "使用其它应用"));
                return true;
            }
            // This check comes before the http branch, so an http link ending in .apk goes to the
            // chooser instead of loading here.
            if (url.endsWith(".apk")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(Intent.createChooser(intent, "使用其它应用"));
                return true;
            }
            if (url.startsWith("http:") || url.startsWith("https://")) {
                // a link of an in-app screen opens that screen; a page on the host of the first page
                // loads here, any other page is handed to another app
                if (!DefaultRequestHandler.isInternalwebViewUrl(url, WebViewActivity.this, false)) {
                    if (isSameHost(url)) {
                        // loadUrl sends getHeaders for the new URL, which the web view's own
                        // navigation would not add. Every branch here handles the link itself, so
                        // true is returned.
                        view.loadUrl(url, getHeaders(url));
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(Intent.createChooser(intent, "使用其它应用"));
                    }
                }
                return true;
            }
            // any other scheme (e.g. an app's answer "pkg://host?errorCode=0&code=...") is handed to
            // the app that handles it
            PFPackageUtils.transToApp(WebViewActivity.this, Uri.parse(url));
            // Every path returns true, so the web view never navigates on its own.
            return true;
        }

        private boolean isSameHost(String url) {
            String host = Uri.parse(url).getHost();
            // Hosts are compared ignoring case, so hosts differing only in letter case count as
            // the same. With no first URL, or no host in the link, the result is false and the
            // link goes to another app.
            return host != null && mUrl != null && host.equalsIgnoreCase(Uri.parse(mUrl).getHost());
        }
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(String url) {
        ptrFrameLayout.refreshComplete();
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        Log.i(TAG, "onPageError " + errorCode + " " + failingUrl);
        // An error also ends the refresh, so a failed reload does not leave the indicator showing.
        ptrFrameLayout.refreshComplete();
    }

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition,
                                    String mimeType, long contentLength) {
        // downloads are handed to another app
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(Intent.createChooser(intent, "使用其它应用"));
    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarded so the web view pauses and resumes together with the screen.
        mWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onDestroy() {
        // The web view is released before the activity's own teardown.
        mWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // AdvancedWebView answers false after stepping back in the page history, so the screen
        // closes only once there is no earlier page.
        if (mWebView.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
