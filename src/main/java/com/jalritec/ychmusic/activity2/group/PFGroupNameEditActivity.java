/*
 * Renames a group. The launching screen passes the group id and the current name as extras;
 * onCreate reads them before initViews, because initViews fills the field and its trimmed-length
 * counter from that name. The header's right button checks the edit against the original name and
 * the 1..20 range, then POSTs groupId and name as JSON. The RoboSpice callbacks then either
 * broadcast NOTIFICATION_GROUP_NOTICE_ADD and finish, or show a failure toast.
 */
package com.jalritec.ychmusic.activity2.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PFGroupNameEditActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface{

	/**
	 * Extra keys written by createActivity and read back in onCreate, so both sides must use the
	 * same strings.
	 */
	private static final String GROUP_ID  = "GROUP_ID";
	private static final String GROUP_NAME  = "GROUP_NAME";
	private PFHeader mHeaderLayout;

	private static final int TITLE_COUNT_MIN = 1;
	/**
	 * Upper bound on the trimmed length, also shown as the counter's denominator, e.g. "5/20".
	 */
	private static final int TITLE_COUNT_MAX= 20;

	private EmojiEditText mEditText;
	private TextView count1;
	/**
	 * Holds the group id from the GROUP_ID extra; it is sent as groupId.
	 */
	private int userId;
	/**
	 * Static, so one value is shared by every instance; onBackPressed and onRightClicked compare
	 * the field against it to decide whether anything changed.
	 */
	private static String name;

	public static Intent createActivity(Context context, int gid, String nickname){
		Intent intent = new Intent();
		intent.setClass(context, PFGroupNameEditActivity.class);
		intent.putExtra(GROUP_ID, gid);
		intent.putExtra(GROUP_NAME, nickname);
		return intent;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent();
		// Launch through createActivity so the extras exist; getExtras returns null when an intent
		// carries none.
		userId = getIntent().getExtras().getInt(GROUP_ID);
		name = getIntent().getExtras().getString(GROUP_NAME);
		setContentView(R.layout.activity_pfgroup_name_edit);


		initViews();
		initEvents();
	}

	@Override
	protected void initViews(){
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("群名称", "");
		mHeaderLayout.getmRightBtn().setText("保存");
		mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);

		mEditText = (EmojiEditText)findViewById(R.id.editText);

		count1 = (TextView)findViewById(R.id.count1);
		if(!TextUtils.isEmpty(name)) {
			mEditText.setText(name);
			// The counter uses the trimmed length, so "  ab " shows 2/20 while the field keeps the
			// spaces.
			count1.setText(name.trim().length()+"/"+TITLE_COUNT_MAX);
		}
	}

	@Override
	protected void initEvents(){
		mHeaderLayout.setListener(this);
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Recomputed after every edit, with no limit applied here, so it can read "25/20";
				// onRightClicked rejects such input.
				count1.setText(s.toString().trim().length()+"/"+TITLE_COUNT_MAX);
			}
		});
	}

	@Override
	public void onLeftClicked(){
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Asks before leaving only if the field is non-empty and differs from the original; a
		// cleared field leaves at once.
		if(!TextUtils.isEmpty(mEditText.getText()) && !mEditText.getText().toString().equals(name)) {
			showAlertDialog("提示", "更改未保存", "退出", new OnEnsureListener() {
				@Override
				public void ensure(boolean isOk) {
					if(isOk) {
						finish();
					}
				}
			});
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onRightClicked() {
		// The checks run in order: empty, unchanged, then trimmed length. "   " passes the first
		// two but has a trimmed length of 0, so it gets the range prompt.
		if(TextUtils.isEmpty(mEditText.getText())){
			showAlertDialog("提示", "没有发现值得保存的内容");
		}
		else if(mEditText.getText().toString().equals(name)){
			showAlertDialog("提示", "没有发现值得保存的内容");
		}
		else if(mEditText.getText().toString().trim().length()<TITLE_COUNT_MIN
				|| mEditText.getText().toString().trim().length()>TITLE_COUNT_MAX){
			showAlertDialog("提示", String.format("请确认字数在范围%d~%d内", TITLE_COUNT_MIN, TITLE_COUNT_MAX));
		}
		else{
			saveGroupNickname();
		}
	}

	public void saveGroupNickname() {
		showLoadingDialog("保存中...");
		String url = PFInterface.groupModifyUrl();
		final JSONObject object = new JSONObject();
		try {
			object.put("groupId", userId);
			// Sends the untrimmed text, although validation measured the trimmed length.
			object.put("name", mEditText.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RoboSpiceManager.getInstance().startPostRequest(this, url, object.toString(),
				"freshRequestTag", this);
	}
	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result, String requestTag) {
		try {
			final JSONObject root = new JSONObject(result);
			// errorCode 0 is success. A code of 5 takes neither branch, so the loading dialog
			// stays. Any other code, or a body that fails to parse, goes to onRequestFailed.
			if(root.getInt("errorCode") == 0){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoadingDialog();
						showCustomToast("保存成功");
						Intent intent = new Intent("NOTIFICATION_GROUP_NOTICE_ADD");
						sendBroadcast(intent);
						finish();
					}
				});
			}
			else if(root.getInt("errorCode") != 5){
				onRequestFailed(request, requestTag);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(request, requestTag);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String requestTag) {
		// UI work is posted with runOnUiThread so it runs on the main thread whichever thread
		// delivers the callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				showCustomToast("保存失败，请稍后重试");
			}
		});
	}
}
