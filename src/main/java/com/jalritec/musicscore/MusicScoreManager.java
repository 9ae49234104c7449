/*
 * Exposes native note-recording functions through a single instance created eagerly in a static
 * initializer. The native library holding these methods must already be loaded, or each call
 * throws UnsatisfiedLinkError.
 */
package com.jalritec.musicscore;

/**
 * 此类负责与五线谱有关的核心代码的接口
 */
public class MusicScoreManager {

    private static MusicScoreManager _sharedInstance;

    static{
        // Created when the class loads, so getInstance never returns null.
        _sharedInstance = new MusicScoreManager();
    }

    public static MusicScoreManager getInstance() {
        return _sharedInstance;
    }

    /**
     * @return 返回Record的唯一标志
     */
    public native int saveNotesTo(String fileName, int noBook);
    public native void recordNote(float t, float freq, int midi_key);

    /**
     * @param id 语音识别返回的id
     */
    public native void resetRecord(int id);

}
