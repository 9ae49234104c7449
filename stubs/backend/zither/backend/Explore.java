/* Stand-in for the app's backend server (the real one cannot be had): the discover tab and the open
   platform. Builds the discover page's sections (SectionBean) from what the server stores: the banners
   and ads the platform's staff set, the hottest works, courses (albums), the teachers who take questions
   and their answered questions; lists the app market the staff fill, keeps the share tasks and pays
   their coins once, binds each user's push channel, verifies third-party apps by package and signature,
   and runs their OAuth sign-in: the consent page, the one-time code a signed-in user's approval issues,
   and the code's exchange for an access token; all in memory. */
package zither.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves the discover, ad, app-market, share-task and push-binding requests that handle
 * dispatches, plus the OAuth pages of serveOpen, all from maps and lists kept in this object. The
 * discover response builds every section from stored works, ads, question recommendations and
 * events, drops those with no rows or a style the request did not list, then pages the rest. A
 * share task pays its coins only while no record exists for that user and task. OAuth runs in
 * order: the consent page stores a Grant with a ticket, authorize turns that ticket into a code
 * and redirects to the app, and exchange trades code and app secret for an access token.
 */
class Explore {

    /** Where an ad shows: the discover banners, the store's, the start-up popup, the app market's cover. */
    static final List<String> AD_POSITIONS = Arrays.asList("explore", "store", "popup", "market");

    private static final int HOT_WORKS = 4;
    private static final int COMMEND_ALBUMS = 6;
    private static final int HOT_TALKS = 3;
    private static final long CODE_LIFETIME_S = 10 * 60;
    private static final long TOKEN_LIFETIME_S = 30 * 24 * 3600;

    static class Ad {
        int id;
        String position;
        int banner;
        String title = "";
        String link = "";
        String description = "";
        long created;
    }

    static class MarketApp {
        int id;
        String category;
        String name;
        int icon;
        int cover;
        String description = "";
        /** "native": url is the Android package to open; otherwise url is a web page */
        String type;
        String url = "";
        String downloadUrl = "";
    }

    static class Task {
        int id;
        String title;
        int coin;
        int icon;
        int step;
    }

    static class TaskRecord {
        int taskId;
        int userId;
        int step;
        int coin;
        long time;
    }

    /** A third-party app the platform lets sign its users in: its package and signing certificate's MD5. */
    static class OpenApp {
        String appId;
        String name;
        String pkg;
        String sign;
        String secret;
        long created;
    }

    /** The consent a signed-in user gave (or may give) an app: ticket from the page, then code, then token. */
    static class Grant {
        String appId;
        int userId;
        String state = "";
        String ticket;
        String code;
        String accessToken;
        long expire;
        long approved;
        long exchanged;
    }

    private final Backend backend;
    private final SecureRandom random = new SecureRandom();
    private final LinkedHashMap<Integer, Ad> ads = new LinkedHashMap<Integer, Ad>();
    private final LinkedHashMap<Integer, MarketApp> apps = new LinkedHashMap<Integer, MarketApp>();
    private final LinkedHashMap<Integer, Task> tasks = new LinkedHashMap<Integer, Task>();
    private final List<TaskRecord> taskRecords = new ArrayList<TaskRecord>();
    /** user id -> the push binding their device last uploaded */
    private final LinkedHashMap<Integer, JsonObject> pushByUser = new LinkedHashMap<Integer, JsonObject>();
    /** channel id -> the binding of a device nobody is signed in on */
    private final LinkedHashMap<String, JsonObject> pushAnonymous = new LinkedHashMap<String, JsonObject>();
    private final LinkedHashMap<String, OpenApp> openApps = new LinkedHashMap<String, OpenApp>();
    private final List<Grant> grants = new ArrayList<Grant>();
    private int nextAdId = 1;
    private int nextAppId = 1;
    private int nextOpenAppId = 100001;

    Explore(Backend backend) {
        this.backend = backend;
        // the server's share tasks: the task screen's rows 0, 1, 2 share to Weibo, WeChat Moments, a WeChat chat
        addTask("分享到新浪微博", 10);
        addTask("分享到微信朋友圈", 10);
        addTask("分享给微信好友", 5);
    }

    private void addTask(String title, int coin) {
        Task t = new Task();
        t.id = tasks.size() + 1;
        t.title = title;
        t.coin = coin;
        t.step = 1;
        tasks.put(t.id, t);
    }

