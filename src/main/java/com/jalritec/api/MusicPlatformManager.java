package com.jalritec.api;

import android.content.Context;
import android.content.Intent;

import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.record.PFRecordDisplayActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.activity3.personal.VIPInfoActivity;

/**
 * The app's screens the game leads to (through JniHelper / ZitherJniHelper), each opened from the
 * game's screen.
 */
public class MusicPlatformManager {

    /** The app's home: the main screen's first tab. */
    public static void openHome(Context context) {
        context.startActivity(new Intent(context, MainActivity.class).putExtra("index", 0));
    }

    /** The main screen's courses and questions tab (MusicsFragment). */
    public static void openMusicFragment(Context context) {
        context.startActivity(new Intent(context, MainActivity.class).putExtra("index", 1));
    }

    /** The login screen, as BaseActivity.checkLogin opens it; true when it was opened. */
    public static boolean openLoginActivity(Context context) {
        context.startActivity(new Intent(context, PFPhoneLoginActivity.class));
        return true;
    }

    /** Buying coins. */
    public static void openCoinActivity(Context context) {
        context.startActivity(new Intent(context, PFInsertCoinActivity.class));
    }

    /** A user's home page. */
    public static void openPersonalInfoActivity(Context context, int userId) {
        Intent intent = new Intent(context, PersonalInfoActivity.class);
        intent.putExtra(PersonalInfoActivity.INTENT_PARAM_USERID, userId);
        context.startActivity(intent);
    }

    /** A recording the game made, shown for publishing as the stave recorder shows its own. */
    public static void openDisplayActivity(Context context, String recordPath, String path, long timeusedinsec) {
        Intent intent = new Intent(context, PFRecordDisplayActivity.class);
        intent.putExtra("record_path", recordPath);
        intent.putExtra("xml_path", path);
        intent.putExtra("duration", timeusedinsec);
        context.startActivity(intent);
    }

    /** The user's VIP. */
    public static void openMyVipActivity(Context context) {
        context.startActivity(new Intent(context, VIPInfoActivity.class));
    }
}
