/*
 * Holds process-wide state: three shared executors, the global player, the list of opened cities
 * and the single instance returned by shareInstance. onCreate records that instance and registers
 * MyLifecycleHandler, so foreground tracking starts with the first activity. init does the heavier
 * setup once, guarded by a flag, and then signals the caller's handler. The other methods describe
 * the app and device, build the user agent string and switch the audio mode.
 */
package com.jalritec.ychmusic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.jalritec.player.Player;
import com.jalritec.robospice.RoboSpiceConsts;
import com.jalritec.ychmusic.activity2.PFCityActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MusicApplication extends Application {

    /** 两个线程: 上传图片等 */
    public static final ExecutorService TWO_TASK_EXECUTOR = Executors.newFixedThreadPool(2);
    /** 单线程: 即时消息依次处理 */
    public static final ExecutorService IM_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    /** 不限线程: 下载 */
    public static final ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

    /** 全局播放器 */
    public static Player player;
    /** 开通的城市, PFCityActivity 从服务器取得 */
    public static List<PFCityActivity.Cities> cities = new ArrayList<PFCityActivity.Cities>();

    /**
     * Set in onCreate; shareInstance returns null before that.
     */
    private static MusicApplication instance;
    private boolean initialized;

    public static MusicApplication shareInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }

    /**
     * Runs the one-time start-up work on the first call; every call that brings a handler (the
     * splash screen) then gets the message that opens the main screen.
     */
    public void init(Handler handler, Activity activity) {
        if (!initialized) {
            // The flag is set before the setup steps, so a later call skips Fresco, the player and
            // the version lookup even if one of them failed.
            initialized = true;
            Fresco.initialize(this);
            player = new Player();
            // Records the version name for RoboSpice requests; it is empty when the package lookup
            // fails.
            RoboSpiceConsts.app_version = getVersion();
        }
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** 语音文件目录 */
    public File getVoiceStore() {
        File dir = new File(getFilesDir(), "voice");
        if (!dir.exists()) {
            // Created on demand under the app's private files directory; the File is returned
            // whether or not mkdirs succeeded.
            dir.mkdirs();
        }
        return dir;
    }

    public int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDevice() {
        return Build.MODEL;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getUser_Agent() {
        // Example: package com.x, version 1.2, Android 7.0, model M and language zh give
        // "com.x/1.2 (Android 7.0; M; zh)".
        return String.format("%s/%s (Android %s; %s; %s)", getPackageName(), getVersion(), getOSVersion(),
                getDevice(), getLanguage());
    }

    public void setAudioMode(int mode) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(mode);
    }
}
