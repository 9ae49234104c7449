/*
 * Shows the authorization web page opened by PFAuthActivity, with the page URL passed in the "url"
 * extra by createActivity. The options menu is suppressed. Pressing back reports the user-cancel
 * code to the calling app, using the "pkg" and "host" values from the "intent" bundle that
 * PFAuthActivity attached.
 */
package com.jalritec.ychmusic.activity2.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

import com.jalritec.util.PFPackageUtils;
import com.jalritec.ychmusic.activity.WebViewActivity;

public class PFAuthWebViewActivity extends WebViewActivity {

    public static Intent createActivity(Context context, String url) {
        Intent intent = new Intent(context, PFAuthWebViewActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    public void onBackPressed() {
        backToApp(PFAuthActivity.YCHMusicErrorCodeUserCancel);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    private void backToApp(int errorCode) {
        // The bundle must be the one PFAuthActivity stored under "intent"; without it, reading pkg
        // fails.
        Bundle appIntent = getIntent().getBundleExtra("intent");
        String pkg = appIntent.getString("pkg");
        String host = appIntent.getString("host");
        PFPackageUtils.transToApp(PFAuthWebViewActivity.this, Uri.parse(pkg + "://" + host + "?errorCode=" + errorCode));
        finish();
    }
}
