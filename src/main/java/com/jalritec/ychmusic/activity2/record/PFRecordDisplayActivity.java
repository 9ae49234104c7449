/*
 * Plays back a just-recorded WAV take (record_path plus ".wav") with a live waveform and a seek
 * bar. The user can attach compressed pictures, then save copies of the audio and XML score into
 * app storage with a row in the works content provider, hand everything to the publish screen, or
 * go back to record again. onCreate reads the intent extras before initViews and initEvents, and
 * initEvents calls loadWav, so the shared MusicApplication.player is loading the file before any
 * click. Player callbacks keep musicPrepared, playing and duration in step with the play button
 * and time text. The inner ProgramHolder keeps a row of tone buttons that replay the score through
 * a PFMusicXmlPlayer, and can take over the play button's click handler.
 */
package com.jalritec.ychmusic.activity2.record;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFCDStyleButton;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFSystemTime;
import com.jalritec.dao.PFWork;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.player.Player;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.NoteLoader;
import com.jalritec.util.PFMusicXmlPlayer;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFRecordStaveActivity;
import com.jalritec.ychmusic.activity.PFViewRecordStaveActivity;
import com.jalritec.ychmusic.activity.PFWorkDetailActivity;
import com.jalritec.ychmusic.activity3.music.MusicPublishActivity;
import com.jalritec.ychmusic.adapter.LocalPictureAdapter;
import com.jalritec.ychmusic.visualizer.VisualizerView;
import com.jalritec.ychmusic.visualizer.renderer.LinePlayerRenderer;
import com.jalritec.ychmusic.visualizer.renderer.LineRenderer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFRecordDisplayActivity extends BaseActivity implements
        View.OnClickListener, PFHeader.PFHeaderListener {

    /**
     * Request code for PhotoWallActivity in addImg; onActivityResult sends results with this code
     * to onSelectFromSelfGallery.
     */
    private static final int REQUEST_FIRST_FILE = 2;
    private static final int REQUEST_REPLACE_FILE = 3;

    private View publishBtn;
    private ImageButton playBtn, saveBtn, recordBtn, staveBtn;
    /**
     * record_path is a base path without extension, and ".wav" is appended wherever the audio is
     * read; when xml_path is empty the stave button is hidden.
     */
    private String record_path, xml_path;
    private Player player;
    private VisualizerView mVisualizerView;
    private SeekBar playSeekBar;
    private TextView curTime;
    private PFHeader mHeaderLayout;
    /**
     * Set to true when a seek-bar drag starts and again when it ends; while true, onUpdate leaves
     * the time text and seek bar alone.
     */
    private boolean isSeekBarPressed;
    /**
     * Becomes true in onPrepared; a finished drag only seeks and resumes once this is set.
     */
    private boolean musicPrepared;
    private boolean playing;
    /**
     * Starts as the "duration" extra and is overwritten with the player's prepared length; it is
     * also stored in the saved row, passed to publish and used to size the picture limit.
     */
    private long duration;
    /**
     * 1 marks a piano take: save and publish then send instrument and a "digital" stave type, back
     * and restart just finish, and 0 hides effect_layout.
     */
    private int from; // 1:钢琴
    /**
     * Shared by ProgramHolder's flows; created lazily and also filled from onRequestSuccess if
     * still null.
     */
    private NoteLoader noteLoader;

    private ViewPager viewPager;
    private LocalPictureAdapter mAdpter;
    /**
     * Paths of compressed pictures in the order their compression finished; the first one becomes
     * the cover when publishing.
     */
    private ArrayList<String> imgUris = new ArrayList<>();
    private static final int MAX_PICTURE_SIZE = 10;
    private static final int TOPIC_ID_REQUEST = 10;
    /**
     * One picture is allowed per full 3000 of duration, plus one, capped at MAX_PICTURE_SIZE (see
     * addImg).
     */
    private static final int intervalTime = 3000;

    /**
     * Topic id and name pass through unchanged to MusicPublishActivity.
     */
    private int mTopicId = 0;
    private String mTopicName = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_pfrecord_display);
        Intent intent = getIntent();
        record_path = intent.getStringExtra("record_path");
        xml_path = intent.getStringExtra("xml_path");
        duration = intent.getLongExtra("duration", 0);
        from = intent.getIntExtra("from", 0);
        mTopicId = intent.getIntExtra("topicId", 0);
        // getStringExtra returns null when the extra is absent, which replaces the "" default.
        mTopicName = intent.getStringExtra("topicName");

        MusicApplication.shareInstance();
        player = MusicApplication.player;
        // initViews must run first because initEvents attaches listeners to the views it finds,
        // and loadWav writes to curTime and playSeekBar.
        initViews();
        initEvents();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the shared player and releases the Visualizer's native capture on the audio
        // session; nulling the field keeps a later check from releasing it twice.
        player.stop();
        if (mVisualizer != null) {
            mVisualizer.release();
            mVisualizer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; the default back behaviour, which finishes the activity,
        // runs only when the user confirms.
        showAlertDialog("提醒", "作品未保存，确认要退出吗?", "退出", new OnEnsureListener() {
            @Override
            public void ensure(boolean sure) {
                if(sure) {
                    PFRecordDisplayActivity.super.onBackPressed();
                }
            }
        });
    }

    /**
     * Layout click handler with the same logic as the restart_button case: a piano take simply
     * finishes back to its caller, and any other take opens a fresh PFRecordStaveActivity.
     */
    public void onBack(View view) {
        Intent intent = new Intent(PFRecordDisplayActivity.this,
                PFRecordStaveActivity.class);
        if (from == 1) {
            finish();
        } else {
            // NO_HISTORY keeps the new recording screen out of the back stack once the user leaves
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Goes through onRightClicked, so the stave view opens only after at least one picture has
     * been added.
     */
    public void onQupu(View view) {
        onRightClicked();
    }

    public void onPublish(View view) {
        // Fires publishBtn's listener, so this runs the btn2publish case of onClick.
        publishBtn.performClick();
    }

    @Override
    protected void initViews() {
        mVisualizerView = (VisualizerView) findViewById(R.id.visualizerView);
        mHeaderLayout = (PFHeader) findViewById(R.id.record_header);
        publishBtn = findViewById(R.id.btn2publish);
        saveBtn = (ImageButton) findViewById(R.id.btn2save);
        playBtn = (ImageButton) findViewById(R.id.play_button);
        recordBtn = (ImageButton) findViewById(R.id.restart_button);
        staveBtn = (ImageButton) findViewById(R.id.btn2stave);
        curTime = (TextView) findViewById(R.id.text_play_time);
        // Without an XML score there is nothing to show, so the stave button is removed from the
        // layout.
        if (TextUtils.isEmpty(xml_path)) {
            staveBtn.setVisibility(View.GONE);
        }

        if(from == 0){
            findViewById(R.id.effect_layout).setVisibility(View.INVISIBLE);
        }
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter starts with no data; each change to imgUris pushes a fresh array to it
        // through notifyDataSetChanged.
        mAdpter = new LocalPictureAdapter(this,null);
        viewPager.setAdapter(mAdpter);
        // Needs mVisualizerView, which is found at the top of this method.
        addLineRenderer();
        playSeekBar = (SeekBar) findViewById(R.id.play_progress);
    }

    @Override
    protected void initEvents() {
        publishBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        playBtn.setOnClickListener(this);
        recordBtn.setOnClickListener(this);
        staveBtn.setOnClickListener(this);
        // Registers the player callbacks and starts loading the WAV, so the time text can show the
        // real length once onPrepared fires.
        loadWav();
        mHeaderLayout.setListener(this);
        mHeaderLayout.setDefaultTitle("玩音乐", "");

        if (from == 1) {
        }
        playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Maps the percentage position onto the media length, for example progress 40 of
                // 120000 ms gives seekTo(48000), then resumes playback.
                if (musicPrepared) {
                    int duration = MusicApplication.player.mediaPlayer
                            .getDuration();
                    // Treats the seek bar's progress as a percentage of the track.
                    float pro = ((float) seekBar.getProgress()) / 100;
                    int position = (int) (duration * pro);
                    MusicApplication.player.mediaPlayer.seekTo(position);

                    MusicApplication.player.play();
                }
                isSeekBarPressed = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing during the drag keeps playback from moving under the user's finger.
                isSeekBarPressed = true;
                MusicApplication.player.pause();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });
    }

    /**
     * Installs the callbacks and asks the shared player to load the take. The play button calls
     * this again before each startWav, so every play re-registers the listener and reloads the
     * file.
     */
    private void loadWav() {
        player.setOnPlayListener(new Player.OnPlayListener() {
            @Override
            public void onPrepared(int duration) {
                musicPrepared = true;
                // Replaces the intent's duration with the prepared length that the player reports.
                PFRecordDisplayActivity.this.duration = duration;
                curTime.setText(String.format("%s/%s",
                        PFDateFormat.formatTime(0),
                        PFDateFormat.formatTime(duration)));
            }

            @Override
            public void onStarted() {
                playing = true;
                // Started, paused and ended swap the play button between the stop and replay
                // selectors and keep the playing flag in step with it.
                playBtn.setBackgroundResource(R.drawable.selector_replay_stop_button);
            }

            @Override
            public void onPaused() {
                playing = false;
                playBtn.setBackgroundResource(R.drawable.selector_replay_button);
            }

            @Override
            public void onEnded() {
                playing = false;
                playBtn.setBackgroundResource(R.drawable.selector_replay_button);
                // When playback ends, the time text goes back to zero over the full length.
                curTime.setText(String.format("%s/%s",
                        PFDateFormat.formatTime(0), PFDateFormat.formatTime((int) duration)));
            }

            @Override
            public void onUpdate(int position) {
                // Skipped while the seek bar is marked as pressed, so a drag is not overwritten by
                // playback updates.
                if(!isSeekBarPressed) {
                    curTime.setText(String.format("%s/%s", PFDateFormat.formatTime(position), PFDateFormat.formatTime((int) duration)));
                    // Percentage of the media length, for example position 30000 of 120000 gives
                    // progress 25.
                    int progress = (int) ((float) position
                            / (float) MusicApplication.player.mediaPlayer.getDuration() * 100);
                    playSeekBar.setProgress(progress);
                }
            }
        });
        // The take is stored as record_path plus ".wav".
        player.playLocalFile(record_path + ".wav");
        playSeekBar.setEnabled(false);
    }

    /**
     * Starts playback and sets the playing state at once instead of waiting for onStarted. It then
     * attaches a new Visualizer to the media player's audio session at the largest capture size
     * from getCaptureSizeRange, feeding waveform bytes to mVisualizerView.
     */
    private void startWav() {
        player.play();
        playing = true;
        playBtn.setBackgroundResource(R.drawable.selector_replay_stop_button);
        // Each play creates a new Visualizer, so the previous one is released first.
        if (mVisualizer != null) {
            mVisualizer.release();
        }
        mVisualizer = new Visualizer(player.mediaPlayer.getAudioSessionId());
        // Pass through Visualizer data to VisualizerView
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer,
                                              byte[] bytes, int samplingRate) {
                // Only waveform bytes reach the view; FFT data is ignored.
                mVisualizerView.updateVisualizer(bytes);
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer,
                                         byte[] bytes, int samplingRate) {

            }
        };

        // Captures at the highest rate the platform allows, with waveform capture on and FFT
        // capture off, to match the listener above.
        mVisualizer.setDataCaptureListener(captureListener,
                Visualizer.getMaxCaptureRate(), true, false);

        // Enable the visualizer
        mVisualizer.setEnabled(true);
    }



    private Visualizer mVisualizer;
    /**
     * saveLocal returns void, so it sets this flag when a copy throws IOException, and onClick
     * checks it afterwards to decide whether to leave the screen.
     */
    private boolean saveFailed;

    /**
     * Closes without letting IOException escape, logging it instead, and ignores null, so it can
     * run in finally blocks after a partial failure.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only pauses the shared player; the onPaused callback then clears playing and restores the
     * replay icon.
     */
    private void stopWav() {
        player.pause();
    }

   /**
    * Copies in 1 KB chunks until read returns -1, writing only the bytes actually read; neither
    * stream is closed here.
    */
   private static void copyFile(InputStream in, OutputStream out) throws IOException {
       byte[] buffer = new byte[1024];
       int read;
       while((read = in.read(buffer)) != -1){
           out.write(buffer, 0, read);
       }
   }
   /**
    * Copies the XML score and then the WAV into getFilesDir under time-stamped names, and records
    * a works row pointing at the copies. An IOException during the XML copy toasts, sets
    * saveFailed and returns before the WAV is touched, so no row is written. A missing source or
    * an unopenable destination throws FileNotFoundException to the caller.
    */
   private void saveLocal() throws FileNotFoundException {
        saveFailed = false;
        // Destination names combine a "wav" or "xml" prefix with PFSystemTime.sysTimeInterval() to
        // keep copies apart.
        String wav_path = getFilesDir() + "/wav" + PFSystemTime.sysTimeInterval() + ".wav";
        String WAV_path = record_path + ".wav";
        String xml_path1 = getFilesDir()+ "/xml" +PFSystemTime.sysTimeInterval() + ".xml";
        String XML_path = xml_path;


        File copy = new File(xml_path1);
        // Any file already at the destination is removed before copying.
        if (copy.exists()){
            copy.delete();
        }
        File real = new File(XML_path);
        // The streams are opened outside the try, so FileNotFoundException skips the local catch
        // and reaches onClick's handler.
        FileInputStream fi = new FileInputStream(real);
            FileOutputStream fo = new FileOutputStream(copy);
        try {
            copyFile(fi, fo);
            // Closing inside the try lets an error on close count as a failed save; the later
            // closeQuietly on the same stream then does nothing more.
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
            showCustomToast("保存失败，请重试");
            saveFailed = true;
            // Returning from the catch still runs the finally block, so both streams are closed on
            // failure.
            return;
        } finally {
            closeQuietly(fi);
            closeQuietly(fo);
        }

        // Same copy, failure and close pattern as the XML step, now for the WAV.
        copy = new File(wav_path);
        if (copy.exists()){
            copy.delete();
        }
        real = new File(WAV_path);
        fi = new FileInputStream(real);
        fo = new FileOutputStream(copy);
        try {
            copyFile(fi, fo);
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
            showCustomToast("保存失败，请重试");
            saveFailed = true;
            return;
        } finally {
            closeQuietly(fi);
            closeQuietly(fo);
        }

        // The work is named with a fixed prefix followed by the current time in milliseconds.
        String name = "录音" + System.currentTimeMillis();
        String instrument = "";
        String staveType = "analog";
        // Non-piano takes are stored with an empty instrument and the "analog" stave type.
        if (from == 1) {
            instrument = "钢琴";
            staveType = "digital";
        }
        // The row refers to the copies in app storage, not to the original record_path and
        // xml_path files.
        insertRecord(name, wav_path, xml_path1, instrument, staveType);
    }

    /**
     * Builds one ContentValues row keyed by the works column names, using the logged-in user id,
     * the current creation date and the duration field, and inserts it through the content
     * resolver at PFWork.Work.CONTENT_URI.
     */
    private void insertRecord(String name, String WAV_path, String xml_path, String instrument, String staveType) {
        ContentValues values = new ContentValues();
        values.put("NAME", name);
        values.put("WAV_PATH", WAV_path);
        values.put("XML_PATH", xml_path);
        values.put("USER_ID",
                AccountInfoManager.sharedManager().loginUserId());
        values.put("DATECREATED", PFDateFormat.getDateCreate());
        values.put("DURATION", duration);
        values.put("INSTRUMENT", instrument);
        values.put("STAVETYPE", staveType);
        Uri uri = getContentResolver().insert(PFWork.Work.CONTENT_URI,
                values);

        // Logs the URI that the insert returned for the new row.
        Log.i("itemPath",
                "itemPath" + uri.toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same choice as onBack: a piano take finishes back to its caller, anything else
            // reopens the recording screen without history.
            case R.id.restart_button:
                Intent intent = new Intent(PFRecordDisplayActivity.this,
                        PFRecordStaveActivity.class);
                if (from == 1) {
                    finish();
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.btn2save:
                try {
                    saveLocal();
                    if (saveFailed) {
                        break;
                    }
                // The works list opens only if saveLocal neither threw FileNotFoundException nor failed a copy.
                Intent intent1 = PFWorksActivity.createActivity(this,
                        AccountInfoManager.sharedManager().loginUserId(), AccountInfoManager.sharedManager().loginUserNickname());
                // Opens the works list for the logged-in user's id and nickname, then closes this
                // screen.
                startActivity(intent1);
                finish();
                }catch (FileNotFoundException e){
                    e.printStackTrace();
                    // Reached when a source file is missing or a destination cannot be created, in
                    // which case nothing is inserted.
                    showCustomToast("目录错误，请重试");
                }
                break;
            case R.id.play_button:
                // Toggles playback: if playing, pause; otherwise reload the take and start it with
                // a new visualizer.
                if (playing) {
                    stopWav();
                } else {
                    loadWav();
                    startWav();

                }
                break;
            case R.id.btn2publish:
                // Unlike saveLocal, non-piano takes send null instrument and stave type here
                // rather than "" and "analog".
                String instrument = null;
                String staveType = null;
                if (from == 1) {
                    instrument = "钢琴";
                    staveType = "digital";
                }
                // The cover is the first picture and the gallery is all pictures as an array; both
                // are null when no pictures were added, and duration is cast to int.
                Intent intent2 = MusicPublishActivity.createIntent(this,
                        record_path + ".wav", xml_path, (int) duration, instrument, staveType, imgUris.size() > 0 ? imgUris.get(0) : null,
                        imgUris.size() > 0 ? imgUris.toArray(new String[0]) : null, mTopicId, mTopicName);
                startActivity(intent2);
                // The publish screen takes over, so this screen closes.
                finish();
                break;
            case R.id.btn2stave:
                // Opens the stave viewer directly, with no picture requirement, unlike
                // onRightClicked.
                startActivity(PFViewRecordStaveActivity.createIntent(this, xml_path, true));
                break;
            default:
                break;
        }
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {
        // The header's right action needs at least one picture; otherwise it shows an alert
        // instead of opening the stave viewer.
        if(imgUris.size() == 0){
            showAlertDialog("提示", "请编辑图片");
        }else{
            startActivity(PFViewRecordStaveActivity.createIntent(this, xml_path, true));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and only the picture-pick request code is
        // handled.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case REQUEST_FIRST_FILE:
                    onSelectFromSelfGallery(data);
                    break;
            }
        }
    }

    /**
     * Starts one compression task per returned path and shows a loading dialog for each. Every
     * result with a non-null path is appended to imgUris in completion order and pushed to the
     * adapter; empty or missing path lists do nothing.
     */
    private void onSelectFromSelfGallery(Intent data) {
        ArrayList<String> paths = data.getStringArrayListExtra("paths");
        if(paths != null && paths.size() > 0){
            for(int i = 0; i < paths.size(); i++){

                final Uri uri = Uri.fromFile(new File(paths.get(i)));
                BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
                    @Override
                    public void onResult(BitmapCompressTask.CompressBean result) {
                        dismissLoadingDialog();
                        if (result.path != null) {
                            imgUris.add(result.path);
                            mAdpter.notifyDataSetChanged(imgUris.toArray(new String[0]));
                        }
                    }
                });
                putAsyncTask(task.executeOnExecutor(MusicApplication.TWO_TASK_EXECUTOR, uri));
                showLoadingDialog("图片处理中");
            }
        }
    }

    /**
     * Asks for as many pictures as remain under the limit min(duration/3000 + 1, 10). The division
     * is on a long, so Math.ceil receives an already truncated value: duration 7500 gives 2 + 1 =
     * 3 slots, minus one existing picture leaves 2; duration 40000 gives 14, capped at 10.
     */
    public void addImg(View view){
        Intent intent = PhotoWallActivity.createIntent(this, false, 0, Math.min((int)(Math.ceil(duration/intervalTime)) + 1, MAX_PICTURE_SIZE) - imgUris.size());
        startActivityForResult(intent, REQUEST_FIRST_FILE);
    }

    public void deleteImg(View view){
        if(imgUris.size() > 0) {
            // Removes the picture on the pager's current page and refreshes the adapter with the
            // shorter array.
            imgUris.remove(viewPager.getCurrentItem());
            mAdpter.notifyDataSetChanged(imgUris.toArray(new String[0]));
        }
    }

    /**
     * Adds a renderer with two paints: a 1 px translucent base line and a 3 dp "flash" line
     * coloured by LineRenderer's default vertical gradient.
     */
    private void addLineRenderer() {
        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(1f);
        linePaint.setAntiAlias(true);
        // Alpha 88 of 255 keeps the base line faint behind the flash line.
        linePaint.setColor(Color.argb(88, 0, 128, 255));

        Paint lineFlashPaint = new Paint();
        lineFlashPaint.setStrokeWidth(DensityUtil.dip2px(this, 3));
        lineFlashPaint.setAntiAlias(true);

        // The gradient runs from y 0 to 100 dp; MIRROR reflects it beyond that span so taller
        // views still get colour.
        LinearGradient lg = new LinearGradient(0.0f,0.0f,0.0f,DensityUtil.dip2px(this, 100), LineRenderer.getDefaltColors(), LineRenderer.getDefaltPositions(), Shader.TileMode.MIRROR);
        lineFlashPaint.setShader(lg);

        LinePlayerRenderer lineRenderer = new LinePlayerRenderer(linePaint, lineFlashPaint , true);
        mVisualizerView.addRenderer(lineRenderer);
    }

    /**
     * Holds a row of CD-style tone buttons in container and allows only one of them to be active
     * at a time. Index 0 is the original recording; later buttons replay the XML score through
     * this holder's own PFMusicXmlPlayer with a downloaded tone file.
     */
    class ProgramHolder implements PFCDStyleButton.CDStateLisener,
            RoboSpiceInterface, PFMusicXmlPlayer.XmlPlayerListener{

        LinearLayout container;
        /**
         * This field shadows the activity's player, so inside ProgramHolder "player" means the XML
         * player, not MusicApplication.player.
         */
        private PFMusicXmlPlayer player = new PFMusicXmlPlayer();
        ArrayList<PFCDStyleButton> buttonArrayList = new ArrayList<PFCDStyleButton>();
        private ArrayList<PFWorkDetailActivity.ToneBean> toneBeans;

        public ProgramHolder() {
        }


        /**
         * Stops the playback thread if it is running, then destroys the XML player.
         */
        public void destroy(){
            if(player.isPlaying){
                player.stopThread();
            }
            player.destroy();
        }

        /**
         * Adds the free "original" button at index 0, already shown as selected, with its CD image
         * loaded from a drawable through an android.resource URI.
         */
        public void addFirstBtn(){
            PFCDStyleButton button = new PFCDStyleButton(PFRecordDisplayActivity.this);
            button.setCDName("原声");
            button.setRes_play(R.drawable.transparent);
            button.setRes_stop(R.drawable.icon_select_playmusic);
            button.setFree(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            container.addView(button, params);
            add(button);
            button.findViewById(R.id.bg_img).setBackgroundResource(R.drawable.icon_select_playmusic);
            Resources r = getResources();
            Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + r.getResourcePackageName(R.drawable.icon_soundtrackpic_playmusic)
                    + '/' + r.getResourceTypeName(R.drawable.icon_soundtrackpic_playmusic)
                    + '/' + r.getResourceEntryName(R.drawable.icon_soundtrackpic_playmusic));
            button.cdDraweeView.setImageURI(uri);
        }

        /**
         * Ignores a button that is already listed; otherwise makes this holder its state listener
         * and appends it, which fixes its index.
         */
        public void add(PFCDStyleButton btn){
            if(!buttonArrayList.contains(btn)){
                btn.setLisener(this);
                buttonArrayList.add(btn);
            }
        }

        /**
         * Forces every listed button back to STATE_STOP.
         */
        public void stop(){
            for(int i = 0; i < buttonArrayList.size(); i++){
                buttonArrayList.get(i).setState(PFCDStyleButton.CDState.STATE_STOP);
            }
        }

        /**
         * Requests the tone list; the tag "fourthRequestTag" is what onRequestSuccess checks
         * before it builds buttons.
         */
        private void loadToneInfo() {
            String url = PFInterface.toneAllUrl();

            putNetworkTask(RoboSpiceManager.getInstance()
                    .startGetRequest(PFRecordDisplayActivity.this, url, false, "fourthRequestTag", 0,
                            this));
        }

        /**
         * Runs for every button state change. Other buttons are stopped and unhighlighted whenever
         * the changed button enters PLAYING or PREPARE, and the changed button itself is handled
         * by its state and index.
         */
        @Override
        public void onStateChaged(final PFCDStyleButton btn, PFCDStyleButton.CDState state) {
            //页面上只能同时有一个播放，停止其他所有播放
            for(int i = 0; i < buttonArrayList.size(); i++){
                if(btn != buttonArrayList.get(i)) {
                    //如果其他按键处于非停止状态，设置为停止状态
                    if(state == PFCDStyleButton.CDState.STATE_PLAYING || state == PFCDStyleButton.CDState.STATE_PREPARE){
                        buttonArrayList.get(i).setState(PFCDStyleButton.CDState.STATE_STOP);
                        buttonArrayList.get(i).findViewById(R.id.bg_img).setBackgroundResource(R.drawable.transparent);
                    }
                }else{
                    if(state == PFCDStyleButton.CDState.STATE_PREPARE){
                        // The original recording needs no tone download, so it goes straight to
                        // PLAYING.
                        if(i == 0){
                            btn.setState(PFCDStyleButton.CDState.STATE_PLAYING);
                            return;
                        }
                            MusicApplication.shareInstance();
                            MusicApplication.player.stop();
                            // A tone that is not free needs VIP: the button is stopped and a
                            // dialog offers the purchase screen.
                            if(!btn.isfree && !AccountInfoManager.sharedManager().isVip()){
                                btn.setState(PFCDStyleButton.CDState.STATE_STOP);
                                showAlertDialog("提示", "购买会员才可以收听", "去购买", new OnEnsureListener() {
                                    @Override
                                    public void ensure(boolean sure) {
                                        if(sure) {
                                            startActivity(PFInsertCoinActivity.class);
                                        }
                                    }
                                });
                                return;
                            }
                        // The score is parsed only once: if the loader has no result yet, the tone
                        // download waits until loading finishes; otherwise it starts at once on
                        // the UI thread.
                        if(noteLoader == null){
                            noteLoader = new NoteLoader(PFRecordDisplayActivity.this);
                        }
                            if(noteLoader.result == null){
                                noteLoader.listener = new NoteLoader.NoteLoaderListener() {
                                    @Override
                                    public void onNoteLoaded(NoteLoader noteLoader, String notes) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                btn.downloadTone();
                                            }
                                        });
                                    }
                                };
                                String path = xml_path;
                                noteLoader.loadStave(path);
                            }else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btn.downloadTone();
                                    }
                                });
                            }
                    }else if(state == PFCDStyleButton.CDState.STATE_PLAYING){
                        // The index is copied into a final local so the Runnable and click
                        // listener can use it.
                        final int finalI = i;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btn.findViewById(R.id.bg_img).setBackgroundResource(R.drawable.icon_select_playmusic);
                                // A tone button stops the shared player and rebinds playBtn to
                                // toggle the XML player with this button's tag and file; the
                                // original button restores the activity as the click handler.
                                if(finalI > 0) {
                                    MusicApplication.shareInstance();
                                    MusicApplication.player.stop();

                                    playBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (player.isPlaying) {
                                                player.stopThread();
                                                playBtn.setBackgroundResource(R.drawable.selector_replay_button);
                                            } else {
                                                Log.i("notes:", noteLoader.result);
                                                Log.i("notes: path:", btn.getFile());
                                                player.setTag(finalI);
                                                player.listener = ProgramHolder.this;
                                                player.resetSoundSourcePathUrl(btn.getFile());
                                                // Notes come from the shared noteLoader's parsed
                                                // result, so the score must be loaded before this
                                                // runs.
                                                player.play(noteLoader.result);
                                                player.start(PFRecordDisplayActivity.this);
                                                playBtn.setBackgroundResource(R.drawable.selector_replay_stop_button);
                                            }
                                        }
                                    });
                                }else{
                                    playBtn.setOnClickListener(PFRecordDisplayActivity.this);
                                }

                        }
                        });

                    }else if(state == PFCDStyleButton.CDState.STATE_STOP){
                        // A stop only halts the XML player if it is currently playing this
                        // button's index, tracked through its tag.
                        if(player.getTag() == i){
                            player.stopThread();
                            playBtn.setBackgroundResource(R.drawable.selector_replay_button);
                        }
                    }
                }
            }
        }

        @Override
        public void onRequestSuccess(RoboSpiceInstance request, String result, String key) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("errorCode");
                if(code == 0 && request.getTag().equalsIgnoreCase("fourthRequestTag")){
                    NoteLoader noteLoader = new NoteLoader(PFRecordDisplayActivity.this);
                    final JSONObject finalJsonObject = jsonObject;
                    noteLoader.listener = new NoteLoader.NoteLoaderListener() {
                        @Override
                        public void onNoteLoaded(final NoteLoader noteLoader, final String notes) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    player.resetNotes(notes);
                                    // The first loader to finish becomes the shared one, so later
                                    // button presses can skip reloading the score.
                                    if(PFRecordDisplayActivity.this.noteLoader == null){
                                        PFRecordDisplayActivity.this.noteLoader = noteLoader;
                                    }
                                    Gson gson = new Gson();
                                    if(!finalJsonObject.isNull("tones")) {
                                        ArrayList<PFWorkDetailActivity.ToneBean> list = gson.fromJson(finalJsonObject.optJSONArray("tones")
                                                .toString(), (new TypeToken<List<PFWorkDetailActivity.ToneBean>>() {
                                        }).getType());
                                        // Only tones whose range covers the score's notes become
                                        // buttons.
                                        toneBeans = filltTones(player, list);
                                        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                                        final int margin = (int) getResources().getDimension(R.dimen.dp_4);
                                        params.setMargins(margin, margin, margin, margin);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                for (int i = 0; i < toneBeans.size(); i++) {
                                                    PFCDStyleButton button = new PFCDStyleButton(PFRecordDisplayActivity.this);
                                                    button.setCDName(toneBeans.get(i).title);
                                                    button.setRes_play(R.drawable.transparent);
                                                    button.setRes_stop(R.drawable.transparent);
                                                    // A tone counts as free when its free field equals
                                                    // "0".
                                                    button.setFree(toneBeans.get(i).free.equals("0"));
                                                    container.addView(button, params);
                                                    add(button);
                                                    button.toneFile = toneBeans.get(i).file;
                                                    button.setCdDraweeViewUri(toneBeans.get(i).icon);
                                                }
                                            }
                                        });
                                    }
                                }
                            });


                        }
                    };
                    String path = xml_path;
                    noteLoader.loadStave(path);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRequestFailed(RoboSpiceInstance request, String result) {

        }

        /**
         * Keeps each tone whose min..max covers the score's MIDI range, parsing the bounds with
         * Integer.valueOf. For example, a score of 48 to 72 keeps a tone of 40 to 84 and drops one
         * of 50 to 90, because 48 is below 50.
         */
        private ArrayList<PFWorkDetailActivity.ToneBean> filltTones(PFMusicXmlPlayer program, ArrayList<PFWorkDetailActivity.ToneBean> tones) {
            ArrayList<PFWorkDetailActivity.ToneBean> list = new ArrayList<>();
            for(int i = 0; i < tones.size(); i++){
                PFWorkDetailActivity.ToneBean tone = tones.get(i);
                if(program.minMidiNote() >= Integer.valueOf(tone.min) && program.maxMidiNote() <= Integer.valueOf(tone.max)){
                    list.add(tone);
                }
            }
            return list;
        }

        @Override
        public void onProgress(final float progress) {
            curTime.setText(String.format("%s/%s",
                    PFDateFormat.formatTime((int) (duration * progress)),
                    PFDateFormat.formatTime((int) duration)));
            if(!player.isPlaying()){
                stop();
                curTime.setText(String.format("%s/%s",
                        PFDateFormat.formatTime(0), PFDateFormat
                                .formatTime((int) duration)));
            }
        }


    }
}
