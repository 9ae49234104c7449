package com.eldetia.qiniu.io;

import com.eldetia.qiniu.auth.CallRet;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Puts a file into the bucket the upload token names (Qiniu's form upload, through the Qiniu SDK
 * the app ships); the answer, the progress and a failure go to the CallRet.
 */
public class IO {

	private static UploadManager uploadManager;

	private static synchronized UploadManager uploadManager() {
		if (uploadManager == null) {
			uploadManager = new UploadManager();
		}
		return uploadManager;
	}

	/** key null: the server names the file by its content. */
	public static void putFile(String uptoken, String key, File file, PutExtra extra, final CallRet ret) {
		UploadOptions options = new UploadOptions(extra.params, extra.mimeType,
				extra.checkCrc != PutExtra.UNUSE_CRC32, new UpProgressHandler() {
					@Override
					public void progress(String key, double percent) {
						ret.onProcess((long) (percent * 100), 100);
					}
				}, null);
		uploadManager().put(file, key, uptoken, new UpCompletionHandler() {
			@Override
			public void complete(String key, ResponseInfo info, JSONObject response) {
				if (info.isOK() && response != null) {
					try {
						ret.onSuccess(response.toString().getBytes("UTF-8"));
					} catch (java.io.UnsupportedEncodingException e) {
						ret.onFailure(e);
					}
				} else {
					ret.onFailure(new IOException(info.statusCode + " " + info.error));
				}
			}
		}, options);
	}
}
