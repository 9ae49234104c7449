/*
 * Robolectric tests of the group info screen's rename path, run against the backend that AppHost
 * serves. setUp builds a two-person group: the owner registers and logs in, and the member only
 * registers and then joins by a direct HTTP call. openInfo opens the info screen and waits until
 * both of its loads have answered, and each test then clicks the group-name row. The owner's
 * rename is followed through the edit screen, the backend and, after logInAs switches the app to
 * the member, the member's group list; the member's own click is expected to be refused without
 * starting any screen.
 */
package com.jalritec.ychmusic.activity2.group;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshMenuListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity2.PFIMFragment;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFGroupInfoActivityTest {

    /**
     * JUnit runs this after every test, even a failing one, as the counterpart of AppHost.prepare
     * in setUp.
     */
    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    private Application app;
    /**
     * The member's registration answer: id() and logInAs read it, and its X-MEET-USER-TOKEN entry
     * authorises the join request in setUp.
     */
    private JsonObject member;
    /**
     * Id of the group the owner creates in setUp, used both in the info screen's intent and in
     * backend lookups.
     */
    private int groupId;

    @Before
    public void setUp() throws Exception {
        app = AppHost.prepare();
        // Starts from a logged-out app; of the two accounts only the owner goes through
        // registerAndLogin, so the member test must switch users with logInAs.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        member = Accounts.register(Accounts.newPhone(), "secret1");
        JsonObject owner = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        // Right after creation the group holds only its owner; the join below brings it to the
        // count of two that openInfo waits for.
        groupId = AppHost.backend().createGroup(id(owner), "周末合奏");
        // the member's phone opens the group chat, which checks the group and joins it
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.backend().baseUrl() + "/api/group/check?id="
                + groupId + "&userId=" + id(member)).openConnection();
        // The member's id and token go in these headers so the backend attributes the check
        // request to the member and not to the logged-in owner.
        c.setRequestProperty("X-MEET-USER-ID", String.valueOf(id(member)));
        c.setRequestProperty("X-MEET-USER-TOKEN", member.get("X-MEET-USER-TOKEN").getAsString());
        // Opening the input stream is what sends the request; HttpURLConnection throws an
        // IOException here on an error status, which fails setUp. The body itself is not read.
        InputStream in = c.getInputStream();
        in.close();
    }

    /**
     * Reads user.id from a register or login answer, for example 7 for an answer whose user object
     * has id 7.
     */
    private static int id(JsonObject login) {
        return login.getAsJsonObject("user").get("id").getAsInt();
    }

    /** The app now belongs to that user, as after the settings' logout and a new login. */
    private static void logInAs(JsonObject login) throws Exception {
        // Clearing first drops the previous user's session; the Gson object goes through its
        // string form because the manager takes an org.json JSONObject.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        AccountInfoManager.sharedManager().saveAccountInfoWithLogin(new JSONObject(login.toString()));
    }

    /** The view of MainActivity's tab 3. */
    private static View imTab(MainActivity main) {
        // Returns the view of the first PFIMFragment the activity's fragment manager holds, so
        // callers select tab 3 and idle the looper before calling this.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PFIMFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no IM tab");
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The group info screen as the group chat opens it, with its group loaded. */
    private PFGroupInfoActivity openInfo() throws Exception {
        // The intent comes from PFGroupInfoActivity.createActivity with the group's id and current
        // name; setup() drives the activity through create, start and resume.
        final PFGroupInfoActivity info = Robolectric.buildActivity(PFGroupInfoActivity.class,
                PFGroupInfoActivity.createActivity(app, groupId, "周末合奏")).setup().get();
        // The member count must read exactly 2, which is true only once the member's join from
        // setUp is reflected; infoBean is read by reflection and must be non-null.
        AppHost.await("group info", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // both answers: the members and the group itself (its owner)
                return text(info.getWindow().getDecorView(), R.id.tv_group_members).equals("2人")
                        && ReflectionHelpers.getField(info, "infoBean") != null;
            }
        });
        return info;
    }

    @Test
    public void theOwnersNewGroupNameShowsInTheMembersGroupList() throws Exception {
        // The owner is still the app's login from setUp, so the name row leads on to the edit
        // screen.
        final PFGroupInfoActivity info = openInfo();
        info.findViewById(R.id.rl_group_name).performClick();
        // Robolectric does not launch a started activity on its own, so the test builds the edit
        // screen from the intent that shadowOf(info) recorded.
        AppHost.awaitStarted(info, PFGroupNameEditActivity.class);
        final PFGroupNameEditActivity edit = Robolectric.buildActivity(PFGroupNameEditActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        // The edit field arrives prefilled with the current name before the test replaces it.
        assertEquals("周末合奏", text(edit.getWindow().getDecorView(), R.id.editText));
        ((TextView) edit.findViewById(R.id.editText)).setText("周日四重奏");
        ((PFHeader) edit.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();
        // The edit screen finishing signals that the save was answered; the toast and the backend
        // name are checked only after it.
        AppHost.await("name saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("周日四重奏", AppHost.backend().group(groupId).get("name").getAsString());
        // the info screen under it reloads the group
        AppHost.await("info shows the new name", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(info.getWindow().getDecorView(), R.id.group_name).equals("周日四重奏");
            }
        });

        // the member's app: tab 3, 好友, 我的群聊
        logInAs(member);
        // A fresh MainActivity, built after logInAs, starts with the member's login instead of the
        // owner's.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.withText(main.findViewById(R.id.main_tab_bar), "消息").performClick();
        // Idling runs the posted tab switch, so the IM fragment and its view exist before imTab
        // looks for them.
        ShadowLooper.idleMainLooper();
        View imTab = imTab(main);
        AppHost.withText(imTab, "好友").performClick();
        // Advancing the clock by a second lets the friends tab's delayed work run before its group
        // row is searched.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the row around the title takes the tap
        ((View) AppHost.withText(imTab, "我的群聊").getParent()).performClick();
        AppHost.awaitStarted(main, PFGroupListActivity.class);
        PFGroupListActivity groups = Robolectric.buildActivity(PFGroupListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Another second of clock so the group list's pending work runs before the wait.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        final ListView list = ((PullToRefreshMenuListView) groups.findViewById(R.id.chatlist_listview)).getRefreshableView();
        AppHost.await("the group listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(list, "周日四重奏") != null;
            }
        });
        // The old name must appear in no row, so a list that shows both names fails.
        assertNull(AppHost.withText(list, "周末合奏"));
    }

    @Test
    public void aMemberCannotRenameTheGroup() throws Exception {
        // Switching to the member before openInfo means the info screen loads under a login that
        // is not the owner's.
        logInAs(member);
        PFGroupInfoActivity info = openInfo();
        info.findViewById(R.id.rl_group_name).performClick();
        // The refusal toast is the only reaction: no edit screen is started and the backend keeps
        // the name the group was created with.
        assertEquals("只有群主可以修改群名称", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(info).getNextStartedActivity());
        assertEquals("周末合奏", AppHost.backend().group(groupId).get("name").getAsString());
    }
}
