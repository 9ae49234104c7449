package org.cocos2dx.cpp;

import android.content.Context;
import android.os.Bundle;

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
    }
}