    JsonObject handle(String key, Backend.Req r) {
        switch (key) {
            case "GET /api/explore": return explore(r);
            case "GET /api/ad/explore": return ads(r, "explore");
            case "GET /api/ad/store": return ads(r, "store");
            case "GET /api/ad/popup": return ads(r, "popup");
            case "GET /api/lxq/apps": return market(r);
            case "GET /api/task": return taskList(r);
            case "POST /api/task/execute": return executeTask(r);
            case "POST /api/apns/tokenupload": return uploadPushToken(r);
            case "GET /api/app/signverify": return signVerify(r);
            default: return null;
        }
    }

    // ---- the discover page: sections built from what is stored ----

    private String imgUrl(int id) {
        return id > 0 ? backend.baseUrl() + "/files/img?id=" + id : "";
    }

    private String webLink(String what, int id) {
        return backend.baseUrl() + "/web/" + what + "?id=" + id;
    }

    private Set<Integer> blockedBy(int viewer) {
        Set<Integer> ids = new HashSet<Integer>();
        if (viewer > 0) {
            for (JsonElement e : backend.friendships.blacklistIds(viewer)) {
                ids.add(e.getAsInt());
            }
        }
        return ids;
    }

    private static JsonObject section(String style, String title) {
        JsonObject s = new JsonObject();
        s.addProperty("style", style);
        if (title != null) {
            JsonObject h = new JsonObject();
            h.addProperty("title", title);
            h.addProperty("icon", "");
            h.addProperty("detail", "");
            s.add("header", h);
        }
        s.addProperty("margin_top", true);
        s.add("datas", new JsonArray());
        return s;
    }

    private static JsonObject options(float col, String ratio, boolean iconCircle) {
        JsonObject o = new JsonObject();
        o.addProperty("col", col);
        o.addProperty("ratio", ratio);
        o.addProperty("td_lr", false);
        o.addProperty("icon_circle", iconCircle);
        return o;
    }

    private static JsonObject data(String icon, String title, String detail, String img, String link) {
        JsonObject d = new JsonObject();
        d.addProperty("icon", icon);
        d.addProperty("title", title);
        d.addProperty("detail", detail);
        d.addProperty("img", img);
        d.addProperty("link", link);
        d.addProperty("indicator", false);
        d.addProperty("td_lr", false);
        return d;
    }

    private static JsonObject priceTag(int cents) {
        JsonObject t = new JsonObject();
        t.addProperty("tag", "¥" + Albums.yuan(cents));
        t.addProperty("position", "rt");
        t.addProperty("color", "223:136:26:1");
        t.addProperty("t_color", "255:255:255:1");
        t.addProperty("icon", "");
        t.addProperty("icon_ratio", "");
        return t;
    }

    private String nickname(int userId) {
        return backend.accounts.existing(userId).nickname;
    }

    private String portraitUrl(int userId) {
        return imgUrl(backend.accounts.existing(userId).portrait);
    }

    /** The banners the staff set for the discover page, newest first, as an img_slide section. */
    private JsonObject bannerSection(long time) {
        JsonObject s = section("img_slide", null);
        s.add("options", options(1, "2:1", false));
        JsonArray datas = s.getAsJsonArray("datas");
        for (Ad ad : adsAt("explore", time)) {
            datas.add(data("", ad.title, ad.description, imgUrl(ad.banner), ad.link));
        }
        return s;
    }

    /** The hottest works, two a row with their cover, author and a price tag when they are sold. */
    private JsonObject worksSection(long time, Set<Integer> hidden) {
        List<Works.Work> list = new ArrayList<Works.Work>();
        for (Works.Item it : backend.works.itemList()) {
            if (it instanceof Works.Work && it.created <= time && !hidden.contains(it.userId)) {
                list.add((Works.Work) it);
            }
        }
        sortHot(list);
        JsonObject s = section("img_arrange", "热门作品");
        s.add("options", options(2, "1:1", false));
        JsonArray datas = s.getAsJsonArray("datas");
        for (Works.Work w : list.subList(0, Math.min(HOT_WORKS, list.size()))) {
            String cover = w.img > 0 ? imgUrl(w.img) : portraitUrl(w.userId);
            JsonObject d = data(portraitUrl(w.userId), w.title, nickname(w.userId), cover, webLink("music", w.id));
            JsonArray tags = new JsonArray();
            if (w.priceCents > 0) {
                tags.add(priceTag(w.priceCents));
            }
            d.add("tags", tags);
            datas.add(d);
        }
        return s;
    }

