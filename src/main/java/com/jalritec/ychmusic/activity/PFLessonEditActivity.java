/*
 * Lets the user edit one lesson and save it to the server. createActivity packs a
 * PFLessonManageActivity.Bean into the intent, and onCreate unpacks it before initViews copies its
 * title, price and content into the three fields, so the bean must be present. The header's right
 * button validates the fields, refuses an unchanged lesson and posts the edit, while the left
 * button asks before discarding changes. A successful save broadcasts NOTIFICATION_COURSE_ADD,
 * which the lesson list listens for to reload, and then closes the screen.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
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

public class PFLessonEditActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {
	private PFHeader mHeaderLayout;
	
	private static final String INTENT_PARAM_LESSON = "INTENT_PARAM_LESSON";
	
	EmojiEditText title;
	EmojiEditText content;
	EditText price;
	
	/**
	 * Original values of the lesson being edited; isModified compares the fields against it and
	 * uploadLesson takes the lesson id from it.
	 */
	PFLessonManageActivity.Bean lesson;
	
	public static Intent createActivity(Context context, PFLessonManageActivity.Bean bean)
	{
		Intent intent = new Intent();
		intent.setClass(context, PFLessonEditActivity.class);
		intent.putExtra(INTENT_PARAM_LESSON, bean);
		return intent;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		
		if (intent.hasExtra(INTENT_PARAM_LESSON))
			lesson = intent.getParcelableExtra(INTENT_PARAM_LESSON);

		setContentView(R.layout.activity_pflesson_edit);

		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setText("保存");

		mHeaderLayout.setDefaultTitle("课程修改", "");
		
		title = (EmojiEditText) findViewById(R.id.title);
		content = (EmojiEditText) findViewById(R.id.content);
		price = (EditText) findViewById(R.id.price);
		
		title.setText(lesson.title);
		price.setText(lesson.price);
		content.setText(lesson.content);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
	}
	
	/**
	 * Compares the raw, untrimmed field text with the bean, so adding only a trailing space counts
	 * as a change even though uploadLesson trims it away.
	 */
	private boolean isModified(){
		if(!price.getText().toString().equals(lesson.price))
			return true;
		if(!content.getText().toString().equals(lesson.content))
			return true;
		if(!title.getText().toString().equals(lesson.title))
			return true;
		
		return false;
	}

	// check lesson title
		boolean checkTitle() {
			boolean isFine = true;
			if (TextUtils.isEmpty(title.getText())) {
				isFine = false;
				showCustomToast("请输入课程名称");
			}
			return isFine;
		}
		
		// check lesson price
		boolean checkPrice() {
			// Stays false unless the text parses as a whole number, e.g. "120" passes while "12.5"
			// or "abc" shows the wrong-price toast; the parsed value itself is discarded.
			boolean isFine = false;
			if (TextUtils.isEmpty(price.getText())) {
				showCustomToast("请输入课程价格");
			} else {
				try {
					int price = Integer.valueOf(this.price.getText().toString());
					isFine = true;
				} catch (Exception e) {
					showCustomToast("请输入正确的课程价格");
				}
			}
			return isFine;
		}
		
		// check lesson content
		boolean checkContent() {
			boolean isFine = true;
			if (TextUtils.isEmpty(content.getText())) {
				isFine = false;
				showCustomToast("请输入课程介绍");
			}
			return isFine;
		}

		private boolean check() {
			// Short-circuits in title, price, content order, so only the first failing field shows
			// its toast.
			return checkTitle() && checkPrice() && checkContent();
		}

	@Override
	public void onLeftClicked() {
		
		if(isModified()){
			showAlertDialog("提示", "放弃对课程的修改？",
					new OnEnsureListener() {
	
						@Override
						public void ensure(boolean isEnsure) {
							if(isEnsure)
								finish();
						}
	
					});
		}else
			finish();
	}

	@Override
	public void onRightClicked() {

		// Validation runs before the modification check, so an emptied field reports its own
		// message rather than the unchanged notice.
		if (!check())
			return;

		if(!isModified())
		{
			showAlertDialog("提示", "您还没修改过课程");
			return;
		}
		
		uploadLesson();
	}

	private void uploadLesson() {
		String url = PFInterface.courseSave();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_id", AccountInfoManager.sharedManager()
					.loginUserId());
			jsonObject.put("id", lesson.id);
			jsonObject.put("title", title.getText().toString().trim());
			jsonObject.put("content", content.getText().toString().trim());
			jsonObject.put("price", price.getText().toString().trim());
			// Copies the flat fields through a string round trip before nesting them, so the body
			// carries every field both at the top level and under "course", and the nested copy
			// does not contain itself.
			JSONObject obj = new JSONObject(jsonObject.toString());
			jsonObject.put("course", obj);
			

		} catch (JSONException e) {
			e.printStackTrace();
		}

		putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
				url, jsonObject.toString(), "", this));
		showLoadingDialog("加载中");

	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String content,
			String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
			}
		});

		try {
			JSONObject jsonObject = new JSONObject(content);
			// optInt yields 0 when errorCode is missing, so a reply without that key is treated as
			// success.
			int errorCode = jsonObject.optInt("errorCode");

			if (errorCode == 0) {

				Intent broadcastIntent = new Intent(
						"NOTIFICATION_COURSE_ADD");
				sendBroadcast(broadcastIntent);
				showCustomToast("课程表修改成功");
				finish();
			} else if (errorCode == 5) {
				// error code 5 is ignored
			} else {
				onRequestFailed(request, url);
			}
		} catch (JSONException e) {

			e.printStackTrace();
			// A reply that is not valid JSON takes the same failure path as a non-zero error code.
			onRequestFailed(request, url);
		}

	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, final String url) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				dismissLoadingDialog();
				showAlertDialog("提示", "修改课程失败");

			}
		});

	}

}
