package com.zennerel.app.Zither;

import android.content.Context;
import android.content.Intent;

import com.belsalor.sdk.MusicEstimateEngine;
import com.belsalor.sdk.MusicRecognizeSDK;
import com.jalritec.ychmusic.activity2.record.PFRecordDisplayActivity;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A recording as the stave recorder (PFRecordStaveActivity) leaves it: its WAV and its MusicXML
 * score in the app's files folder, and the intent it opens PFRecordDisplayActivity with.
 */
public class Recordings {

    /** Records a tone of the given seconds; answers the recorder's intent for the display screen. */
    public static Intent record(Context context, int seconds) throws Exception {
        String files = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                .applicationInfo.dataDir + "/files/";
        new File(files).mkdirs();
        String recordPath = files + "MyRecordFile";
        Files.write(new File(recordPath + ".wav").toPath(), Works.tone(440, seconds));
        MusicRecognizeSDK.sharedInstance().createScore(90, MusicEstimateEngine.kTagMusicMeter44, 0);
        MusicRecognizeSDK.sharedInstance().addNote(69, 1024 * seconds);
        if (MusicRecognizeSDK.sharedInstance().saveScore(files + "MyRecognizeXML") != 0) {
            throw new IllegalStateException("the score was not saved");
        }
        // the device's decoder knows the WAV's length
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recordPath + ".wav"),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        Intent intent = new Intent(context, PFRecordDisplayActivity.class);
        intent.putExtra("record_path", recordPath);
        intent.putExtra("xml_path", files + "MyRecognizeXML");
        intent.putExtra("duration", (long) seconds);
        intent.putExtra("rhythm_type", MusicEstimateEngine.kTagMusicMeter44);
        intent.putExtra("topicId", 0);
        intent.putExtra("topicName", (String) null);
        return intent;
    }
}
