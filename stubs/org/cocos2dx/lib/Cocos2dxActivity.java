/* Stand-in for the cocos2d-x engine's Java side (org.cocos2dx.lib), a host engine: not served by Maven
   Central. Only the members the app calls; written from the app's calls. No GL view, no native engine;
   work meant for the GL thread runs on one plain background thread. */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

/** The engine's host screen: a plain empty frame in place of the game's GL view. */
public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    /** The engine activity that was created last. */
    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        setContentView(new FrameLayout(this));
    }

    public void runOnGLThread(Runnable task) {
        Cocos2dxHelper.runOnGLThread(task);
    }
}
