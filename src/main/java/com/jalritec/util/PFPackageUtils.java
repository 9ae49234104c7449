package com.jalritec.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Helpers for talking to other installed apps: the open-link and authorisation screens check a
 * calling app by its signature, hand results back through its URI scheme and reopen it.
 */
public class PFPackageUtils {

    private static final String TAG = "PFPackageUtils";

    /**
     * The link intent being served while the app shows the screen it asked for; PFLinkActivity
     * returns to the calling app when it comes back to the front and finds it set.
     */
    public static Intent fromIntent;

    /** Opens uri (e.g. "pkg://host?errorCode=0") in the app that handles its scheme. */
    public static void transToApp(Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Log.w(TAG, "no app for " + uri);
            return;
        }
        context.startActivity(intent);
    }

    /**
     * MD5 of the package's first signing certificate as 32 lower-case hex digits; "" when the
     * package is not installed.
     */
    public static String getPackageSignMD5(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            return md5Hex(signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static String md5Hex(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(bytes);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Whether the activity is running in one of this app's tasks (at the bottom or the top of
     * it), e.g. whether MainActivity is already open behind a screen another app started.
     */
    public static boolean isExsitActivity(Context context, Class<?> activityClass) {
        if (context == null || activityClass == null) {
            return false;
        }
        ComponentName component = new ComponentName(context, activityClass);
        Intent intent = new Intent(context, activityClass);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
        if (tasks == null) {
            return false;
        }
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (component.equals(task.baseActivity) || component.equals(task.topActivity)) {
                return true;
            }
        }
        return false;
    }

    /** Starts the package's launcher activity; nothing when it is not installed. */
    public static void openPackage(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log.w(TAG, packageName + " is not installed");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isPkgInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
