/*
 * Provides static helpers for microphone recording to a file and for playing that file back. It
 * also offers account queries and screen navigation, handed to AccountInfoManager and
 * MusicPlatformManager with AppActivity's context. Recording and playback share static state:
 * startRec sets myRecAudioFile, which playSong reads. So playSong needs a recording to have been
 * started first. A single recorder and a single player are kept and released across calls.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.MusicPlatformManager;

import java.io.File;
import java.io.IOException;

public class ZitherJniHelper {
	static MediaPlayer mp;
	static File myRecAudioFile;
	
	/**
	 * Set to 1 only when startRec finds external storage not mounted; nothing in this class resets
	 * it.
	 */
	static int SleepSec;
	/**
	 * True only after a recorder has started and until stopRec or the next startRec, so stop() is
	 * called only on a started recorder.
	 */
	static boolean isStartRec = false;
	static MediaRecorder mediaRecorder = null;
	/**
	 * Wall-clock time in milliseconds at which the latest recording began setup.
	 */
	static long startRecTime;

	/**
	 * Records from the mic into the given path. It does so only when external storage is mounted;
	 * otherwise SleepSec is set to 1 and no recording is started.
	 */
	static void startRec(String str) {
		
		Log.i("tag", "****startRec");
		// An earlier recorder is released without stop() before a new one replaces it.
		if (mediaRecorder != null) {
			mediaRecorder.release();
			isStartRec = false;
		}
		mediaRecorder = new MediaRecorder();

		try {

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				startRecTime = System.currentTimeMillis();
				myRecAudioFile = new File(str);
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mediaRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				mediaRecorder.setOutputFile(myRecAudioFile.getAbsolutePath());
				// prepare must come after every setter and before start. Any failure is only
				// printed, leaving isStartRec false and the unstarted recorder held until stopRec
				// or the next startRec.
				mediaRecorder.prepare();
				mediaRecorder.start();
				isStartRec = true;
				Log.i("EX07_12SMSreceiver", "startRec");
			} else {
				SleepSec = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void stopRec()
	{
		if(mediaRecorder != null)
		{
		// Stop only a recorder that started; release and null run either way so the next startRec
		// begins fresh.
		if (isStartRec)
			mediaRecorder.stop();
		mediaRecorder.release();
		mediaRecorder = null;
		isStartRec = false;
		}
	}
	
	static void playSong() throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {

		// The player is built once and reused. A newer recording still plays the old file until
		// stopSong clears mp. With no prior startRec, myRecAudioFile is null and this throws.
		if (mp == null) {
			mp = new MediaPlayer();
			mp.setDataSource(myRecAudioFile.getAbsolutePath());
			mp.prepare();
		}
		mp.start();
	}

	static void pauseSong() {
		if (mp != null) {
			mp.pause();
		}

	}

	static void stopSong() {
		if (mp != null) {
			// Releasing and clearing mp makes the next playSong rebuild the player from the
			// current myRecAudioFile.
			mp.stop();
			mp.release();
			mp = null;
		}
	}

	public static Object gotoActivity() {
    	
        // Uses AppActivity's context to launch UserInfoActivity; the returned null carries no
        // value.
        Intent in = new Intent(AppActivity.getContext(), UserInfoActivity.class);
        AppActivity.getContext().startActivity(in);
	    
        return null;
    }
	
	public static String getUserToken() {
    	String tokenStr = AccountInfoManager.sharedManager().loginUserToken();
		// Logs only whether a token exists, never its text.
		Log.i("JNIHelper","tokenStr = " + (tokenStr != null ? "<redacted>" : "null"));
		return tokenStr;
    }
	
	public static int getUserId() {
		int userId = AccountInfoManager.sharedManager().loginUserId();
        return userId;
    }
	
	public static void reloadProperty() {
		Log.i("reloadProperty","test");
		AccountInfoManager.sharedManager().reloadUserProperty();;
    }
	
	public static int getPropertyCoin() {
		Log.i("getPropertyCoin","test");
		int coinNum = AccountInfoManager.sharedManager().userPropertyCoin();
        return coinNum;
    }
	
	public static void setPropertyCoin(int coin) {
		Log.i("setPropertyCoin","test");
		AccountInfoManager.sharedManager().saveUserPropertyCoin(coin);
    }
	
	public static int getSuperVip() {
		Log.i("getSuperVip","test");
		int superVipInt = AccountInfoManager.sharedManager().userPropertySuperVip();
        return superVipInt;
    }
	
	public static int getVipExpire() {
		Log.i("getVipExpire","test");
		// The stored expiry is cast to int, so a value outside the int range would wrap.
		int expire = (int) AccountInfoManager.sharedManager().userPropertyVipExpire();
        return expire;
    }
	
	public static boolean getIsInReview() {
        // Always reports not in review.
        return false;
    }
	
	public static void transToHomePage() {
		Log.i("transToHomePage","test");
		MusicPlatformManager.openHome(AppActivity.getContext());
    }
	
	public static void transToMusicPage() {
		Log.i("transToMusicPage","test");
		MusicPlatformManager.openMusicFragment(AppActivity.getContext());
    }
	
	public static boolean transToLoginPage() {
		Log.i("transToLoginPage","test");
		// A user id of zero or below counts as logged out; only then is the login screen opened
		// and its result returned.
		int userId = getUserId();
		// Already logged in: no login page needed
		if(userId > 0){
			return false;
		}else{
			return MusicPlatformManager.openLoginActivity(AppActivity.getContext());
		}
    }
	
	public static void transToPurchasePage() {
		Log.i("transToPurchasePage","test");
		MusicPlatformManager.openCoinActivity(AppActivity.getContext());
    }
	
	public static void transToPersonalCenter(int userId) {
		Log.i("transToPersonalCenter","test");
		MusicPlatformManager.openPersonalInfoActivity(AppActivity.getContext(), userId);
    }
	
}
