/* Stand-in for the app's backend server (the real one cannot be had): albums as courses (tab 1). Lists the
   albums Works stores (recommended, filtered by instrument tag, a user's own), shows one with its works,
   lets the author re-order and re-edit it within the server's course configuration, offers the author's
   works that can go into a course, keeps each learner's progress through an album and lists a user's works,
   all in memory. */
package zither.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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

class Albums {

    /** The course configuration (AlbumConfigBean): difficulty choices, price range in yuan, works a course holds. */
    static final String[] DIFFICULTY_TAGS = {"入门", "初级", "中级", "高级"};
    static final int PRICE_MIN = 0;
    static final int PRICE_MAX = 500;
    static final int MUSIC_MAX = 20;

    /** One learner's way through one album. */
    static class Progress {
        int id;
        int userId;
        int albumId;
        /** the work last begun or ended */
        int musicId;
        long time;
        final Set<Integer> begun = new LinkedHashSet<Integer>();
        final Set<Integer> finished = new LinkedHashSet<Integer>();
    }

    /** page counts from 1, size rows a page, time the snapshot (seconds) the first page fixed */
    static class Page {
        int page;
        int size;
        long time;

        Page(Backend.Req r) {
            page = Math.max(1, r.num("page"));
            size = r.num("size") > 0 ? r.num("size") : 30;
            time = r.num("time") > 0 ? r.num("time") : now();
        }

        <T> List<T> slice(List<T> all) {
            int from = Math.min(all.size(), (page - 1) * size);
            int to = Math.min(all.size(), page * size);
            return new ArrayList<T>(all.subList(from, to));
        }

        boolean hasNext(int total) {
            return page * size < total;
        }

        /** The same request for the following page, as a full URL (the app GETs it as it stands). */
        String nextUrl(Backend backend, Backend.Req r) {
            Map<String, String> q = new TreeMap<String, String>(r.query);
            q.put("page", String.valueOf(page + 1));
            q.put("time", String.valueOf(time));
            StringBuilder sb = new StringBuilder(backend.baseUrl()).append(r.path);
            char sep = '?';
            for (Map.Entry<String, String> e : q.entrySet()) {
                sb.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
                sep = '&';
            }
            return sb.toString();
        }

        JsonObject json(Backend backend, Backend.Req r, int total) {
            JsonObject o = new JsonObject();
            o.addProperty("url", hasNext(total) ? nextUrl(backend, r) : "");
            o.addProperty("page", page);
            o.addProperty("next", hasNext(total));
            o.addProperty("count", total);
            return o;
        }
    }

    private final Backend backend;
    /** "userId:albumId" -> progress, least recently touched first */
    private final LinkedHashMap<String, Progress> progress = new LinkedHashMap<String, Progress>();
    private int nextProgressId = 1;

    Albums(Backend backend) {
        this.backend = backend;
    }

    JsonObject handle(String key, Backend.Req r) {
        switch (key) {
            case "GET /api/album/commend": return commend(r);
            case "GET /api/album/conf": return conf(r);
            case "GET /api/album/editmusics": return editMusics(r);
            case "POST /api/album/modify": return modify(r);
            case "GET /api/album": return detail(r);
            case "POST /api/album/progress": return recordProgress(r);
            case "GET /api/personal/albums": return personalAlbums(r);
            case "GET /api/personal/musics": return personalMusics(r);
            default: return null;
        }
    }

    // ---- lookups ----

    private Works.Album album(int id) {
        Works.Item it = backend.works.item(id);
        if (!(it instanceof Works.Album)) {
            throw new Backend.ApiError(5, "专辑不存在");
        }
        return (Works.Album) it;
    }

    private List<Works.Album> albums() {
        List<Works.Album> list = new ArrayList<Works.Album>();
        for (Works.Item it : backend.works.itemList()) {
            if (it instanceof Works.Album) {
                list.add((Works.Album) it);
            }
        }
        return list;
    }

    private List<Works.Work> works() {
        List<Works.Work> list = new ArrayList<Works.Work>();
        for (Works.Item it : backend.works.itemList()) {
            if (it instanceof Works.Work) {
                list.add((Works.Work) it);
            }
        }
        return list;
    }

    private List<Works.Work> albumWorks(Works.Album a) {
        List<Works.Work> list = new ArrayList<Works.Work>();
        for (Integer id : a.musics) {
            Works.Item it = backend.works.item(id);
            if (it instanceof Works.Work) {
                list.add((Works.Work) it);
            }
        }
        return list;
    }

