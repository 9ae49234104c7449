package com.jalritec.ychmusic.activity2;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Events;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFTaskActivityTest {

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
        return name == null ? null : (Button) ((View) name.getParent()).findViewById(R.id.price);
    }

    @Test
    public void theTasksShowTheirCoinsAndWhichAreDone() throws Exception {
        // the WeChat Moments share was done earlier, from this user's phone
        JsonObject done = new JsonObject();
        done.addProperty("userId", login.getAsJsonObject("user").get("id").getAsInt());
        done.addProperty("taskId", 2);
        done.addProperty("taskStep", 1);
        Accounts.post(AppHost.backend().baseUrl() + "/api/task/execute", done.toString(), login);

        // tab 4's 去做任务
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Events.discoverRow(main, "去做任务").performClick();
        PFTaskActivity tasks = Events.open(PFTaskActivity.class, shadowOf(main).getNextStartedActivity());
        final ListView list = ((PullToRefreshListView) tasks.findViewById(R.id.chatlist_listview)).getRefreshableView();
        AppHost.await("the tasks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button(list, "分享到微信朋友圈") != null && "已经完成".equals(button(list, "分享到微信朋友圈").getText().toString());
            }
        });
        assertFalse(button(list, "分享到微信朋友圈").isEnabled());
        assertEquals("分享", button(list, "分享到新浪微博").getText().toString());
        assertTrue(button(list, "分享到新浪微博").isEnabled());
        assertNotNull(AppHost.withText((View) button(list, "分享给微信好友").getParent(), "获得5约豆"));
    }
}
