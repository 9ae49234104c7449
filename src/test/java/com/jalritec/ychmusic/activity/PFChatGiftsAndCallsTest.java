/*
 * Runs the one-to-one chat screen end to end against AppHost's backend. Before each test, B is
 * registered, A is registered and logged in, and MainActivity is started so A's IM account signs
 * in; each test then opens the chat with B. The gift tests set A's coin balance on the backend,
 * tap a row in the dialog the chat shows, and wait until the matching text reaches B's IM inbox.
 * They then compare both server balances, A's locally cached coin count and the intimacy label.
 * The call tests depend on follow relations: mutual follows let a call go out and ring at B, while
 * strangers only get a toast.
 */
package com.jalritec.ychmusic.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.config.AppConstants;
import com.jalritec.ychmusic.R;
import com.yuntongxun.ecsdk.ECDevice;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFChatGiftsAndCallsTest {

    /**
     * Pairs with AppHost.prepare in setUp, so each test starts with prepare and ends with finish.
     */
    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /**
     * Login answer for A, the user driving the app. The helpers below read its user, userRonglian
     * and X-MEET-USER-TOKEN members.
     */
    private JsonObject userA;
    /**
     * B is only registered here, not logged in, so B's side is observed through the backend until
     * aCallFromARingsAtB switches the app over to B.
     */
    private JsonObject userB;
    /**
     * Kept so the call test can pause and resume MainActivity after it swaps the stored account.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // Clears any locally stored account first, so the account MainActivity finds is the login
        // made below.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        // B is registered without logging in; A, registered and logged in next, is the account
        // MainActivity starts with.
        userB = Accounts.register(Accounts.newPhone(), "secret1");
        userA = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        // the app starts with A logged in: MainActivity signs A's IM account in
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The tests send IM messages and calls from A, so setup only returns once A's IM sign-in
        // is confirmed.
        awaitOnline(voip(userA));
    }

    /**
     * IM account id from the login answer's userRonglian object. It serves as the chat's groupId
     * and as the key for the backend's IM inbox and call records.
     */
    private static String voip(JsonObject login) {
        return login.getAsJsonObject("userRonglian").get("voip_account").getAsString();
    }

    /**
     * Numeric user id from the login answer, used in follow bodies and to set or read coins on the
     * backend.
     */
    private static int id(JsonObject login) {
        return login.getAsJsonObject("user").get("id").getAsInt();
    }

    private static String nickname(JsonObject login) {
        return login.getAsJsonObject("user").get("nickname").getAsString();
    }

    /**
     * Reads the balance from the backend's user record, so the server's figure is checked apart
     * from the one AccountInfoManager caches.
     */
    private static int coins(JsonObject login) {
        return AppHost.backend().user(String.valueOf(id(login))).get("coin").getAsInt();
    }

    /**
     * Both conditions must hold at once: the backend sees the account online, and ECDevice reports
     * the IM SDK initialised.
     */
    private static void awaitOnline(final String account) throws Exception {
        AppHost.await(account + " signed in to IM", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.backend().imOnline(account) && ECDevice.isInitialized();
            }
        });
    }

    /** The chat with B, opened as B's profile opens it (PersonalInfoPresenter.startChat), once it knows A's coins and the call permission. */
    private PFChatActivity openChatWithB() throws Exception {
        JsonObject b = userB.getAsJsonObject("user");
        Intent intent = new Intent(main.get(), PFChatActivity.class);
        // The chat is keyed by B's IM account; sortUserData packs B's id, portrait, nickname and
        // IM account into the userdata extra.
        intent.putExtra("groupId", voip(userB));
        intent.putExtra("userdata", PFChatActivity.sortUserData(id(userB), b.get("portrait").getAsString(),
                nickname(userB), voip(userB)));
        // activityId names the screen the chat was opened from, here B's profile.
        intent.putExtra("activityId", PersonalInfoActivity.class.getName());
        final PFChatActivity chat = Robolectric.buildActivity(PFChatActivity.class, intent).setup().get();
        // Returns only once the progress label begins with 亲密度, which means the chat already shows
        // the intimacy value the tests later compare, such as 亲密度 5/100.
        AppHost.await("the call permission", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return favorLabel(chat).startsWith("亲密度");
            }
        });
        return chat;
    }

    /**
     * Text of the chat's intimacy label, e.g. 亲密度 20/100 after A gives B 20 coins.
     */
    private static String favorLabel(PFChatActivity chat) {
        return ((TextView) chat.findViewById(R.id.progress_label)).getText().toString();
    }

    /** The row of the latest dialog's list that shows text. */
    private static void tapDialogRow(ListView list, String text) {
        // Idles the main looper first so the dialog's list has laid out its rows before they are
        // searched.
        ShadowLooper.idleMainLooper();
        // Only rows currently attached as children are searched. The click position adds
        // getFirstVisiblePosition to turn the child index into an adapter position: with first
        // visible position 3, child 2 clicks position 5.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.withText(list.getChildAt(i), text) != null) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        // Fails the test when no visible row contains the text.
        throw new AssertionError("no row " + text);
    }

    /**
     * Succeeds once any message in the account's backend IM inbox has exactly this text; other
     * messages are ignored.
     */
    private static void awaitRelayedToB(final String account, final String text) throws Exception {
        AppHost.await("\"" + text + "\" relayed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (JsonElement m : AppHost.backend().imMessages(account)) {
                    if (text.equals(m.getAsJsonObject().get("text").getAsString())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** A request as that user's own phone makes it (the user's id and token in the app's headers). */
    private static JsonObject post(String path, String json, JsonObject login, String imSession) throws Exception {
        // Opens a plain HttpURLConnection to the backend, so this request goes out independently
        // of the app's own networking.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppHost.backend().baseUrl() + path).openConnection();
        // With a null login no user headers are sent, as in the IM login in aCallFromARingsAtB.
        if (login != null) {
            connection.setRequestProperty("X-MEET-USER-ID", login.getAsJsonObject("user").get("id").getAsString());
            connection.setRequestProperty("X-MEET-USER-TOKEN", login.get("X-MEET-USER-TOKEN").getAsString());
        }
        // setDoOutput makes HttpURLConnection send the body as a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream out = connection.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        // The \\A delimiter makes Scanner return the whole response as one token; an empty body
        // would make next() throw NoSuchElementException.
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return new JsonParser().parse(text).getAsJsonObject();
    }

    /**
     * Sent as who's own phone would send it; errorCode 0 is the success the test requires.
     */
    private static void follow(JsonObject who, JsonObject whom) throws Exception {
        JsonObject answer = post("/api/friendship/follow", new JSONObject().put("userId", id(who))
                .put("toUserId", id(whom)).toString(), who, null);
        assertEquals(0, answer.get("errorCode").getAsInt());
    }

    @Test
    public void aFlowerFromAMovesCoinsToB() throws Exception {
        // A starts with 30 coins, so the rose's cost and B's gain can be read off exactly below.
        AppHost.backend().setCoin(id(userA), 30);
        PFChatActivity chat = openChatWithB();
        // Opening the chat has already copied A's 30 coins into the locally stored account.
        assertEquals(30, AccountInfoManager.sharedManager().userPropertyCoin());

        chat.findViewById(R.id.btn_picture).performClick();
        final ListView flowers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.chatlist_listview);
        // The dialog first shows an adapter built from resources. The wait ends when a different
        // adapter object replaces it, taken as the server's flower list arriving.
        final ListAdapter fromResources = flowers.getAdapter();
        AppHost.await("the server's flowers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flowers.getAdapter() != fromResources;
            }
        });
        tapDialogRow(flowers, "红玫瑰");
        // Waiting until the flower message reaches B's IM inbox makes the balance checks run after
        // the gift has gone through.
        awaitRelayedToB(voip(userB), "送你1朵红玫瑰");

        // Worked out: A goes from 30 to 25 and B from 0 to 5, and the intimacy label moves by the
        // same 5, to 5/100.
        assertEquals(5, coins(userB));
        assertEquals(25, coins(userA));
        // The cached balance in AccountInfoManager must follow the server's.
        assertEquals(25, AccountInfoManager.sharedManager().userPropertyCoin());
        assertEquals("亲密度 5/100", favorLabel(chat));
    }

    @Test
    public void coinsFromAMoveToB() throws Exception {
        AppHost.backend().setCoin(id(userA), 30);
        PFChatActivity chat = openChatWithB();

        chat.findViewById(R.id.btn_dashang).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Before any pick, the dialog shows A's balance of 30.
        assertEquals("我的约豆：30", ((TextView) dialog.findViewById(R.id.coin_balance)).getText().toString());
        tapDialogRow((ListView) dialog.findViewById(R.id.coin_listview), "20约豆");
        awaitRelayedToB(voip(userB), "打赏你20约豆");

        // Giving 20 leaves A 30 - 20 = 10; B gains 20, and intimacy rises by the same amount, to
        // 20/100.
        assertEquals(20, coins(userB));
        assertEquals(10, coins(userA));
        assertEquals(10, AccountInfoManager.sharedManager().userPropertyCoin());
        assertEquals("亲密度 20/100", favorLabel(chat));
    }

    @Test
    public void coinsAUserLacksAreNotSent() throws Exception {
        // With 5 coins the 10-coin row exceeds the balance, so no transfer or message may reach
        // the backend.
        AppHost.backend().setCoin(id(userA), 5);
        PFChatActivity chat = openChatWithB();

        chat.findViewById(R.id.btn_dashang).performClick();
        Dialog coinsDialog = ShadowDialog.getLatestDialog();
        tapDialogRow((ListView) coinsDialog.findViewById(R.id.coin_listview), "10约豆");
        ShadowLooper.idleMainLooper();
        // After idling, the newest dialog must contain the expected shortage message.
        assertNotNull(AppHost.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "你的约豆不足,请充值"));
        // Sleeps, then idles again, to give any transfer time to reach the backend. Balances of 5
        // and 0 and an empty IM inbox for B then show that nothing was sent.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(5, coins(userA));
        assertEquals(0, coins(userB));
        assertEquals(0, AppHost.backend().imMessages(voip(userB)).size());
    }

    @Test
    public void aCallFromARingsAtB() throws Exception {
        // A and B follow each other: they may call
        follow(userA, userB);
        follow(userB, userA);
        PFChatActivity chat = openChatWithB();

        // B's phone is signed in to IM (its app is in the background)
        JsonObject login = post("/im/login", new JSONObject().put("userid", voip(userB))
                .put("appKey", AppConstants.PLATFORM_RONGLIAN_APPID)
                .put("token", AppConstants.PLATFORM_RONGLIAN_APP_TOKEN).toString(), null, null);
        assertEquals(200, login.get("code").getAsInt());

        // With mutual follows, the voice button starts PFCallOutActivity with B's IM account as
        // the VoIPInput extra.
        chat.findViewById(R.id.btn_set_mode_voice).performClick();
        AppHost.awaitStarted(chat, PFCallOutActivity.class);
        Intent callOut = shadowOf(chat).getNextStartedActivity();
        assertEquals(voip(userB), callOut.getStringExtra("VoIPInput"));
        // Robolectric only records started activities, so the test builds PFCallOutActivity from
        // the recorded intent to make the call go out.
        final PFCallOutActivity calling = Robolectric.buildActivity(PFCallOutActivity.class, callOut).setup().get();
        // Requires exactly one call recorded for B and the status text 呼叫中... on the calling
        // screen.
        AppHost.await("B rung", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.backend().imCalls(voip(userB)).size() == 1
                        && "呼叫中...".equals(((TextView) calling.findViewById(R.id.call_status)).getText().toString());
            }
        });
        // The recorded call must come from A, and its first event must be the incoming ring
        // addressed to B.
        JsonObject call = AppHost.backend().imCalls(voip(userB)).get(0).getAsJsonObject();
        assertEquals(voip(userA), call.get("from").getAsString());
        JsonObject incoming = call.getAsJsonArray("events").get(0).getAsJsonObject();
        assertEquals("incoming", incoming.get("event").getAsString());
        assertEquals(voip(userB), incoming.get("to").getAsString());

        // B's phone: this app with B logged in (A's phone signs off as it goes, which ends the call after
        // the ring). B's app takes its IM account over and gets what the relay kept for it: the ring opens
        // the incoming-call screen through the PendingIntent CCPHelper gave the SDK.
        ECDevice.logout(null);
        ECDevice.unInitial();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        // saveAccountInfoWithLogin takes an org.json object, so B's Gson login answer is converted
        // through its string form.
        AccountInfoManager.sharedManager().saveAccountInfoWithLogin(new JSONObject(userB.toString()));
        // Pausing and resuming MainActivity lets it act on the newly stored account before the
        // wait below.
        main.pause().resume();
        // One-element array so the anonymous Callable can hand the matching intent back to the
        // test.
        final Intent[] rung = new Intent[1];
        AppHost.await("the incoming call screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each check takes the next intent the application started; intents for other
                // activities are dropped.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent().getClassName().equals(PFCallInActivity.class.getName())) {
                    rung[0] = next;
                }
                return rung[0] != null;
            }
        });
        // The caller extra carries A's IM account, and the incoming screen must show A's nickname
        // for it.
        assertEquals(voip(userA), rung[0].getStringExtra("com.ccp.phone.caller"));
        PFCallInActivity ringing = Robolectric.buildActivity(PFCallInActivity.class, rung[0]).setup().get();
        assertEquals(nickname(userA), ((TextView) ringing.findViewById(R.id.layout_callin_number)).getText().toString());
        assertNotNull(AppHost.withText(ringing.getWindow().getDecorView(), "邀请你语音通话"));
    }

    @Test
    public void strangersCannotCall() throws Exception {
        PFChatActivity chat = openChatWithB();
        chat.findViewById(R.id.btn_set_mode_voice).performClick();
        // With no follows and no intimacy, the voice button only shows this toast: no activity
        // starts, and the backend records no call for B.
        assertEquals("积满亲密度或相互关注才能通话哦", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chat).getNextStartedActivity());
        assertEquals(0, AppHost.backend().imCalls(voip(userB)).size());
    }
}
