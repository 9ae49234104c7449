/*
 * Splash screen that copies a bundled sound-font asset into internal storage, then opens
 * MainActivity. In onStart it records the start time and, after 300 ms, passes its handler to
 * MusicApplication's init. When that handler gets any message it starts MainActivity, but no
 * earlier than 500 ms after onStart. It then finishes with a shrink-fade animation.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PFLoadingActivity extends Activity {
	public String MainActivityAction = "com.jalritec.action.activity.ACTION_MAIN_ACTIVITY";
	private long mStartTime;
	private static final int SHOW_TIME_MIN = 500;
	/**
	 * Any message triggers the switch. For example, a message at 200 ms waits 300 ms more, while
	 * one at 700 ms posts at once.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			long time = System.currentTimeMillis() - mStartTime;
			if (time < SHOW_TIME_MIN) {
				mHandler.postDelayed(goToMainActivity, SHOW_TIME_MIN - time);
			} else {
				// 直接跳转
				mHandler.post(goToMainActivity);
			}
		}
	};

	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold,
				R.anim.abc_shrink_fade_out_from_bottom);
	}

	Runnable goToMainActivity = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(PFLoadingActivity.this,
					MainActivity.class);
			startActivity(intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_pfloading);
		super.onCreate(savedInstanceState);

		// 复制asset的默认音色库到android 内部存储区域里
		String abasepath = PFLoadingActivity.this.getFilesDir().getPath();
		String toPath = abasepath + "/";
		// Runs on the main thread on every creation. FileOutputStream truncates, so an existing
		// copy is overwritten. A failure is only printed.
		copyAsset(getAssets(), "merlin_gold_plus.sf2", toPath + "merlin_gold.sf2");
	}

	/**
	 * Returns true on success and false on any exception. The finally block closes both streams
	 * again, so they are released even when a step fails part way.
	 */
	private static boolean copyAsset(AssetManager assetManager,
			String fromAssetPath, String toPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(fromAssetPath);
			new File(toPath).createNewFile();
			out = new FileOutputStream(toPath);
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void copyFile(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		// Copies in 1 KB chunks until read returns -1 at end of stream.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mStartTime = System.currentTimeMillis();
		
		// The handler passed here is the one whose handleMessage moves on to MainActivity.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				MusicApplication.shareInstance().init(mHandler, PFLoadingActivity.this);
			}
		}, 300);
	}
}