    /** The viewer of a list: the logged-in user, else the visitor the query names (0: nobody). */
    private static int viewer(Backend.Req r) {
        return r.userId > 0 ? r.userId : Math.max(0, r.num("visitor"));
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

    /** Higher score first, the newer of two equal ones first. */
    private <T extends Works.Item> void sortHot(List<T> list) {
        Collections.sort(list, new Comparator<Works.Item>() {
            @Override
            public int compare(Works.Item a, Works.Item b) {
                int c = Integer.compare(backend.works.hotScore(b), backend.works.hotScore(a));
                return c != 0 ? c : Integer.compare(b.id, a.id);
            }
        });
    }

    private static <T extends Works.Item> void sortNewest(List<T> list) {
        Collections.sort(list, new Comparator<Works.Item>() {
            @Override
            public int compare(Works.Item a, Works.Item b) {
                return Integer.compare(b.id, a.id);
            }
        });
    }

    /** An album row; with the viewer's learning progress (0..1) once they have begun it. */
    private JsonObject albumJson(Works.Album a, int viewer) {
        JsonObject o = backend.works.albumRow(a, viewer);
        Progress p = viewer > 0 ? progress.get(viewer + ":" + a.id) : null;
        if (p != null) {
            int done = 0;
            for (Integer id : a.musics) {
                if (p.finished.contains(id)) {
                    done++;
                }
            }
            o.addProperty("progress", a.musics.isEmpty() ? 0.0 : (double) done / a.musics.size());
        }
        return o;
    }

    private JsonArray albumsJson(List<Works.Album> list, int viewer) {
        JsonArray arr = new JsonArray();
        for (Works.Album a : list) {
            arr.add(albumJson(a, viewer));
        }
        return arr;
    }

    private JsonArray musicsJson(List<Works.Work> list, int viewer) {
        JsonArray arr = new JsonArray();
        for (Works.Work w : list) {
            arr.add(backend.works.musicRow(w, viewer));
        }
        return arr;
    }

    // ---- recommended courses ----

    /** The albums, most popular first; a tagId above 0 keeps those holding a work made with that instrument (0: all). */
    private JsonObject commend(Backend.Req r) {
        int viewer = viewer(r);
        Page p = new Page(r);
        String instrument = null;
        if (r.num("tagId") > 0) {
            instrument = backend.works.tagName(r.num("tagId"));
            if (instrument == null) {
                throw new Backend.ApiError(5, "分类不存在");
            }
        }
        Set<Integer> hidden = blockedBy(viewer);
        List<Works.Album> list = new ArrayList<Works.Album>();
        for (Works.Album a : albums()) {
            if (a.created > p.time || hidden.contains(a.userId)) {
                continue;
            }
            if (instrument != null && !madeWith(a, instrument)) {
                continue;
            }
            list.add(a);
        }
        sortHot(list);
        JsonObject o = Backend.ok();
        o.add("albums", albumsJson(p.slice(list), viewer));
        o.addProperty("time", p.time);
        o.add("page", p.json(backend, r, list.size()));
        if (p.page == 1 && r.userId > 0) {
            JsonObject last = lastProgress(r.userId);
            if (last != null) {
                o.add("progress", last);
            }
        }
        return o;
    }

    private boolean madeWith(Works.Album a, String instrument) {
        for (Works.Work w : albumWorks(a)) {
            if (instrument.equals(w.instrument)) {
                return true;
            }
        }
        return false;
    }

    /** Where the user last was (ProgressBean), in an album and work that still exist; null if nowhere. */
    private JsonObject lastProgress(int userId) {
        List<Progress> list = new ArrayList<Progress>(progress.values());
        Collections.reverse(list);
        for (Progress p : list) {
            if (p.userId != userId) {
                continue;
            }
            Works.Item a = backend.works.item(p.albumId);
            Works.Item w = backend.works.item(p.musicId);
            if (!(a instanceof Works.Album) || !(w instanceof Works.Work) || !((Works.Album) a).musics.contains(w.id)) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(p.id));
            o.addProperty("music_id", String.valueOf(p.musicId));
            o.addProperty("album_id", String.valueOf(p.albumId));
            o.add("music", backend.works.musicRow((Works.Work) w, userId));
            o.add("album", albumJson((Works.Album) a, userId));
            return o;
        }
        return null;
    }

