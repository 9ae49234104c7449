/*
 * Edits a teacher's weekly class schedule and saves it to the server. The teacher arrives as a
 * parcelable extra built by createActivity, and initViews reads its schedule into the PFSchedule
 * view, so the screen needs that extra. Back and save both compare the view's schedule string with
 * the teacher's to decide whether anything changed, and save posts the view's array form. A
 * success response copies the string into the teacher and broadcasts NOTIFICATION_COURSE_MODIFY.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFSchedule;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PFScheduleEditActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface{
	private PFHeader mHeaderLayout;

	private static final String INTENT_PARAM_TECHER = "INTENT_PARAM_TECHER";
	PersonalInfoActivity.Teacher teacher;
	private PFSchedule mSchedule;
	
	public static Intent createActivity(Context context, PersonalInfoActivity.Teacher data) {
		Intent intent = new Intent();
		intent.setClass(context, PFScheduleEditActivity.class);

		intent.putExtra(INTENT_PARAM_TECHER, data);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		if (intent.hasExtra(INTENT_PARAM_TECHER)) {
			teacher = (PersonalInfoActivity.Teacher) intent.getParcelableExtra(INTENT_PARAM_TECHER);
		}

		setContentView(R.layout.activity_pfschedule_edit);

		initViews();
		initEvents();
	}
	
	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setText("保存");
		mHeaderLayout.setDefaultTitle("课程表设置", "");
		
		mSchedule = (PFSchedule) findViewById(R.id.schedule);
		mSchedule.updateWithSchedule(teacher.schedule);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
	}
	
	/**
	 * Compares ignoring case. A null original counts as unchanged only while the view's string is
	 * empty, so an empty view against a null schedule is not a change.
	 */
	boolean isModified() {
		if (teacher.schedule != null) {
			if (teacher.schedule.equalsIgnoreCase(mSchedule.getScheduleString()))
				return false;
		} else {
			if (TextUtils.isEmpty(mSchedule.getScheduleString()))
				return false;
		}
		return true;
	}

	@Override
	public void onLeftClicked() {
		// With unsaved changes, leaving asks for confirmation and finishes only when the user
		// agrees.
		if (isModified() == true) {
			showAlertDialog("提示", "放弃对上课时间的修改？", new OnEnsureListener() {
				@Override
				public void ensure(boolean sure) {
					if (sure)
						PFScheduleEditActivity.this.finish();
				}
			});
		} else
			finish();
	}

	@Override
	public void onRightClicked() {
		// Saving without changes sends nothing and shows a notice instead.
		if (isModified() == true) {
			uploadSchedules();
		} else
			showAlertDialog("提示", "您还没修改过课程表");
	}
	
	private void uploadSchedules() {
		String url = PFInterface.teachModifyScheduleUrl();

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("userId", AccountInfoManager.sharedManager()
					.loginUserId());
			// The server receives the array form. The local teacher keeps the string form once the
			// server accepts it (onRequestSuccess), so a failed save leaves the edit unsaved.
			jsonObj.put("schedule", mSchedule.getScheduleArr());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RoboSpiceInstance task = RoboSpiceManager.getInstance()
				.startPostRequest(this, url, jsonObj.toString(), "", this);
		putNetworkTask(task);

		showLoadingDialog("加载中");
	}
	

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result,
			String requestURL) {
		PFScheduleEditActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PFScheduleEditActivity.this.dismissLoadingDialog();
			}
		});
		try {
			// A missing errorCode reads as 0 and is treated as success; code 5 does nothing beyond
			// dismissing the dialog.
			int errorCode = new JSONObject(result).optInt("errorCode");
			switch (errorCode) {
			case 0:
				// Updating teacher here makes isModified report false until the next edit.
				teacher.schedule = mSchedule.getScheduleString();
				Intent intent = new Intent("NOTIFICATION_COURSE_MODIFY");
				sendBroadcast(intent);
				
				showAlertDialog("提示", "课程表修改成功");
				break;
			case 5:
				break;
			default:
				// Other codes show the same failure alert as a network error.
				onRequestFailed(request, requestURL);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(request, requestURL);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String requestURL) {
		PFScheduleEditActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PFScheduleEditActivity.this.dismissLoadingDialog();
				PFScheduleEditActivity.this.showAlertDialog("提示", "修改课程表失败");
			}
		});
	}
}
