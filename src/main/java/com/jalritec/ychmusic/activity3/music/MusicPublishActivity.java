/*
 * Collects a title, cover image and optional topic for a recorded work, plus a price for teachers
 * publishing video, then writes the work to the local work table through a content provider and
 * queues its files for upload. Launchers pick one of four createIntent overloads, and onCreate
 * copies their extras into fields that initViews and initEvents then read, so those reads must
 * come first. Cover picks return through onActivityResult and are compressed by
 * BitmapCompressTask, whose callback replaces the cover path and size. A non-null videoPath
 * selects the video path in both publishing and saving.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AndroidBug5497Workaround;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.dao.PFWork;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PFRecordStaveActivity;
import com.jalritec.ychmusic.activity.PFViewRecordStaveActivity;
import com.jalritec.ychmusic.activity2.record.PFWorksActivity;
import com.jalritec.ychmusic.activity2.topic.PFTopicSearchActivity;
import com.jalritec.ychmusic.adapter.YuedouAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import net.gotev.uploadservice.QinuVideoUploadRequest;
import net.gotev.uploadservice.UploadNotificationConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicPublishActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener{
	
	/**
	 * Both keys are shared by every overload; the audio overloads write "duration" literally,
	 * which matches DURATION_KEY, so onCreate reads the duration for all four launch kinds.
	 */
	private static final String PATH_KEY = "coverPath";
	private static final String DURATION_KEY = "duration";
	
	private PFHeader mHeaderLayout = null;
	private EmojiEditText workEdit = null;
	private InstrumentedDraweeView workImage = null;
	/**
	 * Request codes matched in onActivityResult; they must stay distinct from each other and from
	 * TOPIC_ID_REQUEST (10), or results would be routed to the wrong handler.
	 */
	private int 	REQUEST_CAMERA = 0;
	private int     SELECT_FILE = 1;
	private int 	REQUEST_FIRST_FILE = 2;
	private int		REQUEST_REPLACE_FILE = 3;
	/**
	 * Fixed camera output file, built in onCreate; only onCaptureImageResult reads it.
	 */
	private Uri 	imageUri;
	/**
	 * Starts as the launcher's coverPath and is replaced by each successful compression;
	 * onRightClicked refuses to publish while it is empty.
	 */
	private String 	workImagePath;
	private String 	audioPath;
	private String 	videoPath;
	private String	xmlPath;
	/**
	 * Extra image paths of an audio work: joined by parseArray for the database and uploaded one
	 * by one as picture0, picture1 and so on.
	 */
	private String	pictureArray[];
	private int     audioAttId = 0;
	private int     digitalAudioId = 0;
	private int     duration = 0;
	private int     imgId = 0;
	/**
	 * Width and height come from the last compression result and stay 0 if no new cover was
	 * compressed.
	 */
	private int     imgWidth = 0;
	private int     imgHeight = 0;
	/**
	 * Kept as "analog" when the launch carries no staveType extra, which is the case for both
	 * video overloads.
	 */
	private String  staveType = "analog";
	private String  instrument;
	/**
	 * Id of an existing local work row, set only by the two overloads that take _id; when present,
	 * saving updates that row instead of inserting a new one.
	 */
	String	_id;
	private ProgressBar recordProgress = null;
	private boolean  isPlaying = false;
	private Button   publishButton = null;
    private ImageButton selectTopicButton = null;
    private TextView topicNameView = null;
    private GridView gridview;
    private YuedouAdapter adapter;
    /**
     * 0 means no topic; onAllUploadComplete sends topicId only when it is greater than 0.
     */
    private int topicId = 0;
	private String topicName = null;
	
	private static final int TOPIC_ID_REQUEST = 10;
	
	/**
	 * Audio launch with a topic; _id is not set, so saving inserts a new row.
	 */
	public static Intent createIntent(Context context, String audioPath, String xmlPath, int duration, String instrument, String staveType, String coverPath, String[] pictureArray, int topicId, String topicName)
	{
		Intent intent = new Intent(context, MusicPublishActivity.class);
		intent.putExtra("audioPath", audioPath);
		intent.putExtra("xmlPath", xmlPath);
		intent.putExtra("duration", duration);
		intent.putExtra("instrument", instrument);
		intent.putExtra("staveType", staveType);
		intent.putExtra(PATH_KEY, coverPath);
		intent.putExtra("pictureArray", pictureArray);
		intent.putExtra("topicId", topicId);
		intent.putExtra("topicName", topicName);
		return intent;
	}
	
	/**
	 * Audio launch that re-saves an existing row; no topic extras are put, so topicId stays 0 and
	 * topicName null.
	 */
	public static Intent createIntent(Context context, String audioPath, String xmlPath, int duration, String instrument, String staveType, String coverPath, String[] pictureArray, String _id)
	{
		Intent intent = new Intent(context, MusicPublishActivity.class);
		intent.putExtra("audioPath", audioPath);
		intent.putExtra("xmlPath", xmlPath);
		intent.putExtra("duration", duration);
		intent.putExtra("instrument", instrument);
		intent.putExtra("staveType", staveType);
		intent.putExtra(PATH_KEY, coverPath);
		intent.putExtra("pictureArray", pictureArray);
		intent.putExtra("_id", _id);
		return intent;
	}
	
	/**
	 * Video launch with a topic; no audio, xml or picture extras are put, so those fields stay
	 * null.
	 */
	public static Intent createIntent(Context context, String videoPath, String coverPath, int duration, int topicId, String topicName)
	{
		Intent intent = new Intent(context, MusicPublishActivity.class);
		intent.putExtra("videoPath", videoPath);
		intent.putExtra(DURATION_KEY, duration);
		intent.putExtra(PATH_KEY, coverPath);
		intent.putExtra("topicId", topicId);
		intent.putExtra("topicName", topicName);
		return intent;
	}
	
	/**
	 * Video launch that re-saves the existing row named by _id.
	 */
	public static Intent createIntent(Context context, String videoPath, String coverPath, int duration, String _id)
	{
		Intent intent = new Intent(context, MusicPublishActivity.class);
		intent.putExtra("videoPath", videoPath);
		intent.putExtra(DURATION_KEY, duration);
		intent.putExtra(PATH_KEY, coverPath);
		intent.putExtra("_id", _id);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
						"image.jpg"));
		setContentView(R.layout.activity_music_publish);
		
		Intent intent = getIntent();
		workImagePath = intent.getStringExtra(PATH_KEY);
		// Falls back to 0 when the extra is absent.
		duration = intent.getIntExtra(DURATION_KEY, 0);
		
		// Audio extras are read as a group once audioPath is present, even if the launcher passed
		// null values for them.
		if(intent.hasExtra("audioPath"))
		{
			audioPath = intent.getStringExtra("audioPath");
			pictureArray = intent.getStringArrayExtra("pictureArray");
			xmlPath = intent.getStringExtra("xmlPath");
		}
		if (intent.hasExtra("videoPath")) 
		{
			videoPath = intent.getStringExtra("videoPath");
		}
		if(intent.hasExtra("instrument"))
		{
			instrument = intent.getStringExtra("instrument");
		}
		if(intent.hasExtra("staveType"))
		{
			staveType = intent.getStringExtra("staveType");
		}
			
		// Each optional extra is read only when present so that field defaults (null, 0, "analog")
		// survive launches that omit it.
		if(intent.hasExtra("_id"))
			_id = intent.getStringExtra("_id");
		if(intent.hasExtra("topicId"))
			topicId = intent.getIntExtra("topicId", 0);
		if(intent.hasExtra("topicName"))
			topicName = intent.getStringExtra("topicName");
		
		AndroidBug5497Workaround.assistActivity(this);

		// initViews must run before initEvents because initEvents sets the adapter on the grid
		// that initViews looks up.
		initViews();
		initEvents();
	}
	
	/**
	 * Opens PhotoWallActivity under REQUEST_FIRST_FILE; if that pick is cancelled,
	 * onActivityResult leaves this screen.
	 */
	private void autoPick() 
	{
		Intent intent = PhotoWallActivity.createIntent(this, true, 1, 1);
        startActivityForResult(intent, REQUEST_FIRST_FILE);
	}
	
	/**
	 * Same picker under REQUEST_REPLACE_FILE; a cancelled pick keeps the current cover.
	 */
	private void replacePick() 
	{
		Intent intent = PhotoWallActivity.createIntent(this, true, 1, 1);
        startActivityForResult(intent, REQUEST_REPLACE_FILE);
	}
	
	@Override
	protected void initViews() 
	{
		mHeaderLayout = (PFHeader) findViewById(R.id.publish_work_header);
		mHeaderLayout.setDefaultTitle("发布作品", "");
		// The right header button is the publish action, routed to onRightClicked through the
		// listener set below.
		mHeaderLayout.getmRightBtn().setText("发布");
		mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
		mHeaderLayout.setListener(this);
		
		workEdit = (EmojiEditText) findViewById(R.id.work_edit);
		workEdit.addTextChangedListener(mTextWatcher);
		
		workImage = (InstrumentedDraweeView) findViewById(R.id.work_image);
		// Shows the launcher's cover only when a path was passed; tapping the image opens the
		// replacement picker either way.
		if(!TextUtils.isEmpty(workImagePath))
			workImage.setImageURI(Uri.fromFile(new File(workImagePath)));
		workImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				replacePick();
			}
		});
		
		// Keeps the keyboard closed on entry and pans the window rather than resizing it when the
		// keyboard opens.
		getWindow().setSoftInputMode(   
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |   
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		recordProgress = (ProgressBar) findViewById(R.id.record_progress);
		recordProgress.setMax(100);
		recordProgress.setProgress(0);
		
		publishButton = (Button)findViewById(R.id.publish_work_button);
		// Opens the stave viewer for xmlPath with toPublish set; for video launches xmlPath is
		// null.
		publishButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MusicPublishActivity.this, PFViewRecordStaveActivity.class);
				intent.putExtra("xmlPath", xmlPath);
				intent.putExtra("filePath", "MyRecognizeXML");
				intent.putExtra("toPublish", true);
				startActivity(intent);
			}
		});
		
        gridview = (GridView)findViewById(R.id.chatlist_listview);

        // The price grid stays visible only when a video path exists and the user is a teacher;
        // failing either check hides it, e.g. a teacher publishing audio is hidden by this first
        // check.
        if(TextUtils.isEmpty(videoPath))
        {
        	gridview.setVisibility(View.GONE);
        	findViewById(R.id.title_price).setVisibility(View.GONE);
        }
        
        if(!AccountInfoManager.sharedManager().isTeacher())
        {
        	gridview.setVisibility(View.GONE);
        	findViewById(R.id.title_price).setVisibility(View.GONE);
        }
        
        topicNameView = (TextView)findViewById(R.id.slected_topic_name);
        topicNameView.setText(TextUtils.isEmpty(topicName) ? "" : topicName);
        
        selectTopicButton = (ImageButton) findViewById(R.id.select_topic);
        // The chosen topic comes back in onActivityResult under TOPIC_ID_REQUEST.
        selectTopicButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent pickIntent = new Intent(MusicPublishActivity.this, PFTopicSearchActivity.class);
				startActivityForResult(pickIntent, TOPIC_ID_REQUEST);
			}
		});
        // The selected state marks that a topic is already attached.
        if(!TextUtils.isEmpty(topicName))
        	selectTopicButton.setSelected(true);
	}
	
	@Override
	protected void initEvents() {
		// For teachers with a price list, the options are "0" followed by each comma-separated
		// entry, e.g. "5,10" gives "0", "5", "10"; other users, or a null list, get an empty
		// adapter.
		List<String> data = new ArrayList<String>();
        if(AccountInfoManager.sharedManager().isTeacher())
        {
        	String prices = AccountInfoManager.sharedManager().getMusicPublishPrices();
		if(prices != null)
        {
        	String arrays[] = prices.split(",");
        	data.add("0");
        	for(int i = 0; i < arrays.length; i++)
        	{
        		data.add(arrays[i]);
        	}
        } 
        }
		adapter = new YuedouAdapter(this, data);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(this);
	}
	
	@Override
	public void onLeftClicked() {
		onBackPressed();
	}
	
	@Override
	public void onRightClicked() {
		// Guards run login first, then cover; a failing guard returns before any row is written.
		if(!AccountInfoManager.sharedManager().isUserLogined())
		{
			startActivity(new Intent(this, PFPhoneLoginActivity.class));
			return;
		}
		if(TextUtils.isEmpty(workImagePath))
		{
			showCustomToast("请选择照片");
			return;
		}
		// The row is written before the upload is built because its id, the new row id or the
		// existing _id, names the upload request.
		try {
			if (videoPath != null) {
				// 视频
				String id = insertVideoRecord(workEdit.getText().toString(),
						videoPath,
						workImagePath, 
						workImagePath, adapter.getCurrentPrice());
				String audioId = "" + id;
				// Uploads the video and cover as files, with price, title and topic as parameters,
				// allowing one retry.
				new QinuVideoUploadRequest(this, audioId)
						.addParameter("videoPath", videoPath)
						.addFileToUpload(videoPath, "video", null,
								"video/mpeg")
						.addFileToUpload(workImagePath, "picture", null,
								"image/jpeg")
						.addParameter("price", adapter.getCurrentPrice())
						.addParameter("title", workEdit.getText().toString())
						.addParameter("topicName", topicName)
						.addParameter("topicId", String.valueOf(topicId))
						.addDuration(duration)
						.setNotificationConfig(new UploadNotificationConfig())
						.setMaxRetries(1).startUpload();
			} else {
				// 音频
				String audioId = insertAudioRecord(workEdit.getText().toString(),
						audioPath,
						xmlPath,
						workImagePath, 
						parseArray(pictureArray));
				
				// Uploads the audio, cover and stave XML, plus each extra picture as picture0 to
				// pictureN-1 in array order.
				QinuVideoUploadRequest request = new QinuVideoUploadRequest(this, "" + audioId);
				request.addParameter("audioPath", audioPath);
				request.addParameter("title", workEdit.getText().toString());
				request.addParameter("topicName", topicName);
				request.addParameter("topicId", String.valueOf(topicId));
				request.addFileToUpload(audioPath, "audio", null, "audio/x-wav");
				request.addFileToUpload(workImagePath, "picture", null, "image/jpeg");
				request.addFileToUpload(xmlPath, "xml", null, "application/xml");
				
				if (pictureArray != null) 
				{
					for (int i = 0; i < pictureArray.length; i++) 
					{
						request.addFileToUpload(pictureArray[i], "picture"+i, null, "image/jpeg");
					}
				}
				request.addDuration(duration);
				request.setNotificationConfig(new UploadNotificationConfig());
				request.setMaxRetries(1);
				request.startUpload();
			}
			// Reached only when no exception was thrown: closes the recording screen if its static
			// instance is alive, opens MainActivity with index 2 and finishes. On an exception the
			// trace is printed, the user stays here, and a row already written is kept.
			if (PFRecordStaveActivity.instance != null) 
				PFRecordStaveActivity.instance.finish();
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("index", 2);
			startActivity(intent);
			finish();
		} 
		catch (MalformedURLException e) {
			e.printStackTrace();
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the same row as publishing but queues no upload, then opens the logged-in user's work
	 * list and finishes; it performs none of the login or cover checks.
	 */
	public void saveLocal(View v)
	{
		if (videoPath != null) 
		{
			//视频
			insertVideoRecord(workEdit.getText()
					.toString(), videoPath, workImagePath, workImagePath, adapter.getCurrentPrice());
		} 
		else 
		{
			//音频
			insertAudioRecord(workEdit
					.getText()
					.toString(), audioPath, xmlPath, workImagePath,parseArray(pictureArray));
		}
		startActivity(PFWorksActivity.createActivity(this,
				AccountInfoManager.sharedManager().loginUserId(),
				AccountInfoManager.sharedManager().loginUserNickname(), true));
		this.finish();
	}
	
	/**
	 * Joins paths with commas and no trailing separator: {"a.jpg","b.jpg"} gives "a.jpg,b.jpg", an
	 * empty array gives "" and null stays null.
	 */
	private String parseArray(String arrays[])
	{
		String string = null;
		if(arrays == null)
			string = null;
		else
		{
			StringBuffer buffer = new StringBuffer();
			for(int i = 0; i < arrays.length; i++)
			{
				buffer.append(arrays[i]);
				if(i < arrays.length -1)
					buffer.append(",");
			}
			string = buffer.toString();
		}
		return string;
	}
	
	/**
	 * Callers pass the cover path as both xmlPath and coverPath and the video path as wavPath, so
	 * a video row stores them in XML_PATH, COVER_PATH and WAV_PATH. Returns the new row id parsed
	 * from the inserted URI, or _id after an update selected by "_id=?".
	 */
	private String insertVideoRecord(String name, String wavPath,
			String xmlPath, String coverPath, String price) 
	{
		ContentValues values = new ContentValues();
		String result = null;
		values.put("NAME", name);
		values.put("WAV_PATH", wavPath);
		values.put("XML_PATH", xmlPath);
		values.put("USER_ID", Integer.valueOf(AccountInfoManager
				.sharedManager().loginUserId()));
		values.put("DATECREATED", PFDateFormat.getDateCreate());
		// Duration comes from the field, not a parameter.
		values.put("DURATION", duration);
		values.put("CONTENT_TYPE", "mp4");
		values.put("COVER_PATH", coverPath);
		values.put("PRICE", price);
		if (TextUtils.isEmpty(_id)) {
			Uri uri = getContentResolver().insert(PFWork.Work.CONTENT_URI,
					values);
			result = "" + ContentUris.parseId(uri);
		} else {
			getContentResolver().update(PFWork.Work.CONTENT_URI, values,
					"_id=?", new String[]{_id});
			result = _id;
		}
		return result;
	}
	
	/**
	 * Writes the same columns as insertVideoRecord except PRICE, adding PICTURE_ARRAY as the
	 * comma-joined path list, and returns its id the same way.
	 */
	private String insertAudioRecord(String name, String wavPath,
			String xmlPath, String coverPath, String pictures) {
		String result = null;
		ContentValues values = new ContentValues();
		values.put("NAME", name);
		values.put("WAV_PATH", wavPath);
		values.put("XML_PATH", xmlPath);
		values.put("USER_ID", Integer.valueOf(AccountInfoManager
				.sharedManager().loginUserId()));
		values.put("DATECREATED", PFDateFormat.getDateCreate());
		values.put("DURATION", duration);
		values.put("CONTENT_TYPE", "mp4");
		values.put("PICTURE_ARRAY", pictures);
		values.put("COVER_PATH", coverPath);
		if (TextUtils.isEmpty(_id)) {
			Uri uri = getContentResolver().insert(PFWork.Work.CONTENT_URI,
					values);
			result = "" + ContentUris.parseId(uri);
		} else {
			getContentResolver().update(PFWork.Work.CONTENT_URI, values,
					"_id=?", new String[]{_id});
			result = _id;
		}
		return result;
	}

	/**
	 * Builds the publish JSON and posts it through RoboSpice under the "publish" tag; topic fields
	 * are added only when set, a non-empty name and an id above 0. A JSONException is printed and
	 * whatever was put so far is still sent.
	 */
	private void onAllUploadComplete()
	{
		dismissLoadingDialog();
		showLoadingDialog("正在发布...");
		
		String url = PFInterface.musicSaveUrl2();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
			jsonObject.put("title", workEdit.getText().toString());
			jsonObject.put("appId", "1");
			jsonObject.put("audio", audioAttId);
			jsonObject.put("digitalAudio", digitalAudioId);
			jsonObject.put("duration",duration);
			jsonObject.put("img", imgId);
			jsonObject.put("imgWidth", imgWidth);
			jsonObject.put("imgHeight", imgHeight);
			jsonObject.put("staveType", staveType);
			jsonObject.put("instrument", instrument);
			if(!TextUtils.isEmpty(topicName))
		    	jsonObject.put("topicName", topicName);
		    if(topicId > 0)
		    	jsonObject.put("topicId", topicId);
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		String data = jsonObject.toString();
		Log.i("Publish", "data = " + data);
		putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, data, "publish", null));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK the request code picks the handler, with both picker codes sharing
        // onSelectFromSelfGallery; on cancel only REQUEST_FIRST_FILE backs out of this screen.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE) 
                onSelectFromGalleryResult(data);
            else if(requestCode == REQUEST_CAMERA) 
                onCaptureImageResult(data);
            else if(requestCode == REQUEST_FIRST_FILE)
            	onSelectFromSelfGallery(data);
            else if (requestCode == REQUEST_REPLACE_FILE)
            	onSelectFromSelfGallery(data);
            else if(requestCode == TOPIC_ID_REQUEST)
        	{
            	// When TOPIC_NAME is present, TOPIC_ID is expected as a numeric String and parsed;
            	// a non-numeric value makes Integer.valueOf throw NumberFormatException.
            	if(data.hasExtra("TOPIC_NAME"))
            	{
            		topicName = data.getStringExtra("TOPIC_NAME");
            		topicId = Integer.valueOf(data.getStringExtra("TOPIC_ID"));
            		topicNameView.setText(TextUtils.isEmpty(topicName) ? "" : topicName);
            		selectTopicButton.setSelected(true);
            	}
                else if(data.hasExtra("TOPIC_ID"))
                {
                	// The int form updates only the id, keeping the current one if absent; the
                	// shown name and button state are left as they were.
                	topicId = data.getIntExtra("TOPIC_ID", topicId);
                }
        	}
        } 
        else if (resultCode == Activity.RESULT_CANCELED)
        {
        	if(requestCode == REQUEST_FIRST_FILE)
            	onBackPressed();
        	if(requestCode == REQUEST_REPLACE_FILE)
            	;
        }
    }
	
	/**
	 * Compresses the file at imageUri rather than anything in the result Intent. The callback
	 * updates the cover only when bean.path is non-null, so a failed compression keeps the
	 * previous cover while still closing the dialog.
	 */
	private void onCaptureImageResult(Intent data) 
	{
		BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {

			@Override
			public void onResult(BitmapCompressTask.CompressBean bean) {
				dismissLoadingDialog();
				if(bean.path != null)
				{
					workImage.setImageURI(Uri.fromFile(new File(bean.path)));
					workImagePath = bean.path;
					imgHeight = bean.height;
					imgWidth  = bean.width;
				}
			}});
		putAsyncTask(task.executeOnExecutor(MusicApplication.TWO_TASK_EXECUTOR, imageUri));
		// The dialog is shown after scheduling and closed in the callback.
		showLoadingDialog("图片处理中");
    }
    
	private void onSelectFromGalleryResult(Intent data) {
        Uri selectedImageUri = data.getData();
        
        // Resolves the content URI to a file path through the "_data" column. Without a cursor
        // or a path, the original URI is passed on unchanged.
        String[] projection = { "_data" };
        Cursor cursor = managedQuery(selectedImageUri, projection, null, null, null);
        Uri fileUri = selectedImageUri;

        if (cursor != null) {
            int column_index = cursor
                            .getColumnIndexOrThrow("_data");
            // An empty cursor or null path leaves fileUri as the original content URI.
            String selectedImagePath = cursor.moveToFirst() ? cursor.getString(column_index) : null;
            if (selectedImagePath != null) {
                fileUri = Uri.fromFile(new File(selectedImagePath));
            }
        }
        
        BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {

			@Override
			public void onResult(BitmapCompressTask.CompressBean bean) {
				dismissLoadingDialog();
				if(bean.path != null)
				{
					workImage.setImageURI(Uri.fromFile(new File(bean.path)));
					workImagePath = bean.path;
					imgHeight = bean.height;
					imgWidth  = bean.width;
				}
			}});
		putAsyncTask(task.executeOnExecutor(MusicApplication.TWO_TASK_EXECUTOR, fileUri));
		showLoadingDialog("图片处理中");
    }
    
    /**
     * Handles only a result code of 100, compressing the first entry of "paths"; other codes leave
     * the cover unchanged.
     */
    private void onSelectFromSelfGallery(Intent data)
    {
    	int code = data.getIntExtra("code", -1);
		if(code == 100)
		{
			ArrayList<String> list = data.getStringArrayListExtra("paths");
			// Only the first picked path is used; an empty list makes get(0) throw
			// IndexOutOfBoundsException.
			Uri fileUri = Uri.fromFile(new File(list.get(0)));
			BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {

				@Override
				public void onResult(BitmapCompressTask.CompressBean bean) {
					dismissLoadingDialog();
					if(bean.path != null)
					{
						workImage.setImageURI(Uri.fromFile(new File(bean.path)));
						workImagePath = bean.path;
						imgHeight = bean.height;
						imgWidth  = bean.width;
					}
				}});	
			putAsyncTask(task.executeOnExecutor(MusicApplication.TWO_TASK_EXECUTOR, fileUri));
			showLoadingDialog("图片处理中");
		}	
    }

	/**
	 * Keeps the title on one line by stripping newlines, e.g. "ab\ncd" becomes "abcd" and the view
	 * scrolls to its end. setText fires afterTextChanged again, but that pass finds no newline and
	 * stops.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Logging only; the two callbacks above afterTextChanged change nothing.
			Log.d("sunbwin", "onTextChanged is: s is " + s + ",start is " + start
					+ ",before is " + before + ",count is " + count);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			Log.d("sunbwin", "beforeTextChanged is: s is " + s + ",start is "
					+ start + ",count is " + count + ",after is " + after);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String str = s.toString();
			if (str.contains("\n")) {
				str = str.replaceAll("\n", "");
				workEdit.setText(str);
				workEdit.bringPointIntoView(str.length());
			}
		}
	};

	/**
	 * Marks the tapped price; onRightClicked and saveLocal read it back through
	 * adapter.getCurrentPrice.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		adapter.setSelectedIndex(position);
		adapter.notifyDataSetChanged();
	}
}