    /** The most popular courses, sliding sideways with their cover and how many learn them. */
    private JsonObject albumsSection(long time, Set<Integer> hidden) {
        List<Works.Album> list = new ArrayList<Works.Album>();
        for (Works.Item it : backend.works.itemList()) {
            if (it instanceof Works.Album && it.created <= time && !hidden.contains(it.userId)) {
                list.add((Works.Album) it);
            }
        }
        sortHot(list);
        JsonObject s = section("img_slide_landscape", "精品课程");
        s.add("options", options(1, "16:9", false));
        JsonArray datas = s.getAsJsonArray("datas");
        for (Works.Album a : list.subList(0, Math.min(COMMEND_ALBUMS, list.size()))) {
            JsonObject d = data(portraitUrl(a.userId), a.title, a.buyers.size() + "人在学",
                    imgUrl(a.cover), webLink("album", a.id));
            JsonArray tags = new JsonArray();
            if (a.priceCents > 0) {
                tags.add(priceTag(a.priceCents));
            }
            d.add("tags", tags);
            datas.add(d);
        }
        return s;
    }

    private <T extends Works.Item> void sortHot(List<T> list) {
        Collections.sort(list, new Comparator<Works.Item>() {
            @Override
            public int compare(Works.Item a, Works.Item b) {
                int c = Integer.compare(backend.works.hotScore(b), backend.works.hotScore(a));
                return c != 0 ? c : Integer.compare(b.id, a.id);
            }
        });
    }

    /** What the question area recommends (its most helpful teachers and hottest answered questions). */
    private JsonObject questionCommend(int viewer) {
        Backend.Req q = new Backend.Req();
        q.method = "GET";
        q.path = "/api/question/conf";
        q.userId = viewer;
        JsonObject answer = backend.questions.handle("GET /api/question/conf", q);
        if (answer == null || !answer.has("search")) {
            return new JsonObject();
        }
        return answer.getAsJsonObject("search").getAsJsonObject("commend");
    }

