package com.jalritec.ychmusic.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public class PermissionUtil {

    private static final int REQUEST_CODE_PERMISSION = 1001;

    /**
     * Returns whether permission is granted. When it is not and context is an Activity, the user
     * is asked for it (the answer arrives in the activity's onRequestPermissionsResult).
     */
    public static boolean checkPermission(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, REQUEST_CODE_PERMISSION);
        }
        return false;
    }
}
