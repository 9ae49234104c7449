/* Stand-in for the Yixia (Miaopai) video recorder SDK and its demo UI (com.yixia.camera): not served by
   Maven Central. Only the members the app calls; written from the app's calls. No camera recording
   here; playback uses android.widget.VideoView. */
package com.yixia.camera.demo.ui.record;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.jalritec.ychmusic.activity3.music.MusicPublishActivity;
import com.jalritec.ychmusic.activity3.question.QuestionAnswerActivity;
import com.yixia.camera.demo.ui.BaseActivity;

import java.io.File;

/**
 * The video recorder. There is no camera here: only a recording a test hands over (testRecords, as
 * the device's camera would make it) is delivered: to the question being answered
 * (QuestionAnswerActivity.recording), which takes it back through QuestionAnswerActivity.createIntent,
 * else to the publish screen as a video work (MusicPublishActivity.createIntent).
 * Otherwise it shows that it cannot record and finishes, cancelled.
 */
public class MediaRecorderActivity extends BaseActivity {

    private static File sRecording;
    private static String sCover;
    /** The recording's length in milliseconds, the unit the app's durations take. */
    private static int sDuration;

    /** Test hook: the next recording is this video file (cover image path, length in seconds). */
    public static void testRecords(File video, String cover, int durationSeconds) {
        sRecording = video;
        sCover = cover;
        sDuration = durationSeconds * 1000;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File recording = sRecording;
        if (recording != null && recording.isFile()) {
            sRecording = null;
            startActivity(QuestionAnswerActivity.recording
                    ? QuestionAnswerActivity.createIntent(this, recording.getPath(), sCover, sDuration)
                    : MusicPublishActivity.createIntent(this, recording.getPath(), sCover, sDuration, 0, null));
            setResult(RESULT_OK);
            finish();
            return;
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("无法录制视频");
        setContentView(text);
        setResult(RESULT_CANCELED);
        finish();
    }
}
