/* Stand-in for the Yixia (Miaopai) video recorder SDK and its demo UI (com.yixia.camera): not served by
   Maven Central. Only the members the app calls; written from the app's calls. No camera recording
   here; playback uses android.widget.VideoView. */
package com.yixia.camera.demo.ui.record;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.yixia.camera.demo.ui.BaseActivity;

/** Plays the video file in the "path" extra full screen and closes when it ends. */
public class VideoPlayerActivity extends BaseActivity {
    private VideoView video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        video = new VideoView(this);
        root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);
        String path = getIntent().getStringExtra("path");
        if (path == null) {
            finish();
            return;
        }
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        video.setVideoPath(path);
        video.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        video.pause();
    }

    @Override
    protected void onDestroy() {
        video.stopPlayback();
        super.onDestroy();
    }
}
