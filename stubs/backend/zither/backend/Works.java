/* Stand-in for the app's backend server (the real one cannot be had): works. Stores the works (musics)
   users publish with their uploaded files, the talks, the topics both are posted under and the albums
   built from works; lists them as the feed (hot, newest, followed) and talks by topic, finds and recommends
   topics, counts likes, views and plays, keeps comments (on works and talks) and who liked a talk, moves
   coins from a rewarding user to the author, sells paid works and albums for the buyer's cash (the "rmb"
   of the user's property) and keeps the tones a test adds, all in memory; serves the game's video list page. */
package zither.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class Works {

    /** What the feed lists: a work, a talk or an album. Ids come from one sequence, so they never clash. */
    abstract static class Item {
        int id;
        int userId;
        int topicId;
        long created;
        int views;
        /** who liked it -> when, in seconds */
        final LinkedHashMap<Integer, Long> likes = new LinkedHashMap<Integer, Long>();

        abstract String origin();
    }

    static class Work extends Item {
        String title = "";
        int audio;
        int video;
        int digitalAudio;
        int img;
        int imgWidth;
        int imgHeight;
        String imgs = "";
        String duration = "0";
        int priceCents;
        String staveType;
        String instrument = "";
        String appId = "1";
        int albumId;
        int plays;
        final Set<Integer> buyers = new LinkedHashSet<Integer>();

        String origin() {
            return "music";
        }
    }

    static class Talk extends Item {
        String content = "";
        String imgs = "";

        String origin() {
            return "talk";
        }
    }

    static class Album extends Item {
        String title = "";
        String description = "";
        int cover;
        int priceCents;
        String difficultyTag = "";
        final List<Integer> musics = new ArrayList<Integer>();
        final Set<Integer> buyers = new LinkedHashSet<Integer>();

        String origin() {
            return "album";
        }
    }

    static class Topic {
        int id;
        String name;
        int userId;
        long created;
    }

    static class Comment {
        int id;
        int musicId;
        int userId;
        int parentId;
        String content;
        long created;
    }

    static class Reward {
        int id;
        int userId;
        int toUserId;
        int musicId;
        int giftId;
        int coin;
        long created;
    }

    static class Trade {
        int id;
        String tradeNo;
        /** "music" or "album" */
        String kind;
        int itemId;
        int userId;
        int sellerId;
        int priceCents;
        String status = "ORDER";
        long created;
        long paid;
    }

    static class Tone {
        String title;
        boolean free;
        int file;
        int icon;
        int min;
        int max;
    }

    static class Gift {
        final int id;
        final String title;
        final int coin;

        Gift(int id, String title, int coin) {
            this.id = id;
            this.title = title;
            this.coin = coin;
        }
    }

    /** Intimacy a call needs unless the two follow each other. */
    private static final int CALL_FAVOR = 100;
    private static final int HOT_COMMEND_SIZE = 4;

    private final Backend backend;
    private final LinkedHashMap<Integer, Item> items = new LinkedHashMap<Integer, Item>();
    private final LinkedHashMap<Integer, Topic> topics = new LinkedHashMap<Integer, Topic>();
    private final LinkedHashMap<Integer, Comment> comments = new LinkedHashMap<Integer, Comment>();
    private final List<Reward> rewards = new ArrayList<Reward>();
    private final LinkedHashMap<Integer, Trade> trades = new LinkedHashMap<Integer, Trade>();
    private final List<Tone> tones = new ArrayList<Tone>();
    private final LinkedHashMap<Integer, Gift> gifts = new LinkedHashMap<Integer, Gift>();
    /** instrument (album tag) name -> tag id, in the order they first appeared */
    private final LinkedHashMap<String, Integer> tagIds = new LinkedHashMap<String, Integer>();
    private final JsonArray analysis = new JsonArray();
    private int nextItemId = 1;
    private int nextTopicId = 1;
    private int nextCommentId = 1;
    private int nextRewardId = 1;
    private int nextTradeId = 1;

    Works(Backend backend) {
        this.backend = backend;
        // the server's gift price list: what a listener can give a work, in coins
        addGift("鲜花", 1);
        addGift("掌声", 5);
        addGift("咖啡", 10);
        addGift("蛋糕", 50);
        addGift("钢琴", 100);
        addGift("皇冠", 500);
    }

    private void addGift(String title, int coin) {
        int id = gifts.size() + 1;
        gifts.put(id, new Gift(id, title, coin));
    }

    JsonObject handle(String key, Backend.Req r) {
        switch (key) {
            case "GET /api/topic/hot": return feed(r, true);
            case "GET /api/topic/newest": return feed(r, false);
            case "GET /api/topic/followed": return followedFeed(r);
            case "POST /api/topic/talk": return publishTalk(r);
            case "POST /api/talk/like": return likeTalk(r, true);
            case "POST /api/talk/unlike": return likeTalk(r, false);
            case "GET /api/talk": return talkDetail(r);
            case "GET /api/talk/comments": return talkComments(r);
            case "GET /api/talk/likeusers": return talkLikeUsers(r);
            case "POST /api/talk/comment": return talkComment(r);
            case "GET /api/topic/talks": return topicTalks(r);
            case "GET /api/topic/commend": return topicCommend(r);
            case "GET /api/topic/select": return topicSelect(r);
            case "GET /api/album/tags": return albumTags(r);
            case "POST /api/album/publish": return publishAlbum(r);
            case "GET /api/music/newest": return musicNewest(r);
            case "GET /api/music/followed": return musicFollowed(r);
            case "POST /api/music/save2": return publishMusic(r);
            case "POST /api/music/like": return likeMusic(r);
            case "GET /api/music": return musicDetail(r);
            case "GET /api/music/album": return albumMusics(r);
            case "GET /api/music/comments": return musicComments(r);
            case "POST /api/music/comment": return comment(r);
            case "POST /api/analysis/music": return analysis(r);
            case "GET /api/tone/all": return toneList(r);
            case "GET /api/call/permission": return callPermission(r);
            case "POST /api/music_trade/order": return order(r, "music");
            case "POST /api/album_trade/order": return order(r, "album");
            case "POST /api/music_trade/cashpay": return cashPay(r, "music");
            case "POST /api/album_trade/cashpay": return cashPay(r, "album");
            case "GET /api/reward/gifts": return giftList(r);
            case "POST /api/music/reward": return reward(r);
            case "GET /api/reward/top": return rewardTop(r);
            case "GET /api/reward/receive": return rewardHistory(r, false);
            case "GET /api/reward/send": return rewardHistory(r, true);
            case "GET /commend/byapp": return videoList(r);
            default: return null;
        }
    }

    // ---- paging: page counts from 1, size rows a page, time the snapshot (seconds) the first page fixed ----

    static class Paging {
        int page;
        int size;
        long time;

        <T> List<T> slice(List<T> all) {
            int from = Math.min(all.size(), (page - 1) * size);
            int to = Math.min(all.size(), page * size);
            return new ArrayList<T>(all.subList(from, to));
        }

        boolean hasNext(int total) {
            return page * size < total;
        }
    }

    private static Paging paging(Backend.Req r) {
        Paging p = new Paging();
        p.page = Math.max(1, r.num("page"));
        p.size = r.num("size") > 0 ? r.num("size") : 30;
        p.time = r.num("time") > 0 ? r.num("time") : now();
        return p;
    }

    /** The same request for the following page, as a full URL (the app GETs it as it stands). */
    private String nextPageUrl(Backend.Req r, Paging p) {
        Map<String, String> q = new TreeMap<String, String>(r.query);
        q.put("page", String.valueOf(p.page + 1));
        q.put("time", String.valueOf(p.time));
        StringBuilder sb = new StringBuilder(backend.baseUrl()).append(r.path);
        char sep = '?';
        for (Map.Entry<String, String> e : q.entrySet()) {
            sb.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            sep = '&';
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The viewer of a list: the logged-in user, else the visitor the query names (0: nobody). */
    private static int viewer(Backend.Req r) {
        return r.userId > 0 ? r.userId : Math.max(0, r.num("visitor"));
    }

    // ---- the feed (DynamicTopicBean rows under "datas", or "commend" when recommending) ----

    private JsonObject feed(Backend.Req r, boolean hot) {
        int viewer = viewer(r);
        Paging p = paging(r);
        int topicId = r.num("topicId");
        Topic topic = null;
        if (topicId > 0) {
            topic = topics.get(topicId);
            if (topic == null) {
                throw new Backend.ApiError(5, "话题不存在");
            }
        }
        int author = r.num("userId");
        String origin = r.str("origin").trim();
        List<Item> list = new ArrayList<Item>();
        Set<Integer> hidden = blockedBy(viewer);
        for (Item it : items.values()) {
            if (it.created > p.time || hidden.contains(it.userId)) {
                continue;
            }
            if (topic != null && it.topicId != topic.id) {
                continue;
            }
            if (author > 0 && it.userId != author) {
                continue;
            }
            if (!origin.isEmpty() && !origin.equalsIgnoreCase(it.origin())) {
                continue;
            }
            list.add(it);
        }
        sortItems(list, hot);
        JsonObject o = Backend.ok();
        o.add("datas", entries(p.slice(list), viewer));
        o.addProperty("time", p.time);
        o.add("page", pageJson(r, p, list.size()));
        if (topic != null) {
            o.addProperty("title", topic.name);
        }
        return o;
    }

    /** What the people the viewer follows posted, newest first; with nobody followed, the hot feed as "commend". */
    private JsonObject followedFeed(Backend.Req r) {
        int viewer = r.userId;
        Paging p = paging(r);
        Set<Integer> followed = new HashSet<Integer>();
        if (viewer > 0) {
            for (JsonElement e : backend.friendships.followIds(viewer)) {
                followed.add(e.getAsInt());
            }
        }
        Set<Integer> hidden = blockedBy(viewer);
        List<Item> list = new ArrayList<Item>();
        for (Item it : items.values()) {
            if (it.created > p.time || hidden.contains(it.userId)) {
                continue;
            }
            if (followed.isEmpty() ? it.userId != viewer : followed.contains(it.userId)) {
                list.add(it);
            }
        }
        sortItems(list, followed.isEmpty());
        JsonObject o = Backend.ok();
        o.add(followed.isEmpty() ? "commend" : "datas", entries(p.slice(list), viewer));
        o.addProperty("time", p.time);
        o.add("page", pageJson(r, p, list.size()));
        return o;
    }

    private JsonObject pageJson(Backend.Req r, Paging p, int total) {
        JsonObject page = new JsonObject();
        page.addProperty("url", nextPageUrl(r, p));
        page.addProperty("page", p.page);
        page.addProperty("next", p.hasNext(total));
        return page;
    }

    private JsonArray entries(List<Item> list, int viewer) {
        JsonArray arr = new JsonArray();
        for (Item it : list) {
            arr.add(entryJson(it, viewer));
        }
        return arr;
    }

    /** Users the viewer has blocked: their posts stay out of the viewer's lists. */
    private Set<Integer> blockedBy(int viewer) {
        Set<Integer> ids = new HashSet<Integer>();
        if (viewer > 0) {
            for (JsonElement e : backend.friendships.blacklistIds(viewer)) {
                ids.add(e.getAsInt());
            }
        }
        return ids;
    }

    private int score(Item it) {
        int s = 3 * it.likes.size() + it.views;
        if (it instanceof Work) {
            s += 2 * commentCount(it.id) + ((Work) it).plays + 5 * ((Work) it).buyers.size() + rewardTotal(it.id);
        } else if (it instanceof Album) {
            s += 5 * ((Album) it).buyers.size();
        }
        return s;
    }

    /** Newest first; for hot, the higher score first and the newer of two equal ones. */
    private <T extends Item> void sortItems(List<T> list, final boolean hot) {
        Collections.sort(list, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                if (hot) {
                    int c = Integer.compare(score(b), score(a));
                    if (c != 0) {
                        return c;
                    }
                }
                return Integer.compare(b.id, a.id);
            }
        });
    }

    private JsonObject entryJson(Item it, int viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(it.id));
        o.addProperty("origin", it.origin());
        o.addProperty("top_user", "0");
        o.add("user", author(it.userId, viewer));
        Topic t = topics.get(it.topicId);
        if (t != null) {
            o.add("topic", topicJson(t));
        }
        JsonObject d = new JsonObject();
        d.addProperty("id", String.valueOf(it.id));
        d.addProperty("topic_id", String.valueOf(it.topicId));
        d.addProperty("user_id", String.valueOf(it.userId));
        d.addProperty("like_num", String.valueOf(it.likes.size()));
        d.addProperty("view_num", String.valueOf(it.views));
        d.addProperty("create_time", String.valueOf(it.created));
        d.addProperty("visitor_like", viewer > 0 && it.likes.containsKey(viewer) ? "1" : "0");
        d.addProperty("share_link", shareLink(it));
        if (it instanceof Work) {
            Work w = (Work) it;
            d.addProperty("title", w.title);
            d.addProperty("content", "");
            d.addProperty("audio", String.valueOf(w.audio));
            d.addProperty("video", String.valueOf(w.video));
            d.addProperty("duration", w.duration);
            if (w.img > 0) {
                d.addProperty("img", String.valueOf(w.img));
            }
            if (!w.imgs.isEmpty()) {
                d.addProperty("imgs", w.imgs);
            }
            d.addProperty("img_width", String.valueOf(w.imgWidth));
            d.addProperty("img_height", String.valueOf(w.imgHeight));
            d.addProperty("price", yuan(w.priceCents));
            d.addProperty("purchased", owns(viewer, w) ? "1" : "0");
            d.addProperty("comment_num", String.valueOf(commentCount(w.id)));
        } else if (it instanceof Talk) {
            Talk t2 = (Talk) it;
            d.addProperty("content", t2.content);
            if (!t2.imgs.isEmpty()) {
                d.addProperty("imgs", t2.imgs);
            }
            d.addProperty("comment_num", String.valueOf(commentCount(t2.id)));
        } else {
            Album a = (Album) it;
            d.addProperty("title", a.title);
            d.addProperty("description", a.description);
            d.addProperty("price", yuan(a.priceCents));
            d.addProperty("cover", String.valueOf(a.cover));
            d.addProperty("join_num", String.valueOf(a.buyers.size()));
            d.addProperty("difficulty_tag", a.difficultyTag);
            d.addProperty("purchased", viewer > 0 && (a.buyers.contains(viewer) || a.userId == viewer) ? "1" : "0");
            d.addProperty("comment_num", "0");
        }
        o.add("data", d);
        return o;
    }

    /** The author as UserBean reads it; the follow button is suggested for anyone the viewer does not follow yet. */
    private JsonObject author(int userId, int viewer) {
        JsonObject u = backend.accounts.userJson(userId, viewer);
        boolean suggest = userId != viewer && !backend.friendships.follows(viewer, userId);
        u.addProperty("follow_commend", suggest ? "1" : "0");
        return u;
    }

    private static JsonObject topicJson(Topic t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(t.id));
        o.addProperty("name", t.name);
        o.addProperty("icon", "");
        o.addProperty("description", "");
        return o;
    }

    private String shareLink(Item it) {
        return backend.baseUrl() + "/web/" + it.origin() + "?id=" + it.id;
    }

    /** {title, description, picture id} of the work, talk or album a share link names; null if none. */
    String[] shared(String kind, int id) {
        Item it = items.get(id);
        if (it == null || !it.origin().equals(kind)) {
            return null;
        }
        String author = backend.accounts.existing(it.userId).nickname;
        if (it instanceof Work) {
            Work w = (Work) it;
            return new String[] {w.title, author + (w.instrument.isEmpty() ? "" : " · " + w.instrument), String.valueOf(w.img)};
        }
        if (it instanceof Talk) {
            Talk t = (Talk) it;
            return new String[] {author + "的话题", t.content, t.imgs.isEmpty() ? "0" : t.imgs.split(",")[0]};
        }
        Album a = (Album) it;
        return new String[] {a.title, a.description, String.valueOf(a.cover)};
    }

    // ---- the game's video list: a page of an app's works that have a video, newest first ----

    private JsonObject videoList(Backend.Req r) {
        JsonObject o = Backend.ok();
        o.addProperty("title", "视频");
        o.addProperty("link", backend.baseUrl() + "/web/videos?appId=" + r.str("appId"));
        return o;
    }

    /** GET /web/videos?appId=: each video work of the app, a link to its page. */
    String videosPage(String appId) {
        StringBuilder list = new StringBuilder();
        synchronized (backend) {
            for (Item it : items.values()) {
                if (it instanceof Work && ((Work) it).video > 0 && ((Work) it).appId.equals(appId)) {
                    list.insert(0, "<li><a href=\"" + shareLink(it) + "\">"
                            + ((Work) it).title.replace("&", "&amp;").replace("<", "&lt;") + "</a></li>");
                }
            }
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>视频</title></head><body><ul>" + list
                + "</ul></body></html>";
    }

    // ---- topics and talks ----

    /** The topic a post names: topicId if positive (must exist), else topicName (made on first use), else 0. */
    private int topicOf(Backend.Req r, int userId) {
        int id = r.num("topicId");
        if (id > 0) {
            if (!topics.containsKey(id)) {
                throw new Backend.ApiError(5, "话题不存在");
            }
            return id;
        }
        String name = r.str("topicName").trim();
        if (name.startsWith("#")) {
            name = name.substring(1).trim();
        }
        if (name.isEmpty()) {
            return 0;
        }
        for (Topic t : topics.values()) {
            if (t.name.equals(name)) {
                return t.id;
            }
        }
        Topic t = new Topic();
        t.id = nextTopicId++;
        t.name = name;
        t.userId = userId;
        t.created = now();
        topics.put(t.id, t);
        return t.id;
    }

    /** Attachment ids from a JSON array (or a comma list), each of which must be stored. */
    private String attachmentList(Backend.Req r, String name) {
        List<String> ids = new ArrayList<String>();
        JsonArray arr = r.array(name);
        if (arr != null) {
            for (JsonElement e : arr) {
                ids.add(e.getAsString().trim());
            }
        } else if (!r.str(name).trim().isEmpty()) {
            for (String s : r.str(name).split(",")) {
                ids.add(s.trim());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String s : ids) {
            if (s.isEmpty()) {
                continue;
            }
            int id;
            try {
                id = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                id = 0;
            }
            if (!backend.uploads.exists(id)) {
                throw new Backend.ApiError(5, "图片不存在，请重新上传");
            }
            sb.append(sb.length() == 0 ? "" : ",").append(id);
        }
        return sb.toString();
    }

    private JsonObject publishTalk(Backend.Req r) {
        int me = r.self();
        String content = r.str("content").trim();
        String imgs = attachmentList(r, "imgs");
        if (content.isEmpty() && imgs.isEmpty()) {
            throw new Backend.ApiError(5, "请输入内容");
        }
        Talk t = new Talk();
        t.topicId = topicOf(r, me);
        t.id = nextItemId++;
        t.userId = me;
        t.content = content;
        t.imgs = imgs;
        t.created = now();
        items.put(t.id, t);
        JsonObject o = Backend.ok();
        o.add("talk", talkJson(t, me));
        return o;
    }

    /** A talk as PFTalksActivity.Bean reads it. */
    private JsonObject talkJson(Talk t, int viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(t.id));
        o.addProperty("topic_id", String.valueOf(t.topicId));
        o.addProperty("user_id", String.valueOf(t.userId));
        o.addProperty("visitor", String.valueOf(viewer));
        o.addProperty("content", t.content);
        o.addProperty("imgs", t.imgs);
        o.addProperty("comment_num", String.valueOf(commentCount(t.id)));
        o.addProperty("like_num", String.valueOf(t.likes.size()));
        o.addProperty("view_num", String.valueOf(t.views));
        o.addProperty("create_time", String.valueOf(t.created));
        Topic topic = topics.get(t.topicId);
        if (topic != null) {
            o.add("topic", topicJson(topic));
        }
        o.add("user", backend.accounts.userJson(t.userId, viewer));
        if (viewer > 0 && t.likes.containsKey(viewer)) {
            o.addProperty("visitor_like", "1");
        }
        o.addProperty("link", shareLink(t));
        return o;
    }

    private JsonObject likeTalk(Backend.Req r, boolean like) {
        int me = r.self();
        Item it = items.get(r.num("talkId"));
        if (!(it instanceof Talk)) {
            throw new Backend.ApiError(5, "动态不存在");
        }
        if (like && !it.likes.containsKey(me)) {
            it.likes.put(me, now());
        } else if (!like) {
            it.likes.remove(me);
        }
        JsonObject o = Backend.ok();
        o.addProperty("talkId", String.valueOf(it.id));
        o.addProperty("likeNum", String.valueOf(it.likes.size()));
        return o;
    }

    private Talk talk(int id) {
        Item it = items.get(id);
        if (!(it instanceof Talk)) {
            throw new Backend.ApiError(5, "动态不存在");
        }
        return (Talk) it;
    }

    /** One talk for its screen (PFTalkActivity); each opening counts as a view. */
    private JsonObject talkDetail(Backend.Req r) {
        Talk t = talk(r.num("id"));
        t.views++;
        JsonObject o = Backend.ok();
        o.add("talk", talkJson(t, viewer(r)));
        return o;
    }

    /** A talk's comments, newest first. */
    private JsonObject talkComments(Backend.Req r) {
        Talk t = talk(r.num("id"));
        Paging p = paging(r);
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : comments.values()) {
            if (c.musicId == t.id && c.created <= p.time) {
                list.add(c);
            }
        }
        Collections.reverse(list);
        JsonArray rows = new JsonArray();
        for (Comment c : p.slice(list)) {
            rows.add(commentJson(c));
        }
        JsonObject o = Backend.ok();
        o.add("comments", rows);
        o.addProperty("time", p.time);
        return o;
    }

    /** Who liked a talk, the latest first, as UserBean rows. */
    private JsonObject talkLikeUsers(Backend.Req r) {
        Talk t = talk(r.num("id"));
        Paging p = paging(r);
        List<Integer> list = new ArrayList<Integer>();
        for (Map.Entry<Integer, Long> e : t.likes.entrySet()) {
            if (e.getValue() <= p.time) {
                list.add(e.getKey());
            }
        }
        Collections.reverse(list);
        JsonArray rows = new JsonArray();
        for (Integer id : p.slice(list)) {
            rows.add(backend.accounts.userJson(id, viewer(r)));
        }
        JsonObject o = Backend.ok();
        o.add("likeUsers", rows);
        o.addProperty("time", p.time);
        return o;
    }

    /** A comment on a talk (or a reply to one of its comments). */
    private JsonObject talkComment(Backend.Req r) {
        int me = r.self();
        Talk t = talk(r.num("talkId"));
        return addComment(me, t.id, r);
    }

    /** A topic's talks (id), or with no topic all talks, hot ones first when hot=1 (PFTalksActivity). */
    private JsonObject topicTalks(Backend.Req r) {
        int viewer = viewer(r);
        Paging p = paging(r);
        int topicId = r.num("id");
        Topic topic = null;
        if (topicId > 0) {
            topic = topics.get(topicId);
            if (topic == null) {
                throw new Backend.ApiError(5, "话题不存在");
            }
        }
        Set<Integer> hidden = blockedBy(viewer);
        List<Talk> list = new ArrayList<Talk>();
        for (Item it : items.values()) {
            if (it instanceof Talk && it.created <= p.time && !hidden.contains(it.userId)
                    && (topic == null || it.topicId == topic.id)) {
                list.add((Talk) it);
            }
        }
        sortItems(list, topic == null && r.num("hot") == 1);
        List<Talk> page = p.slice(list);
        JsonObject o = Backend.ok();
        if (page.isEmpty()) {
            o.add("talks", JsonNull.INSTANCE);
        } else {
            JsonArray rows = new JsonArray();
            for (Talk t : page) {
                rows.add(talkJson(t, viewer));
            }
            o.add("talks", rows);
        }
        if (topic != null) {
            o.add("topic", topicJson(topic));
        }
        o.addProperty("time", p.time);
        return o;
    }

    private int talkCount(int topicId) {
        int n = 0;
        for (Item it : items.values()) {
            if (it.topicId == topicId) {
                n++;
            }
        }
        return n;
    }

    /** A topic as PFTopicCommendActivity.Bean and TopicSearchBean.TopicSearchData read it. */
    private JsonObject topicRow(Topic t) {
        JsonObject o = topicJson(t);
        o.addProperty("user_id", String.valueOf(t.userId));
        o.addProperty("create_time", String.valueOf(t.created));
        o.addProperty("talk_num", String.valueOf(talkCount(t.id)));
        return o;
    }

    /** Topics with the most posts first, then the newer. */
    private List<Topic> topicsByPosts() {
        List<Topic> list = new ArrayList<Topic>(topics.values());
        Collections.sort(list, new Comparator<Topic>() {
            @Override
            public int compare(Topic a, Topic b) {
                int c = Integer.compare(talkCount(b.id), talkCount(a.id));
                return c != 0 ? c : Integer.compare(b.id, a.id);
            }
        });
        return list;
    }

    /** The recommended topics (PFTopicCommendActivity): those with posts, the busiest first. */
    private JsonObject topicCommend(Backend.Req r) {
        Paging p = paging(r);
        List<Topic> list = new ArrayList<Topic>();
        for (Topic t : topicsByPosts()) {
            if (t.created <= p.time && talkCount(t.id) > 0) {
                list.add(t);
            }
        }
        JsonArray rows = new JsonArray();
        for (Topic t : p.slice(list)) {
            rows.add(topicRow(t));
        }
        JsonObject o = Backend.ok();
        o.add("topics", rows);
        o.addProperty("time", p.time);
        return o;
    }

    /** Topics whose name holds the keyword (all with none), in one group; kw_exist says one is named exactly so. */
    private JsonObject topicSelect(Backend.Req r) {
        String kw = r.str("kw").trim();
        if (kw.startsWith("#")) {
            kw = kw.substring(1).trim();
        }
        JsonArray datas = new JsonArray();
        boolean exists = false;
        for (Topic t : topicsByPosts()) {
            if (t.name.contains(kw)) {
                datas.add(topicRow(t));
                exists |= t.name.equals(kw);
            }
        }
        JsonObject group = new JsonObject();
        JsonObject header = new JsonObject();
        header.addProperty("title", kw.isEmpty() ? "热门话题" : "相关话题");
        group.add("header", header);
        group.add("datas", datas);
        JsonArray groups = new JsonArray();
        if (datas.size() > 0) {
            groups.add(group);
        }
        JsonObject o = Backend.ok();
        o.add("topics", groups);
        o.addProperty("kw_exist", exists ? 1 : 0);
        return o;
    }

    // ---- works ----

    private Work work(int id) {
        Item it = items.get(id);
        if (!(it instanceof Work)) {
            throw new Backend.ApiError(5, "作品不存在");
        }
        return (Work) it;
    }

    private Album album(int id) {
        Item it = items.get(id);
        if (!(it instanceof Album)) {
            throw new Backend.ApiError(5, "专辑不存在");
        }
        return (Album) it;
    }

    private int attachment(Backend.Req r, String name, String missing) {
        int id = r.num(name);
        if (id > 0 && !backend.uploads.exists(id)) {
            throw new Backend.ApiError(5, missing);
        }
        return Math.max(0, id);
    }

    /** A price in yuan ("6", "9.9") as cents; empty is free. */
    private static int cents(String text) {
        String s = text.trim();
        if (s.isEmpty()) {
            return 0;
        }
        double v;
        try {
            v = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            v = -1;
        }
        if (v < 0 || v > 100000 || Double.isNaN(v)) {
            throw new Backend.ApiError(5, "价格不正确");
        }
        return (int) Math.round(v * 100);
    }

    private static String yuan(int cents) {
        return cents % 100 == 0 ? String.valueOf(cents / 100) : String.format("%.2f", cents / 100.0);
    }

    private JsonObject publishMusic(Backend.Req r) {
        int me = r.self();
        Work w = new Work();
        w.video = attachment(r, "video", "视频不存在，请重新上传");
        w.audio = attachment(r, "audio", "音频不存在，请重新上传");
        if (w.video == 0 && w.audio == 0) {
            throw new Backend.ApiError(5, "请先上传作品");
        }
        w.digitalAudio = attachment(r, "digitalAudio", "乐谱不存在，请重新上传");
        w.img = attachment(r, "img", "封面不存在，请重新上传");
        w.imgs = attachmentList(r, "imgs");
        w.imgWidth = Math.max(0, r.num("imgWidth"));
        w.imgHeight = Math.max(0, r.num("imgHeight"));
        // the app sends the recording's length in milliseconds; works answer theirs in seconds
        double duration;
        try {
            duration = r.str("duration").trim().isEmpty() ? 0 : Double.parseDouble(r.str("duration").trim()) / 1000;
        } catch (NumberFormatException e) {
            duration = 0;
        }
        w.duration = duration == Math.floor(duration) ? String.valueOf((long) duration) : String.valueOf(duration);
        w.priceCents = cents(r.str("price"));
        w.title = r.str("title").trim();
        w.staveType = r.str("staveType").trim().isEmpty() ? null : r.str("staveType").trim();
        w.instrument = r.str("instrument").trim();
        if (!w.instrument.isEmpty() && !tagIds.containsKey(w.instrument)) {
            tagIds.put(w.instrument, tagIds.size() + 1);
        }
        if (!r.str("appId").trim().isEmpty()) {
            w.appId = r.str("appId").trim();
        }
        w.topicId = topicOf(r, me);
        w.id = nextItemId++;
        w.userId = me;
        w.created = now();
        items.put(w.id, w);
        JsonObject o = Backend.ok();
        o.add("music", musicJson(w, me));
        return o;
    }

    /** The viewer may play the whole work: its author, a buyer, a buyer of its album. */
    private boolean owns(int viewer, Work w) {
        if (viewer <= 0) {
            return false;
        }
        if (w.userId == viewer || w.buyers.contains(viewer)) {
            return true;
        }
        Item a = items.get(w.albumId);
        return a instanceof Album && (((Album) a).buyers.contains(viewer) || a.userId == viewer);
    }

    private String fileUrl(int id) {
        return id > 0 ? backend.baseUrl() + "/files/attachment?id=" + id : null;
    }

    /** A work as MusicBean reads it. */
    private JsonObject musicJson(Work w, int viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", w.id);
        o.addProperty("user_id", w.userId);
        o.addProperty("visitor", viewer);
        o.addProperty("title", w.title);
        o.addProperty("audio", w.audio);
        o.addProperty("video", w.video);
        o.addProperty("digital_audio", w.digitalAudio);
        o.addProperty("img", w.img);
        o.addProperty("img_width", w.imgWidth);
        o.addProperty("img_height", w.imgHeight);
        o.addProperty("imgs", w.imgs);
        o.addProperty("purchase_num", w.buyers.size());
        o.addProperty("comment_num", commentCount(w.id));
        o.addProperty("like_num", w.likes.size());
        o.addProperty("hot_num", score(w));
        o.addProperty("view_num", w.views);
        o.addProperty("play_num", w.plays);
        o.addProperty("cover", w.img);
        o.addProperty("price", (w.priceCents + 99) / 100);
        o.addProperty("price_rmb", yuan(w.priceCents));
        o.addProperty("tags", w.instrument);
        o.addProperty("vip_discount", "1");
        o.addProperty("vip_free", "0");
        o.addProperty("create_time", String.valueOf(w.created));
        o.addProperty("visitor_like", viewer > 0 && w.likes.containsKey(viewer) ? "1" : "0");
        if (w.staveType != null) {
            o.addProperty("stave_type", w.staveType);
        }
        o.addProperty("a_normal", fileUrl(w.audio));
        o.addProperty("v_normal", fileUrl(w.video));
        JsonObject u = backend.accounts.userJson(w.userId, viewer);
        u.addProperty("reward_coin", String.valueOf(rewardTotal(w.id)));
        o.add("user", u);
        o.addProperty("purchased", owns(viewer, w) ? "1" : "0");
        o.addProperty("album_id", String.valueOf(w.albumId));
        o.addProperty("app_id", w.appId);
        o.addProperty("duration", w.duration);
        o.addProperty("share_link", shareLink(w));
        o.addProperty("share_auto", false);
        o.addProperty("reward_auto", false);
        return o;
    }

    private JsonArray musicsJson(List<Work> list, int viewer) {
        JsonArray arr = new JsonArray();
        for (Work w : list) {
            arr.add(musicJson(w, viewer));
        }
        return arr;
    }

    private List<Work> allWorks(long time, int viewer) {
        Set<Integer> hidden = blockedBy(viewer);
        List<Work> list = new ArrayList<Work>();
        for (Item it : items.values()) {
            if (it instanceof Work && it.created <= time && !hidden.contains(it.userId)) {
                list.add((Work) it);
            }
        }
        return list;
    }

    /** The most popular works, leaving out one and the viewer's own. */
    private List<Work> hotWorks(int viewer, int except, int max) {
        List<Work> list = new ArrayList<Work>();
        for (Work w : allWorks(now(), viewer)) {
            if (w.id != except && w.userId != viewer) {
                list.add(w);
            }
        }
        sortItems(list, true);
        return list.size() > max ? new ArrayList<Work>(list.subList(0, max)) : list;
    }

    private JsonObject musicNewest(Backend.Req r) {
        int viewer = viewer(r);
        Paging p = paging(r);
        List<Work> list = allWorks(p.time, viewer);
        sortItems(list, false);
        JsonObject o = Backend.ok();
        o.add("musics", musicsJson(p.slice(list), viewer));
        o.addProperty("time", p.time);
        if (p.page == 1) {
            o.add("commend", musicsJson(hotWorks(viewer, 0, HOT_COMMEND_SIZE), viewer));
        }
        return o;
    }

    /** Works of the people the user follows, newest first; with nobody followed, "commendFollow" instead. */
    private JsonObject musicFollowed(Backend.Req r) {
        int viewer = r.userId > 0 ? r.userId : Math.max(0, r.num("userId"));
        Paging p = paging(r);
        Set<Integer> followed = new HashSet<Integer>();
        if (viewer > 0) {
            for (JsonElement e : backend.friendships.followIds(viewer)) {
                followed.add(e.getAsInt());
            }
        }
        JsonObject o = Backend.ok();
        o.addProperty("time", p.time);
        if (followed.isEmpty()) {
            o.add("commendFollow", musicsJson(hotWorks(viewer, 0, 10), viewer));
            return o;
        }
        List<Work> list = new ArrayList<Work>();
        for (Work w : allWorks(p.time, viewer)) {
            if (followed.contains(w.userId)) {
                list.add(w);
            }
        }
        sortItems(list, false);
        o.add("musics", musicsJson(p.slice(list), viewer));
        if (p.page == 1) {
            o.add("commend", musicsJson(hotWorks(viewer, 0, HOT_COMMEND_SIZE), viewer));
        }
        return o;
    }

    private JsonObject likeMusic(Backend.Req r) {
        int me = r.self();
        Work w = work(r.num("musicId"));
        if (!w.likes.containsKey(me)) {
            w.likes.put(me, now());
        }
        JsonObject o = Backend.ok();
        o.addProperty("musicId", String.valueOf(w.id));
        o.addProperty("likeNum", String.valueOf(w.likes.size()));
        return o;
    }

    /** One work (or an album's first) with its album, reward choices, rewarders and recommendations; counts a view. */
    private JsonObject musicDetail(Backend.Req r) {
        int viewer = viewer(r);
        int albumId = r.num("albumId");
        Album a = albumId > 0 ? album(albumId) : null;
        Work w;
        if (r.num("id") > 0) {
            w = work(r.num("id"));
        } else if (a != null && !a.musics.isEmpty()) {
            w = work(a.musics.get(0));
        } else {
            throw new Backend.ApiError(5, "作品不存在");
        }
        w.views++;
        JsonObject o = Backend.ok();
        o.add("music", musicJson(w, viewer));
        if (a != null) {
            JsonObject al = new JsonObject();
            al.add("album", albumJson(a, viewer));
            al.add("musics", musicsJson(albumWorks(a), viewer));
            o.add("album", al);
        }
        JsonArray coins = new JsonArray();
        for (Gift g : gifts.values()) {
            JsonObject c = new JsonObject();
            c.addProperty("value", g.coin);
            c.addProperty("remark", g.title);
            coins.add(c);
        }
        o.add("rewardCoinList", coins);
        o.add("reward", topGivers(w.userId, w.id, 0, Integer.MAX_VALUE));
        JsonObject commend = new JsonObject();
        commend.add("musics", musicsJson(hotWorks(viewer, w.id, 6), viewer));
        JsonArray albums = new JsonArray();
        List<Album> list = new ArrayList<Album>();
        for (Item it : items.values()) {
            if (it instanceof Album && it.id != albumId) {
                list.add((Album) it);
            }
        }
        sortItems(list, true);
        for (int i = 0; i < list.size() && i < 3; i++) {
            albums.add(albumJson(list.get(i), viewer));
        }
        commend.add("albums", albums);
        o.add("commend", commend);
        return o;
    }

    private JsonObject analysis(Backend.Req r) {
        JsonObject event = r.body.deepCopy();
        event.addProperty("_userId", r.userId);
        event.addProperty("_time", now());
        analysis.add(event);
        int id = r.has("musicId") ? r.num("musicId") : r.num("id");
        Item it = items.get(id);
        if (it instanceof Work) {
            ((Work) it).plays++;
        }
        return Backend.ok();
    }

    // ---- comments ----

    private int commentCount(int musicId) {
        int n = 0;
        for (Comment c : comments.values()) {
            if (c.musicId == musicId) {
                n++;
            }
        }
        return n;
    }

    private boolean isTeacher(int userId) {
        JsonObject u = backend.accounts.userJson(userId, 0);
        return u.has("is_teacher") && "1".equals(u.get("is_teacher").getAsString());
    }

    /** A comment as CommentBean (and PFCommentsActivity.Comment) reads it. */
    private JsonObject commentJson(Comment c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(c.id));
        o.addProperty("user_id", String.valueOf(c.userId));
        o.addProperty("content", c.content);
        o.addProperty("create_time", String.valueOf(c.created));
        String teacher = isTeacher(c.userId) ? "1" : "0";
        o.addProperty("is_teacher", teacher);
        o.add("user", backend.accounts.userJson(c.userId, 0));
        Comment parent = comments.get(c.parentId);
        if (parent == null) {
            o.add("parent_id", JsonNull.INSTANCE);
        } else {
            o.addProperty("parent_id", String.valueOf(parent.id));
            JsonObject pu = backend.accounts.userJson(parent.userId, 0);
            JsonObject p = new JsonObject();
            p.addProperty("id", String.valueOf(parent.id));
            p.addProperty("is_teacher", isTeacher(parent.userId) ? "1" : "0");
            p.addProperty("create_time", String.valueOf(parent.created));
            p.addProperty("user_id", String.valueOf(parent.userId));
            p.add("nickname", pu.get("nickname"));
            p.addProperty("gender", pu.get("gender").getAsString());
            p.addProperty("content", parent.content);
            p.addProperty("portrait", pu.get("portrait").getAsString());
            o.add("parent", p);
        }
        return o;
    }

    /** Newest first; the teachers' ones also under "teacherComments" on the first page. */
    private JsonObject musicComments(Backend.Req r) {
        Work w = work(r.num("id"));
        Paging p = paging(r);
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : comments.values()) {
            if (c.musicId == w.id && c.created <= p.time) {
                list.add(c);
            }
        }
        Collections.reverse(list);
        JsonArray rows = new JsonArray();
        for (Comment c : p.slice(list)) {
            rows.add(commentJson(c));
        }
        JsonObject o = Backend.ok();
        o.add("comments", rows);
        if (p.page == 1) {
            JsonArray teachers = new JsonArray();
            for (Comment c : list) {
                if (isTeacher(c.userId)) {
                    teachers.add(commentJson(c));
                }
            }
            if (teachers.size() > 0) {
                o.add("teacherComments", teachers);
            }
        }
        o.addProperty("time", p.time);
        return o;
    }

    private JsonObject comment(Backend.Req r) {
        int me = r.self();
        Work w = work(r.num("musicId"));
        return addComment(me, w.id, r);
    }

    /** A comment (or a reply to one of its comments) on a work or talk; its content is 1-200 characters. */
    private JsonObject addComment(int me, int itemId, Backend.Req r) {
        String content = r.str("content").trim();
        if (content.isEmpty()) {
            throw new Backend.ApiError(5, "评论内容不能为空");
        }
        if (content.length() > 200) {
            throw new Backend.ApiError(5, "评论不能超过200字");
        }
        int parentId = r.num("parentId");
        if (parentId > 0) {
            Comment parent = comments.get(parentId);
            if (parent == null || parent.musicId != itemId) {
                throw new Backend.ApiError(5, "回复的评论不存在");
            }
        }
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.musicId = itemId;
        c.userId = me;
        c.parentId = Math.max(0, parentId);
        c.content = content;
        c.created = now();
        comments.put(c.id, c);
        JsonObject o = Backend.ok();
        o.add("comment", commentJson(c));
        o.addProperty("commentNum", String.valueOf(commentCount(itemId)));
        return o;
    }

    // ---- albums ----

    private List<Work> albumWorks(Album a) {
        List<Work> list = new ArrayList<Work>();
        for (Integer id : a.musics) {
            Item it = items.get(id);
            if (it instanceof Work) {
                list.add((Work) it);
            }
        }
        return list;
    }

    /** An album as AlbumBean reads it. */
    private JsonObject albumJson(Album a, int viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("user_id", String.valueOf(a.userId));
        o.addProperty("title", a.title);
        o.addProperty("price", yuan(a.priceCents));
        o.addProperty("description", a.description);
        o.addProperty("music_num", String.valueOf(a.musics.size()));
        o.addProperty("join_num", String.valueOf(a.buyers.size()));
        o.addProperty("purchased", viewer > 0 && (a.buyers.contains(viewer) || a.userId == viewer) ? "1" : "0");
        o.add("user", backend.accounts.userJson(a.userId, viewer));
        o.addProperty("vip_discount", "1");
        o.addProperty("visitor", String.valueOf(viewer));
        o.addProperty("vip_free", "0");
        o.addProperty("share_link", shareLink(a));
        o.addProperty("difficulty_tag", a.difficultyTag);
        o.addProperty("cover", a.cover);
        return o;
    }

    private JsonObject publishAlbum(Backend.Req r) {
        int me = r.self();
        Album a = new Album();
        a.title = r.str("title").trim();
        a.description = r.str("description").trim();
        a.difficultyTag = r.str("difficultyTag").trim();
        if (a.title.isEmpty()) {
            throw new Backend.ApiError(5, "请输入标题");
        }
        if (a.description.isEmpty()) {
            throw new Backend.ApiError(5, "请填写描述");
        }
        if (r.str("price").trim().isEmpty()) {
            throw new Backend.ApiError(5, "请输入价格");
        }
        a.priceCents = cents(r.str("price"));
        if (a.difficultyTag.isEmpty()) {
            throw new Backend.ApiError(5, "请选择难度");
        }
        a.cover = attachment(r, "cover", "封面不存在，请重新上传");
        JsonArray musics = r.array("musics");
        if (musics == null || musics.size() == 0) {
            throw new Backend.ApiError(5, "请选择作品");
        }
        for (JsonElement e : musics) {
            int id;
            try {
                id = e.getAsInt();
            } catch (RuntimeException ex) {
                id = 0;
            }
            Work w = work(id);
            if (w.userId != me) {
                throw new Backend.ApiError(5, "只能选择自己的作品");
            }
            if (w.albumId > 0) {
                throw new Backend.ApiError(5, "作品已在其他专辑中");
            }
            if (!a.musics.contains(id)) {
                a.musics.add(id);
            }
        }
        a.id = nextItemId++;
        a.userId = me;
        a.created = now();
        for (Integer id : a.musics) {
            work(id).albumId = a.id;
        }
        items.put(a.id, a);
        JsonObject o = Backend.ok();
        o.add("album", albumJson(a, me));
        return o;
    }

    private JsonObject albumMusics(Backend.Req r) {
        int viewer = viewer(r);
        Album a = album(r.num("albumId"));
        Paging p = paging(r);
        JsonObject o = Backend.ok();
        o.add("album", albumJson(a, viewer));
        o.add("musics", musicsJson(p.slice(albumWorks(a)), viewer));
        o.addProperty("time", p.time);
        return o;
    }

    /** The instruments the stored works were made with, as album categories. */
    private JsonObject albumTags(Backend.Req r) {
        JsonArray tags = new JsonArray();
        for (Map.Entry<String, Integer> e : tagIds.entrySet()) {
            JsonObject t = new JsonObject();
            t.addProperty("id", String.valueOf(e.getValue()));
            t.addProperty("name", e.getKey());
            tags.add(t);
        }
        JsonObject o = Backend.ok();
        o.add("tags", tags);
        return o;
    }

    // ---- purchases with cash ----

    private JsonObject order(Backend.Req r, String kind) {
        int me = r.self();
        int priceCents;
        int itemId;
        int sellerId;
        if (kind.equals("music")) {
            Work w = work(r.num("musicId"));
            if (w.priceCents == 0) {
                throw new Backend.ApiError(5, "该作品免费，无需购买");
            }
            if (owns(me, w)) {
                throw new Backend.ApiError(5, "你已拥有该作品");
            }
            priceCents = w.priceCents;
            itemId = w.id;
            sellerId = w.userId;
        } else {
            Album a = album(r.num("albumId"));
            if (a.priceCents == 0) {
                throw new Backend.ApiError(5, "该专辑免费，无需购买");
            }
            if (a.userId == me || a.buyers.contains(me)) {
                throw new Backend.ApiError(5, "你已拥有该专辑");
            }
            priceCents = a.priceCents;
            itemId = a.id;
            sellerId = a.userId;
        }
        Trade t = new Trade();
        t.id = nextTradeId++;
        t.tradeNo = String.format("%s%d%06d", kind.equals("music") ? "M" : "A", now(), t.id);
        t.kind = kind;
        t.itemId = itemId;
        t.userId = me;
        t.sellerId = sellerId;
        t.priceCents = priceCents;
        t.created = now();
        trades.put(t.id, t);
        JsonObject o = Backend.ok();
        o.add(kind + "Trade", tradeJson(t));
        o.add("options", payOptions());
        return o;
    }

    private static JsonObject payOptions() {
        JsonArray list = new JsonArray();
        list.add(payOption("CASH_RMB", "", "使用账户余额支付"));
        list.add(payOption("alipay", "支付宝", "推荐有支付宝账号的用户使用"));
        list.add(payOption("wxpay", "微信支付", "推荐安装微信5.0及以上版本的用户使用"));
        JsonObject o = new JsonObject();
        o.add("payOptions", list);
        o.addProperty("payTips", "购买后即可完整欣赏，余额不足时请先充值");
        return o;
    }

    private static JsonObject payOption(String channel, String title, String details) {
        JsonObject o = new JsonObject();
        o.addProperty("pay_channel", channel);
        o.addProperty("title", title);
        o.addProperty("details", details);
        o.addProperty("icon", "0");
        return o;
    }

    private JsonObject tradeJson(Trade t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(t.id));
        o.addProperty("trade_id", t.tradeNo);
        o.addProperty(t.kind + "_id", String.valueOf(t.itemId));
        o.addProperty("user_id", String.valueOf(t.userId));
        o.addProperty("price", yuan(t.priceCents));
        o.addProperty("total_fee", String.format("%.2f", t.priceCents / 100.0));
        o.addProperty("status", t.status);
        o.addProperty("create_time", String.valueOf(t.created));
        o.addProperty("pay_time", t.paid > 0 ? String.valueOf(t.paid) : "");
        return o;
    }

    /** Pays an order from the buyer's cash; refused with errorCode 5 when the cash is too little. */
    private JsonObject cashPay(Backend.Req r, String kind) {
        int me = r.me();
        Trade t = trades.get(r.num("id"));
        if (t == null || !t.kind.equals(kind) || t.userId != me) {
            throw new Backend.ApiError(5, "订单不存在");
        }
        if (!t.status.equals("ORDER")) {
            throw new Backend.ApiError(5, "订单已支付");
        }
        backend.money.spendCash(me, t.priceCents, "购买", kind);
        backend.money.cash(t.sellerId, t.priceCents, "售出", kind);
        t.status = "PAID";
        t.paid = now();
        JsonObject o = Backend.ok();
        if (kind.equals("music")) {
            Work w = work(t.itemId);
            w.buyers.add(me);
            o.add("music", musicJson(w, me));
        } else {
            Album a = album(t.itemId);
            a.buyers.add(me);
            o.add("album", albumJson(a, me));
        }
        o.add(kind + "Trade", tradeJson(t));
        JsonObject property = new JsonObject();
        property.addProperty("rmb", backend.accounts.existing(me).rmb);
        o.add("userProperty", property);
        return o;
    }

    // ---- rewards: coins from the giver to the work's author ----

    private JsonObject giftList(Backend.Req r) {
        JsonArray list = new JsonArray();
        for (Gift g : gifts.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", g.id);
            o.addProperty("icon", 0);
            o.addProperty("title", g.title);
            o.addProperty("coin", g.coin);
            list.add(o);
        }
        JsonObject o = Backend.ok();
        o.add("gifts", list);
        return o;
    }

    private int rewardTotal(int musicId) {
        int n = 0;
        for (Reward rw : rewards) {
            if (rw.musicId == musicId) {
                n += rw.coin;
            }
        }
        return n;
    }

    private JsonObject reward(Backend.Req r) {
        int me = r.self();
        Work w = work(r.num("musicId"));
        int giftId = r.num("giftId");
        int coin;
        if (giftId > 0) {
            Gift g = gifts.get(giftId);
            if (g == null) {
                throw new Backend.ApiError(5, "礼物不存在");
            }
            coin = g.coin;
        } else {
            coin = r.num("coin");
        }
        if (coin <= 0) {
            throw new Backend.ApiError(5, "请输入正确的金额");
        }
        if (w.userId == me) {
            throw new Backend.ApiError(5, "不能打赏自己的作品");
        }
        Accounts.User giver = backend.accounts.existing(me);
        if (giver.coin < coin) {
            throw new Backend.ApiError(5, "约豆余额不足，请先充值");
        }
        Accounts.User author = backend.accounts.existing(w.userId);
        backend.money.coin(me, -coin, "打赏作品", w.title);
        backend.money.coin(w.userId, coin, "作品收到打赏", w.title);
        Reward rw = new Reward();
        rw.id = nextRewardId++;
        rw.userId = me;
        rw.toUserId = w.userId;
        rw.musicId = w.id;
        rw.giftId = Math.max(0, giftId);
        rw.coin = coin;
        rw.created = now();
        rewards.add(rw);
        JsonObject o = Backend.ok();
        o.addProperty("rewardCoin", String.valueOf(rewardTotal(w.id)));
        o.add("reward", rewardJson(rw));
        return o;
    }

    private JsonObject shortUser(int id) {
        return backend.accounts.userJson(id, 0);
    }

    private JsonObject rewardJson(Reward rw) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(rw.id));
        o.addProperty("user_id", String.valueOf(rw.userId));
        o.addProperty("to_user_id", String.valueOf(rw.toUserId));
        o.addProperty("music_id", String.valueOf(rw.musicId));
        o.addProperty("gift_id", String.valueOf(rw.giftId));
        o.addProperty("coin", String.valueOf(rw.coin));
        o.addProperty("create_time", String.valueOf(rw.created));
        o.add("user", shortUser(rw.userId));
        o.add("to_user", shortUser(rw.toUserId));
        Item it = items.get(rw.musicId);
        JsonObject m = new JsonObject();
        m.addProperty("id", String.valueOf(rw.musicId));
        m.addProperty("title", it instanceof Work ? ((Work) it).title : "");
        o.add("music", m);
        return o;
    }

    /**
     * Who gave the most coins to a user (musicId 0: for any of their works), one row per giver with
     * their total, biggest first; only rewards up to the snapshot time.
     */
    private JsonArray topGivers(int toUserId, int musicId, long time, int max) {
        final LinkedHashMap<Integer, Reward> sums = new LinkedHashMap<Integer, Reward>();
        for (Reward rw : rewards) {
            if (rw.toUserId != toUserId || (musicId > 0 && rw.musicId != musicId) || (time > 0 && rw.created > time)) {
                continue;
            }
            Reward sum = sums.get(rw.userId);
            if (sum == null) {
                sum = new Reward();
                sum.id = rw.userId;
                sum.userId = rw.userId;
                sum.toUserId = toUserId;
                sums.put(rw.userId, sum);
            }
            sum.coin += rw.coin;
            sum.musicId = rw.musicId;
            sum.created = rw.created;
        }
        List<Reward> list = new ArrayList<Reward>(sums.values());
        Collections.sort(list, new Comparator<Reward>() {
            @Override
            public int compare(Reward a, Reward b) {
                int c = Integer.compare(b.coin, a.coin);
                return c != 0 ? c : Long.compare(a.created, b.created);
            }
        });
        JsonArray arr = new JsonArray();
        for (int i = 0; i < list.size() && i < max; i++) {
            JsonObject o = rewardJson(list.get(i));
            o.addProperty("id", String.valueOf(list.get(i).userId));
            arr.add(o);
        }
        return arr;
    }

    /** The coin ranking of the people who rewarded a user's works. */
    private JsonObject rewardTop(Backend.Req r) {
        int userId = r.num("userId");
        backend.accounts.existing(userId);
        Paging p = paging(r);
        JsonArray all = topGivers(userId, 0, p.time, Integer.MAX_VALUE);
        List<JsonElement> rows = new ArrayList<JsonElement>();
        for (JsonElement e : all) {
            rows.add(e);
        }
        JsonArray page = new JsonArray();
        for (JsonElement e : p.slice(rows)) {
            page.add(e);
        }
        JsonObject o = Backend.ok();
        o.add("top", page);
        o.addProperty("time", p.time);
        return o;
    }

    /** The logged-in user's rewards, given ("send") or received ("receive"), newest first. */
    private JsonObject rewardHistory(Backend.Req r, boolean sent) {
        int me = r.self();
        Paging p = paging(r);
        List<Reward> list = new ArrayList<Reward>();
        for (Reward rw : rewards) {
            if ((sent ? rw.userId : rw.toUserId) == me && rw.created <= p.time) {
                list.add(rw);
            }
        }
        Collections.reverse(list);
        JsonArray rows = new JsonArray();
        for (Reward rw : p.slice(list)) {
            rows.add(rewardJson(rw));
        }
        JsonObject o = Backend.ok();
        o.add(sent ? "send" : "receive", rows);
        o.addProperty("time", p.time);
        return o;
    }

    // ---- calling permission: intimacy from rewarding and commenting the other's works, and chat gifts ----

    /** The intimacy of two users (up to what a call needs): rewards, comments and chat gifts between them. */
    int favor(int me, int to) {
        int favor = backend.gifts.favor(me, to);
        for (Reward rw : rewards) {
            if ((rw.userId == me && rw.toUserId == to) || (rw.userId == to && rw.toUserId == me)) {
                favor += rw.coin;
            }
        }
        for (Comment c : comments.values()) {
            Item it = items.get(c.musicId);
            if (it != null && ((c.userId == me && it.userId == to) || (c.userId == to && it.userId == me))) {
                favor++;
            }
        }
        return Math.min(favor, CALL_FAVOR);
    }

    private JsonObject callPermission(Backend.Req r) {
        int me = r.self();
        int to = r.num("toUserId");
        Accounts.User target = backend.accounts.existing(to);
        int favor = favor(me, to);
        Friendships f = backend.friendships;
        JsonObject friendship = new JsonObject();
        friendship.addProperty("user_id", String.valueOf(me));
        friendship.addProperty("to_user_id", String.valueOf(to));
        friendship.addProperty("follow_state", (f.follows(me, to) ? 1 : 0) | (f.follows(to, me) ? 2 : 0));
        friendship.addProperty("black_state", (contains(f.blacklistIds(me), to) ? 1 : 0)
                | (contains(f.blacklistIds(to), me) ? 2 : 0));
        JsonObject ronglian = new JsonObject();
        ronglian.addProperty("voip_account", target.voipAccount);
        JsonObject o = Backend.ok();
        o.addProperty("favor", String.valueOf(favor));
        o.addProperty("callFavor", String.valueOf(CALL_FAVOR));
        o.addProperty("favorTips", "打赏、评论Ta的作品，在聊天中给Ta送花、打赏约豆，都可以增加亲密度，亲密度满" + CALL_FAVOR + "或相互关注后即可语音通话");
        o.addProperty("callPrice", String.valueOf(target.callPrice));
        o.add("friendship", friendship);
        o.add("userRonglian", ronglian);
        return o;
    }

    private static boolean contains(JsonArray ids, int id) {
        for (JsonElement e : ids) {
            if (e.getAsInt() == id) {
                return true;
            }
        }
        return false;
    }

    // ---- tones ----

    private JsonObject toneList(Backend.Req r) {
        Paging p = paging(r);
        JsonArray list = new JsonArray();
        for (Tone t : p.slice(tones)) {
            JsonObject o = new JsonObject();
            o.addProperty("title", t.title);
            o.addProperty("free", t.free ? "0" : "1");
            o.addProperty("file", String.valueOf(t.file));
            o.addProperty("icon", String.valueOf(t.icon));
            o.addProperty("min", String.valueOf(t.min));
            o.addProperty("max", String.valueOf(t.max));
            list.add(o);
        }
        JsonObject o = Backend.ok();
        o.add("tones", list);
        o.addProperty("time", p.time);
        return o;
    }

    // ---- for the test accessors ----

    int addTone(String title, boolean free, int file, int icon, int min, int max) {
        if (!backend.uploads.exists(file)) {
            throw new IllegalArgumentException("no attachment " + file);
        }
        Tone t = new Tone();
        t.title = title;
        t.free = free;
        t.file = file;
        t.icon = icon;
        t.min = min;
        t.max = max;
        tones.add(t);
        return tones.size();
    }

    void setCoin(int userId, int coin) {
        backend.accounts.existing(userId).coin = coin;
    }

    void setCash(int userId, double yuan) {
        backend.accounts.existing(userId).rmb = (float) yuan;
    }

    /** A stored work, talk or album as the feed shows it to nobody in particular, plus what the server keeps. */
    JsonObject record(int id) {
        Item it = items.get(id);
        if (it == null) {
            return null;
        }
        JsonObject o = entryJson(it, 0);
        if (it instanceof Work) {
            o.add("music", musicJson((Work) it, 0));
            o.add("buyers", ids(((Work) it).buyers));
            o.addProperty("plays", ((Work) it).plays);
            o.addProperty("rewardCoin", rewardTotal(it.id));
        } else if (it instanceof Album) {
            o.add("buyers", ids(((Album) it).buyers));
            o.add("musics", ids(((Album) it).musics));
        } else {
            JsonArray said = new JsonArray();
            for (Comment c : comments.values()) {
                if (c.musicId == it.id) {
                    said.add(commentJson(c));
                }
            }
            o.add("comments", said);
        }
        o.add("likers", ids(it.likes.keySet()));
        return o;
    }

    JsonArray analysisEvents() {
        return analysis.deepCopy();
    }

    // ---- for Albums (the courses of tab 1): the stored items and their rows as the app reads them ----

    Item item(int id) {
        return items.get(id);
    }

    List<Item> itemList() {
        return new ArrayList<Item>(items.values());
    }

    int hotScore(Item it) {
        return score(it);
    }

    JsonObject albumRow(Album a, int viewer) {
        return albumJson(a, viewer);
    }

    JsonObject musicRow(Work w, int viewer) {
        return musicJson(w, viewer);
    }

    /** The instrument an album tag id (from /album/tags) stands for, or null. */
    String tagName(int tagId) {
        for (Map.Entry<String, Integer> e : tagIds.entrySet()) {
            if (e.getValue() == tagId) {
                return e.getKey();
            }
        }
        return null;
    }

    private static JsonArray ids(Iterable<Integer> ids) {
        JsonArray arr = new JsonArray();
        for (Integer id : ids) {
            arr.add(id);
        }
        return arr;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
