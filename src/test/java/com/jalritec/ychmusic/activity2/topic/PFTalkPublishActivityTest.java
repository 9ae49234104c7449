/*
 * End-to-end Robolectric tests of talks under topics: publishing with and without photos, choosing
 * the topic, and how the new talk appears in its topic's list, the dynamics feed, its own screen
 * and the screens reached from tab 4. setUp has another account publish one talk under a freshly
 * named topic and then logs this phone's user in, keeping the ids the tests compare against.
 * Screens are walked as a user would: open turns each recorded start into a built activity, page
 * finds a pager's list fragment, and rowWith and awaitRow scroll RecyclerViews to a row's text.
 * Backend state is checked through AppHost.backend and the topic talks endpoint.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity3.dynamics.DynamicsFragment;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Events;
import com.zennerel.app.Zither.Talks;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFTalkPublishActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /**
     * The topic's name from setUp; rows in the feed show it as "# " followed by the name.
     */
    private String topic;
    private int topicId;
    /**
     * Id of the setup talk, which the second test's fan likes.
     */
    private int talkId;
    /**
     * User id of the logged-in account, compared with the user_id, likers and comment authors the
     * backend stores.
     */
    private int me;

    /** Another user has talked under a topic; this phone's user is logged in. */
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        // Appends the digits from index 7 of a newly drawn phone number, so the topic name varies
        // with the number drawn.
        topic = "古筝练习" + Accounts.newPhone().substring(7);
        // The author is only registered, so this talk belongs to someone other than the user who
        // later sees it.
        JsonObject first = Talks.publish(Accounts.register(Accounts.newPhone(), "secret1"), topic, "今天练了渔舟唱晚");
        topicId = first.getAsJsonObject("talk").get("topic_id").getAsInt();
        talkId = first.getAsJsonObject("talk").get("id").getAsInt();
        // Logged in last, so this user's session is the one the app starts with.
        me = Accounts.registerAndLogin(Accounts.newPhone(), "secret1").getAsJsonObject("user").get("id").getAsInt();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each recorded start can be opened
     * only once; setup() runs the built screen up to resumed.
     */
    private static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        AppHost.awaitStarted(from, screen);
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The one list page a pager of MusicHotFragment shows at that position. */
    private static View page(FragmentActivity screen, int pager, int position) {
        // Uses the activity's own fragment manager unless a DynamicsFragment is among its
        // fragments; in that case the pager lives in that fragment's child manager, as on the main
        // screen.
        FragmentManager fm = screen.getSupportFragmentManager();
        for (Fragment tab : screen.getSupportFragmentManager().getFragments()) {
            if (tab instanceof DynamicsFragment) {
                fm = tab.getChildFragmentManager();
            }
        }
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so position
        // 0 of R.id.pager_dynamics is the feed's first page.
        Fragment f = fm.findFragmentByTag("android:switcher:" + pager + ":" + position);
        return f.getView();
    }

    /** The row that shows that text, the list scrolled down to it as a user would; or null. */
    private static View rowWith(RecyclerView list, String text) {
        ShadowLooper.idleMainLooper();
        // Scrolls to each adapter position in turn and idles, so the item there is bound and laid
        // out before the children are searched; the list is left scrolled to the match.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppHost.withText(list.getChildAt(i), text) != null) {
                    return list.getChildAt(i);
                }
            }
        }
        // Null once every position has been visited without a match, which lets awaitRow keep
        // polling.
        return null;
    }

    /**
     * Polls until some row shows the text, then scans once more to return that row, because the
     * Callable can only report true or false.
     */
    private static View awaitRow(final View page, final String text) throws Exception {
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.rlist);
        AppHost.await("a row with " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowWith(list, text) != null;
            }
        });
        return rowWith(list, text);
    }

    /**
     * Runs the main looper as a device would, its clock moving on a frame (16 ms) at a time: the
     * talk screen loads through its pull header, whose scroll posts itself again until the
     * animation's time is up, which under the host's paused clock would never come.
     */
    private static void awaitFrames(String what, Callable<Boolean> condition) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The 30-second deadline is measured on the wall clock, because the loop itself moves the
        // looper's clock.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Runs at most 100 queued tasks per round, so a task that keeps reposting itself
            // cannot hold the loop before the condition is checked again.
            for (int i = 0; i < 100 && !main.isIdle(); i++) {
                main.runOneTask();
            }
            // In Robolectric, SystemClock.sleep moves the emulated clock by one frame so the next
            // animation step becomes due; Thread.sleep gives real time to threads still waiting on
            // network answers.
            SystemClock.sleep(16);
            Thread.sleep(5);
        }
    }

    /** The user pulls the list down to reload it. */
    private static void pull(View page) {
        ((AutoSwipeRefreshLayout) page.findViewById(R.id.swipRefresh)).autoRefresh();
    }

    private File photo(Activity screen, String name, int colour) throws Exception {
        // A 64 by 48 image, black except for one pixel of the given colour, written as a JPEG into
        // the screen's cache directory so the picker's result points at real files.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, colour);
        File file = new File(screen.getCacheDir(), name);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    private JsonArray topicTalks() throws Exception {
        // The topic's talks as the backend lists them, read without going through the app.
        return Accounts.get(AppHost.backend().baseUrl() + "/api/topic/talks?id=" + topicId).getAsJsonArray("talks");
    }

    @Test
    public void aTalkWithTwoPhotosIsListedInItsTopicAndTheFeedThenLikedAndCommented() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The feed is page 0 of pager_dynamics on the main screen; the setup talk shows there with
        // its topic row.
        final View feed = page(main, R.id.pager_dynamics, 0);
        awaitRow(feed, "# " + topic).findViewById(R.id.layout_topic).performClick();

        // the topic's page, its publish menu -> 话题
        final PFNewTalksActivity topicScreen = open(main, PFNewTalksActivity.class);
        // The topic's page must show the setup talk and carry the topic's name as its title before
        // its header menu is used.
        final View topicPage = page(topicScreen, R.id.pager_talks, 0);
        awaitRow(topicPage, "今天练了渔舟唱晚");
        final PFHeader header = (PFHeader) topicPage.findViewById(R.id.chatlist_header);
        AppHost.await("the topic's name as the title", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(header, topic) != null;
            }
        });
        // The header's right button opens the publish menu, whose talk button starts the publish
        // screen with this topic already chosen.
        header.getmRightBtn().performClick();
        topicPage.findViewById(R.id.header_button_layout2).findViewById(R.id.talk_button).performClick();

        final PFTalkPublishActivity publish = open(topicScreen, PFTalkPublishActivity.class);
        assertEquals(topic, ((TextView) publish.findViewById(R.id.slected_topic_name)).getText().toString());
        ((EditText) publish.findViewById(R.id.work_edit)).setText("双手轮指练习");
        final GridView photos = (GridView) publish.findViewById(R.id.talk_content_grid);
        // Idles so the photo grid is laid out and its add cell exists as child 0.
        ShadowLooper.idleMainLooper();
        photos.getChildAt(0).findViewById(R.id.btn_add).performClick();
        // The picker is started for a result but never run; its answer is fed back with
        // receiveResult.
        ShadowActivity.IntentForResult picker = shadowOf(publish).getNextStartedActivityForResult();
        assertEquals(PhotoWallActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(9, picker.intent.getIntExtra("maxCount", 0));
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(photo(publish, "a.jpg", 0xCC3300).getPath());
        paths.add(photo(publish, "b.jpg", 0x0033CC).getPath());
        // The answer carries code 100 and the two file paths under paths.
        shadowOf(publish).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("code", 100).putStringArrayListExtra("paths", paths));
        AppHost.await("two photos and the add cell", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The grid keeps its add cell, so two photos give a count of 3.
                return photos.getAdapter().getCount() == 3;
            }
        });
        ((PFHeader) publish.findViewById(R.id.publish_work_header)).getmRightBtn().performClick();
        // Finishing marks the publish request as answered, so the backend is checked only after
        // it.
        AppHost.await("the talk published", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return publish.isFinishing();
            }
        });
        // Index 0 must be the new talk, listed ahead of the setup talk.
        JsonObject talk = topicTalks().get(0).getAsJsonObject();
        assertEquals("双手轮指练习", talk.get("content").getAsString());
        assertEquals(String.valueOf(me), talk.get("user_id").getAsString());
        // imgs holds attachment ids separated by commas; for example, "12,13" splits into two ids.
        String[] imgs = talk.get("imgs").getAsString().split(",");
        assertEquals(2, imgs.length);
        for (String img : imgs) {
            byte[] stored = AppHost.backend().attachment(Integer.parseInt(img));
            // JPEG files begin with the bytes 0xFF 0xD8, so each stored attachment holds an
            // encoded photo.
            assertEquals((byte) 0xFF, stored[0]);
            assertEquals((byte) 0xD8, stored[1]);
        }
        // This local shadows the field: from here on, talkId is the new talk's id, not the setup
        // talk's.
        final int talkId = talk.get("id").getAsInt();

        // the topic's list and the feed show it with its two photos
        pull(topicPage);
        View inTopic = awaitRow(topicPage, "双手轮指练习");
        // Inside the row, the photo grid holds just the two photos, with no add cell.
        assertEquals(2, ((GridView) inTopic.findViewById(R.id.talk_content_grid)).getAdapter().getCount());
        topicScreen.finish();
        pull(feed);
        awaitRow(feed, "双手轮指练习");

        // liked from its row in the feed
        awaitRow(feed, "双手轮指练习").findViewById(R.id.icon_like).performClick();
        // The row is looked up again on each poll instead of being kept, and its like count must
        // read 1.
        AppHost.await("the like count 1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = rowWith((RecyclerView) feed.findViewById(R.id.rlist), "双手轮指练习");
                return "1".equals(((TextView) row.findViewById(R.id.text_like)).getText().toString());
            }
        });
        // The backend lists this user first among the new talk's likers.
        assertEquals(me, AppHost.backend().work(talkId).getAsJsonArray("likers").get(0).getAsInt());

        // opened from its row, commented on
        awaitRow(feed, "双手轮指练习").performClick();
        final PFTalkActivity talkScreen = open(main, PFTalkActivity.class);
        // its comment list, a request of its own, is loaded before a comment is sent (its answer
        // replaces the list)
        final Object noComments = ((PFPage<?>) ReflectionHelpers.getField(talkScreen, "commentsPage")).dataArray;
        // The comparison is by identity, so it turns true only once a new list object has been
        // assigned, even if that list is empty too.
        awaitFrames("the talk and its comments on its screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(talkScreen.findViewById(R.id.talk_content_text).getRootView(), "双手轮指练习") != null
                        && ((PFPage<?>) ReflectionHelpers.getField(talkScreen, "commentsPage")).dataArray != noComments;
            }
        });
        // The talk's own screen shows the like given from the feed.
        assertEquals("1", ((TextView) talkScreen.findViewById(R.id.text_like)).getText().toString());
        talkScreen.findViewById(R.id.icon_comment).performClick();
        ((EditText) talkScreen.findViewById(R.id.comment_message)).setText("指法很干净");
        talkScreen.findViewById(R.id.comment_send_btn).performClick();
        awaitFrames("the comment listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(talkScreen.findViewById(R.id.chatlist_listview), "指法很干净") != null;
            }
        });
        // The backend's first comment on the new talk has the sent text and this user as its
        // author.
        JsonObject comment = AppHost.backend().work(talkId).getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals("指法很干净", comment.get("content").getAsString());
        assertEquals(String.valueOf(me), comment.get("user_id").getAsString());
        // the pull header's scroll back ends before the app stops
        final PtrFrameLayout ptr = (PtrFrameLayout) talkScreen.findViewById(R.id.store_house_ptr_frame);
        // All three must hold at once, and an idle looper means no step of the header's scroll is
        // still queued.
        awaitFrames("the pull header back in place", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ptr.isRefreshing() && ptr.getContentView().getTop() == 0
                        && shadowOf(Looper.getMainLooper()).isIdle();
            }
        });
    }

    @Test
    public void theRecommendedTopicsLeadToTheirTalksAndALikedTalkToWhoLikedIt() throws Exception {
        // a fan likes the talk, from their phone
        JsonObject fan = Accounts.register(Accounts.newPhone(), "secret1");
        // The like is posted straight to the backend with the fan's credentials, so the fan never
        // logs in on the app.
        Accounts.post(AppHost.backend().baseUrl() + "/api/talk/like", "{\"talkId\":" + talkId + "}", fan);

        // tab 4's 热门动态: its 更多 opens the recommended topics, a topic its talks
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Events.discoverRow(main, "热门动态").performClick();
        // Clicking that row on the main screen starts the recommended topics screen.
        PFTopicCommendActivity topics = open(main, PFTopicCommendActivity.class);
        final ListView list = ((PullToRefreshListView) topics.findViewById(R.id.chatlist_listview)).getRefreshableView();
        final PtrFrameLayout ptr = (PtrFrameLayout) topics.findViewById(R.id.store_house_ptr_frame);
        // This list also loads through a pull header, so awaitFrames drives the clock, and the
        // header must settle before a row is clicked.
        awaitFrames("the topic, the pull header back in place", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(list, topic) != null && !ptr.isRefreshing() && ptr.getContentView().getTop() == 0
                        && shadowOf(Looper.getMainLooper()).isIdle();
            }
        });
        // getPositionForView gives the adapter position with headers counted; subtracting the
        // first visible position gives the child index, so position 3 with position 0 first
        // visible is child 3.
        int row = list.getPositionForView(AppHost.withText(list, topic));
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, 0);
        awaitRow(page(open(topics, PFNewTalksActivity.class), R.id.pager_talks, 0), "今天练了渔舟唱晚");

        // the liked talk's row in 热门动态: who liked it
        Events.discoverRow(main, "今天练了渔舟唱晚").performClick();
        // The click on the liked talk's row started the likers screen, which is built from main's
        // recorded intent.
        final PFTalkLikeUsersActivity likers = Events.open(PFTalkLikeUsersActivity.class, shadowOf(main).getNextStartedActivity());
        final String fanName = fan.getAsJsonObject("user").get("nickname").getAsString();
        AppHost.await("the fan among those who liked it", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(likers.findViewById(R.id.comment_list), fanName) != null;
            }
        });
    }

    @Test
    public void aTalkInItsTopicsListShowsNoTopicRow() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitRow(page(main, R.id.pager_dynamics, 0), "# " + topic).findViewById(R.id.layout_topic).performClick();
        PFNewTalksActivity topicScreen = open(main, PFNewTalksActivity.class);
        View row = awaitRow(page(topicScreen, R.id.pager_talks, 0), "今天练了渔舟唱晚");
        // Inside the topic's own list, the row's topic link is View.GONE, while the feed shows it
        // for the same talk.
        assertEquals(View.GONE, row.findViewById(R.id.layout_topic).getVisibility());
    }

    @Test
    public void aTalkGoesIntoTheTopicPickedOnItsPublishScreen() throws Exception {
        // A second topic with its own talk by another new account, so the topic search has it to
        // find.
        String other = "琵琶练习" + Accounts.newPhone().substring(7);
        int otherId = Talks.publish(Accounts.register(Accounts.newPhone(), "secret1"), other, "轮指")
                .getAsJsonObject("talk").get("topic_id").getAsInt();
        // from the first topic's page, its publish menu -> 话题
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitRow(page(main, R.id.pager_dynamics, 0), "# " + topic).findViewById(R.id.layout_topic).performClick();
        PFNewTalksActivity topicScreen = open(main, PFNewTalksActivity.class);
        View topicPage = page(topicScreen, R.id.pager_talks, 0);
        awaitRow(topicPage, "今天练了渔舟唱晚");
        ((PFHeader) topicPage.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();
        topicPage.findViewById(R.id.header_button_layout2).findViewById(R.id.talk_button).performClick();
        final PFTalkPublishActivity publish = open(topicScreen, PFTalkPublishActivity.class);

        // the other topic picked from the topic search
        publish.findViewById(R.id.select_topic).performClick();
        // The topic search is built from the intent started for a result, its matching row is
        // clicked, and the search's result intent goes back to the publish screen.
        ShadowActivity.IntentForResult pick = shadowOf(publish).getNextStartedActivityForResult();
        PFTopicSearchActivity search = Robolectric.buildActivity(PFTopicSearchActivity.class, pick.intent).setup().get();
        // awaitRow finds R.id.rlist under whatever view it is given, here the search screen's
        // root.
        awaitRow(search.findViewById(R.id.rlist).getRootView(), other).performClick();
        shadowOf(publish).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        // The topic picked from the search replaces the one the publish screen came with.
        assertEquals(other, ((TextView) publish.findViewById(R.id.slected_topic_name)).getText().toString());
        ((EditText) publish.findViewById(R.id.work_edit)).setText("换把练习");
        ((PFHeader) publish.findViewById(R.id.publish_work_header)).getmRightBtn().performClick();
        AppHost.await("the talk published", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return publish.isFinishing();
            }
        });
        // The new talk comes first in the other topic's list, while the first topic still holds
        // only the setup talk.
        JsonArray inOther = Accounts.get(AppHost.backend().baseUrl() + "/api/topic/talks?id=" + otherId).getAsJsonArray("talks");
        assertEquals("换把练习", inOther.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals(1, topicTalks().size());
    }

    @Test
    public void aTalkWithNeitherTextNorPhotoIsRefused() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the publish menu of tab 0 -> 话题, its topic picked from the topic search
        ((PFHeader) main.findViewById(R.id.chatlist_header2)).getmRightBtn().performClick();
        // Here the publish screen is started from the main screen's own menu instead of from a
        // topic's page.
        main.findViewById(R.id.header_button_layout).findViewById(R.id.talk_button).performClick();
        final PFTalkPublishActivity publish = open(main, PFTalkPublishActivity.class);
        publish.findViewById(R.id.select_topic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(publish).getNextStartedActivityForResult();
        final PFTopicSearchActivity search = Robolectric.buildActivity(PFTopicSearchActivity.class, pick.intent).setup().get();
        final RecyclerView found = (RecyclerView) search.findViewById(R.id.rlist);
        AppHost.await("the topic found", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowWith(found, topic) != null;
            }
        });
        rowWith(found, topic).performClick();
        // The search must report RESULT_OK for the picked row before its result is handed back.
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        shadowOf(publish).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals(topic, ((TextView) publish.findViewById(R.id.slected_topic_name)).getText().toString());

        ((PFHeader) publish.findViewById(R.id.publish_work_header)).getmRightBtn().performClick();
        // With a topic chosen but neither text nor photo, publishing is refused with a toast, the
        // screen stays open and the topic keeps its one talk.
        AppHost.await("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "发布失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(publish.isFinishing());
        assertEquals(1, topicTalks().size());
    }
}
