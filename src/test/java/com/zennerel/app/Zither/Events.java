package com.zennerel.app.Zither;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFNearbyFragment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

/**
 * Concerts and classes an organiser publishes on the stand-in server, as the organiser's phone
 * would, and the discover tab (tab 4) where a user finds them.
 */
public class Events {

    /** The organiser (a login answer) publishes a concert with one ticket price in yuan; the concert's id. */
    public static int publishConcert(JsonObject organiser, String title, String price) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        body.addProperty("location", "城市音乐厅");
        JsonObject ticket = new JsonObject();
        ticket.addProperty("title", "普通票");
        ticket.addProperty("price", price);
        com.google.gson.JsonArray prices = new com.google.gson.JsonArray();
        prices.add(ticket);
        body.add("prices", prices);
        JsonObject answer = Accounts.post(AppHost.backend().baseUrl() + "/api/concert/publish", body.toString(), organiser);
        return answer.getAsJsonObject("concert").get("id").getAsInt();
    }

    /** The organiser publishes a class at a price in yuan; the class's id. */
    public static int publishWeike(JsonObject organiser, String title, String price) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        body.addProperty("price", price);
        JsonObject answer = Accounts.post(AppHost.backend().baseUrl() + "/api/weike/publish", body.toString(), organiser);
        return answer.getAsJsonObject("weike").get("id").getAsInt();
    }

    /** Starts the screen for the intent and lets its delayed first load (LIST_DELAY_LOAD_TIME) go out. */
    public static <T extends android.app.Activity> T open(Class<T> screen, android.content.Intent intent) {
        T started = org.robolectric.Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return started;
    }

    /** A GET as the user of a login answer, as that user's phone (or its browser) would send it. */
    public static JsonObject getAs(JsonObject login, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("X-MEET-USER-ID", login.getAsJsonObject("user").get("id").getAsString());
        connection.setRequestProperty("X-MEET-USER-TOKEN", login.get("X-MEET-USER-TOKEN").getAsString());
        InputStream in = connection.getInputStream();
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return new JsonParser().parse(text).getAsJsonObject();
    }

    /** The discover tab of a started MainActivity, once it shows a row with that text; the row. */
    public static View discoverRow(MainActivity main, final String text) throws Exception {
        ((RadioGroup) main.findViewById(R.id.main_tab_bar)).getChildAt(4).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView discover = null;
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof PFNearbyFragment) {
                discover = (RecyclerView) tab.getView().findViewById(R.id.rlist);
            }
        }
        final RecyclerView list = discover;
        AppHost.await(text + " in tab 4", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowWith(list, text) != null;
            }
        });
        return rowWith(list, text);
    }

    /** The row of a list that shows that text, scrolled to as a user would; or null. */
    public static View rowWith(RecyclerView list, String text) {
        ShadowLooper.idleMainLooper();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (AppHost.withText(row, text) != null) {
                    return row;
                }
            }
        }
        return null;
    }
}
