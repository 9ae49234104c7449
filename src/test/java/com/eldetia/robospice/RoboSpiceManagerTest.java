/*
 * Sends one GET through JniHelper.startGetRequest with the logged-in user's id and token. It
 * checks that the answer returns to the game as onRequestSuccess, carrying the class name, method
 * name and request id the call was given, followed by the server's JSON body.
 */
package com.eldetia.robospice;

import com.eldetia.jni.JniHelper;
import com.jalritec.api.PFInterface;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Game;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The game's GET (JniHelper.startGetRequest) as the logged-in user, answered to its class and method. */
@RunWith(RobolectricTestRunner.class)
public class RoboSpiceManagerTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    @Test
    public void getAnswersTheGamesMethodWithTheServersJson() throws Exception {
        int me = Accounts.registerAndLogin(Accounts.newPhone(), "secret1").getAsJsonObject("user").get("id").getAsInt();
        AppHost.backend().setCoin(me, 37);
        Game game = Game.start(false);

        // The id returned here must equal the callback's third argument, which ties the answer to
        // this request.
        int id = JniHelper.startGetRequest(PFInterface.userPropertyUrl(JniHelper.getUserId()), false, 0,
                "ShopScene", "onPropertyLoaded", JniHelper.getUserToken(), "", String.valueOf(JniHelper.getUserId()), 0f, null);

        Object[] answer = game.await("onRequestSuccess");
        assertEquals("ShopScene", answer[0]);
        assertEquals("onPropertyLoaded", answer[1]);
        assertEquals(id, answer[2]);
        // The 37 set on the backend above is read back from the answer's userProperty object.
        assertEquals(37, new JSONObject((String) answer[3]).getJSONObject("userProperty").getInt("coin"));
    }
}
