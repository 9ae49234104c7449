/*
 * Records two notes in the MusicScoreManager singleton, saves them as MusicXML through the native
 * save and reads the file back to check the notes, their pitches and the work number. It then
 * checks that a path that cannot be written makes saveNotesTo return -1.
 */
package com.jalritec.musicscore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MusicScoreManagerTest {

    @Test
    public void savesRecordedNotesAsMusicXml() throws Exception {
        // BaseActivity loads libsavexml when its class is initialised, as the app does
        Class.forName("com.jalritec.ychmusic.BaseActivity");
        MusicScoreManager manager = MusicScoreManager.getInstance();
        manager.resetRecord(7);
        // MIDI 69 at 440 Hz is A4, and 70 at 466.16 Hz is A sharp in the same octave, written as
        // step A with alter 1.
        manager.recordNote(0f, 440f, 69);
        manager.recordNote(0.5f, 466.16f, 70);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "record.xml");

        assertEquals(0, manager.saveNotesTo(file.getAbsolutePath(), 3));

        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<score-partwise"));
        // Splitting on "<note>" gives one more piece than there are notes, so this requires
        // exactly two.
        assertEquals(2, xml.split("<note>").length - 1);
        assertTrue(xml.contains("<step>A</step>\n          <octave>4</octave>"));
        assertTrue(xml.contains("<step>A</step>\n          <alter>1</alter>\n          <octave>4</octave>"));
        assertTrue(xml.contains("<duration>2</duration>"));
        assertTrue(xml.contains("<work-number>3</work-number>"));

        manager.resetRecord(8);
        // The path runs through record.xml, a regular file, so its parent directory cannot be
        // created and the save fails.
        assertEquals(-1, manager.saveNotesTo(new File(file, "missing/dir.xml").getAbsolutePath(), 3));
    }
}
