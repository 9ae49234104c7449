package com.almefen.demo.tools;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;

import com.jalritec.common.PFDateFormat;
import com.jalritec.ychmusic.MusicApplication;
import com.yuntongxun.ecsdk.ECDevice;

import java.io.File;
import java.io.IOException;

public class CCPUtil {

    /**
     * 退出云通讯: the IM/VoIP SDK is shut down; the next login initialises it again.
     */
    public static void exitCCPDemo() {
        ECDevice.unInitial();
    }

    /**
     * 播放提示音: plays a sound file from the app's assets once (e.g. "voice_message_sent.mp3").
     *
     * @throws IOException when the file is not in the assets or cannot be played
     */
    public static void playNotifycationMusic(Context context, String voicePath) throws IOException {
        AssetFileDescriptor fd = context.getAssets().openFd(voicePath);
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.prepare();
            player.start();
        } catch (IOException e) {
            player.release();
            throw e;
        } catch (RuntimeException e) {
            player.release();
            throw new IOException("cannot play " + voicePath, e);
        } finally {
            fd.close();
        }
    }

    /** 新视频文件: a new, not yet written .mp4 file in the app's video folder. */
    public static File TackVideoFilePath() {
        return newMediaFile(Environment.DIRECTORY_MOVIES, "video", "VID_", ".mp4");
    }

    /** 新照片文件: a new, not yet written .jpg file in the app's picture folder (camera output). */
    public static File TackPicFilePath() {
        return newMediaFile(Environment.DIRECTORY_PICTURES, "image", "IMG_", ".jpg");
    }

    private static File newMediaFile(String externalType, String internalFolder, String prefix, String suffix) {
        Context context = MusicApplication.shareInstance();
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalFilesDir(externalType);
        }
        if (dir == null) {
            dir = new File(context.getFilesDir(), internalFolder);
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, prefix + System.currentTimeMillis() + suffix);
    }

    /** Now as "yyyy-MM-dd HH:mm:ss", the form the IM database files messages under. */
    public static String getDateCreate() {
        return PFDateFormat.getDateCreate();
    }
}
