/*
 * Uploads a local file with an upload token and reports the outcome to native game code.
 * initInstance must run first, because both callbacks post through the stored activity to its GL
 * thread before calling NativeHelper. A missing file is only logged, and neither callback then
 * fires.
 */
package com.eldetia.qiniu.manager;

import android.util.Log;

import com.eldetia.jni.NativeHelper;
import com.eldetia.qiniu.auth.JSONObjectRet;
import com.eldetia.qiniu.io.IO;
import com.eldetia.qiniu.io.PutExtra;

import java.io.File;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;

public class QiniuManager {
    private static final String TAG = "QINIU";

	private static AppActivity mActivity = null;

	/**
	 * Must be called before any upload completes; the callbacks read mActivity.
	 */
	public static void initInstance(AppActivity activity) {
		mActivity = activity;
	}

	public static void uploadFile(String filePath, String upToken, String key, String mimeType) {
        Log.i(TAG, "filePath = " + filePath);
        Log.i(TAG, "key = " + key);
        Log.i(TAG, "mimeType = " + mimeType);

        final File file = new File(filePath);
        if (file.exists()) {
            Log.i(TAG, "file exists");
            PutExtra putExtra = new PutExtra();
            putExtra.mimeType = mimeType;

            IO.putFile(upToken, null, file, putExtra, new JSONObjectRet() {
                public void onFailure(Exception ex) {
                    Log.i(TAG, "onFailure -> " + ex.toString());
					// The result arrives off the GL thread, so the native call is posted to run
					// there.
					mActivity.runOnGLThread(new Runnable() {@Override public void run() {
						NativeHelper.getInstance().onUploadFailed();
					}});

                }

                // resp is final so the posted Runnable can read it after this method returns.
                public void onSuccess(final JSONObject resp) {
                    Log.i(TAG, "onSuccess -> " + resp);
					mActivity.runOnGLThread(new Runnable() {@Override public void run() {
						NativeHelper.getInstance().onUploadSuccess(resp.toString());
					}});

                }
            });
        } else {
            // No native callback is sent for this case, so native code hears nothing.
            Log.i(TAG, "file not exists");
        }
	}
}
