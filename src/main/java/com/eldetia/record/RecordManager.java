/*
 * Records microphone audio as 16-bit stereo PCM at 44100 Hz into a .raw file, wraps it as a .wav,
 * plays the .wav back and reports events to native game code. The last constructed instance is
 * shared through getInstance. A recording needs prepareRecord, then startRecord, then stopRecord:
 * startRecord launches a thread that writes buffers while isRecord is true, then copies the raw
 * bytes behind a 44-byte WAV header. recordLock keeps stopRecord from releasing the recorder in
 * the middle of a read. The file paths are static, so playback and clearRecordFile use the paths
 * from the latest startRecord.
 */
package com.eldetia.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.eldetia.jni.NativeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;

public class RecordManager implements MediaPlayer.OnCompletionListener {

	private static final String TAG = "RecordManager";

	/**
	 * These settings feed getMinBufferSize, the AudioRecord and the WAV header; copyWaveFile
	 * writes 2 channels and a block align of 4, which matches only stereo 16-bit, so change them
	 * together.
	 */
	private static int sampleRateInHz = 44100;
	private static int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	private AudioRecord audioRecord;

	private Cocos2dxActivity mActivity;

	/**
	 * Set by pauseRecord and resumeRecord and reset by startRecord; while true the writer drops
	 * what it reads.
	 */
	private static boolean paused = false;

	/**
	 * Set by creatAudioRecord and also sizes the buffers in writeDateTOFile and copyWaveFile, so
	 * prepareRecord must run before startRecord.
	 */
	private int bufferSizeInBytes = 0;

	private static String AudioName = "";
	/**
	 * Paths set by startRecord and read by the writer thread, playback and clearRecordFile.
	 */
	private static String NewAudioName = "";

	/**
	 * volatile so the writer thread sees stopRecord's false and leaves its loop.
	 */
	private volatile boolean isRecord = false;
	private final Object recordLock = new Object();
	private int audioSource = MediaRecorder.AudioSource.MIC;

	private static RecordManager instance = null;

	public RecordManager(Cocos2dxActivity activity) {
		this.mActivity = activity;
		// Each construction replaces the instance that getInstance returns.
		instance = this;
	}

	public static RecordManager getInstance() {
		return instance;
	}

	/**
	 * Capture runs first and WAV wrapping only after it ends, so the .wav appears only once
	 * recording stops.
	 */
	class AudioRecordThread implements Runnable {
		public void run() {
			writeDateTOFile();
			copyWaveFile(AudioName, NewAudioName);
		}
	}

