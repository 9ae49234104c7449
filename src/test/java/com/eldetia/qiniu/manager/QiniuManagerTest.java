/*
 * Uploads a small file through JniHelper.uploadFile and checks which game callback answers. setUp
 * starts the game and writes the same bytes into its files directory before each test. Success is
 * proven by the backend's stored attachment matching those bytes. Failure is proven by
 * onUploadFailed arriving with no onUploadSuccess.
 */
package com.eldetia.qiniu.manager;

import com.eldetia.jni.JniHelper;
import com.jalritec.qiniu.Conf;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Game;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The game uploads a file through JniHelper.uploadFile (QiniuManager, IO) to the upload server. */
@RunWith(RobolectricTestRunner.class)
public class QiniuManagerTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    private Game game;
    private File file;
    private final byte[] bytes = "the game's picture".getBytes();

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        game = Game.start(false);
        file = new File(game.screen.getFilesDir(), "photo.png");
        Files.write(file.toPath(), bytes);
    }

    @Test
    public void uploadReachesServerAndOnUploadSuccess() throws Exception {
        JniHelper.uploadFile(file.getPath(), Conf.getImgToken(), "game/photo.png", "image/png");
        // The first callback argument is the server's JSON answer, whose id is the key for
        // fetching the stored attachment.
        JSONObject answer = new JSONObject((String) game.await("onUploadSuccess")[0]);
        assertEquals("image/png", answer.getString("mimeType"));
        assertArrayEquals(bytes, AppHost.backend().attachment(answer.getInt("id")));
    }

    @Test
    public void refusedTokenGivesOnUploadFailed() throws Exception {
        String[] token = Conf.getImgToken().split(":");
        // The token keeps its three colon-separated parts, but its middle part is replaced so the
        // server refuses it.
        JniHelper.uploadFile(file.getPath(), token[0] + ":forged:" + token[2], "game/photo.png", "image/png");
        game.await("onUploadFailed");
        assertNull(game.called("onUploadSuccess"));
    }
}
