/* Stand-in for the app's backend server (the real one cannot be had): the IM tab's people and groups.
   Friends (both follow each other), fans, followed users and contacts come from the follows Friendships
   stores; the user and teacher search from Accounts and the teachers Questions keeps (those around a
   place: whose teaching place Lessons keeps within 30 km). Groups (an owner,
   members in the order they joined, a member limit, notices) are kept here in memory: a test creates one
   (Backend.createGroup), a user joins by checking it (/group/check, as the app does when it opens a group),
   the owner renames it and posts notices. Lists page the way the app's PFPage asks (page, size, time). */
package zither.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Groups {

    static final int MEMBER_MAX = 500;

    static class Group {
        int id;
        String ronglianId;
        String name = "";
        int portrait;
        int owner;
        int memberMax = MEMBER_MAX;
        /** member -> when they joined, in seconds; the owner first */
        final LinkedHashMap<Integer, Long> members = new LinkedHashMap<Integer, Long>();
        final List<Notice> notices = new ArrayList<Notice>();
        long created;
    }

    static class Notice {
        int id;
        int userId;
        String title = "";
        String content = "";
        String img = "";
        long created;
    }

    private final Backend backend;
    private final LinkedHashMap<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
    private int nextGroupId = 1;
    private int nextNoticeId = 1;

    Groups(Backend backend) {
        this.backend = backend;
    }

    JsonObject handle(String key, Backend.Req r) {
        switch (key) {
            case "GET /api/friendship/friends": return friends(r);
            case "GET /api/friendship/fans": return fans(r);
            case "GET /api/friendship/followed": return followed(r);
            case "GET /api/friendship/contacts": return contacts(r);
            case "GET /api/explore/users": return exploreUsers(r);
            case "GET /api/explore/teachers": return exploreTeachers(r);
            case "GET /api/group": return group(r);
            case "GET /api/group/all": return all(r);
            case "GET /api/group/members": return members(r);
            case "GET /api/group/check": return check(r);
            case "POST /api/group/modify": return modify(r);
            case "POST /api/group/addnotice": return addNotice(r);
            default: return null;
        }
    }

    // ---- people ----

    /** Every user id, oldest account first (Accounts numbers its users from 10001 on, one by one). */
    private List<Integer> allUserIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (int id = 10001; backend.accounts.exists(id); id++) {
            ids.add(id);
        }
        return ids;
    }

    /** The user a list is about: userId if the request names one, else the logged-in user. */
    private int subject(Backend.Req r) {
        int user = r.has("userId") ? r.num("userId") : r.me();
        backend.accounts.existing(user);
        return user;
    }

    /** Who the user follows, the latest first. */
    private List<Integer> followedIds(int user) {
        List<Integer> ids = new ArrayList<Integer>();
        for (JsonElement e : backend.friendships.followIds(user)) {
            ids.add(e.getAsInt());
        }
        Collections.reverse(ids);
        return ids;
    }

    /** Who follows the user, the newest account first. */
    private List<Integer> fanIds(int user) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int id : allUserIds()) {
            if (id != user && backend.friendships.follows(id, user)) {
                ids.add(id);
            }
        }
        Collections.reverse(ids);
        return ids;
    }

    /** Users who follow each other with the user, the latest followed first. */
    private List<Integer> friendIds(int user) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int id : followedIds(user)) {
            if (backend.friendships.follows(id, user)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private JsonArray userRows(List<Integer> ids, int viewer) {
        JsonArray rows = new JsonArray();
        for (int id : ids) {
            rows.add(backend.accounts.userJson(id, viewer));
        }
        return rows;
    }

    /** A page of users under key, with the page's time. */
    private JsonObject userPage(Backend.Req r, String key, List<Integer> ids) {
        Albums.Page p = new Albums.Page(r);
        JsonObject o = Backend.ok();
        o.add(key, userRows(p.slice(ids), r.userId));
        o.addProperty("time", p.time);
        return o;
    }

    /** PFFriendListFragment: the friends and, for its header, how many fans, followed, friends and groups. */
    private JsonObject friends(Backend.Req r) {
        int me = r.self();
        List<Integer> friends = friendIds(me);
        JsonObject o = userPage(r, "friends", friends);
        o.addProperty("fansNum", String.valueOf(fanIds(me).size()));
        o.addProperty("followedNum", String.valueOf(followedIds(me).size()));
        o.addProperty("friendsNum", String.valueOf(friends.size()));
        o.addProperty("groupsNum", String.valueOf(groupsOf(me).size()));
        return o;
    }

    private JsonObject fans(Backend.Req r) {
        return userPage(r, "fans", fanIds(subject(r)));
    }

    private JsonObject followed(Backend.Req r) {
        return userPage(r, "followed", followedIds(subject(r)));
    }

    /** Everyone the user can write to: friends, then others they follow, then their other fans.
        PFContactsActivity reads the rows under "groups" (its getKey); "contacts" carries the same rows. */
    private JsonObject contacts(Backend.Req r) {
        int me = r.self();
        Set<Integer> ids = new LinkedHashSet<Integer>(friendIds(me));
        ids.addAll(followedIds(me));
        ids.addAll(fanIds(me));
        JsonObject o = userPage(r, "contacts", new ArrayList<Integer>(ids));
        o.add("groups", o.get("contacts"));
        return o;
    }

    /** Users either of the two has blocked: they do not find each other. */
    private Set<Integer> hiddenFrom(int viewer) {
        Set<Integer> hidden = new HashSet<Integer>();
        if (viewer <= 0) {
            return hidden;
        }
        for (JsonElement e : backend.friendships.blacklistIds(viewer)) {
            hidden.add(e.getAsInt());
        }
        for (int id : allUserIds()) {
            for (JsonElement e : backend.friendships.blacklistIds(id)) {
                if (e.getAsInt() == viewer) {
                    hidden.add(id);
                }
            }
        }
        return hidden;
    }

    /** The teachers who take questions (as Questions answers its search), by user id. */
    private Map<Integer, JsonObject> teachers(int viewer) {
        Backend.Req q = new Backend.Req();
        q.method = "GET";
        q.path = "/api/question/search";
        q.query.put("page", "1");
        q.userId = viewer;
        Map<Integer, JsonObject> map = new LinkedHashMap<Integer, JsonObject>();
        JsonObject answer = backend.questions.handle("GET /api/question/search", q);
        if (answer != null && answer.has("teachers")) {
            for (JsonElement e : answer.getAsJsonArray("teachers")) {
                JsonObject t = e.getAsJsonObject();
                map.put(t.get("user_id").getAsInt(), t);
            }
        }
        return map;
    }

    /** gender: 0 female, 1 male, 2 all (NearByPopupWindow); keyword: part of the nickname (or the teacher's tags), or the id. */
    private boolean matches(JsonObject row, Backend.Req r) {
        int gender = r.has("gender") ? r.num("gender") : 2;
        if (gender != 2 && row.get("gender").getAsInt() != gender) {
            return false;
        }
        String keyword = r.str("keyword").trim().toLowerCase();
        if (keyword.isEmpty()) {
            return true;
        }
        return row.get("nickname").getAsString().toLowerCase().contains(keyword)
                || row.get("id").getAsString().equals(keyword)
                || (row.has("teach_tags") && row.get("teach_tags").getAsString().toLowerCase().contains(keyword));
    }

    /** A user row; a teacher's carries the teacher (its phone and teach_tags). */
    private JsonObject exploreRow(int id, int viewer, Map<Integer, JsonObject> teachers) {
        JsonObject row = backend.accounts.userJson(id, viewer);
        JsonObject t = teachers.get(id);
        if (t != null) {
            row.addProperty("is_teacher", "1");
            row.addProperty("teach_tags", t.get("teach_tags").getAsString());
            row.add("teacher", t);
        }
        return row;
    }

    /** The user search (PFNearbyFriendActivity), the newest account first; not the viewer, nor whom blocks shut out. */
    private JsonObject exploreUsers(Backend.Req r) {
        return explore(r, "users", false);
    }

    /** The teacher search: the same, only teachers. */
    private JsonObject exploreTeachers(Backend.Req r) {
        return explore(r, "teachers", true);
    }

    private JsonObject explore(Backend.Req r, String key, boolean onlyTeachers) {
        int viewer = r.userId;
        Set<Integer> hidden = hiddenFrom(viewer);
        Map<Integer, JsonObject> teachers = teachers(viewer);
        List<Integer> ids = new ArrayList<Integer>(allUserIds());
        Collections.reverse(ids);
        // a place sent (those around the device): only whose known place is within 30 km of it
        double lat = r.has("latitude") ? Double.parseDouble(r.str("latitude")) : 0;
        double lon = r.has("longitude") ? Double.parseDouble(r.str("longitude")) : 0;
        List<Integer> near = lat != 0 || lon != 0 ? backend.lessons.teachersNear(lat, lon, 30000) : null;
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (int id : ids) {
            if (id == viewer || hidden.contains(id) || (onlyTeachers && !teachers.containsKey(id))
                    || (near != null && !near.contains(id))) {
                continue;
            }
            JsonObject row = exploreRow(id, viewer, teachers);
            if (matches(row, r)) {
                rows.add(row);
            }
        }
        Albums.Page p = new Albums.Page(r);
        JsonArray arr = new JsonArray();
        for (JsonObject row : p.slice(rows)) {
            arr.add(row);
        }
        JsonObject o = Backend.ok();
        o.add(key, arr);
        o.addProperty("time", p.time);
        return o;
    }

    // ---- groups ----

    /** A test's (or an organiser's) new group: the owner is its first member. */
    int create(int owner, String name) {
        Accounts.User u = backend.accounts.existing(owner);
        Group g = new Group();
        g.id = nextGroupId++;
        g.ronglianId = String.format("g%08d", g.id);
        g.name = name == null || name.trim().isEmpty() ? u.nickname + "的群" : name.trim();
        g.portrait = u.portrait;
        g.owner = owner;
        g.created = Albums.now();
        g.members.put(owner, g.created);
        groups.put(g.id, g);
        return g.id;
    }

    /** For a class's paid place (Events): the user joins the group (once); the group as its members read it. */
    JsonObject join(int id, int user) {
        Group g = existing(id);
        if (!g.members.containsKey(user)) {
            g.members.put(user, Albums.now());
        }
        return groupJson(g);
    }

    /** For the IM relay: the members of the group with that IM (ronglian) id, or none. */
    List<Integer> memberIds(String ronglianId) {
        for (Group g : groups.values()) {
            if (g.ronglianId.equals(ronglianId)) {
                return new ArrayList<Integer>(g.members.keySet());
            }
        }
        return new ArrayList<Integer>();
    }

    /** For the test accessor: the group with its members and notices, or null. */
    JsonObject record(int id) {
        Group g = groups.get(id);
        if (g == null) {
            return null;
        }
        JsonObject o = groupJson(g);
        JsonArray members = new JsonArray();
        for (int m : g.members.keySet()) {
            members.add(m);
        }
        o.add("members", members);
        JsonArray notices = new JsonArray();
        for (Notice n : g.notices) {
            notices.add(noticeJson(g, n));
        }
        o.add("notices", notices);
        return o;
    }

    private Group existing(int id) {
        Group g = groups.get(id);
        if (g == null) {
            throw new Backend.ApiError(5, "群组不存在");
        }
        return g;
    }

    private Group owned(Backend.Req r) {
        int me = r.me();
        Group g = existing(r.num("groupId"));
        if (g.owner != me) {
            throw new Backend.ApiError(5, "只有群主可以修改");
        }
        return g;
    }

    private List<Group> groupsOf(int user) {
        List<Group> list = new ArrayList<Group>();
        for (Group g : groups.values()) {
            if (g.members.containsKey(user)) {
                list.add(g);
            }
        }
        return list;
    }

    /** A group as GroupBean and PFGroupInfoActivity.InfoBean read it. */
    private JsonObject groupJson(Group g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(g.id));
        o.addProperty("group_id", String.valueOf(g.id));
        o.addProperty("group_id_ronglian", g.ronglianId);
        o.addProperty("name", g.name);
        o.addProperty("portrait", String.valueOf(g.portrait));
        o.addProperty("user_id", String.valueOf(g.owner));
        o.addProperty("member_num", String.valueOf(g.members.size()));
        o.addProperty("member_max", String.valueOf(g.memberMax));
        o.addProperty("create_time", String.valueOf(g.created));
        return o;
    }

    /** A notice as PFGroupInfoActivity.NoticeBean reads it; img is an attachment id. */
    private JsonObject noticeJson(Group g, Notice n) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(n.id));
        o.addProperty("group_id", String.valueOf(g.id));
        o.addProperty("user_id", String.valueOf(n.userId));
        o.addProperty("title", n.title);
        o.addProperty("content", n.content);
        o.addProperty("img", n.img);
        o.addProperty("create_time", String.valueOf(n.created));
        return o;
    }

    private JsonArray memberRows(Group g, int viewer) {
        return userRows(new ArrayList<Integer>(g.members.keySet()), viewer);
    }

    /** One group (GroupNoticePopupWindow, the group info): the group, its latest notice and its members. */
    private JsonObject group(Backend.Req r) {
        Group g = existing(r.num("id"));
        JsonObject o = Backend.ok();
        o.add("group", groupJson(g));
        o.add("notice", g.notices.isEmpty() ? JsonNull.INSTANCE : noticeJson(g, g.notices.get(g.notices.size() - 1)));
        o.add("members", memberRows(g, r.userId));
        return o;
    }

    /** The groups the user is in (PFGroupListActivity), the latest joined first. */
    private JsonObject all(Backend.Req r) {
        final int me = r.self();
        List<Group> list = groupsOf(me);
        Collections.sort(list, new Comparator<Group>() {
            @Override
            public int compare(Group a, Group b) {
                return Long.compare(b.members.get(me), a.members.get(me));
            }
        });
        Albums.Page p = new Albums.Page(r);
        JsonArray rows = new JsonArray();
        for (Group g : p.slice(list)) {
            rows.add(groupJson(g));
        }
        JsonObject o = Backend.ok();
        o.add("groups", rows);
        o.addProperty("time", p.time);
        return o;
    }

    /** The members (PFGroupMembersActivity), the owner first; only members see them. */
    private JsonObject members(Backend.Req r) {
        int me = r.me();
        Group g = existing(r.num("id"));
        if (!g.members.containsKey(me)) {
            throw new Backend.ApiError(5, "你不是群成员");
        }
        JsonObject o = Backend.ok();
        o.add("members", memberRows(g, me));
        o.addProperty("time", Albums.now());
        return o;
    }

    /** Checks a group before its chat opens and joins the user to it (unless full). */
    private JsonObject check(Backend.Req r) {
        int me = r.self();
        Group g = existing(r.num("id"));
        if (!g.members.containsKey(me)) {
            if (g.members.size() >= g.memberMax) {
                throw new Backend.ApiError(5, "群成员已满");
            }
            g.members.put(me, Albums.now());
        }
        JsonObject o = Backend.ok();
        o.add("group", groupJson(g));
        return o;
    }

    /** The owner renames the group (1 to 20 characters). */
    private JsonObject modify(Backend.Req r) {
        Group g = owned(r);
        String name = r.str("name").trim();
        if (name.isEmpty() || name.length() > 20) {
            throw new Backend.ApiError(5, "群名称需为1~20个字");
        }
        g.name = name;
        JsonObject o = Backend.ok();
        o.add("group", groupJson(g));
        return o;
    }

    /** The owner posts a notice; the newest is the group's notice. */
    private JsonObject addNotice(Backend.Req r) {
        Group g = owned(r);
        String title = r.str("title").trim();
        String content = r.str("content").trim();
        if (title.isEmpty()) {
            throw new Backend.ApiError(5, "请填写公告标题");
        }
        if (content.isEmpty()) {
            throw new Backend.ApiError(5, "请填写公告内容");
        }
        Notice n = new Notice();
        n.id = nextNoticeId++;
        n.userId = g.owner;
        n.title = title;
        n.content = content;
        n.img = r.has("img") ? r.str("img") : "";
        n.created = Albums.now();
        g.notices.add(n);
        JsonObject o = Backend.ok();
        o.add("notice", noticeJson(g, n));
        return o;
    }
}
