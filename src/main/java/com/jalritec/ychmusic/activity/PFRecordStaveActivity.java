/*
 * Records a performance through the shared MusicRecognizeSDK singleton and turns the recognized
 * notes into a saved score. On create, a one-second Timer runs PreTimerTask, which posts message 2
 * to the main-thread handler; updatePreView counts down and starts recording when the count hits
 * zero. While recording, myTimerTask posts message 1 each second to advance the elapsed-time
 * display, and the SDK's volume listener and wave callback drive the volume bar and visualizer.
 * Stopping estimates tempo, key and note timings, then builds and saves the score and hands both
 * file paths to PFRecordDisplayActivity. The single timer field, isRecording and timeusedinsec are
 * shared by these paths.
 */
package com.jalritec.ychmusic.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.util.DensityUtil;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.record.PFRecordDisplayActivity;
import com.jalritec.ychmusic.permission.PermissionUtil;
import com.jalritec.ychmusic.visualizer.VisualizerView;
import com.jalritec.ychmusic.visualizer.renderer.BarGraphRenderer;
import com.jalritec.ychmusic.visualizer.renderer.CircleBarRenderer;
import com.jalritec.ychmusic.visualizer.renderer.CircleRenderer;
import com.jalritec.ychmusic.visualizer.renderer.LineRenderer;
import com.belsalor.sdk.BufferCallback;
import com.belsalor.sdk.MusicEstimateEngine;
import com.belsalor.sdk.MusicRecognizeCallback;
import com.belsalor.sdk.MusicRecognizeNote;
import com.belsalor.sdk.MusicRecognizeSDK;
import com.belsalor.sdk.MusicRecongizeInterface;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PFRecordStaveActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener,
		RoboSpiceInterface, MusicRecognizeCallback {

	static  final int  WholeUnit =1024;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the instance being
     * destroyed.
     */
    public static  PFRecordStaveActivity  instance = null;
	private static final String TAG							= "PFRecordStaveActivity";
	private PFHeader		mHeaderLayout	= null;	
	
	static final int MinMidiNote = 36;
	/**
	 * Stays 0 in this class and is passed to startRecord as the instrument selection.
	 */
	private int	 instrumentIndex = 0;
	/**
	 * Set by the rhythm radio group to 0, 1, 2 or 4 (button_1 to button_4). It is passed to
	 * createScore, to the note estimate and to the display activity.
	 */
	private int  rhythmIndex = 0;
	private Dialog instrumentDialog;
	private boolean isRecording = false;
	/**
	 * Countdown value: it is decremented before display, so the ticks show 3, 2 and 1, and
	 * reaching 0 starts recording. It is set to -1 once the countdown is done, and onRestartButton
	 * sets it back to 4.
	 */
	private   long timepre = 4;
	/**
	 * One Timer serves both the countdown and the per-second recording ticks, and it is cancelled
	 * and replaced when switching between them.
	 */
	private   Timer timer = null;
	/**
	 * End time of the last note written to the score; it is used to size the rest before the next
	 * note.
	 */
	private  int	lastRecordTime = 0;
	private String			recordFileName			= "MyRecordFile";
	private String		basePath;
    private String recordPath="";
 	private TextView recordTime = null;
	private ImageButton recordButton =null;
    private ImageButton restartButton = null;
	private RadioGroup rhythmGroup = null;
	private RelativeLayout coverLayout = null, sliderDownButton=null;
	private RelativeLayout sliderUpButton;
	private ImageView sliderIcon = null;
	private boolean sliderTouched = false;
	private RelativeLayout recordLayout =null;
	private TextView recordIcon = null;
	byte[] waveBytes;
	private float startY = 0;
	private ProgressBar volumeBar = null;
	private  boolean isSliding = false;
    private VisualizerView     mVisualizerView;
    private       int                mTopicId           = 0;
    private       String             mTopicName         = "";
	private ProgressBar playSeekBar;
	private ImageView mTitleNext;

	private ArrayList<MusicRecognizeNote> notesArray;


	/**
	 * Timer tasks run on a background thread, so they only post messages here and the view updates
	 * happen on the main thread.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 1:

					// Ticks are dropped while paused or not recording, so the elapsed time freezes
					// during a pause.
					if (isRecording && !MusicRecognizeSDK.sharedInstance().isPaused()) {
						updateView();
					}
					break;
				case 2:
					updatePreView();
					break;

			}
		}
	};



	/**
	 * Elapsed recording seconds. Starting at -1 makes the first tick, which fires at once, show
	 * 00:00.
	 */
	private long timeusedinsec;

	/**
	 * Called once per countdown tick. On the tick that reaches zero it stops the countdown timer
	 * and starts recording.
	 */
	private void updatePreView() {
		timepre -- ;
		recordIcon.setText("" + timepre);
		if(timepre == 0){
			timer.cancel();
			recordIcon.setText("");
			timepre = -1;
			onRecordButton();
			// The pause/resume button stays disabled from initViews until the countdown ends.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					recordButton.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Runs once per second while recording and not paused. For example, timeusedinsec 75 gives
	 * minute 1 and second 15, shown as "01:15/10:00".
	 */
	private void updateView() {
		recordButton.setBackgroundResource(R.drawable.selector_record_pause_button);
		recordButton.setSelected(!MusicRecognizeSDK.sharedInstance().isPaused());
		timeusedinsec ++;
		int minute = ((int)timeusedinsec /60) %60;
		int second = ((int)timeusedinsec %60);
		String mint = minute < 10 ? "0" + minute : "" + minute;
		String sec = second < 10 ? "0" + second : "" + second;
		String time = String.format("%s:%s/10:00", mint, sec);
		recordTime.setText(time);
		playSeekBar.setProgress((int)timeusedinsec);
		// This tests the seconds within the minute, so the next button first appears at 00:04.
		// After that it stays visible because nothing hides it.
		if(second > 3){
			mTitleNext.setVisibility(View.VISIBLE);
			findViewById(R.id.title_next_word).setVisibility(View.VISIBLE);
		}
		// At 600 seconds the minute is 10, so onRecordButton takes its stop branch and saves. This
		// caps a take at ten minutes.
		if(minute >= 10){
			onRecordButton();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        instance = this;
		Intent intent = getIntent();
		mTopicId = intent.getIntExtra("topicId", 0);
		mTopicName = intent.getStringExtra("topicName");
		setContentView(R.layout.activity_record_stave);
		// The app's own data directory is the base for both the audio file and the score file.
		PackageManager m = getPackageManager();
		String s = getPackageName();
		PackageInfo p = null;
		try {
			p = m.getPackageInfo(s, 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		basePath = p.applicationInfo.dataDir;
		// The audio file path; startRecognize records to it and the display activity receives it.
		recordPath = basePath + "/files/" + recordFileName;
		initViews();
		initEvents();
		overridePendingTransition(R.anim.slide_in_from_bottom_short, R.anim.hold);
		timer = new Timer(); 
		// The countdown starts as soon as the screen opens, with its first tick immediate.
		timer.schedule(new PreTimerTask(), 0, 1000);
	}

	@Override
	protected void initViews() {
		mVisualizerView = (VisualizerView) findViewById(R.id.visualizerView);
		mHeaderLayout = (PFHeader) findViewById(R.id.record_header);
		mHeaderLayout.setDefaultTitle(getString(R.string.record_stave_title), "");
		mHeaderLayout.setListener(this);
		mHeaderLayout.setVisibility(View.GONE);
        recordTime = (TextView)findViewById(R.id.text_record_time);
		recordButton = (ImageButton)findViewById(R.id.record_button);
		// Disabled until updatePreView finishes the countdown.
		recordButton.setEnabled(false);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onPauseOrResum();
			}
		});

        restartButton = (ImageButton)findViewById(R.id.restart_button);
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRestartButton();
            }
        });
		rhythmGroup = (RadioGroup)findViewById(R.id.radioButton);
		rhythmGroup.check(R.id.button_1);
		rhythmIndex = 0;
		// Only the index is stored here; it takes effect when saveXMLFile builds the score.
		rhythmGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				Log.i("PFRecordStaveActivity","onCheckedChanged"+ i);
				if(i == R.id.button_1){
					rhythmIndex = 0;
				}else if(i == R.id.button_2){
					rhythmIndex = 1;
				}else if(i == R.id.button_3){
					rhythmIndex = 2;
				}else if(i == R.id.button_4){
					rhythmIndex = 4;
				}
			}
		});
		// The rhythm choices stay disabled until the cover has slid open (see slideview).
		findViewById(R.id.button_1).setEnabled(false);
		findViewById(R.id.button_2).setEnabled(false);
		findViewById(R.id.button_3).setEnabled(false);
		findViewById(R.id.button_4).setEnabled(false);
		recordLayout = (RelativeLayout)findViewById(R.id.record_layout);
		coverLayout = (RelativeLayout)findViewById(R.id.cover_layout);
		sliderDownButton = (RelativeLayout)findViewById(R.id.slider_button);
		// Captured once here; both slide directions are computed from this value plus the record
		// layout's height.
		startY = sliderDownButton.getY();
		sliderDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSliderButton();
			}
		});
		sliderUpButton =(RelativeLayout)findViewById(R.id.slider_up_button);
		sliderUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sliderUpButton.setVisibility(View.GONE);
				sliderDownButton.setVisibility(View.VISIBLE);
				onSliderButton();
			}
		});
		sliderUpButton.setVisibility(View.GONE);
		sliderUpButton.setEnabled(false);
		sliderIcon = (ImageView)findViewById(R.id.slider_arrow);
		volumeBar = (ProgressBar)findViewById(R.id.volume_bar);
		// A maximum of 28 matches the scale in updateVolume.
		volumeBar.setMax(28);
		volumeBar.setProgress(0);

		recordIcon = (TextView)findViewById(R.id.record_icon);

		// The SDK reports the input level in dB, and the bar is updated from that value.
		MusicRecognizeSDK.sharedInstance().setListener(new MusicRecongizeInterface() {
			@Override
			public void onVolumeChanged(double db) {
				updateVolume(db);
			}
		});
		// Only the line renderer is attached to the visualizer here.
		addLineRenderer();
		mTitleNext = (ImageView)findViewById(R.id.title_next);
		mTitleNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The next button becomes visible only during recording, so this call stops the
				// recording and saves.
				onRecordButton();
			}
		});
		playSeekBar = (ProgressBar) findViewById(R.id.play_progress);
	}

	/**
	 * Levels of 30 dB or less show empty. Above that, 50 dB of range maps onto 28 steps: 55 dB
	 * gives (25 * 28 / 50) = 14, and 80 dB gives 28. ProgressBar clamps louder values to its
	 * maximum.
	 */
	private void updateVolume(double db)
	{
		if(db <= 30){
			volumeBar.setProgress(0);
		}else{
			db -= 30;
			int valueInt = (int) (28.0 * db / 50.0);
			volumeBar.setProgress(valueInt);
		}
	}
	/**
	 * Toggles the cover between startY and startY plus the record layout's height. The flag flips
	 * before the animation ends, so onAnimationEnd sees the new state. Closing disables the rhythm
	 * buttons at once, while opening enables them only when the animation finishes.
	 */
	private void onSliderButton() {
		if (!sliderTouched) {
			slideview(coverLayout, 0f, 0f, startY, startY + recordLayout.getHeight());
			sliderTouched = !sliderTouched;
		} else {
			slideview(coverLayout, 0f, 0f, startY + recordLayout.getHeight(), startY);
			sliderTouched = sliderTouched ? false : true;
			findViewById(R.id.button_1).setEnabled(false);
			findViewById(R.id.button_2).setEnabled(false);
			findViewById(R.id.button_3).setEnabled(false);
			findViewById(R.id.button_4).setEnabled(false);
		}

	}

	/**
	 * The isSliding guard ignores requests during the 600 ms animation. fillAfter keeps the cover
	 * at its end position, since a TranslateAnimation does not move the view itself.
	 */
	public void slideview(View v, float startX, float endX, float startY,
			float endY) {
		if(!isSliding)
		{
			isSliding = true;
			sliderDownButton.setEnabled(false);
			TranslateAnimation aniSlide = new TranslateAnimation(startX, endX, startY, endY);
			aniSlide.setInterpolator(new OvershootInterpolator());
			aniSlide.setDuration(600);
			aniSlide.setStartOffset(0);
			aniSlide.setFillAfter(true);
			aniSlide.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The arrow rotation and the visible slider button follow sliderTouched, so
					// the up and down buttons swap after each slide.
					sliderIcon.setRotation(sliderTouched ? 180 : 0);
					isSliding = false;
					sliderDownButton.setEnabled(!sliderTouched);
					sliderUpButton.setEnabled(sliderTouched);
					sliderUpButton.setVisibility(sliderTouched ? View.VISIBLE : View.GONE);
					sliderDownButton.setVisibility(sliderTouched ? View.GONE: View.VISIBLE);
					if(sliderTouched)
					{
						findViewById(R.id.button_1).setEnabled(true);
						findViewById(R.id.button_2).setEnabled(true);
						findViewById(R.id.button_3).setEnabled(true);
						findViewById(R.id.button_4).setEnabled(true);
					}
				}
			});
			v.clearAnimation();
			v.startAnimation(aniSlide);
		}
	}
	/**
	 * This toggles between start and stop, and it needs the record-audio permission first; without
	 * it, nothing changes.
	 */
	private void onRecordButton(){
		if(!PermissionUtil.checkPermission(this, Manifest.permission.RECORD_AUDIO))
		{
			showCustomToast("获取录音权限失败，请允许授权");
			return;
		}
		if(isRecording)
		{
			isRecording = false;
			timer.cancel();
			restartButton.setVisibility(View.GONE);
			timer.cancel();
			recordTime.setText("00:00/10:00");
			// Recording is ended before saveXMLFile reads the SDK's result notes.
			endRecognize();
			saveXMLFile();

		}else{
			// Reset to -1 so the immediate first tick shows 00:00.
			timeusedinsec = -1;
			timer = new Timer();
			timer.schedule(new myTimerTask(), 0, 1000);
			isRecording = true;
			startRecognize();
		}
        recordButton.setBackgroundResource(isRecording ? R.drawable.selector_record_pause_button : R.drawable.selector_record_button);
        recordIcon.setVisibility(isRecording ? View.INVISIBLE : View.VISIBLE);

	}

	/**
	 * Estimates tempo and key from the raw notes and creates the score with them. It then writes a
	 * rest before each kept note, followed by the note itself. On a successful save it opens the
	 * display screen and closes this one. On failure it shows a toast and stays here.
	 */
	private void saveXMLFile() {
		ArrayList<MusicRecognizeNote> notes = MusicRecognizeSDK.sharedInstance().getResultNotes();
		Log.i("PFRecordStaveActivity", "notes size = " + notes.size());
		int curSpeed = MusicEstimateEngine.tempoEstimateWithNotes(notes);
		int majorType =  MusicEstimateEngine.majorEstimateWithNotes(notes);
		int majorInt = MusicEstimateEngine.sharpWithMajor(majorType);
		MusicRecognizeSDK.sharedInstance().createScore(curSpeed, rhythmIndex, majorInt);
		ArrayList<MusicRecognizeNote> lastNotes = MusicEstimateEngine.notesEstimateWithNotes(notes, curSpeed, rhythmIndex);
		lastRecordTime = 0;
		for(int i = 0; i < lastNotes.size(); i++){
			MusicRecognizeNote musicNote = lastNotes.get(i);
			int startInt = musicNote.starttime;
			// The rest fills the gap since the last kept note. For example, a kept note starting
			// at 512 with duration 256 leaves lastRecordTime at 768, so a next note starting at
			// 1024 gets a rest of 256.
			int restInt = startInt - lastRecordTime;
			// Removed notes are skipped and do not advance lastRecordTime, so their span is
			// absorbed into the next rest.
			if(!musicNote.removed){
				MusicRecognizeSDK.sharedInstance().addRest(restInt);
				MusicRecognizeSDK.sharedInstance().addNote(musicNote.note, musicNote.duration);
				lastRecordTime = musicNote.starttime + musicNote.duration;
			}
		}
		String fileName = "MyRecognizeXML";
		String filePath = basePath  + "/files/"+ fileName;
		// A return value of 0 is the only value treated as success.
		int err = MusicRecognizeSDK.sharedInstance().saveScore(filePath);
		if(err == 0){
			Intent intent = new Intent(this, PFRecordDisplayActivity.class);
			intent.putExtra("record_path", recordPath);
			intent.putExtra("xml_path", filePath);
			// The value is the elapsed seconds from timeusedinsec, sent as a long extra.
			intent.putExtra("duration", timeusedinsec);
			intent.putExtra("rhythm_type", rhythmIndex);
            intent.putExtra("topicId", mTopicId);
            intent.putExtra("topicName", mTopicName);
			startActivity(intent);
            finish();
		}else{
            showCustomToast("曲谱保存失败");
		}
	}

	/**
	 * This acts only while recording. It discards the current take without saving, resets the
	 * display and reruns the countdown, which starts a new recording when it reaches zero.
	 */
	private void onRestartButton(){
		if(isRecording){
			isRecording = false;
            endRecognize();
            recordTime.setText("00:00/10:00");
            timeusedinsec = -1;
			timer.cancel();
            timer = new Timer();
			timepre = 4;
			timer.schedule(new PreTimerTask(), 0, 1000);
            recordButton.setBackgroundResource(isRecording ?  R.drawable.selector_record_complete_button : R.drawable.selector_record_button);
            recordIcon.setVisibility(isRecording ? View.INVISIBLE : View.VISIBLE);
        }
	}

	/**
	 * Copies count bytes starting at begin. The source must hold at least begin+count bytes, or
	 * the array access throws.
	 */
	public static byte[] subBytes(byte[] src, int begin, int count) {
		byte[] bs = new byte[count];
		for (int i=begin; i<begin+count; i++) bs[i-begin] = src[i];
		return bs;
	}

	@Override
	protected void initEvents() {
		// The wave callback keeps the first 512 bytes in waveBytes, while the visualizer receives
		// the full buffer.
		BufferCallback bufferCallback = new BufferCallback() {
			@Override
			public void onWave(byte[] bytes) {
				// You can get wave valus here!!
				VisualizerView visualizerView = mVisualizerView;
				// The field is read into a local once, so the null check and the later use see the
				// same view.
				if (visualizerView != null)
				{
					waveBytes = subBytes(bytes,0,512);
					visualizerView.updateVisualizer(bytes);
				}
			}

			@Override
			public void onFFt(byte[] bytes) {
				// You can get fft values here!!
			}
		};
		MusicRecognizeSDK.sharedInstance().setBufferCallback(bufferCallback);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom_short);
	}

	@Override
	public void onLeftClicked() {
		finish();

	}

	@Override
	public void onRightClicked() {

	}

	public void onBack(View v) {
		onLeftClicked();
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result, String requestCode) {

	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String requestCode) {

	}

	/**
	 * Registers this activity as the SDK's note callback before recording to recordPath.
	 */
	private void startRecognize() {
		MusicRecognizeSDK.sharedInstance().mycallback = this;
		MusicRecognizeSDK.sharedInstance().startRecord(recordPath, instrumentIndex);
	}

    /**
     * Toggles the SDK's pause flag. The button's selected state means recording is active, and
     * handler ticks skip updateView while paused.
     */
    public void onPauseOrResum() {
        MusicRecognizeSDK.sharedInstance().setPaused(!MusicRecognizeSDK.sharedInstance().isPaused());
        recordButton.setSelected(!MusicRecognizeSDK.sharedInstance().isPaused());
    }

	private void endRecognize() {
		MusicRecognizeSDK.sharedInstance().endRecord();
	}



	@Override
	public void recognizeNotes(ArrayList<MusicRecognizeNote> notes) {
		for(int i =0; i < notes.size(); i++){
			MusicRecognizeNote musicNote = notes.get(i);
			Message msg = new Message();
			msg.what = musicNote.note;
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops further tick messages from reaching this destroyed activity.
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		MusicRecognizeSDK.sharedInstance().endRecord();
		// Only the latest instance clears the shared callbacks, so a newer one keeps its own.
		if (instance == this) {
			instance = null;
			MusicRecognizeSDK.sharedInstance().setListener(null);
			MusicRecognizeSDK.sharedInstance().setBufferCallback(null);
			MusicRecognizeSDK.sharedInstance().mycallback = null;
		}
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    /**
     * Posts message 1 every second during recording.
     */
    private class myTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            Message message = new Message();
            message.what = 1;
            mHandler.sendMessage(message);
        }
    }

	/**
	 * Posts message 2 every second during the countdown.
	 */
	private class PreTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			mHandler.sendEmptyMessage(2);
		}
	}

	/*
	 * Methods for adding Renderers to VisualizerView
	 */
	private void addBarGraphRenderers(){
		Paint paint = new Paint();
		paint.setStrokeWidth(50f);
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(200, 56, 138, 252));
		BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(16, paint, false);
		mVisualizerView.addRenderer(barGraphRendererBottom);
		
		Paint paint2 = new Paint();
		paint2.setStrokeWidth(12f);
		paint2.setAntiAlias(true);
		paint2.setColor(Color.argb(200, 181, 111, 233));
		BarGraphRenderer barGraphRendererTop = new BarGraphRenderer(4, paint2, true);
		mVisualizerView.addRenderer(barGraphRendererTop);
		
		
	}

	private void addCircleBarRenderer(){
		Paint paint = new Paint();
		paint.setStrokeWidth(8f);
		paint.setAntiAlias(true);
		// The LIGHTEN transfer mode makes overlapping bars keep the lighter color instead of
		// painting over each other.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
		paint.setColor(Color.argb(255, 222, 92, 143));
		CircleBarRenderer circleBarRenderer = new CircleBarRenderer(paint, 32, true);
		mVisualizerView.addRenderer(circleBarRenderer);
	}

	private void addCircleRenderer(){
		Paint paint = new Paint();
		paint.setStrokeWidth(3f);
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(255, 222, 92, 143));
		CircleRenderer circleRenderer = new CircleRenderer(paint, true);
		mVisualizerView.addRenderer(circleRenderer);
	}

	/**
	 * Pairs a thin translucent line paint with a 3dp paint whose vertical gradient spans 100dp.
	 * MIRROR tiling repeats the gradient reversed beyond that height.
	 */
	private void addLineRenderer(){
		Paint linePaint = new Paint();
		linePaint.setStrokeWidth(1f);
		linePaint.setAntiAlias(true);
		linePaint.setColor(Color.argb(88, 0, 128, 255));

		Paint lineFlashPaint = new Paint();
		lineFlashPaint.setStrokeWidth(DensityUtil.dip2px(this, 3f));
		lineFlashPaint.setAntiAlias(true);

		LinearGradient lg = new LinearGradient(0, 0, 0, DensityUtil.dip2px(this, 100f), LineRenderer.getDefaltColors(), LineRenderer.getDefaltPositions(), Shader.TileMode.MIRROR);
		lineFlashPaint.setShader(lg);


		LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true);
		mVisualizerView.addRenderer(lineRenderer);
	}
}
