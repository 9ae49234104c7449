/*
 * Shows an agreement page in an HtmlView. onCreate reads the page URL from the "htmlurl" extra,
 * then initViews sets up the header and loads that URL. The header's left button closes the
 * screen, and the right button is hidden and does nothing.
 */
package com.jalritec.ychmusic.activity2;

import android.os.Bundle;
import android.view.View;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import org.kobjects.htmlview.HtmlView;

public class PFViewAgreementActivity extends BaseActivity implements PFHeader.PFHeaderListener{
    private static final String TAG = "PFViewAgreementActivity";
	private PFHeader mHeaderLayout;

    private HtmlView mhtmlView = null;
    private String url = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_view_agreement);
        // Must be read before initViews, which passes it to loadUrl.
        url = getIntent().getStringExtra("htmlurl");

        initViews();
		initEvents();
	}
	@Override
	protected void initViews() {

        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("申请协议", "");
        mHeaderLayout.setListener(this);

        mhtmlView = (HtmlView)findViewById(R.id.modify_remark);
        mhtmlView.loadUrl(url);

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
