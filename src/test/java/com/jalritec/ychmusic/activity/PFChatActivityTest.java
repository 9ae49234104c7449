/*
 * Exercises one-to-one chat between two fresh users over the IM SDK, with the test backend
 * relaying messages. setUp registers B, logs A in and waits until MainActivity has A online;
 * chatWith builds a chat intent as a profile would, relayed reads what the backend holds for an
 * account, and rowWith finds a shown list row by its text. The tests cover text and picture
 * delivery seen later by B on the same device, a send that finishes after its chat closed, a blank
 * message, and a voice message's stored and shown length. Each switch to B logs out of IM, clears
 * the manager, saves B's login, then pauses and resumes MainActivity.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.almefen.demo.group.model.IMChatMessageDetail;
import com.almefen.demo.sqlite.CCPSqliteManager;
import com.almefen.demo.ui.CCPHelper;
import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFChatActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    private JsonObject userA;
    private JsonObject userB;
    /**
     * Kept as a controller so tests can pause and resume MainActivity, which signs the currently
     * logged-in user in to IM.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        // B is only registered; A logs in last, so A is the app's user when MainActivity starts.
        userB = Accounts.register(Accounts.newPhone(), "secret1");
        userA = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        // the app starts with A logged in: MainActivity signs A's IM account in
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Both the backend's online flag for A and the SDK's initialised state must hold before
        // any test sends.
        awaitOnline(voip(userA));
    }

    private static String voip(JsonObject login) {
        // The IM account id comes from the voip_account field of the answer's IM object, in both
        // login and register answers.
        return login.getAsJsonObject("userRonglian").get("voip_account").getAsString();
    }

    private static void awaitOnline(final String account) throws Exception {
        AppHost.await(account + " signed in to IM", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.backend().imOnline(account) && ECDevice.isInitialized();
            }
        });
    }

    /** The chat with B, opened as B's profile opens it (PersonalInfoPresenter.startChat). */
    private PFChatActivity openChatWithB() {
        return chatWithB().setup().get();
    }

    private ActivityController<PFChatActivity> chatWithB() {
        return chatWith(userB);
    }

    private ActivityController<PFChatActivity> chatWith(JsonObject login) {
        JsonObject b = login.getAsJsonObject("user");
        Intent intent = new Intent(main.get(), PFChatActivity.class);
        // The chat is keyed by the peer's IM account, passed as groupId.
        intent.putExtra("groupId", voip(login));
        // sortUserData packs the peer's id, portrait, nickname and IM account into the userdata
        // extra.
        intent.putExtra("userdata", PFChatActivity.sortUserData(b.get("id").getAsInt(),
                b.get("portrait").getAsString(), b.get("nickname").getAsString(), voip(login)));
        intent.putExtra("activityId", PersonalInfoActivity.class.getName());
        return Robolectric.buildActivity(PFChatActivity.class, intent);
    }

    private static JsonArray relayed(String account) {
        return AppHost.backend().imMessages(account);
    }

    /** The row of a list that shows text, or null. */
    private static View rowWith(ListView list, String text) {
        // Idling first lets pending list updates be laid out. Only rows currently laid out are
        // searched, and a matching view must be shown, so hidden text does not count; the row, not
        // the matching view, is returned.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = AppHost.withText(list.getChildAt(i), text);
            if (found != null && found.isShown()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void aTextAndAPictureReachTheOtherUsersChatList() throws Exception {
        final PFChatActivity chat = openChatWithB();
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("Hello Anna，明天见");
        chat.findViewById(R.id.btn_send).performClick();
        AppHost.await("the text relayed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return relayed(voip(userB)).size() == 1;
            }
        });
        JsonObject text = relayed(voip(userB)).get(0).getAsJsonObject();
        assertEquals("Hello Anna，明天见", text.get("text").getAsString());
        // The sender recorded by the relay must be A's IM account.
        assertEquals(voip(userA), text.get("from").getAsString());

        // more -> 图片: the picker answers with a picture
        chat.findViewById(R.id.btn_more).performClick();
        chat.findViewById(R.id.btn_take_picture).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(PhotoWallActivity.class.getName(), picker.intent.getComponent().getClassName());
        // A real 64×48 JPEG with one coloured pixel, so the app has a decodable picture to upload.
        File file = new File(chat.getCacheDir(), "photo.jpg");
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xCC3300);
        ImageIO.write(image, "jpg", file);
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(file.getPath());
        // The result mimics the picker: code 100 and the chosen file paths under "paths".
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("code", 100).putStringArrayListExtra("paths", paths));
        AppHost.await("the picture relayed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return relayed(voip(userB)).size() == 2;
            }
        });
        JsonObject picture = relayed(voip(userB)).get(1).getAsJsonObject();
        // A picture goes as a message whose text is JSON; img_info.id is the attachment's id on
        // the backend.
        JSONObject info = new JSONObject(picture.get("text").getAsString()).getJSONObject("img_info");
        byte[] uploaded = AppHost.backend().attachment(info.getInt("id"));
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the stored attachment begins as the
        // written JPEG does.
        assertEquals((byte) 0xFF, uploaded[0]);
        assertEquals((byte) 0xD8, uploaded[1]);
        // The picture message's userData marks it with msg_type 2.
        assertEquals(2, new JsonParser().parse(picture.get("userData").getAsString()).getAsJsonObject().get("msg_type").getAsInt());

        // A logs out as the settings do, B logs in on the same phone
        ECDevice.logout(null);
        ECDevice.unInitial();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        // userB is a Gson object; it goes through its JSON text to the org.json form that
        // saveAccountInfoWithLogin takes.
        AccountInfoManager.sharedManager().saveAccountInfoWithLogin(new JSONObject(userB.toString()));
        // Pause and resume make MainActivity sign in whoever is logged in now, here B.
        main.pause().resume();
        awaitOnline(voip(userB));

        // The messages tab is found by its label text in the tab bar.
        AppHost.withText(main.get().findViewById(R.id.main_tab_bar), "消息").performClick();
        ShadowLooper.idleMainLooper();
        final ListView conversations = (ListView) main.get().findViewById(R.id.chatlist_listview);
        final String nicknameA = userA.getAsJsonObject("user").get("nickname").getAsString();
        // A's row counts as listed only once it also shows the picture placeholder, the preview of
        // the last message A sent.
        AppHost.await("A's chat listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = rowWith(conversations, nicknameA);
                return row != null && AppHost.withText(row, "[图片]") != null;
            }
        });
        View row = rowWith(conversations, nicknameA);
        // Both the text and the picture are unread for B.
        assertEquals("2", ((TextView) row.findViewById(R.id.im_unread_count)).getText().toString());
        // The adapter position is looked up from the row, since A's chat need not be the first in
        // the list.
        conversations.performItemClick(row, conversations.getPositionForView(row), 0);
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PFChatActivity.class.getName(), opened.getComponent().getClassName());
        final PFChatActivity chatB = Robolectric.buildActivity(PFChatActivity.class, opened).setup().get();
        final ListView messages = (ListView) chatB.findViewById(R.id.im_chat_list);
        AppHost.await("both messages shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter may not be set yet when polling starts, hence the null check.
                return messages.getAdapter() != null && messages.getAdapter().getCount() == 2;
            }
        });
        assertNotNull(rowWith(messages, "Hello Anna，明天见"));
        // A's picture shows in its bubble; a tap opens it by its attachment on the server
        View shownPicture = messages.getChildAt(1).findViewById(R.id.chat_img_l);
        assertTrue(shownPicture.isShown());
        // Draining the intents started earlier makes the one read after the tap the one the tap
        // started.
        while (shadowOf(chatB).getNextStartedActivity() != null) {
            // the screens started earlier in the test
        }
        shownPicture.performClick();
        Intent photo = shadowOf(chatB).getNextStartedActivity();
        assertEquals(PhotoDetailsActivity.class.getName(), photo.getComponent().getClassName());
        // The viewer gets the attachment id as its only album entry, so it loads the picture from
        // the backend by that id.
        assertArrayEquals(new String[]{String.valueOf(info.getInt("id"))}, photo.getStringArrayExtra("album"));
    }

    @Test
    public void aSendResultAfterTheChatIsClosedIsTakenQuietly() throws Exception {
        // The controller is kept so the chat can be torn down while its send is still pending.
        ActivityController<PFChatActivity> chat = chatWithB().setup();
        ((EditText) chat.get().findViewById(R.id.et_sendmessage)).setText("明天见");
        chat.get().findViewById(R.id.btn_send).performClick();
        // the user leaves the chat before the relay answers
        chat.pause().stop().destroy();
        // The relay still receives the text after the chat is gone.
        AppHost.await("the text relayed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return relayed(voip(userB)).size() == 1;
            }
        });
        // Ten rounds of 100 ms looper time and 50 ms real sleep give the SDK's send result about
        // half a second to reach the destroyed screen; the test passes if none of this throws.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        PFChatActivity chat = openChatWithB();
        EditText input = (EditText) chat.findViewById(R.id.et_sendmessage);
        input.setText("   ");
        // A whitespace-only message must not reach the relay.
        chat.findViewById(R.id.btn_send).performClick();
        // the next message is the first the relay gets (the SDK sends in order)
        input.setText("在吗");
        chat.findViewById(R.id.btn_send).performClick();
        AppHost.await("the next message relayed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return relayed(voip(userB)).size() > 0;
            }
        });
        // Had the blank been sent it would be the first relayed, so a single message reading "在吗"
        // shows it was dropped.
        assertEquals(1, relayed(voip(userB)).size());
        assertEquals("在吗", relayed(voip(userB)).get(0).getAsJsonObject().get("text").getAsString());
    }

    @Test
    public void aVoiceMessageIsStoredWithItsLengthAtTheOtherUser() throws Exception {
        // A's phone sends B a voice message of 1.5 s: an AMR file of 75 silent 20 ms frames
        File amr = new File(main.get().getCacheDir(), "voice.amr");
        FileOutputStream out = new FileOutputStream(amr);
        out.write("#!AMR\n".getBytes("US-ASCII"));
        // After the "#!AMR\n" header, each frame is the single byte 0x7C, and 75 frames at 20 ms
        // make 1500 ms.
        byte[] frames = new byte[75];
        Arrays.fill(frames, (byte) 0x7C);
        out.write(frames);
        out.close();
        ECMessage message = ECMessage.createECMessage(ECMessage.Type.VOICE);
        message.setTo(voip(userB));
        message.setBody(new ECVoiceMessageBody(amr, 0));
        // The message goes straight through the SDK as A, with no chat screen involved.
        ECDevice.getECChatManager().sendMessage(message, null);
        AppHost.await("the voice relayed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return relayed(voip(userB)).size() == 1;
            }
        });

        // B logs in on the same phone; the app stores A's voice and downloads its file
        ECDevice.logout(null);
        ECDevice.unInitial();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        AccountInfoManager.sharedManager().saveAccountInfoWithLogin(new JSONObject(userB.toString()));
        main.pause().resume();
        // A one-element array lets the anonymous Callable store the message id; it ends up holding
        // the id from the last matching broadcast.
        final String[] voice = new String[1];
        AppHost.await("the voice downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                    if ("com.almefen.demo.INTENT_IM_RECIVE".equals(i.getAction())) {
                        voice[0] = i.getStringExtra(CCPHelper.KEY_MESSAGE_ID);
                    }
                }
                return voice[0] != null;
            }
        });
        // Messages are stored with the peer's account as session id, so B's chat with A is found
        // by A's account; the duration check below allows 20 ms, one frame either way.
        ArrayList<IMChatMessageDetail> stored = CCPSqliteManager.getInstance().queryIMMessagesBySessionId(voip(userA), null);
        assertEquals(1, stored.size());
        assertEquals(voice[0], stored.get(0).getMessageId());
        // the recording's length in ms
        assertEquals(1500, stored.get(0).getDuration(), 20);
        // B's chat with A shows the voice with its length in seconds
        final ListView messages = (ListView) chatWith(userA).setup().get().findViewById(R.id.im_chat_list);
        AppHost.await("the voice shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages.getChildCount() == 1;
            }
        });
        // The 1.5 s voice shows as 2 seconds, followed by two apostrophes.
        assertEquals("2''", ((TextView) messages.getChildAt(0).findViewById(R.id.voice_content_len_l)).getText().toString());
    }
}
