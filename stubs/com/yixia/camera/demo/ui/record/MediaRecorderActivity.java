/* Stand-in for the Yixia (Miaopai) video recorder SDK and its demo UI (com.yixia.camera): not served by
   Maven Central. Only the members the app calls; written from the app's calls. No camera recording
   here; playback uses android.widget.VideoView. */
package com.yixia.camera.demo.ui.record;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.yixia.camera.demo.ui.BaseActivity;

/** The video recorder. Recording is not available here: it shows so and finishes, cancelled. */
public class MediaRecorderActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("无法录制视频");
        setContentView(text);
        setResult(RESULT_CANCELED);
        finish();
    }
}
