package org.cocos2dx.cpp;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.eldetia.qiniu.manager.QiniuManager;
import com.eldetia.record.RecordManager;
import com.eldetia.sound.SoundEngine;
import com.jalritec.robospice.RoboSpiceManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's screen, hosted by the cocos2d-x engine. The game's Java helpers (WeChat share, JNI
 * calls) reach it through instance and getContext().
 */
public class AppActivity extends Cocos2dxActivity {

    /** The game screen created last. */
    public static AppActivity instance;

    /** The game screen, as the context the game's helpers start screens from. */
    public static Context getContext() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // the helpers the game's calls (JniHelper) use, each bound to this screen
        new RecordManager(this);
        QiniuManager.initInstance(this);
        new SoundEngine(this, this);
        // the app's requests (the game's property reload) run on its request manager, started as BaseActivity starts it
        if (!RoboSpiceManager.getInstance().spiceManager.isStarted()) {
            RoboSpiceManager.getInstance().spiceManager.start(this);
        }
    }

    @Override
    protected void onPause() {
        // a recording going on when the screen is left is paused by the game
        RecordManager.getInstance().onPause();
        super.onPause();
    }

    /** A short message over the game, from any thread. */
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
