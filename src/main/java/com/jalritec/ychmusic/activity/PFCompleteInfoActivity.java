/*
 * Completes a new account's profile: the user picks a gender and a portrait, the cropped portrait
 * is uploaded to Qiniu, and then the gender and the returned image id are posted to the profile
 * endpoint. Control runs from onClick to uploadPhoto, then the Qiniu completion handler, then
 * saveProfile, then onRequestSuccess, which refreshes the account data and finishes with
 * requestCodeComplete as the result. portraitPath (set by onPhotoCropped) and portraitId (set by
 * the upload callback) carry state between these steps. The photo comes from an action sheet that
 * starts a camera or gallery intent, and CropHelper reports the outcome back through the
 * CropHandler methods.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.qiniu.Conf;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.util.HashMap;

import org.hybridsquad.android.library.CropHandler;
import org.hybridsquad.android.library.CropHelper;
import org.hybridsquad.android.library.CropParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFCompleteInfoActivity extends BaseActivity implements PFHeader.PFHeaderListener, View.OnClickListener, RoboSpiceInterface, CropHandler {

	/**
	 * Tag given to the profile POST so onRequestSuccess can tell its reply apart.
	 */
	static final String profileRequestTag = "profileRequestTag";
	/**
	 * Passed to setResult, so the caller sees it as the result code after a successful save, not
	 * as a request code.
	 */
	public static final int requestCodeComplete = 200;
	private PFHeader mHeaderLayout;
	private Button mLoginBtn;
	private RadioGroup mRadioGroup;

	/**
	 * Crop settings shared by the capture intent, the gallery intent and the cache cleanup in
	 * onDestroy; built from the application context when the field is initialized.
	 */
	CropParams mCropParams = new CropParams(MusicApplication
			.shareInstance());
	private InstrumentedDraweeView photoImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.completeActivity_header);
		mHeaderLayout.setDefaultTitle("完善信息", "subtitlebsubtitle");
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mLoginBtn = (Button) findViewById(R.id.button_complete_activity_main);
		mRadioGroup = (RadioGroup) findViewById(R.id.radio_complete_activity);
		photoImage = (InstrumentedDraweeView) findViewById(R.id.image_complete_activity_portrait);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
		mLoginBtn.setOnClickListener(this);
		photoImage.setOnClickListener(this);
	}

	/**
	 * Uploads the cropped portrait file and, on success, chains into saveProfile; the loading
	 * dialog shown here stays up through saveProfile and is dismissed only on upload failure or by
	 * the request callbacks.
	 */
	private void uploadPhoto() {
		showLoadingDialog("上传头像");
		UploadManager uploadManager = new UploadManager();
		new HashMap<String, String>();
		// Uploads as image/jpeg; the third argument turns on CRC checking in the Qiniu SDK.
		UploadOptions options = new UploadOptions(null, "image/jpeg", true, null, null);
		String path = portraitPath;

		try {
			Integer id = Integer.valueOf(path);
		} catch (Exception e) {
			// only a local, non-numeric path gets uploaded
			String token = Conf.getImgToken();
			// A null key leaves the stored object name to the server; the callback reads the new
			// image id from the response's "id" field.
			uploadManager.put(path, null, token, new UpCompletionHandler() {
				@Override
				public void complete(String key, ResponseInfo info, JSONObject response) {
					Log.i("qiniu", info.toString());
					if (info.isOK()) {
						Log.i("qiniu", response.toString());
						// Stored as a string; saveProfile later parses it with Integer.valueOf, so
						// a non-numeric id ends up in its catch block.
						portraitId =  response.optString("id");
						saveProfile();
					} else {
						dismissLoadingDialog();
						showCustomToast("上传失败，请重试");
					}
				}
			}, options);
		}
	}


	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		if (id == R.id.image_complete_activity_portrait) {
			selectImage();
		}
		else {
			// Validation order: a gender must be checked before the portrait is looked at; with
			// both present the upload starts, and the profile save follows only after the upload
			// succeeds.
			boolean bChooseSex = false;
			if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_girl_complete_activity
					|| mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_boy_complete_activity) {
				bChooseSex = true;
			}
			if (!bChooseSex) {
				showAlertDialog("提示", "请设置性别");
			} else {
				if (!TextUtils.isEmpty(portraitPath)) {

					uploadPhoto();
				} else {
					showAlertDialog("提示", "请上传头像");
				}
			}
		}
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {

	}

	/**
	 * portraitId holds the image id returned by the upload; portraitPath holds the local file path
	 * of the last cropped photo, and onClick checks it for emptiness.
	 */
	private String portraitId; // QINIU
	private String portraitPath; // LOCAL
	private void saveProfile() {
		showLoadingDialog("正在上传,请稍后...");
		try {
			// Girl maps to 0, and any other checked button maps to 1 (here that is boy, since
			// onClick already required one of the two).
			int gender = (mRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_girl_complete_activity) ? 0 : 1;
			String url = PFInterface.userModifyProfileUrl();
			JSONObject data = new JSONObject();
			data.put("userId", AccountInfoManager.sharedManager().loginUserId());
			data.put("gender", gender);
			// portrait is sent as a number, while album holds the same id as a string inside a
			// one-element array.
			data.put("portrait", Integer.valueOf(portraitId));

			JSONArray arr = new JSONArray();
			arr.put(this.portraitId);
			data.put("album", arr);

			Log.i("jsondata", "json:" + data.toString());

			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
					url, data.toString(), profileRequestTag, this));
		} catch (Exception e) {
			e.printStackTrace();
			dismissLoadingDialog();
			showCustomToast("上传失败，请重试");
		}
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request, final String msg, String url) {

		// The dialog is dismissed through runOnUiThread because the callback may arrive off the UI
		// thread; the parsing below runs on the calling thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
			}
		});
		try {
			JSONObject jsonObj = new JSONObject(msg);
			int error = jsonObj.optInt("errorCode");
			// A nonzero errorCode ends the method here: code 5 returns without a toast, and any
			// other code goes through onRequestFailed. A missing errorCode reads as 0 through
			// optInt.
			if (!(error == 0)) {
				if (error == 5) {
			
				} else {
					onRequestFailed(request, url);
				}
				return;
			}
			// On the profile reply, the cached account data is reloaded and the reply itself is
			// saved before the activity closes.
			if (request.getTag().equalsIgnoreCase(profileRequestTag)) {
				AccountInfoManager.sharedManager().reloadUserProperty();
				AccountInfoManager.sharedManager().reloadUserProfile();
				AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(jsonObj);
				setResult(requestCodeComplete);
				finish();
			} 

		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(request, url);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				showCustomToast("网络请求失败，请稍后重试");
			}
		});
	}


	private void selectImage() {
		// The action sheet style is applied to the activity theme before the sheet is built.
		setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet
				.createBuilder(this, getSupportFragmentManager())
				.setCancelButtonTitle("取消")
				.setOtherButtonTitles("拍照", "相册")
				.setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {
					@Override
					public void onDismiss(ActionSheet actionSheet,
										  boolean isCancle) {

					}

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet,
												   int index) {
						// Index 0 is the first other button (camera, request code 128) and 1 is
						// the gallery (request code 129); the cancel button does not reach this
						// method.
						switch (index) {
							case 0:
								Intent intent = CropHelper.buildCaptureIntent(mCropParams.uri);
								startActivityForResult(intent, 128);

								break;
							case 1:
								intent = CropHelper.buildGalleryIntent(mCropParams);
								startActivityForResult(intent, 129);

								break;
						}

					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands every result to CropHelper with this activity as the CropHandler; CropHelper
		// matches the request codes and reports through onPhotoCropped, onCropCancel or
		// onCropFailed.
		CropHelper.handleResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Deletes the cached crop file at the shared crop URI when the activity is destroyed.
		if (getCropParams() != null) {
			CropHelper.clearCachedCropFile(getCropParams().uri);
		}
		super.onDestroy();
	}

	@Override
	public void onPhotoCropped(Uri uri) {
		photoImage.setImageURI(uri);

		portraitPath = uri.getPath();

	}

	@Override
	public void onCropCancel() {
	
	}

	@Override
	public void onCropFailed(String message) {

	}

	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	@Override
	public Activity getContext() {
		return this;
	}

}
