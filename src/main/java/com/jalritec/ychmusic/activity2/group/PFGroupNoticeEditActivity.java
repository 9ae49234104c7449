/*
 * Creates or edits a group notice made of a title, body text and an optional image. A NoticeBean
 * extra, if present, prefills the fields and loads the existing image through Fresco. An image
 * picked from the camera or gallery is compressed to a local file held in path, and pid is
 * cleared. Saving validates both texts. When a local file is waiting and pid is empty, it first
 * uploads to Qiniu, stores the returned id in pid, and then calls saveProfile. saveProfile POSTs
 * groupId, title, content and img, and the RoboSpice callbacks handle the result as the rename
 * screen does.
 */
package com.jalritec.ychmusic.activity2.group;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.qiniu.Conf;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PFGroupNoticeEditActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface{

	private static final String GROUP_ID  = "GROUP_ID";
	private static final String GROUP_NOTICE  = "GROUP_NOTICE";
	private PFHeader mHeaderLayout;


	/**
	 * Trimmed title length must lie in 4..40, and trimmed content length in 15..500; the max
	 * values also serve as counter denominators.
	 */
	private static final int TITLE_COUNT_MIN = 4;
	private static final int TITLE_COUNT_MAX= 40;

	private static final int CONTENT_COUNT_MIN = 15;
	private static final int CONTENT_COUNT_MAX= 500;

	private EmojiEditText mEditText;
	private EmojiEditText mEditContent;
	private InstrumentedDraweeView draweeView;
	private Button addBtn;
	private TextView label;
	private TextView count1;
	private TextView count2;
	private int userId;
	/**
	 * Null when the screen is opened without a notice, which also changes how back is handled.
	 */
	PFGroupInfoActivity.NoticeBean notice;

	public static Intent createActivity(Context context, int gid, PFGroupInfoActivity.NoticeBean notice){
		Intent intent = new Intent();
		intent.setClass(context, PFGroupNoticeEditActivity.class);
		intent.putExtra(GROUP_ID, gid);
		intent.putExtra(GROUP_NOTICE, notice);
		return intent;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera writes its photo to this fixed file, which each capture overwrites. It is set
		// before any capture so onCaptureImageResult can compress it.
		imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
		getIntent();
		userId = getIntent().getExtras().getInt(GROUP_ID);
		notice = getIntent().getExtras().getParcelable(GROUP_NOTICE);
		setContentView(R.layout.activity_pfgroup_notice_edit);

		initViews();
		initEvents();
	}

	@Override
	protected void initViews(){
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("编辑群公告", "");
		mHeaderLayout.getmRightBtn().setText("保存");
		mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);

		mEditText = (EmojiEditText)findViewById(R.id.editText);
		mEditContent = (EmojiEditText)findViewById(R.id.editContent);

		draweeView = (InstrumentedDraweeView)findViewById(R.id.photo);
		addBtn = (Button)findViewById(R.id.add);
		label = (TextView)findViewById(R.id.label);

		count1 = (TextView)findViewById(R.id.count1);
		count2 = (TextView)findViewById(R.id.count2);

		// With no notice, every field starts empty and the image views keep their layout defaults.
		if(notice!=null){
			if(!TextUtils.isEmpty(notice.content)) {
				mEditContent.setText(notice.content);
				count2.setText(notice.content.trim().length()+"/"+CONTENT_COUNT_MAX);
			}
			if(!TextUtils.isEmpty(notice.title)) {
				mEditText.setText(notice.title);
				count1.setText(notice.title.trim().length()+"/"+TITLE_COUNT_MAX);
			}
			// An img of "0" is treated the same as no image.
			if(!TextUtils.isEmpty(notice.img) && !notice.img.equalsIgnoreCase("0")) {
				// Keeping the existing id in pid lets onRightClicked skip the upload and save it
				// again as is.
				pid = notice.img;
				addBtn.setVisibility(View.GONE);
				draweeView.setVisibility(View.VISIBLE);
				label.setText("更改图片");
				// This local shadows the field but refers to the same view.
				InstrumentedDraweeView draweeView = this.draweeView;
				int photoW = (int) getResources().getDimension(
						R.dimen.photo_vactor_size_normal);
				// Requests a square image sized from the photo dimen, so the server scales it to
				// what the view shows.
				PFInterface.Size performanceSize = new PFInterface.Size(photoW, photoW);
				String url = PFInterface.imageAttachmentUrl(notice.img, performanceSize);
				ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
				// Passing the old controller lets Fresco reuse it. The view's own listener is
				// attached, and animated images play automatically.
				DraweeController draweeController = (((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
						.setOldController(draweeView.getController()))).setControllerListener(draweeView.getListener()).setAutoPlayAnimations(true).build();
				draweeView.setController(draweeController);
			}
			else {
				draweeView.setVisibility(View.GONE);
				addBtn.setVisibility(View.VISIBLE);
				label.setText("添加图片");
			}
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
				count1.setText(s.toString().trim().length()+"/"+TITLE_COUNT_MAX);
			}
		});
		mEditContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				count2.setText(s.toString().trim().length()+"/"+CONTENT_COUNT_MAX);
			}
		});
	}

	@Override
	public void onLeftClicked(){
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Asks for confirmation only for a new notice that has any text or image; when editing an
		// existing notice, back always leaves without asking.
		if(notice==null && (!TextUtils.isEmpty(path) || !TextUtils.isEmpty(pid) || !TextUtils.isEmpty(mEditContent.getText()) || !TextUtils.isEmpty(mEditText.getText()))) {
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
		// Checks run in order: title empty, title length, content empty, content length. A title
		// of "abc" (3) gets the range prompt before content is looked at.
		if(TextUtils.isEmpty(mEditText.getText().toString())){
			showAlertDialog("提示", "请添加标题");
		}
		else if(mEditText.getText().toString().trim().length()<TITLE_COUNT_MIN
				|| mEditText.getText().toString().trim().length()>TITLE_COUNT_MAX){
			showAlertDialog("提示", String.format("请确认标题字数在范围%d~%d内", TITLE_COUNT_MIN, TITLE_COUNT_MAX));
		}
		else if(TextUtils.isEmpty(mEditContent.getText().toString())){
			showAlertDialog("提示", "请编辑内容");
		}
		else if(mEditContent.getText().toString().trim().length()<CONTENT_COUNT_MIN
				|| mEditContent.getText().toString().trim().length()>CONTENT_COUNT_MAX){
			showAlertDialog("提示", String.format("请确认内容字数在范围%d~%d内", CONTENT_COUNT_MIN, CONTENT_COUNT_MAX));
		}
		else{
			// Uploads only when a local file is waiting and has no id yet. Otherwise saveProfile
			// runs directly with the existing id, or with a null pid when there is no image.
			if(!TextUtils.isEmpty(path) && TextUtils.isEmpty(pid)) {
				uploadPhoto();
			}
			else{
				saveProfile();
			}
		}
	}

	/**
	 * Request codes that onActivityResult uses to route camera and gallery results.
	 */
	int REQUEST_CAMERA = 0, SELECT_FILE = 1;
	/**
	 * Tapping the shown photo offers a third, remove option; the other caller gets camera and
	 * gallery only.
	 */
	public void pickPhoto(View view) {
		int id = view.getId();
		if(id == R.id.photo) {
			selectImage("拍照", "相册", "删除");
		}
		else {
			selectImage("拍照", "相册");
		}
	}

	private void selectImage(final String... text) {
		// The theme is set before the sheet is built so the sheet takes that style.
		setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet.createBuilder(this, getSupportFragmentManager())
				.setCancelButtonTitle("取消")
				.setOtherButtonTitles(text)
				.setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {
					@Override public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
					}

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet, int index) {
						// Index follows the order of the titles: 0 camera, 1 gallery, 2 remove,
						// which exists only when three titles were passed.
						switch (index) {
							case 0:
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
								startActivityForResult(intent, REQUEST_CAMERA);
								break;
							case 1:
								Intent intent1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								intent1.setType("image/*");
								startActivityForResult(Intent.createChooser(intent1, "相册"), SELECT_FILE);
								break;
							case 2:
								// Clearing both makes the next save send no image and hides the
								// preview.
								path = null;
								pid = null;
								draweeView.setVisibility(View.GONE);
								addBtn.setVisibility(View.VISIBLE);
								label.setText("添加图片");
						}
					}
				}).show();
	}

	Uri imageUri;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, leaving path and pid as they were.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_FILE)
				onSelectFromGalleryResult(data);
			else if (requestCode == REQUEST_CAMERA)
				onCaptureImageResult(data);

		}

	}

	private void onCaptureImageResult(Intent data) {
		// The camera has already written to imageUri, so data is not read. Compression runs on
		// TWO_TASK_EXECUTOR, and the listener dismisses the dialog shown right after the task
		// starts.
		BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
			@Override
			public void onResult(BitmapCompressTask.CompressBean bean) {
				dismissLoadingDialog();
				// A null path from the compressor leaves the previous image state untouched.
				if(bean.path!=null) {
					path = bean.path;
					// pid is cleared so the next save uploads this new file instead of reusing an
					// older id.
					pid = null;
					addBtn.setVisibility(View.GONE);
					draweeView.setVisibility(View.VISIBLE);
					label.setText("更改图片");
					draweeView.setImageURI(Uri.fromFile(new File(bean.path)));
				}
			}
		});
		putAsyncTask(task.executeOnExecutor(MusicApplication.TWO_TASK_EXECUTOR, imageUri));
		showLoadingDialog("图片处理中");

	}

	@SuppressWarnings("deprecation")
	private void onSelectFromGalleryResult(Intent data) {
		Uri selectedImage = data.getData();
		// Resolves the picked Uri to a file path through the DATA column. It returns early when
		// the cursor is null or empty or the path is null, before any dialog is shown.
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = managedQuery(selectedImage, projection, null, null,
				null);
		if (cursor == null)
			return;
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		if (!cursor.moveToFirst())
			return;
		String selectedImagePath = cursor.getString(column_index);
		if (selectedImagePath == null)
			return;
		Uri uri = Uri.fromFile(new File(selectedImagePath));
		BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
			@Override
			public void onResult(BitmapCompressTask.CompressBean bean) {
				dismissLoadingDialog();
				if(bean.path!=null) {
					path = bean.path;
					pid = null;
					addBtn.setVisibility(View.GONE);
					draweeView.setVisibility(View.VISIBLE);
					label.setText("更改图片");
					draweeView.setImageURI(Uri.fromFile(new File(bean.path)));
				}
			}
		});
		putAsyncTask(task.executeOnExecutor(MusicApplication.TWO_TASK_EXECUTOR, uri));
		showLoadingDialog("图片处理中");
	}

	/**
	 * path is the local compressed file waiting for upload, and pid is the server id of an
	 * uploaded or existing image; a new pick sets path and clears pid.
	 */
	private String path;
	private String pid;
	private void uploadPhoto() {
		showLoadingDialog("上传图片");
		UploadManager uploadManager = new UploadManager();

		Map<String, String> params = new HashMap<String, String>();

		// Declares the upload as image/jpeg.
		UploadOptions opts = new UploadOptions(null, "image/jpeg", true, null,
				null);

		// Token from Conf that authorizes the upload.
		String token = Conf.getImgToken();
		uploadManager.put(path, null, token, new UpCompletionHandler() {

			@Override
			public void complete(String key, ResponseInfo info,
								 JSONObject res) {
				Log.i("qiniu", info.toString());
				if (info.isOK()) {
					Log.i("qiniu", res.toString());
					// optString yields an empty string when the response has no id, and
					// saveProfile then sends that as img.
					pid = res.optString("id");
					dismissLoadingDialog();
					saveProfile();
				} else {
					// pid stays null, so the next save tries the upload again.
					showAlertDialog("提示", "图片上传失败");
					dismissLoadingDialog();
				}
			}
		}, opts);
	}

	private void saveProfile(){
		// The same endpoint serves both new and edited notices; only the fields below are sent.
		String url = PFInterface.groupNoticeAddUrl();
		final JSONObject object = new JSONObject();
		try {
			object.put("groupId", userId);
			object.put("title", mEditText.getText().toString());
			object.put("content", mEditContent.getText().toString());
			// org.json removes the key when the value is null, so with no image the body has no
			// img field.
			object.put("img", pid);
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
			// errorCode 0 finishes; 5 leaves the dialog open with no toast; other codes and parse
			// errors report failure.
			if(root.getInt("errorCode") == 0){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoadingDialog();
						showCustomToast("保存成功");
						// Broadcast so receivers of this action can refresh the group's notices.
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
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				showCustomToast("保存失败，请稍后重试");
			}
		});
	}
}
