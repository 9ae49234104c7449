package com.jalritec.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.model.BadgeBean;
import com.jalritec.ychmusic.MusicApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 红点消息: the "_badge" list the server sends with its answers, kept until each position is read.
 */
public class MessageNotificationManager {

    private static final String PREFS = "message_notification";
    private static final String KEY_BADGES = "badges";
    private static MessageNotificationManager instance;

    public static MessageNotificationManager getInstance() {
        if (instance == null) {
            instance = new MessageNotificationManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return MusicApplication.shareInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private List<BadgeBean> readBadges() {
        List<BadgeBean> badges = new Gson().fromJson(prefs().getString(KEY_BADGES, "[]"),
                new TypeToken<List<BadgeBean>>() {
                }.getType());
        return badges != null ? badges : new ArrayList<BadgeBean>();
    }

    /**
     * Keeps the "_badge" list of a server answer in place of the last one.
     */
    public void writeData(String json) {
        try {
            JSONArray badges = new JSONObject(json).optJSONArray("_badge");
            prefs().edit().putString(KEY_BADGES, badges != null ? badges.toString() : "[]").apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * -1: nothing unread at position; 0: a dot; n &gt; 0: n unread ("number" badges).
     */
    public int getTypeOrNumberOfPosition(String position) {
        for (BadgeBean badge : readBadges()) {
            if (position.equals(badge.position) && badge.count > 0) {
                return "number".equals(badge.type) ? badge.count : 0;
            }
        }
        return -1;
    }

    /**
     * The position has been seen: its badge goes.
     */
    public void saveReadMessage(String position) {
        List<BadgeBean> badges = readBadges();
        Iterator<BadgeBean> iterator = badges.iterator();
        while (iterator.hasNext()) {
            if (position.equals(iterator.next().position)) {
                iterator.remove();
            }
        }
        prefs().edit().putString(KEY_BADGES, new Gson().toJson(badges)).apply();
    }
}