    private static JsonArray array(JsonObject o, String name) {
        return o != null && o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : new JsonArray();
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    /** The section header's 更多 link to the page at path. */
    private void more(JsonObject s, String path) {
        JsonObject more = new JsonObject();
        more.addProperty("title", "更多");
        more.addProperty("link", backend.baseUrl() + path);
        more.addProperty("indicator", true);
        s.getAsJsonObject("header").add("more", more);
    }

    /** The most liked talks, each row leading to who liked it; 更多: the recommended topics. */
    private JsonObject talksSection(long time, Set<Integer> hidden) {
        List<Works.Item> list = new ArrayList<Works.Item>();
        for (Works.Item it : backend.works.itemList()) {
            if (it instanceof Works.Talk && it.created <= time && !hidden.contains(it.userId) && !it.likes.isEmpty()) {
                list.add(it);
            }
        }
        Collections.sort(list, new Comparator<Works.Item>() {
            @Override
            public int compare(Works.Item a, Works.Item b) {
                int c = Integer.compare(b.likes.size(), a.likes.size());
                return c != 0 ? c : Integer.compare(b.id, a.id);
            }
        });
        JsonObject s = section("standard", "热门动态");
        s.add("options", options(1, "", true));
        more(s, "/web/topic/commend");
        for (Works.Item t : list.subList(0, Math.min(HOT_TALKS, list.size()))) {
            s.getAsJsonArray("datas").add(data(portraitUrl(t.userId), ((Works.Talk) t).content,
                    t.likes.size() + "人赞过", "", backend.baseUrl() + "/web/talk/likeusers?id=" + t.id));
        }
        return s;
    }

    /** The teachers who take questions, round portraits sliding sideways. */
    private JsonObject teachersSection(JsonObject commend) {
        JsonObject s = section("icon_slide_landscape", "推荐老师");
        s.add("options", options(4, "1:1", true));
        // 更多: the map of teachers near the user
        more(s, "/web/dating");
        JsonArray datas = s.getAsJsonArray("datas");
        for (JsonElement e : array(commend, "teachers")) {
            JsonObject t = e.getAsJsonObject();
            int id = t.get("user_id").getAsInt();
            String detail = text(t, "teach_tags").isEmpty() ? text(t, "service") : text(t, "teach_tags");
            datas.add(data(imgUrl(t.get("portrait").getAsInt()), text(t, "nickname"), detail, "",
                    webLink("user", id)));
        }
        return s;
    }

    /** The hottest answered questions: the asker's portrait, the question, who answered it. */
    private JsonObject questionsSection(JsonObject commend) {
        JsonObject s = section("standard", "精选问答");
        s.add("options", options(1, "", true));
        JsonArray datas = s.getAsJsonArray("datas");
        for (JsonElement e : array(commend, "questions")) {
            JsonObject q = e.getAsJsonObject();
            JsonObject asker = q.getAsJsonObject("user");
            JsonObject teacher = q.getAsJsonObject("to_user");
            JsonObject d = data(imgUrl(asker.get("portrait").getAsInt()), text(q, "title"),
                    text(teacher, "nickname") + "老师已回答", "", webLink("question", q.get("id").getAsInt()));
            d.addProperty("indicator", true);
            datas.add(d);
        }
        return s;
    }

    /** The app's own list pages (its link table's), one row each, a signed-in viewer's own too. */
    private JsonObject pagesSection(int viewer) {
        JsonObject s = section("standard", "常用功能");
        s.add("options", options(1, "", false));
        // title, link: the first for everyone, the rest the viewer's own, the last a teacher's
        String[] pages = {"附近课程", "/web/explore/courses", "附近乐友", "/web/explore/users",
                "课程订单", "/web/course_trades", "打赏记录", "/web/rewards", "去做任务", "/web/task",
                "课程列表", "/web/teacher/courses"};
        boolean teacher = viewer > 0 && "1".equals(backend.accounts.userJson(viewer, 0).get("is_teacher").getAsString());
        int shown = teacher ? pages.length : viewer > 0 ? pages.length - 2 : 4;
        for (int i = 0; i < shown; i += 2) {
            JsonObject d = data("", pages[i], "", "", backend.baseUrl() + pages[i + 1]);
            d.addProperty("indicator", true);
            s.getAsJsonArray("datas").add(d);
        }
        return s;
    }

    /**
     * GET /api/explore?styles=...: the sections the app can show (styles lists them), each only when
     * something stored fills it; paged like the other lists (page, size, time).
     */
    private JsonObject explore(Backend.Req r) {
        int viewer = r.userId > 0 ? r.userId : Math.max(0, r.num("visitor"));
        Albums.Page p = new Albums.Page(r);
        Set<Integer> hidden = blockedBy(viewer);
        JsonObject commend = questionCommend(viewer);
        List<JsonObject> all = new ArrayList<JsonObject>();
        all.add(bannerSection(p.time));
        all.add(worksSection(p.time, hidden));
        all.add(albumsSection(p.time, hidden));
        all.add(teachersSection(commend));
        all.add(questionsSection(commend));
        all.add(talksSection(p.time, hidden));
        all.addAll(backend.events.sections(p.time));
        all.add(pagesSection(viewer));
        Set<String> styles = new HashSet<String>();
        for (String s : r.str("styles").split(",")) {
            if (!s.trim().isEmpty()) {
                styles.add(s.trim().toLowerCase());
            }
        }
        List<JsonObject> sections = new ArrayList<JsonObject>();
        for (JsonObject s : all) {
            if (s.getAsJsonArray("datas").size() == 0) {
                continue;
            }
            if (!styles.isEmpty() && !styles.contains(s.get("style").getAsString())) {
                continue;
            }
            sections.add(s);
        }
        JsonArray arr = new JsonArray();
        for (JsonObject s : p.slice(sections)) {
            arr.add(s);
        }
        JsonObject o = Backend.ok();
        o.add("sections", arr);
        o.addProperty("time", p.time);
        o.add("page", p.json(backend, r, sections.size()));
        return o;
    }

    // ---- ads ----

    /** The ads at a position, up to the snapshot time, newest first. */
    private List<Ad> adsAt(String position, long time) {
        List<Ad> list = new ArrayList<Ad>();
        for (Ad ad : ads.values()) {
            if (ad.position.equals(position) && ad.created <= time) {
                list.add(ad);
            }
        }
        Collections.reverse(list);
        return list;
    }

    private static JsonObject adJson(Ad ad) {
        JsonObject o = new JsonObject();
        o.addProperty("ad_id", String.valueOf(ad.id));
        o.addProperty("position", ad.position);
        o.addProperty("banner", String.valueOf(ad.banner));
        o.addProperty("title", ad.title);
        o.addProperty("link", ad.link);
        o.addProperty("description", ad.description);
        o.addProperty("bvrs", "");
        return o;
    }

    /** GET /api/ad/explore, /ad/store, /ad/popup: the ads the staff set there (PFAdvertiseView.Bean rows). */
    private JsonObject ads(Backend.Req r, String position) {
        JsonArray list = new JsonArray();
        for (Ad ad : adsAt(position, Albums.now())) {
            list.add(adJson(ad));
        }
        JsonObject o = Backend.ok();
        o.add("ads", list);
        return o;
    }

    // ---- the app market ----

    /**
     * GET /api/lxq/apps?os=android: the apps the staff added, grouped by category in the order the
     * categories first appeared; native (Android package) apps only for Android. A category whose
     * apps all have a cover picture slides sideways ("landscape_cover"). The newest market ad is the
     * cover topic on top.
     */
    private JsonObject market(Backend.Req r) {
        String os = r.str("os").trim();
        LinkedHashMap<String, JsonObject> categories = new LinkedHashMap<String, JsonObject>();
        Map<String, Boolean> allCovered = new LinkedHashMap<String, Boolean>();
        for (MarketApp a : apps.values()) {
            if (a.type.equals("native") && !os.isEmpty() && !os.equalsIgnoreCase("android")) {
                continue;
            }
            JsonObject c = categories.get(a.category);
            if (c == null) {
                c = new JsonObject();
                c.addProperty("id", String.valueOf(categories.size() + 1));
                c.addProperty("name", a.category);
                c.add("apps", new JsonArray());
                categories.put(a.category, c);
                allCovered.put(a.category, true);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(a.id));
            o.addProperty("name", a.name);
            o.addProperty("icon", String.valueOf(a.icon));
            o.addProperty("cover", String.valueOf(a.cover));
            o.addProperty("description", a.description);
            o.addProperty("type", a.type);
            o.addProperty("url", a.url);
            o.addProperty("download_url", a.downloadUrl);
            c.getAsJsonArray("apps").add(o);
            if (a.cover <= 0) {
                allCovered.put(a.category, false);
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonObject> e : categories.entrySet()) {
            e.getValue().addProperty("style", allCovered.get(e.getKey()) ? "landscape_cover" : "list");
            list.add(e.getValue());
        }
        JsonObject o = Backend.ok();
        o.addProperty("title", "应用中心");
        o.add("categories", list);
        List<Ad> covers = adsAt("market", Albums.now());
        if (!covers.isEmpty()) {
            Ad ad = covers.get(0);
            JsonObject topic = new JsonObject();
            topic.addProperty("title", ad.title);
            topic.addProperty("detail", ad.description);
            topic.addProperty("cover", String.valueOf(ad.banner));
            topic.addProperty("link", ad.link);
            o.add("topic", topic);
        }
        return o;
    }

    // ---- tasks: coins for sharing, each task once a user ----

    private TaskRecord recordOf(int userId, int taskId) {
        for (TaskRecord tr : taskRecords) {
            if (tr.userId == userId && tr.taskId == taskId) {
                return tr;
            }
        }
        return null;
    }

    private JsonObject taskJson(Task t, int userId) {
        TaskRecord done = recordOf(userId, t.id);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(t.id));
        o.addProperty("title", t.title);
        o.addProperty("coin", String.valueOf(t.coin));
        o.addProperty("icon", String.valueOf(t.icon));
        o.addProperty("step", String.valueOf(t.step));
        o.addProperty("user_id", String.valueOf(userId));
        o.addProperty("task_step", done == null ? "" : String.valueOf(done.step));
        return o;
    }

    /** GET /api/task?userId=: the tasks, each with the step the user has done ("" when not yet). */
    private JsonObject taskList(Backend.Req r) {
        int me = r.self();
        JsonArray list = new JsonArray();
        for (Task t : tasks.values()) {
            list.add(taskJson(t, me));
        }
        JsonObject o = Backend.ok();
        o.add("tasks", list);
        return o;
    }

    /** POST /api/task/execute {userId, taskId, taskStep}: the user did the task's step; its coins, once. */
    private JsonObject executeTask(Backend.Req r) {
        int me = r.self();
        Task t = tasks.get(r.num("taskId"));
        if (t == null) {
            throw new Backend.ApiError(5, "任务不存在");
        }
        if (r.num("taskStep") != t.step) {
            throw new Backend.ApiError(5, "任务步骤不正确");
        }
        if (recordOf(me, t.id) != null) {
            throw new Backend.ApiError(5, "任务已完成");
        }
        TaskRecord tr = new TaskRecord();
        tr.taskId = t.id;
        tr.userId = me;
        tr.step = t.step;
        tr.coin = t.coin;
        tr.time = Albums.now();
        taskRecords.add(tr);
        backend.money.coin(me, t.coin, "完成任务", t.title);
        JsonObject o = Backend.ok();
        o.addProperty("coin", t.coin);
        o.add("task", taskJson(t, me));
        return o;
    }

    // ---- push binding ----

    /**
     * POST /api/apns/tokenupload: the push channel a device bound (Baidu's channel and user ids), kept
     * for the signed-in user; a channel belongs to one user, so another user's old binding of it goes.
     */
    private JsonObject uploadPushToken(Backend.Req r) {
        int user = r.userId;
        if (r.num("userId") > 0) {
            user = r.self();
        }
        String channel = r.str("baeChannelId").trim();
        if (channel.isEmpty()) {
            throw new Backend.ApiError(5, "参数错误");
        }
        JsonObject b = new JsonObject();
        b.addProperty("userId", user);
        for (String field : new String[] {"bid", "bvrs", "deviceToken", "osType", "osVersion", "deviceType",
                "language", "apnsTag", "baeAppId", "baeChannelId", "baeUserId"}) {
            b.addProperty(field, r.str(field));
        }
        b.addProperty("time", Albums.now());
        pushAnonymous.remove(channel);
        for (Iterator<JsonObject> it = pushByUser.values().iterator(); it.hasNext();) {
            if (it.next().get("baeChannelId").getAsString().equals(channel)) {
                it.remove();
            }
        }
        if (user > 0) {
            pushByUser.put(user, b);
        } else {
            pushAnonymous.put(channel, b);
        }
        return Backend.ok();
    }

    // ---- the open platform: app verification ----

    private static String hexOf(byte[] b) {
        return Accounts.toHex(b);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hexOf(b);
    }

    private OpenApp appOfPackage(String pkg) {
        for (OpenApp a : openApps.values()) {
            if (a.pkg.equals(pkg)) {
                return a;
            }
        }
        return null;
    }

    /**
     * GET /api/app/signverify?bid=&sign=: 0 when the package is a registered app and sign is the MD5 of
     * its signing certificate; 201 (the app goes back to the system) otherwise.
     */
    private JsonObject signVerify(Backend.Req r) {
        String bid = r.str("bid").trim();
        String sign = r.str("sign").trim();
        if (bid.isEmpty()) {
            throw new Backend.ApiError(10001, "请求参数非法");
        }
        OpenApp a = appOfPackage(bid);
        if (a == null) {
            throw new Backend.ApiError(201, "应用未在开放平台登记");
        }
        if (sign.isEmpty() || !sign.equalsIgnoreCase(a.sign)) {
            throw new Backend.ApiError(201, "应用签名不符");
        }
        JsonObject app = new JsonObject();
        app.addProperty("app_id", a.appId);
        app.addProperty("name", a.name);
        app.addProperty("bid", a.pkg);
        JsonObject o = Backend.ok();
        o.add("app", app);
        return o;
    }

    // ---- the open platform: OAuth (the pages the app's PFAuthWebViewActivity shows) ----

    /** /open/oauth (consent page), /open/oauth/authorize (approval: code to the app), /open/oauth/token. */
    void serveOpen(HttpExchange ex, String method, String path, Map<String, String> query, byte[] raw)
            throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>(query);
        String text = new String(raw, Backend.UTF8).trim();
        if (text.startsWith("{")) {
            try {
                for (Map.Entry<String, JsonElement> e : new JsonParser().parse(text).getAsJsonObject().entrySet()) {
                    params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString()
                            : e.getValue().toString());
                }
            } catch (RuntimeException e) {
                // not JSON after all: no body parameters
            }
        } else if (!text.isEmpty()) {
            params.putAll(Backend.parseQuery(text));
        }
        String page;
        String location = null;
        JsonObject json = null;
        synchronized (backend) {
            int user = backend.accounts.userOfToken(ex.getRequestHeaders().getFirst("X-MEET-USER-ID"),
                    ex.getRequestHeaders().getFirst("X-MEET-USER-TOKEN"));
            if (path.equals("/open/oauth")) {
                page = consentPage(params, user);
            } else if (path.equals("/open/oauth/authorize")) {
                String[] out = authorize(params, user);
                location = out[0];
                page = out[1];
            } else if (path.equals("/open/oauth/token") && method.equals("POST")) {
                json = exchange(params);
                page = null;
            } else {
                page = null;
            }
        }
        System.out.println("backend: " + method + " " + path + (location != null ? " -> " + location : ""));
        if (json != null) {
            Backend.sendJson(ex, 200, json);
        } else if (page == null) {
            Backend.send(ex, 404, "text/html; charset=utf-8", html("页面不存在", "<p>页面不存在</p>").getBytes(Backend.UTF8));
        } else if (location != null) {
            ex.getResponseHeaders().set("Location", location);
            Backend.send(ex, 302, "text/html; charset=utf-8", page.getBytes(Backend.UTF8));
        } else {
            Backend.send(ex, 200, "text/html; charset=utf-8", page.getBytes(Backend.UTF8));
        }
    }

    private static String param(Map<String, String> params, String name) {
        String v = params.get(name);
        return v == null ? "" : v.trim();
    }

    /** Where the calling app takes the answer: its package as the scheme, the host it asked for. */
    private static String callback(OpenApp app, Map<String, String> params, String query) {
        String host = param(params, "host").isEmpty() ? "oauth" : param(params, "host");
        return app.pkg + "://" + host + "?" + query
                + (param(params, "state").isEmpty() ? "" : "&state=" + enc(param(params, "state")));
    }

    /** The registered app the request names (appId) whose package is pid; null if none. */
    private OpenApp requestedApp(Map<String, String> params) {
        OpenApp app = openApps.get(param(params, "appId"));
        if (app == null || !app.pkg.equals(param(params, "pid"))) {
            return null;
        }
        return app;
    }

    /**
     * The consent page: which app asks, as which user; "同意" carries a one-time ticket issued to this
     * user for this app, "取消" hands the app errorCode 11001.
     */
    private String consentPage(Map<String, String> params, int user) {
        OpenApp app = requestedApp(params);
        if (app == null) {
            return html("授权失败", "<p>该应用未在开放平台登记，无法授权登录。</p>");
        }
        if (user <= 0) {
            return html("授权登录", "<p>请先登录后再授权“" + esc(app.name) + "”。</p>");
        }
        Accounts.User u = backend.accounts.existing(user);
        Grant g = new Grant();
        g.appId = app.appId;
        g.userId = user;
        g.state = param(params, "state");
        g.ticket = randomHex(16);
        g.expire = Albums.now() + CODE_LIFETIME_S;
        grants.add(g);
        String approve = backend.baseUrl() + "/open/oauth/authorize?pid=" + enc(app.pkg) + "&appId=" + enc(app.appId)
                + "&host=" + enc(param(params, "host")) + "&state=" + enc(g.state) + "&ticket=" + g.ticket;
        String cancel = callback(app, params, "errorCode=11001");
        String body = "<p><b>" + esc(app.name) + "</b> 申请使用你的账号登录</p>"
                + "<p>将获得你的昵称、头像</p>"
                + "<p>当前账号：" + esc(u.nickname) + "</p>"
                + "<p><a id=\"approve\" href=\"" + esc(approve) + "\">同意</a></p>"
                + "<p><a id=\"cancel\" href=\"" + esc(cancel) + "\">取消</a></p>";
        return html("授权登录", body);
    }

    /**
     * The user approved: the ticket must be the one this page issued to this signed-in user for this
     * app, unused and fresh; it becomes a one-time code sent back to the app by redirect.
     * Returns {location or null, page}.
     */
    private String[] authorize(Map<String, String> params, int user) {
        OpenApp app = requestedApp(params);
        if (app == null) {
            return new String[] {null, html("授权失败", "<p>该应用未在开放平台登记，无法授权登录。</p>")};
        }
        if (user <= 0) {
            return new String[] {null, html("授权登录", "<p>请先登录后再授权“" + esc(app.name) + "”。</p>")};
        }
        String ticket = param(params, "ticket");
        Grant g = null;
        for (Grant each : grants) {
            if (each.ticket != null && each.ticket.equals(ticket)) {
                g = each;
            }
        }
        if (g == null || g.userId != user || !g.appId.equals(app.appId) || g.code != null
                || g.expire < Albums.now()) {
            return new String[] {null, html("授权失败", "<p>授权已失效，请返回应用重新发起登录。</p>")};
        }
        g.code = randomHex(16);
        g.approved = Albums.now();
        g.expire = g.approved + CODE_LIFETIME_S;
        String location = callback(app, params, "errorCode=0&code=" + g.code);
        return new String[] {location, html("授权成功", "<p>授权成功，正在返回“" + esc(app.name) + "”…</p>"
                + "<p><a id=\"back\" href=\"" + esc(location) + "\">返回应用</a></p>")};
    }

    /** POST /open/oauth/token {appId, secret, code}: a fresh, unused code becomes an access token. */
    private JsonObject exchange(Map<String, String> params) {
        JsonObject o;
        String appId = param(params, "appId");
        String code = param(params, "code");
        if (appId.isEmpty() || code.isEmpty()) {
            return error(10001, "请求参数非法");
        }
        OpenApp app = openApps.get(appId);
        if (app == null || !app.secret.equals(param(params, "secret"))) {
            return error(201, "应用未授权");
        }
        Grant g = null;
        for (Grant each : grants) {
            if (code.equals(each.code) && each.appId.equals(appId)) {
                g = each;
            }
        }
        if (g == null || g.accessToken != null || g.expire < Albums.now()) {
            return error(5, "授权码无效或已过期");
        }
        g.accessToken = randomHex(20);
        g.exchanged = Albums.now();
        g.expire = g.exchanged + TOKEN_LIFETIME_S;
        Accounts.User u = backend.accounts.existing(g.userId);
        JsonObject user = new JsonObject();
        user.addProperty("nickname", u.nickname);
        user.addProperty("gender", u.gender);
        user.addProperty("portrait", imgUrl(u.portrait));
        o = Backend.ok();
        o.addProperty("access_token", g.accessToken);
        o.addProperty("expires_in", TOKEN_LIFETIME_S);
        o.addProperty("openid", openId(app, g.userId));
        o.addProperty("state", g.state);
        o.add("user", user);
        return o;
    }

    private static JsonObject error(int code, String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        o.addProperty("errorDetail", detail);
        return o;
    }

    /** The user's id as that app sees it: stable for the app, different between apps. */
    private static String openId(OpenApp app, int userId) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return hexOf(md.digest((app.appId + ":" + app.secret + ":" + userId).getBytes(Backend.UTF8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title><meta name=\"viewport\" content=\"width=device-width\"></head><body>" + body
                + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- for the test accessors ----

    int addAd(String position, String title, int banner, String link, String description) {
        if (!AD_POSITIONS.contains(position)) {
            throw new IllegalArgumentException("no ad position " + position + ", one of " + AD_POSITIONS);
        }
        if (!backend.uploads.exists(banner)) {
            throw new IllegalArgumentException("no attachment " + banner);
        }
        Ad ad = new Ad();
        ad.id = nextAdId++;
        ad.position = position;
        ad.banner = banner;
        ad.title = title == null ? "" : title;
        ad.link = link == null ? "" : link;
        ad.description = description == null ? "" : description;
        ad.created = Albums.now();
        ads.put(ad.id, ad);
        return ad.id;
    }

    int addMarketApp(String category, String name, int icon, int cover, String description, String type,
                     String url, String downloadUrl) {
        for (int id : new int[] {icon, cover}) {
            if (id > 0 && !backend.uploads.exists(id)) {
                throw new IllegalArgumentException("no attachment " + id);
            }
        }
        MarketApp a = new MarketApp();
        a.id = nextAppId++;
        a.category = category;
        a.name = name;
        a.icon = icon;
        a.cover = cover;
        a.description = description == null ? "" : description;
        a.type = type == null ? "web" : type;
        a.url = url == null ? "" : url;
        a.downloadUrl = downloadUrl == null ? "" : downloadUrl;
        apps.put(a.id, a);
        return a.id;
    }

    JsonObject pushBinding(int userId) {
        JsonObject b = pushByUser.get(userId);
        return b == null ? null : b.deepCopy();
    }

    JsonArray taskRecordsOf(int userId) {
        JsonArray arr = new JsonArray();
        for (TaskRecord tr : taskRecords) {
            if (tr.userId == userId) {
                JsonObject o = new JsonObject();
                o.addProperty("taskId", tr.taskId);
                o.addProperty("step", tr.step);
                o.addProperty("coin", tr.coin);
                o.addProperty("time", tr.time);
                arr.add(o);
            }
        }
        return arr;
    }

    String registerOpenApp(String name, String pkg, String signMd5) {
        if (pkg == null || pkg.trim().isEmpty() || signMd5 == null || signMd5.trim().isEmpty()) {
            throw new IllegalArgumentException("an open app needs its package and signature MD5");
        }
        OpenApp old = appOfPackage(pkg.trim());
        if (old != null) {
            openApps.remove(old.appId);
        }
        OpenApp a = new OpenApp();
        a.appId = String.valueOf(nextOpenAppId++);
        a.name = name == null || name.trim().isEmpty() ? pkg.trim() : name.trim();
        a.pkg = pkg.trim();
        a.sign = signMd5.trim().toLowerCase();
        a.secret = randomHex(16);
        a.created = Albums.now();
        openApps.put(a.appId, a);
        return a.appId;
    }

    JsonObject openAppRecord(String appId) {
        OpenApp a = openApps.get(appId);
        if (a == null) {
            return null;
        }
        JsonObject o = new JsonObject();
        o.addProperty("appId", a.appId);
        o.addProperty("name", a.name);
        o.addProperty("bid", a.pkg);
        o.addProperty("sign", a.sign);
        o.addProperty("secret", a.secret);
        JsonArray gs = new JsonArray();
        for (Grant g : grants) {
            if (g.appId.equals(a.appId) && g.code != null) {
                JsonObject go = new JsonObject();
                go.addProperty("userId", g.userId);
                go.addProperty("code", g.code);
                go.addProperty("state", g.state);
                go.addProperty("approved", g.approved);
                go.addProperty("exchanged", g.accessToken != null);
                gs.add(go);
            }
        }
        o.add("grants", gs);
        return o;
    }
}
