/*
 * Collects a title, price and description for a new lesson, checks them, and posts them to the
 * course-save endpoint. The header buttons drive the flow. The left button closes the screen,
 * asking for confirmation first if any field holds text. The right button runs the checks and,
 * only if all pass, uploads and shows a loading dialog. The request callbacks close that dialog. A
 * zero errorCode broadcasts NOTIFICATION_COURSE_ADD and finishes, code 5 does nothing more, and
 * anything else goes to the failure dialog.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PFLessonAddActivity extends BaseActivity implements
		PFHeader.PFHeaderListener, RoboSpiceInterface {

	private PFHeader mHeaderLayout;
	EditText title;
	EditText content;
	EditText price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pflesson_edit);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setText("保存");
		mHeaderLayout.setDefaultTitle("课程修改", "");

		title = (EditText) findViewById(R.id.title);
		content = (EditText) findViewById(R.id.content);
		price = (EditText) findViewById(R.id.price);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
	}

	/**
	 * True as soon as any one field has text, so typing only a price still makes the back button
	 * ask before discarding.
	 */
	private boolean isModified() {
		return !TextUtils.isEmpty(title.getText())
				|| !TextUtils.isEmpty(price.getText())
				|| !TextUtils.isEmpty(content.getText());
	}

	boolean checkTitle() {
		if (TextUtils.isEmpty(title.getText())) {
			showCustomToast("请输入课程名称");
			return false;
		}
		return true;
	}

	boolean checkPrice() {
		if (TextUtils.isEmpty(price.getText())) {
			showCustomToast("请输入课程价格");
			return false;
		} else {
			// For example "120" and "-3" pass, while "12.5", "abc" or a number beyond int range
			// throw and fail the check.
			try {
				// only validates that the price is an integer
				Integer.valueOf(price.getText().toString());
			} catch (Exception e) {
				showCustomToast("请输入正确的课程价格");
				return false;
			}
		}

		return true;
	}

	boolean checkContent() {
		if (TextUtils.isEmpty(content.getText())) {
			showCustomToast("请输入课程介绍");
			return false;
		}
		return true;
	}

	private boolean check() {
		// The checks short-circuit in this order, so only the first empty or invalid field gets
		// its toast.
		return checkTitle() && checkPrice() && checkContent();
	}

	@Override
	public void onLeftClicked() {
		if (isModified()) {
			showAlertDialog("提示", "放弃课程添加？", new OnEnsureListener() {

				@Override
				public void ensure(boolean isOK) {
					if (isOK)
						finish();
				}

			});
		} else {
			finish();
		}
	}

	@Override
	public void onRightClicked() {
		if (check()) {
			uploadLesson();
		}
	}

	private void uploadLesson() {
		String url = PFInterface.courseSave();
		JSONObject jsonReq = new JSONObject();

		try {
			jsonReq.put("user_id", AccountInfoManager.sharedManager()
					.loginUserId());
			jsonReq.put("title", title.getText().toString().trim());
			jsonReq.put("content", content.getText().toString().trim());
			jsonReq.put("price", price.getText().toString().trim());
			// The copy is taken before "course" is added, so the body carries user_id, title,
			// content and price both at top level and again nested under "course".
			JSONObject ret = new JSONObject(jsonReq.toString());
			jsonReq.put("course", ret);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String requesttag = "";
		putNetworkTask((RoboSpiceManager.getInstance().startPostRequest(this,
				url, jsonReq.toString(), requesttag, this)));
		showLoadingDialog("加载中");
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request,
			final String strJson, final String urlStr) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
			}
		});

		try {
			JSONObject json = new JSONObject(strJson);
			int errorCode = json.optInt("errorCode");
			// optInt yields 0 when errorCode is missing, so a response without that key counts as
			// success.
			if (errorCode == 0) {
				Intent intent = new Intent("NOTIFICATION_COURSE_ADD");
				sendBroadcast(intent);
				showCustomToast("添加课程成功");
				finish();
			} else if (errorCode == 5) {
				// error code 5 is silently ignored
			} else {
				onRequestFailed(request, urlStr);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			// A body that is not valid JSON takes the same path as a server error.
			onRequestFailed(request, urlStr);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				showAlertDialog("提示", "添加课程失败");
			}
		});
	}
}
