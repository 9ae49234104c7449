/*
 * Tests the task screen's share tasks end to end against a test backend, with a freshly registered
 * and logged-in user for each test. openTasks opens the screen from the main activity once the
 * user's phone number has loaded. Each test then taps a share row's button and plays the share
 * service's answer through the SDK test hooks on WXAPIFactory or WeiboShareSDK. The answer comes
 * back as a started activity. For WeChat it is a WXEntryActivity built here; for Weibo it is a new
 * intent delivered to the open task screen. Each test then waits for the coin count to rise by 10
 * and checks the server's coin statement.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Events;
import com.zennerel.app.Zither.wxapi.WXEntryActivity;

import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFTaskActivityTest {

    /**
     * The login reply; it supplies the user id and the credentials for the coin statement request.
     */
    private JsonObject login;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        login = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
    }

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /** The task's button: its row is the one that shows the title. */
    private static Button button(ListView list, String title) {
        View name = AppHost.withText(list, title);
        // Takes the price button from the parent of the first view showing the title, so title and
        // button must share a parent. It returns null while the title is not yet shown, which the
        // wait in openTasks relies on.
        return name == null ? null : (Button) ((View) name.getParent()).findViewById(R.id.price);
    }

    /** tab 4's 去做任务, once it shows the tasks. */
    private PFTaskActivity openTasks() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // as after the app's own login: the user's property, with the bound phone the tasks ask for
        AccountInfoManager.sharedManager().reloadUserProperty();
        AppHost.await("the user's phone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AccountInfoManager.sharedManager().loginUserPhoneNum().isEmpty();
            }
        });
        Events.discoverRow(main, "去做任务").performClick();
        // The screen is built from the intent the main activity started, not created directly.
        PFTaskActivity tasks = Events.open(PFTaskActivity.class, shadowOf(main).getNextStartedActivity());
        final ListView list = list(tasks);
        AppHost.await("the tasks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The Moments row's button is the sign that the task list has loaded; both tests
                // act on rows of this list.
                return button(list, "分享到微信朋友圈") != null;
            }
        });
        return tasks;
    }

    private static ListView list(PFTaskActivity tasks) {
        return ((PullToRefreshListView) tasks.findViewById(R.id.chatlist_listview)).getRefreshableView();
    }

    /** The server's coin statement of the test's user shows the task's coins, newest first. */
    private void assertTaskInCoinStatement() throws Exception {
        int me = login.getAsJsonObject("user").get("id").getAsInt();
        // Only element 0 of the first page is read, so the check holds only if the task's entry is
        // the newest.
        JsonObject statement = Events.getAs(login, PFInterface.coinTradeUrl(me, 0, 20, 0));
        assertEquals("完成任务", statement.getAsJsonArray("coinTrades").get(0).getAsJsonObject().get("title").getAsString());
    }

    @Test
    public void aWeChatShareConfirmedDoesTheTaskAndPaysItsCoins() throws Exception {
        PFTaskActivity tasks = openTasks();
        ListView list = list(tasks);
        // The WeChat friends row shows 获得5约豆 next to its button, while the Moments share checked
        // below pays 10 coins.
        assertNotNull(AppHost.withText((View) button(list, "分享给微信好友").getParent(), "获得5约豆"));
        assertTrue(button(list, "分享到微信朋友圈").isEnabled());
        // Baseline taken before the share; the wait at the end expects exactly this plus 10.
        final int coins = AccountInfoManager.sharedManager().userPropertyCoin();

        // 分享 sends the app's page to WeChat Moments, and WeChat answers that the user shared it
        final int sent = WXAPIFactory.testSent.size();
        button(list, "分享到微信朋友圈").performClick();
        AppHost.await("the share sent to WeChat", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WXAPIFactory.testSent.size() > sent;
            }
        });
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.testSent.get(sent);
        // The request must target the timeline scene, and its web page must be the app page that
        // musicAppUrl gives for "1".
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(PFInterface.musicAppUrl("1"), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // Plays WeChat's answer to this request; the answer arrives as the next activity the task
        // screen started.
        WXAPIFactory.testConfirm(tasks, req);
        ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class,
                shadowOf(tasks).getNextStartedActivity()).create();
        final WXEntryActivity answer = controller.get();
        // it stays open for the task's answer: a finished screen's requests are cancelled
        assertFalse(answer.isFinishing());
        // The rest of the lifecycle runs once the entry screen is shown to stay open; from here
        // the wait needs both the paid coins and the entry screen finishing itself.
        controller.start().resume().visible();
        AppHost.await("the task's coins", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountInfoManager.sharedManager().userPropertyCoin() == coins + 10 && answer.isFinishing();
            }
        });
        assertTaskInCoinStatement();
    }

    @Test
    public void aWeiboShareConfirmedDoesTheTaskAndPaysItsCoins() throws Exception {
        PFTaskActivity tasks = openTasks();
        final int coins = AccountInfoManager.sharedManager().userPropertyCoin();

        // 分享 on the Weibo row sends the app's page to the Weibo app, whose user shares it
        final int sent = WeiboShareSDK.testSent.size();
        button(list(tasks), "分享到新浪微博").performClick();
        AppHost.await("the share sent to Weibo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WeiboShareSDK.testSent.size() > sent;
            }
        });
        SendMultiMessageToWeiboRequest req = WeiboShareSDK.testSent.get(sent);
        assertEquals("Zither", req.multiMessage.textObject.title);
        // The shared text is the fixed sentence followed directly by the app page URL, with no
        // separator.
        assertEquals("弹琴、录曲、学琴的乐友都在这里" + PFInterface.musicAppUrl("1"), req.multiMessage.textObject.text);
        WeiboShareSDK.testConfirm(tasks, req);
        // the answer goes to the tasks screen that shared (singleTask): the open one gets it as a new intent
        Intent answer = shadowOf(tasks).getNextStartedActivity();
        assertEquals(PFTaskActivity.class.getName(), answer.getComponent().getClassName());
        // The answer is delivered to the existing task screen's onNewIntent instead of building a
        // new screen, as a singleTask activity would receive it.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(tasks, answer);
        AppHost.await("the task's coins", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the coins are awaited here, since no extra answer screen is opened on this
                // path.
                return AccountInfoManager.sharedManager().userPropertyCoin() == coins + 10;
            }
        });
        assertTaskInCoinStatement();
    }
}
