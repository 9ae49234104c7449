/*
 * Checks that tab 4 of the main screen shows a banner and the hottest work, using data that setUp
 * creates through the backend. setUp uploads a picture and publishes a work, then puts up a banner
 * with that picture linking to the work. It then has a new fan with a million coins reward the
 * work over plain HTTP, which should rank it first among the works the server keeps from earlier
 * tests. rowWith scrolls the RecyclerView position by position because only attached rows can be
 * searched. The test then finds the work's row, the 热门作品 heading and the banner page whose image
 * URL is the uploaded picture's.
 */
package com.jalritec.ychmusic.activity;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.facebook.drawee.view.DraweeView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.qiniu.Conf;
import com.jalritec.ychmusic.R;
import com.qiniu.android.storage.UploadManager;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Works;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class PFNearbyFragmentTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    private String work;
    private String bannerImage;

    /**
     * The staff put up a banner with an uploaded picture; an author publishes a work, and a fan's
     * big reward makes it the hottest of the works the server keeps from the last tests.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // Nobody is logged in while the data is set up, so the tab loads as a visitor.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        String server = AppHost.backend().baseUrl();
        // The cover is uploaded with the video token, and the upload answer's id names the stored
        // file; bannerImage is the URL the banner is expected to load it from.
        int image = new UploadManager().syncPut(Works.cover(), null, Conf.getVideoToken(), null).response.getInt("id");
        bannerImage = server + "/files/img?id=" + image;
        // The tail of a fresh phone number tells this run's work apart from the works kept from
        // earlier tests.
        work = "春江花月夜" + Accounts.newPhone().substring(7);
        int musicId = Works.publish(work, "0").getAsJsonObject("music").get("id").getAsInt();
        // The banner links to the web page of the work just published.
        AppHost.backend().addBanner("古筝大赛", image, server + "/web/music?id=" + musicId);
        JsonObject fan = Accounts.register(Accounts.newPhone(), "secret1");
        // The fan needs at least the 1000000 coins the reward below spends.
        AppHost.backend().setCoin(fan.getAsJsonObject("user").get("id").getAsInt(), 1000000);
        HttpURLConnection reward = (HttpURLConnection) new URL(server + "/api/music/reward").openConnection();
        // The fan's id and token from the registration answer authenticate the request as that
        // fan.
        reward.setRequestProperty("X-MEET-USER-ID", fan.getAsJsonObject("user").get("id").getAsString());
        reward.setRequestProperty("X-MEET-USER-TOKEN", fan.get("X-MEET-USER-TOKEN").getAsString());
        // setDoOutput makes the connection send the JSON body as a POST.
        reward.setDoOutput(true);
        OutputStream out = reward.getOutputStream();
        out.write(("{\"musicId\":" + musicId + ",\"coin\":1000000}").getBytes("UTF-8"));
        out.close();
        // The \A delimiter makes the Scanner return the whole response as one token.
        String answer = new Scanner(reward.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // errorCode 0 means the reward was accepted; the raw answer is the failure message
        // otherwise.
        assertEquals(answer, 0, new JsonParser().parse(answer).getAsJsonObject().get("errorCode").getAsInt());
    }

    /** The row of the list that shows that text (or, with text null, holds a banner), scrolled to as a user would; or null. */
    private static View rowWith(RecyclerView list, String text) {
        ShadowLooper.idleMainLooper();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // A RecyclerView attaches only the rows near the scroll position, so each position is
            // scrolled to and the looper idled before its children are searched.
            list.scrollToPosition(position);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // With text null the match is any row containing a convenientBanner view, since
                // the banner row has no fixed text.
                if (text != null ? AppHost.withText(row, text) != null : row.findViewById(R.id.convenientBanner) != null) {
                    return row;
                }
            }
        }
        return null;
    }

    @Test
    public void tabFourShowsTheBannerAndTheHotWork() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioGroup) main.findViewById(R.id.main_tab_bar)).getChildAt(4).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView discover = null;
        // The loop keeps the last PFNearbyFragment found; if none is attached, list stays null and
        // the wait below fails.
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof PFNearbyFragment) {
                discover = (RecyclerView) tab.getView().findViewById(R.id.rlist);
            }
        }
        final RecyclerView list = discover;
        AppHost.await("the work in tab 4", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowWith(list, work) != null;
            }
        });
        // The music_name view in the matching row must be visible, not just present.
        assertEquals(View.VISIBLE, rowWith(list, work).findViewById(R.id.music_name).getVisibility());
        assertNotNull(rowWith(list, "热门作品"));

        // the banner's newest picture is the one the staff put up
        ConvenientBanner<?> banner = (ConvenientBanner<?>) rowWith(list, null).findViewById(R.id.convenientBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        ViewPager pager = banner.getViewPager();
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A banner page matches when its controller's string form contains bannerImage, the
            // URL built from the upload id.
            if (((DraweeView<?>) pager.getChildAt(i)).getController().toString().contains(bannerImage)) {
                page = pager.getChildAt(i);
            }
        }
        assertNotNull("the banner's picture", page);
    }
}
