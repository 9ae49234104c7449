/*
 * Tests, under Robolectric, the user's personal page and the screens it connects to: a teacher
 * opened from the discover tab, following and blocking an author reached from the feed, editing
 * one's own nickname, bio and tags, a logged-out follow, and a nickname already taken. The helpers
 * move through screens as the system would. next and nextForResult wait until a screen has started
 * another, then build that one from the recorded intent. returnResult passes a finished screen's
 * result back to the screen that started it. Each UI step is awaited by polling, because loads are
 * asynchronous. Each test then checks the stored user on the backend through AppHost.backend().
 */
package com.jalritec.ychmusic.activity3.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.ContactsCompletionView;
import com.jalritec.common.PFHeader;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.InputTagsActivity;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFEditInfoActivity;
import com.jalritec.ychmusic.activity.PFPersonalCenterFragment;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.TextInputActivity;
import com.jalritec.ychmusic.activity2.PFIMFragment;
import com.jalritec.ychmusic.activity3.dynamics.DynamicsFragment;
import com.jalritec.ychmusic.presenter.PersonalInfoPresenter;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Events;
import com.zennerel.app.Zither.Works;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // Each test starts with no stored login; tests that need one register and log in
        // themselves.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
    }

    /** The first view under view whose text holds text, or null. */
    private static TextView holding(View view, String text) {
        // Only views currently shown can match, and the match is by substring, so a longer label
        // holding the text also counts.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        // Depth-first in child order; the first match found is returned.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = holding(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void awaitShown(final Activity screen, final String text) throws Exception {
        AppHost.await(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Searches the whole window from the decor view, fresh on each poll.
                return holding(screen.getWindow().getDecorView(), text) != null;
            }
        });
    }

    /** The screen the given one started, built as the system would start it. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
        // Waits until the start is recorded before taking the intent; taking it removes it from
        // the shadow's queue, so a later call on the same screen gets the following start.
        AppHost.awaitStarted(from, type);
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
    }

    private static <T extends Activity> ActivityController<T> nextForResult(Activity from, Class<T> type) throws Exception {
        AppHost.awaitStarted(from, type);
        // For screens started for a result: the recorded request carries the intent that the new
        // screen is built from.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivityForResult().intent).setup();
    }

    /** Hands what the finished screen set as its result back to the screen that started it. */
    private static void returnResult(Activity from, Activity to, Class<?> type) {
        ShadowActivity finished = shadowOf(from);
        // A result is passed back only from a screen that has finished, as one does after its back
        // button.
        assertTrue(from.isFinishing());
        // The request intent names the finished screen's class, so the starter's pending request
        // for that screen is the one answered.
        shadowOf(to).receiveResult(new Intent(from, type), finished.getResultCode(), finished.getResultIntent());
        // Runs whatever the starter's result handling posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    private static String nickname(JsonObject login) {
        return login.getAsJsonObject("user").get("nickname").getAsString();
    }

    private static int id(JsonObject login) {
        return login.getAsJsonObject("user").get("id").getAsInt();
    }

    /** Tab 0's hot page, scrolled to the row that shows the text. */
    private static View feedRow(MainActivity main, final String text) throws Exception {
        Fragment tab = null;
        // Takes the last DynamicsFragment among the main screen's fragments; if there is none, tab
        // stays null and the next line fails.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DynamicsFragment) {
                tab = f;
            }
        }
        // The tag has the form FragmentPagerAdapter gives its pages, "android:switcher:" plus the
        // pager id plus ":" plus the position, so ":0" is the first page.
        Fragment hot = tab.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_dynamics + ":0");
        final RecyclerView list = (RecyclerView) hot.getView().findViewById(R.id.rlist);
        // A one-element array carries the found row out of the anonymous class, whose captured
        // locals must be final.
        final View[] row = new View[1];
        AppHost.await("a row with " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
                    // Scrolls one position at a time and idles so the RecyclerView lays that row
                    // out; only attached children can be searched.
                    list.scrollToPosition(position);
                    ShadowLooper.idleMainLooper();
                    for (int i = 0; i < list.getChildCount(); i++) {
                        if (AppHost.withText(list.getChildAt(i), text) != null) {
                            row[0] = list.getChildAt(i);
                            return true;
                        }
                    }
                }
                // False makes await poll again, since the feed may still be loading.
                return false;
            }
        });
        return row[0];
    }

    private static void tapSheet(String title) {
        // Clicks the option with that title in the most recent dialog, such as the page's menu
        // sheet.
        AppHost.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aRecommendedTeacherOnTheDiscoverTabOpensTheirHomePage() throws Exception {
        // Done before MainActivity is built, so the discover tab's first load already sees this
        // account's questions.
        AppHost.backend().openQuestions(id(Accounts.register(Accounts.newPhone(), "secret1")), 5, 20, "古筝指法答疑");

        // tab 4's 推荐老师: a teacher's portrait (the first shown) opens that teacher's page
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View header = Events.discoverRow(main, "推荐老师");
        RecyclerView discover = (RecyclerView) header.getParent();
        // The teachers' list is the row right after the 推荐老师 header.
        int below = discover.getChildAdapterPosition(header) + 1;
        discover.scrollToPosition(below);
        // Idles after scrolling so the row below is bound; findViewHolderForAdapterPosition
        // returns null for positions not laid out.
        ShadowLooper.idleMainLooper();
        RecyclerView teachers = (RecyclerView) discover.findViewHolderForAdapterPosition(below).itemView.findViewById(R.id.rv_content);
        View first = teachers.getChildAt(0);
        // The name is read before the click so the opened page can be checked for it.
        String name = ((TextView) first.findViewById(R.id.tv_name)).getText().toString();
        first.performClick();
        awaitShown(next(main, PersonalInfoActivity.class).get(), name);
    }

    @Test
    public void followsAndBlocksAnAuthorReachedFromTheFeed() throws Exception {
        // Appending a new phone number makes the title unique, so feedRow finds this test's work
        // and no other.
        String title = "平沙落雁" + Accounts.newPhone();
        JsonObject author = Works.publish(title, "0").getAsJsonObject("author");
        final String me = Accounts.newPhone();
        // The viewer logs in after publishing, as a different account from the author.
        Accounts.registerAndLogin(me, "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        feedRow(main, title).findViewById(R.id.avatar).performClick();
        final PersonalInfoActivity page = next(main, PersonalInfoActivity.class).get();
        awaitShown(page, nickname(author));
        awaitShown(page, title);
        awaitShown(page, "加关注");
        // the follow's answer updates the page through the call permission, a request of its own
        AppHost.await("the call permission", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the page's private presenter field by reflection on each poll; non-null
                // means the permission request has answered.
                return ((PersonalInfoPresenter) ReflectionHelpers.getField(page, "presenter")).getPermission() != null;
            }
        });

        page.findViewById(R.id.ll_follow).performClick();
        awaitShown(page, "取消关注");
        // Once followed, the follow button is hidden; the 取消关注 text shown above appears elsewhere
        // on the page.
        assertEquals(View.GONE, page.findViewById(R.id.ll_follow).getVisibility());
        JsonArray follows = AppHost.backend().user(me).getAsJsonArray("follows");
        // Exactly one follow is stored, and it is the author's id.
        assertEquals(1, follows.size());
        assertEquals(id(author), follows.get(0).getAsInt());

        ((TextView) page.findViewById(R.id.tv_right)).performClick();
        // The tv_right menu opens a sheet; 拉黑 there asks for confirmation, which the positive
        // button gives.
        tapSheet("拉黑");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await("blocked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "已经拉黑".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        JsonObject stored = AppHost.backend().user(me);
        assertEquals(id(author), stored.getAsJsonArray("blacklist").get(0).getAsInt());
        // The stored follow list is empty after blocking.
        assertEquals(0, stored.getAsJsonArray("follows").size());
        // blocking ends the follow, and the page's menu now offers to unblock
        awaitShown(page, "加关注");
        page.findViewById(R.id.tv_right).performClick();
        assertNotNull(AppHost.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消拉黑"));
    }

    @Test
    public void editsMyBioAndTagsAndSeesThemOnMyPage() throws Exception {
        String phone = Accounts.newPhone();
        final JsonObject login = Accounts.registerAndLogin(phone, "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switches to the 消息 tab and idles so its fragment is attached before it is searched for.
        AppHost.withText(main.findViewById(R.id.main_tab_bar), "消息").performClick();
        ShadowLooper.idleMainLooper();
        PFIMFragment im = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PFIMFragment) {
                im = (PFIMFragment) f;
            }
        }
        // The user button in the IM header opens the personal centre.
        im.getView().findViewById(R.id.head_button_user).findViewById(R.id.user_button).performClick();
        PFPersonalCenterFragment centre = next(main, PFPersonalCenterFragment.class).get();
        ListView rows = ((PullToRefreshListView) centre.findViewById(R.id.chatlist_listview)).getRefreshableView();
        // Idles so the list rows are laid out before one is clicked.
        ShadowLooper.idleMainLooper();
        // row 0 under the pull-to-refresh header: my profile
        rows.performItemClick(rows.getChildAt(1), 1, 0);

        // The controller is kept so the page's lifecycle can be driven later.
        ActivityController<PersonalInfoActivity> pageController = next(centre, PersonalInfoActivity.class);
        PersonalInfoActivity page = pageController.get();
        awaitShown(page, nickname(login));
        page.findViewById(R.id.tv_info).performClick();
        PersonalInfoTagFragmentActivity info = next(page, PersonalInfoTagFragmentActivity.class).get();
        ((PFHeader) info.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();
        // The header's right button opens the edit screen for a result.
        PFEditInfoActivity edit = nextForResult(info, PFEditInfoActivity.class).get();

        // A nickname unique to this run: a phone ending in 123456 gives 琴友123456.
        final String newName = "琴友" + phone.substring(phone.length() - 6);
        ((TextView) edit.findViewById(R.id.et_edit_info_nickname)).setText(newName);
        edit.findViewById(R.id.ll_edit_info_description).performClick();
        TextInputActivity bio = nextForResult(edit, TextInputActivity.class).get();
        ((EmojiEditText) bio.findViewById(R.id.editText)).setText("弹琴二十年");
        ((PFHeader) bio.findViewById(R.id.chatlist_header)).getmLeftBtn().performClick();
        // The left header button ends the bio input; its result goes back to the edit screen.
        returnResult(bio, edit, TextInputActivity.class);

        edit.findViewById(R.id.ll_edit_info_tags).performClick();
        InputTagsActivity tags = nextForResult(edit, InputTagsActivity.class).get();
        ((ContactsCompletionView) tags.findViewById(R.id.editText)).setText("钢琴 古筝 ");
        ((PFHeader) tags.findViewById(R.id.chatlist_header)).getmLeftBtn().performClick();
        returnResult(tags, edit, InputTagsActivity.class);
        // Tags typed as "钢琴 古筝 " come back without the trailing space.
        assertEquals("钢琴 古筝", ((TextView) edit.findViewById(R.id.tv_edit_info_tags)).getText().toString());

        ((PFHeader) edit.findViewById(R.id.edit_info_header)).getmRightBtn().performClick();
        // A final copy of edit for the anonymous class below.
        final PFEditInfoActivity saving = edit;
        AppHost.await("saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The edit screen finishes once the save has gone through.
                return saving.isFinishing();
            }
        });
        // The stored user is looked up by phone.
        JsonObject stored = AppHost.backend().user(phone);
        assertEquals("弹琴二十年", stored.get("description").getAsString());
        assertEquals("钢琴 古筝", stored.get("tags").getAsString());
        assertEquals(newName, stored.get("nickname").getAsString());

        // the profile screen the edit came from shows the new signature
        returnResult(edit, info, PFEditInfoActivity.class);
        // The edit result makes the profile screen start a fresh copy of itself, and that copy is
        // checked.
        PersonalInfoTagFragmentActivity shown = next(info, PersonalInfoTagFragmentActivity.class).get();
        awaitShown(shown, "弹琴二十年");

        // back on my page: the new name, its profile screen shows the signature, the edit screen the tags
        pageController.pause().stop().restart().start().resume();
        // Idles so work run on restart, such as reloading the page, completes.
        ShadowLooper.idleMainLooper();
        final PersonalInfoActivity back = page;
        // Drops starts recorded earlier on this page, so next takes the profile screen started by
        // the coming click.
        shadowOf(back).clearNextStartedActivities();
        awaitShown(back, newName);
        back.findViewById(R.id.tv_info).performClick();
        PersonalInfoTagFragmentActivity again = next(back, PersonalInfoTagFragmentActivity.class).get();
        awaitShown(again, "弹琴二十年");
        ((PFHeader) again.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();
        PFEditInfoActivity reopened = nextForResult(again, PFEditInfoActivity.class).get();
        // The saved tags are shown when the edit screen is opened again.
        assertEquals("钢琴 古筝", ((TextView) reopened.findViewById(R.id.tv_edit_info_tags)).getText().toString());
    }

    @Test
    public void aLoggedOutUserWhoFollowsIsSentToLogIn() throws Exception {
        JsonObject other = Accounts.register(Accounts.newPhone(), "secret1");
        Application app = RuntimeEnvironment.application;
        // The intent comes from the createActivity of a same-named class in the activity package,
        // but the screen built is this package's PersonalInfoActivity.
        PersonalInfoActivity page = Robolectric.buildActivity(PersonalInfoActivity.class,
                com.jalritec.ychmusic.activity.PersonalInfoActivity.createActivity(app, id(other), nickname(other))).setup().get();
        awaitShown(page, nickname(other));
        page.findViewById(R.id.ll_follow).performClick();
        // setUp left no login, so following opens the phone login screen.
        AppHost.awaitStarted(page, PFPhoneLoginActivity.class);
        // Here the stored user is looked up by id; its follower count is still 0.
        assertEquals(0, AppHost.backend().user(String.valueOf(id(other))).get("follower_num").getAsInt());
    }

    @Test
    public void aNicknameInUseIsRefusedAndNothingIsSaved() throws Exception {
        JsonObject other = Accounts.register(Accounts.newPhone(), "secret1");
        String phone = Accounts.newPhone();
        JsonObject me = Accounts.registerAndLogin(phone, "secret1");
        // Opens the edit screen directly with my id and nickname; the last argument is null.
        PFEditInfoActivity edit = Robolectric.buildActivity(PFEditInfoActivity.class,
                PFEditInfoActivity.createActivity(RuntimeEnvironment.application, id(me), nickname(me), null)).setup().get();
        ((TextView) edit.findViewById(R.id.et_edit_info_nickname)).setText(nickname(other));
        ((PFHeader) edit.findViewById(R.id.edit_info_header)).getmRightBtn().performClick();
        AppHost.await("refused", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "该昵称已被使用".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The screen stays open after the refusal.
        assertFalse(edit.isFinishing());
        // The stored nickname is still my own.
        assertEquals(nickname(me), AppHost.backend().user(phone).get("nickname").getAsString());
    }
}
