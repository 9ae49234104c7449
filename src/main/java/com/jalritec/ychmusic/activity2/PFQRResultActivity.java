/*
 * Displays the text of a scan result under a header whose left button closes the screen.
 * createIntent stores the text under the "result" extra, onCreate reads it before the layout is
 * set, and initViews puts it into the result view.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class PFQRResultActivity extends BaseActivity implements PFHeader.PFHeaderListener{

    private static final String TAG = "PFQRResultActivity";
    private static final String INTENT_PARAM_RESULT = "result";

    private PFHeader mHeaderLayout = null;
    private TextView resultView = null;
    private String mResult = "";

    public static Intent createIntent(Context context, String result) {
        Intent intent = new Intent(context, PFQRResultActivity.class);
        intent.putExtra(INTENT_PARAM_RESULT, result);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Replaces the empty default with null when the extra is absent; setText then shows
        // nothing.
        mResult = intent.getStringExtra(INTENT_PARAM_RESULT);
        setContentView(R.layout.activity_qrresult);
        initViews();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.publish_work_header);
        mHeaderLayout.setDefaultTitle("扫描结果", "");
        // The right button is hidden, which leaves onRightClicked with nothing to handle.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setListener(this);

        resultView = (TextView) findViewById(R.id.result);
        resultView.setText(mResult);
    }

    @Override
    protected void initEvents() {
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }
}
