/*
 * Checks where the app sends a link. Covered paths are the web view's shouldOverrideUrlLoading,
 * DefaultRequestHandler's webViewUrlPressed and isClickAble, and a row in the official-apply list.
 * Each test starts the app through AppHost.prepare with no one logged in, then reads the started
 * intent from the Robolectric shadow. Data comes from Works, which posts it to the server first.
 */
package org.kobjects.htmlview;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.config.AppConstants;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity2.PFOfficialApplyActivity;
import com.jalritec.ychmusic.activity3.music.MusicActivity;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Works;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DefaultRequestHandlerTest {

    @After
    public void endApp() throws Exception {
        // Ends the app state that AppHost.prepare set up, so the next test starts fresh.
        AppHost.finish();
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppHost.prepare();
        // Logs out, so each test runs as a guest whatever the previous test left behind.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
    }

    @Test
    public void aWorksLinkTappedInAPageOpensTheWork() throws Exception {
        JsonObject published = Works.publish("渔舟唱晚", "0");
        int musicId = published.getAsJsonObject("music").get("id").getAsInt();
        // setup() takes the activity through create, start and resume, which gives it a WebView
        // and its client before the calls below.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createActivity(app, PFInterface.musicAppUrl("1"))).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webview);

        // a page of no screen loads in the page itself
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PFInterface.devicePianoUrl());
        // No screen is started, and the URL ends up loaded in the WebView itself.
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals(PFInterface.devicePianoUrl(), shadowOf(web).getLastLoadedUrl());

        // A work's web URL with the published id is expected to open MusicActivity instead of
        // loading.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PFInterface.musicWebUrl(String.valueOf(musicId)));
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), opened.getComponent().getClassName());
        // Starts MusicActivity from the intent that was produced and waits for the published title
        // to appear. This shows that the intent carried the right work, not only the right class.
        final MusicActivity screen = Robolectric.buildActivity(MusicActivity.class, opened).setup().get();
        AppHost.await("the work", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "渔舟唱晚".equals(((TextView) screen.findViewById(R.id.music_title)).getText().toString());
            }
        });
    }

    @Test
    public void anAlbumsShareLinkOpensTheAlbum() throws Exception {
        JsonObject published = Works.publish("高山流水", "0");
        int musicId = published.getAsJsonObject("music").get("id").getAsInt();
        // Same author and the same free work, made into a free album. The "album" part of the
        // answer holds its id and share_link.
        JsonObject album = Works.album(published.getAsJsonObject("author"), "古筝入门", "0", musicId)
                .getAsJsonObject("album");
        // A plain Activity is enough as the context, and its shadow records the intent the handler
        // starts.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(DefaultRequestHandler.webViewUrlPressed(album.get("share_link").getAsString(), screen));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), opened.getComponent().getClassName());
        // The default of -1 makes a missing "albumId" extra fail the check.
        assertEquals(album.get("id").getAsInt(), opened.getIntExtra("albumId", -1));
    }

    @Test
    public void aWebLinkOpensThePageScreen() throws Exception {
        PFOfficialApplyActivity screen = Robolectric.buildActivity(PFOfficialApplyActivity.class).setup().get();
        // The pull-to-refresh wrapper holds the real ListView, which is where the rows live.
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.chatlist_listview)).getRefreshableView();
        // Runs the main looper's pending work so the list's rows exist before they are searched.
        ShadowLooper.idleMainLooper();
        View row = null;
        // Only child views on screen are searched, and the last match wins. If no row matches, row
        // stays null and the next lines fail.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.withText(list.getChildAt(i), "演出认证") != null) {
                row = list.getChildAt(i);
            }
        }
        int position = list.getPositionForView(row);
        // Passes the adapter's own item id so the click looks like a real tap.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));

        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(AppConstants.PLATFORM_MUSIC_WEB_SERVER + "/concert/apply.html",
                opened.getStringExtra(WebViewActivity.EXTRA_URL));
    }

    @Test
    public void aLinkOfNoScreenAndNoWebAddressOpensNothing() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // A link with no scheme and no screen of its own: the handler neither claims it nor opens
        // anything.
        assertFalse(DefaultRequestHandler.isClickAble("music?id=1", screen));
        assertFalse(DefaultRequestHandler.webViewUrlPressed("music?id=1", screen));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
