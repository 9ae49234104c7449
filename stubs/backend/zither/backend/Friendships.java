/* Stand-in for the app's backend server (the real one cannot be had): friendships. Who follows and who
   has blocked whom, in memory; the blacklist pages the way the app's PFPage asks (page, size, time). */
package zither.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Friendships {

    private final Backend backend;
    /** user -> (user they block -> when, in seconds), oldest first */
    private final Map<Integer, LinkedHashMap<Integer, Long>> blocks = new HashMap<Integer, LinkedHashMap<Integer, Long>>();
    /** user -> (user they follow -> when, in seconds), oldest first */
    private final Map<Integer, LinkedHashMap<Integer, Long>> follows = new HashMap<Integer, LinkedHashMap<Integer, Long>>();

    Friendships(Backend backend) {
        this.backend = backend;
    }

    JsonObject handle(String key, Backend.Req r) {
        switch (key) {
            case "GET /api/friendship/blacklist": return blacklist(r);
            case "GET /api/friendship/black":
            case "POST /api/friendship/black": return block(r);
            case "GET /api/friendship/unblack":
            case "POST /api/friendship/unblack": return unblock(r);
            case "GET /api/friendship/follow":
            case "POST /api/friendship/follow": return follow(r);
            case "GET /api/friendship/unfollow":
            case "POST /api/friendship/unfollow": return unfollow(r);
            default: return null;
        }
    }

    private int other(Backend.Req r, int me) {
        int to = r.num("toUserId");
        backend.accounts.existing(to);
        if (to == me) {
            throw new Backend.ApiError(5, "不能对自己操作");
        }
        return to;
    }

    private JsonObject block(Backend.Req r) {
        int me = r.self();
        int to = other(r, me);
        if (!has(blocks, me, to)) {
            of(blocks, me).put(to, now());
        }
        of(follows, me).remove(to);
        of(follows, to).remove(me);
        return answer(me, to);
    }

    private JsonObject unblock(Backend.Req r) {
        int me = r.self();
        int to = other(r, me);
        if (!has(blocks, me, to)) {
            throw new Backend.ApiError(5, "对方不在黑名单中");
        }
        of(blocks, me).remove(to);
        return answer(me, to);
    }

    private JsonObject follow(Backend.Req r) {
        int me = r.self();
        int to = other(r, me);
        if (has(blocks, to, me)) {
            throw new Backend.ApiError(5, "你已经被Ta拉黑");
        }
        if (has(blocks, me, to)) {
            throw new Backend.ApiError(5, "请先解除拉黑");
        }
        if (!has(follows, me, to)) {
            of(follows, me).put(to, now());
        }
        return answer(me, to);
    }

    private JsonObject unfollow(Backend.Req r) {
        int me = r.self();
        int to = other(r, me);
        of(follows, me).remove(to);
        return answer(me, to);
    }

    /** The blocked users of the logged-in user, newest first, as UserBean rows. */
    private JsonObject blacklist(Backend.Req r) {
        int me = r.self();
        long time = r.num("time") > 0 ? r.num("time") : now();
        int size = r.num("size") > 0 ? r.num("size") : 30;
        int page = Math.max(1, r.num("page"));
        List<Integer> ids = new ArrayList<Integer>();
        for (Map.Entry<Integer, Long> e : of(blocks, me).entrySet()) {
            if (e.getValue() <= time) {
                ids.add(e.getKey());
            }
        }
        Collections.reverse(ids);
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * size; i < ids.size() && i < page * size; i++) {
            rows.add(backend.accounts.userJson(ids.get(i), me));
        }
        JsonObject o = Backend.ok();
        o.add("blacklist", rows);
        o.addProperty("time", time);
        return o;
    }

    /** follow_state / black_state: 0 none, 1 from user_id to to_user_id, 2 the other way, 3 both. */
    private JsonObject answer(int me, int to) {
        JsonObject f = new JsonObject();
        f.addProperty("user_id", String.valueOf(me));
        f.addProperty("to_user_id", String.valueOf(to));
        f.addProperty("follow_state", (has(follows, me, to) ? 1 : 0) | (has(follows, to, me) ? 2 : 0));
        f.addProperty("black_state", (has(blocks, me, to) ? 1 : 0) | (has(blocks, to, me) ? 2 : 0));
        JsonObject o = Backend.ok();
        o.add("friendship", f);
        return o;
    }

    boolean follows(int a, int b) {
        return has(follows, a, b);
    }

    int followCount(int a) {
        return of(follows, a).size();
    }

    int followerCount(int b) {
        int n = 0;
        for (Map<Integer, Long> m : follows.values()) {
            if (m.containsKey(b)) {
                n++;
            }
        }
        return n;
    }

    JsonArray blacklistIds(int a) {
        return ids(of(blocks, a));
    }

    JsonArray followIds(int a) {
        return ids(of(follows, a));
    }

    private static JsonArray ids(Map<Integer, Long> m) {
        JsonArray arr = new JsonArray();
        for (Integer id : m.keySet()) {
            arr.add(id);
        }
        return arr;
    }

    private static boolean has(Map<Integer, LinkedHashMap<Integer, Long>> rel, int a, int b) {
        LinkedHashMap<Integer, Long> m = rel.get(a);
        return m != null && m.containsKey(b);
    }

    private static LinkedHashMap<Integer, Long> of(Map<Integer, LinkedHashMap<Integer, Long>> rel, int a) {
        LinkedHashMap<Integer, Long> m = rel.get(a);
        if (m == null) {
            m = new LinkedHashMap<Integer, Long>();
            rel.put(a, m);
        }
        return m;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