    /** A learner began (BEGIN) or got through (END) one work of an album they may learn from. */
    private JsonObject recordProgress(Backend.Req r) {
        int me = r.self();
        Works.Album a = album(r.num("albumId"));
        int musicId = r.num("musicId");
        if (!a.musics.contains(musicId) || !(backend.works.item(musicId) instanceof Works.Work)) {
            throw new Backend.ApiError(5, "作品不在该课程中");
        }
        String action = r.str("action").trim().toUpperCase();
        if (!action.equals("BEGIN") && !action.equals("END")) {
            throw new Backend.ApiError(5, "参数错误");
        }
        if (a.priceCents > 0 && a.userId != me && !a.buyers.contains(me)) {
            throw new Backend.ApiError(5, "购买课程后才能记录学习进度");
        }
        String key = me + ":" + a.id;
        Progress p = progress.remove(key);
        if (p == null) {
            p = new Progress();
            p.id = nextProgressId++;
            p.userId = me;
            p.albumId = a.id;
        }
        p.musicId = musicId;
        p.time = now();
        p.begun.add(musicId);
        if (action.equals("END")) {
            p.finished.add(musicId);
        }
        progress.put(key, p);
        JsonObject o = Backend.ok();
        o.add("album", albumJson(a, me));
        return o;
    }

    // ---- making and editing a course ----

    private static JsonObject confJson() {
        JsonObject conf = new JsonObject();
        JsonArray tags = new JsonArray();
        for (String t : DIFFICULTY_TAGS) {
            tags.add(t);
        }
        conf.add("difficultyTags", tags);
        conf.addProperty("priceMin", PRICE_MIN);
        conf.addProperty("priceMax", PRICE_MAX);
        conf.addProperty("musicMax", MUSIC_MAX);
        return conf;
    }

    private JsonObject conf(Backend.Req r) {
        JsonObject o = Backend.ok();
        o.add("conf", confJson());
        return o;
    }

    /** The user's works that may go into a course: those in no album, and those of the album being edited. */
    private JsonObject editMusics(Backend.Req r) {
        int me = r.me();
        int albumId = r.num("albumId");
        if (albumId > 0 && album(albumId).userId != me) {
            throw new Backend.ApiError(5, "没有权限");
        }
        Page p = new Page(r);
        List<Works.Work> list = new ArrayList<Works.Work>();
        for (Works.Work w : works()) {
            if (w.userId == me && w.created <= p.time && (w.albumId == 0 || (albumId > 0 && w.albumId == albumId))) {
                list.add(w);
            }
        }
        sortNewest(list);
        JsonObject o = Backend.ok();
        o.add("musics", musicsJson(p.slice(list), me));
        o.add("conf", confJson());
        o.add("page", p.json(backend, r, list.size()));
        o.addProperty("time", p.time);
        return o;
    }

