/*
 * Opens a web page through WebViewActivity, adding a header button that leads to QupuListActivity.
 * Pull-to-refresh is switched off on pages whose url contains "/Pu/search#".
 */
package com.jalritec.ychmusic.activity3.soupu;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;

public class SoupuActivity extends WebViewActivity {

    public static Intent createActivity(Context context, String url) {
        Intent intent = new Intent(context, SoupuActivity.class);
        intent.putExtra("url", (url.startsWith("http://") || url.startsWith("https://")) ? url : "http://" + url);
        return intent;
    }

    public static Intent createActivity(Context context, String url, WebViewActivity.PFWebOption option) {
        Intent intent = new Intent(context, SoupuActivity.class);
        intent.putExtra("url", (url.startsWith("http://") || url.startsWith("https://")) ? url : "http://" + url);
        intent.putExtra("option", option);
        return intent;
    }

    @Override
    protected void initViews() {
        super.initViews();
        mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
        mHeaderLayout.getmRightBtn().setText("已下载");
        mHeaderLayout.getmRightBtn().setTextColor(getResources().getColor(R.color.state_red));
    }

    @Override
    public void onRightClicked() {
        startActivity(QupuListActivity.class);
    }

    @Override
    public void onPageFinished(String url) {
        super.onPageFinished(url);
        // Both branches set the flag because the same frame stays in place across page loads, so
        // leaving a search page turns pull-to-refresh back on.
        if (url != null && url.contains("/Pu/search#")) {
            ptrFrameLayout.setEnabled(false);
        } else {
            ptrFrameLayout.setEnabled(true);
        }
    }
}
