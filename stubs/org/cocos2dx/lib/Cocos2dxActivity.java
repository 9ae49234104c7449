/* Stand-in for the cocos2d-x engine's Java side (org.cocos2dx.lib), a host engine: not served by Maven
   Central. Only the members the app calls; written from the app's calls. No GL view, no native engine;
   work meant for the GL thread runs on one plain background thread. The game's library (the manifest's
   android.app.lib_name) is loaded as the engine loads it: here the stand-in's natives, stubs/jni. */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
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
        onLoadNativeLibraries();
        sContext = this;
        setContentView(new FrameLayout(this));
    }

    /** Loads the game's library, named by the manifest's meta-data android.app.lib_name. */
    protected void onLoadNativeLibraries() {
        try {
            Bundle bundle = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            System.loadLibrary(bundle.getString("android.app.lib_name"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void runOnGLThread(Runnable task) {
        Cocos2dxHelper.runOnGLThread(task);
    }
}