    /** The author changes a course: its works (in the order given), title, description, cover, price, difficulty. */
    private JsonObject modify(Backend.Req r) {
        int me = r.self();
        Works.Album a = album(r.num("albumId"));
        if (a.userId != me) {
            throw new Backend.ApiError(5, "没有权限");
        }
        String title = r.str("title").trim();
        String description = r.str("description").trim();
        String difficulty = r.str("difficultyTag").trim();
        if (title.isEmpty()) {
            throw new Backend.ApiError(5, "请输入标题");
        }
        if (description.isEmpty()) {
            throw new Backend.ApiError(5, "请填写描述");
        }
        if (r.str("price").trim().isEmpty()) {
            throw new Backend.ApiError(5, "请输入价格");
        }
        int price = cents(r.str("price"));
        if (price < PRICE_MIN * 100 || price > PRICE_MAX * 100) {
            throw new Backend.ApiError(5, String.format("价格应在%d-%d元之间", PRICE_MIN, PRICE_MAX));
        }
        if (difficulty.isEmpty()) {
            throw new Backend.ApiError(5, "请选择难度");
        }
        boolean known = false;
        for (String t : DIFFICULTY_TAGS) {
            known |= t.equals(difficulty);
        }
        if (!known) {
            throw new Backend.ApiError(5, "难度不正确");
        }
        int cover = a.cover;
        if (r.num("cover") > 0) {
            if (!backend.uploads.exists(r.num("cover"))) {
                throw new Backend.ApiError(5, "封面不存在，请重新上传");
            }
            cover = r.num("cover");
        }
        JsonArray musics = r.array("musics");
        if (musics == null || musics.size() == 0) {
            throw new Backend.ApiError(5, "请选择作品");
        }
        List<Integer> ids = new ArrayList<Integer>();
        for (JsonElement e : musics) {
            int id;
            try {
                id = e.getAsInt();
            } catch (RuntimeException ex) {
                id = 0;
            }
            Works.Item it = backend.works.item(id);
            if (!(it instanceof Works.Work)) {
                throw new Backend.ApiError(5, "作品不存在");
            }
            Works.Work w = (Works.Work) it;
            if (w.userId != me) {
                throw new Backend.ApiError(5, "只能选择自己的作品");
            }
            if (w.albumId > 0 && w.albumId != a.id) {
                throw new Backend.ApiError(5, "作品已在其他专辑中");
            }
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        if (ids.size() > MUSIC_MAX) {
            throw new Backend.ApiError(5, String.format("一个课程最多包含%d个作品", MUSIC_MAX));
        }
        for (Works.Work w : albumWorks(a)) {
            if (!ids.contains(w.id)) {
                w.albumId = 0;
            }
        }
        a.musics.clear();
        a.musics.addAll(ids);
        for (Integer id : ids) {
            ((Works.Work) backend.works.item(id)).albumId = a.id;
        }
        a.title = title;
        a.description = description;
        a.difficultyTag = difficulty;
        a.priceCents = price;
        a.cover = cover;
        JsonObject o = Backend.ok();
        o.add("album", albumJson(a, me));
        return o;
    }

    /** One album with all its works, in the course's order. */
    private JsonObject detail(Backend.Req r) {
        int viewer = viewer(r);
        Works.Album a = album(r.num("id"));
        JsonObject o = Backend.ok();
        o.add("album", albumJson(a, viewer));
        o.add("musics", musicsJson(albumWorks(a), viewer));
        o.addProperty("time", now());
        return o;
    }

    // ---- a user's albums and works ----

    private JsonObject personalAlbums(Backend.Req r) {
        int owner = r.num("id");
        backend.accounts.existing(owner);
        int viewer = viewer(r);
        Page p = new Page(r);
        List<Works.Album> list = new ArrayList<Works.Album>();
        for (Works.Album a : albums()) {
            if (a.userId == owner && a.created <= p.time) {
                list.add(a);
            }
        }
        sortNewest(list);
        JsonObject o = Backend.ok();
        o.add("albums", albumsJson(p.slice(list), viewer));
        o.addProperty("time", p.time);
        return o;
    }

    /** A user's works, newest first; without video=1 only those without a video. */
    private JsonObject personalMusics(Backend.Req r) {
        int owner = r.num("id");
        backend.accounts.existing(owner);
        int viewer = viewer(r);
        boolean video = r.num("video") == 1;
        Page p = new Page(r);
        List<Works.Work> list = new ArrayList<Works.Work>();
        for (Works.Work w : works()) {
            if (w.userId == owner && w.created <= p.time && (video || w.video == 0)) {
                list.add(w);
            }
        }
        sortNewest(list);
        JsonObject o = Backend.ok();
        o.add("musics", musicsJson(p.slice(list), viewer));
        o.addProperty("time", p.time);
        return o;
    }

    // ---- for the test accessor ----

    /** A user's progress through an album: the works begun and finished and the last one; null if none. */
    JsonObject progressRecord(int userId, int albumId) {
        Progress p = progress.get(userId + ":" + albumId);
        if (p == null) {
            return null;
        }
        JsonObject o = new JsonObject();
        o.addProperty("musicId", p.musicId);
        JsonArray begun = new JsonArray();
        for (Integer id : p.begun) {
            begun.add(id);
        }
        JsonArray finished = new JsonArray();
        for (Integer id : p.finished) {
            finished.add(id);
        }
        o.add("begun", begun);
        o.add("finished", finished);
        return o;
    }

    // ---- helpers ----

    /** A price in yuan ("6", "9.9") as cents; empty is free. */
    static int cents(String text) {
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

    static String yuan(int cents) {
        return cents % 100 == 0 ? String.valueOf(cents / 100) : String.format("%.2f", cents / 100.0);
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