	/**
	 * Any earlier recorder is released before a new one is made at the minimum buffer size for the
	 * fixed format.
	 */
	private void creatAudioRecord() {
		// 获取音频采集采样率相关参数
		bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
				channelConfig, audioFormat);
		// 创建AudioRecorder对象
		if (audioRecord != null)
			audioRecord.release();
		audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig,
				audioFormat, bufferSizeInBytes);

	}

	public void prepareRecord() {
		creatAudioRecord();
	}

	/**
	 * audioRecord must exist, so prepareRecord comes first; for fullPath "/x/rec" the data goes to
	 * "/x/rec.raw" and then "/x/rec.wav".
	 */
	public void startRecord(String fullPath) {
		AudioName = fullPath + ".raw";
		NewAudioName = fullPath + ".wav";
        Log.i("Record", "AudioName = " + AudioName);
        Log.i("Record", "NewAudioName = " + NewAudioName);

		File file = new File(AudioName);
		if (file.exists())
			;
		audioRecord.startRecording();

		isRecord = true;
		paused = false;
		// Removes a raw file left from an earlier take before the new writer thread opens it.
		file.delete();
		new Thread(new AudioRecordThread()).start();
	}

	public void pauseRecord() {
		// The writer keeps reading the microphone but leaves out what it hears until resumeRecord.
		paused = true;
	}

	public void resumeRecord() {
		paused = false;
	}

	/**
	 * Clearing isRecord first ends the writer loop; the lock waits out a read in progress, and
	 * afterwards audioRecord is null, so prepareRecord is needed before the next startRecord.
	 */
	public void stopRecord() {
		isRecord = false;
		synchronized (recordLock) {
			if (audioRecord != null) {
				System.out.println("stopRecord");
				audioRecord.stop();
				audioRecord.release();// 释放资源
				audioRecord = null;
			}
		}
	}

	/**
	 * MediaPlayer times are in milliseconds; both getters return 0 when no player is loaded.
	 */
	public int getCurTime() {
		int curTime = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
		Log.i(" get curTime time = ", " " + curTime);
		return curTime;
	}

	public int getTotalTime() {
		return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
	}

	/**
	 * Null when nothing is loaded; playRecord, stopPlayRecord and the IOException path keep that
	 * true.
	 */
	private MediaPlayer mediaPlayer;

	/** Plays the last recording (the .wav) from its start; onCompletion tells the game its end. */
	public void playRecord() {
		// Stopping the previous player first keeps only one player alive.
		stopPlayRecord();
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(NewAudioName);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void pausePlayRecord() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	public void resumePlayRecord() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	public void stopPlayRecord() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Runs on the player's callback thread and calls native code directly, without posting to the
	 * GL thread; the listener is cleared first.
	 */
	public void onCompletion(MediaPlayer mediaPlayer) {
		mediaPlayer.setOnCompletionListener(null);
        NativeHelper.getInstance().onPlayEnd();
	}

	/**
	 * Deletes both files named by the latest startRecord.
	 */
	public void clearRecordFile() {
		File file = new File(AudioName);
		file.delete();

		File file1 = new File(NewAudioName);
		file1.delete();
	}

    /**
     * The native pause notice is posted only while recording; the 100 ms sleep then blocks the
     * calling thread.
     */
    public void onPause() {
        if (isRecord) {
	        mActivity.runOnGLThread(new Runnable() {
		        @Override public void run() {
                    NativeHelper.getInstance().onRecordPause();
		        }
	        });
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

	/**
	 * Runs on the writer thread; if the raw file cannot be opened it returns without writing
	 * anything.
	 */
	private void writeDateTOFile() {

		byte[] audiodata = new byte[bufferSizeInBytes];
		FileOutputStream fos = null;
		try {
			File file = new File(AudioName);
			if (file.exists()) {
				file.delete();
			}
			fos = new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (fos == null)
			return;
		// Each pass reads one buffer. Reads that return an error or no data, and those made
		// while paused, are not written.
		while (isRecord) {
			int readsize;
			synchronized (recordLock) {
				// stopRecord may already have released and nulled the recorder, so the loop ends
				// here instead of reading it.
				if (audioRecord == null)
					break;
				// read returns a byte count or a negative error code; both cases are handled
				// below.
				readsize = audioRecord.read(audiodata, 0,
						bufferSizeInBytes);
			}
			if (readsize > 0 && !paused) {
				try {
					fos.write(audiodata, 0, readsize);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Produces the WAV by writing a header sized from the finished raw file, then copying the raw
	 * bytes unchanged.
	 */
	private void copyWaveFile(String inFilename, String outFilename) {
		FileInputStream in = null;
		FileOutputStream out = null;
		long totalAudioLen = 0;
		long totalDataLen = totalAudioLen + 36;
		long longSampleRate = sampleRateInHz;
		int channels = 2;
		// 16 bits × 44100 × 2 channels / 8 = 176400 bytes per second.
		long byteRate = RECORDER_BPP * sampleRateInHz * channels / 8;
		byte[] data = new byte[bufferSizeInBytes];
		try {
			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename);
			totalAudioLen = in.getChannel().size();
			// 由于不包括RIFF和WAV
			totalDataLen = totalAudioLen + 36;

			WriteWaveFileHeader(out, totalAudioLen, totalDataLen,
					longSampleRate, channels, byteRate);

			int count;
			while ((count = in.read(data)) != -1) {
				out.write(data, 0, count);
			}

			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private final static int RECORDER_BPP = 16;

	/**
	 * Fills a 44-byte header with each multi-byte field little-endian, low byte first; 44100
	 * (0xAC44) is stored as 0x44, 0xAC, 0, 0.
	 */
	private void WriteWaveFileHeader(FileOutputStream out, long totalAudioLen,
			long totalDataLen, long longSampleRate, int channels, long byteRate)
			throws IOException {

		byte[] header = new byte[44];
		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (totalDataLen & 0xff);// 数据大小
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		header[8] = 'W';// WAVE
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		// FMT Chunk
		header[12] = 'f'; // 'fmt '
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';// 过渡字节
		// 数据大小
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		// 编码方式 1为PCM编码格式
		header[20] = 1; // format = 1
		header[21] = 0;
		header[22] = (byte) channels;
		header[23] = 0;
		// 采样率，每个通道的播放速度
		header[24] = (byte) (longSampleRate & 0xff);
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		// 音频数据传送速率,采样率*通道数*采样深度/8
		header[28] = (byte) (byteRate & 0xff);
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		// 确定系统一次要处理多少个这样字节的数据，确定缓冲区，通道数*采样位数/8
		header[32] = (byte) (4); // block align
		header[33] = 0;
		// 每个样本的数据位数
		header[34] = (byte) (RECORDER_BPP);
		header[35] = 0;
		// Data chunk
		header[36] = 'd';// data
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		// Only 4 bytes hold the size, so lengths at or above 4 GiB keep just their low 32 bits.
		header[40] = (byte) (totalAudioLen & 0xff);
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);

		out.write(header, 0, 44);
	}

}
