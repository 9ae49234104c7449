/*
 * Collects a nickname and returns it to whoever opened the screen by sending a broadcast. The
 * caller builds the intent with createActivity, passing an optional tips text and the broadcast
 * action, and onCreate shows or hides the tips from it. Tapping the button checks that something
 * was typed and trims it. If an action was given, it broadcasts the nickname under the extra
 * "name" and closes; the header's left button closes without sending.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class PFResetNicknameActivity extends BaseActivity implements View.OnClickListener, PFHeader.PFHeaderListener {

    /**
     * Keys shared by createActivity, which writes them, and onCreate, which reads them back.
     */
    private static final String INTENT_KEY_TIPS = "INTENT_KEY_TIPS";
    private static final String INTENT_KEY_ACTION = "INTENT_KEY_ACTION";

    private EditText mNicknameEditText;
    private TextView mTipsTextView;
    private Button mLoginBtn;
    private PFHeader mHeaderLayout;
    private String mNickname;

    private String mTipsString;
    private String action;


    /**
     * A null tipsString still stores the key, so onCreate finds it, sees an empty value and hides
     * the tips view.
     */
    public static Intent createActivity(Context context, String tipsString, String action) {
        Intent intent = new Intent();
        intent.setClass(context, PFResetNicknameActivity.class);
        intent.putExtra(INTENT_KEY_TIPS, tipsString);
        intent.putExtra(INTENT_KEY_ACTION, action);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfreset_nickname);
        // The views are looked up before the extras are read because the tips branch below writes
        // to mTipsTextView.
        initViews();
        initEvents();

        Intent intent = getIntent();
        // Without this key the tips view keeps whatever visibility the layout gives it.
        if (intent.hasExtra(INTENT_KEY_TIPS)) {
            mTipsString = intent.getStringExtra(INTENT_KEY_TIPS);
            if (TextUtils.isEmpty(mTipsString)) {
                mTipsTextView.setVisibility(View.GONE);
            } else {
                mTipsTextView.setText(mTipsString);
                mTipsTextView.setVisibility(View.VISIBLE);
            }

        }

        if (intent.hasExtra(INTENT_KEY_ACTION)) {
            action = intent.getStringExtra(INTENT_KEY_ACTION);
        }
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.registerActivity_header);
        mHeaderLayout.setDefaultTitle("登录音约吧", "subtitlebsubtitle");

        mLoginBtn = (Button) findViewById(R.id.button_login_activity_main);
        mNicknameEditText = (EditText) findViewById(R.id.input_nickname);
        mTipsTextView = (TextView) findViewById(R.id.tips_text);

    }

    @Override
    protected void initEvents() {

        mHeaderLayout.setListener(this);
        mLoginBtn.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        if (validateNickname()) {

            // With no action, a valid nickname neither broadcasts nor closes the screen, so the
            // button appears to do nothing.
            if(!TextUtils.isEmpty(action)){

                Intent intent=new Intent(action);
                intent.putExtra("name",mNickname);
                sendBroadcast(intent);
                finish();
            }
        }
    }

    private boolean validateNickname() {
        boolean result = true;
        // Cleared first so that a failed check leaves null rather than the previous value. The raw
        // text is tested before trimming, so "   " passes and mNickname becomes an empty string.
        mNickname = null;
        if (TextUtils.isEmpty(mNicknameEditText.getText())) {
            showCustomToast("请输入用户昵称");
            mNicknameEditText.requestFocus();
            result = false;
        } else {
            mNickname = mNicknameEditText.getText().toString().trim();
        }
        return result;
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }
}
