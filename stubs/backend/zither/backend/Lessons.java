/* Stand-in for the app's backend server (the real one cannot be had): lessons. An approved teacher's
   teaching place and weekly schedule, the teacher's courses (title, content, price per lesson), course
   orders seen by the student and the teacher, and the teachers near a place: those whose place lies
   within the asked range, by great-circle distance. Answers in the shapes TeacherBean,
   PFLessonManageActivity.Bean, PFNearbyLessonActivity.Bean, PFOrderActivity.Bean/Teacher read. */
package zither.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Lessons {

    private static final double EARTH_RADIUS = 6378137.0;
    /** No day taken: 7 days of morning, afternoon, evening. */
    private static final String EMPTY_SCHEDULE = "0,0,0;0,0,0;0,0,0;0,0,0;0,0,0;0,0,0;0,0,0";
    /** How long an order waits for the teacher (PFOrderStatus.ORDER until then), in seconds. */
    private static final long ORDER_LIFETIME_S = 24 * 3600;

    static class Place {
        double longitude;
        double latitude;
        String address = "";
        String city = "";
        String schedule = EMPTY_SCHEDULE;
        boolean located;
    }

    static class Course {
        int id;
        int teacherId;
        String title;
        String content;
        int price;
        long created;
        boolean deleted;
    }

    static class Trade {
        int id;
        int courseId;
        int userId;
        int teacherId;
        String price;
        String status = "ORDER";
        long created;
    }

    private final Backend backend;
    private final Map<Integer, Place> places = new LinkedHashMap<Integer, Place>();
    private final Map<Integer, Course> courses = new LinkedHashMap<Integer, Course>();
    private final Map<Integer, Trade> trades = new LinkedHashMap<Integer, Trade>();
    private int nextCourseId = 1;
    private int nextTradeId = 1;

    Lessons(Backend backend) {
        this.backend = backend;
    }

    JsonObject handle(String key, Backend.Req r) {
        if (key.equals("GET /api/dating/teachers")) {
            return nearbyTeachers(r);
        } else if (key.equals("GET /api/dating/searchrecommend")) {
            return searchRecommend(r);
        } else if (key.equals("GET /api/explore/courses")) {
            return exploreCourses(r);
        } else if (key.equals("GET /api/teacher/courses")) {
            return teacherCourses(r);
        } else if (key.equals("POST /api/teacher/modifylocation")) {
            return modifyLocation(r);
        } else if (key.equals("POST /api/teacher/modifyschedule")) {
            return modifySchedule(r);
        } else if (key.equals("POST /api/course/save")) {
            return saveCourse(r);
        } else if (key.equals("GET /api/course/destroy")) {
            return destroyCourse(r);
        } else if (key.equals("GET /api/course")) {
            return courseInfo(r);
        } else if (key.equals("POST /api/course_trade/order")) {
            return order(r);
        } else if (key.equals("GET /api/course_trade/records")) {
            return records(r);
        } else if (key.equals("GET /api/course_trade")) {
            return tradeInfo(r);
        }
        return null;
    }

    // ---- teachers: place and schedule ----

    private Accounts.User approvedTeacher(int userId) {
        Accounts.User u = backend.accounts.existing(userId);
        if (u.teacher == null) {
            throw new Backend.ApiError(5, "您还不是认证老师");
        }
        return u;
    }

    private Place place(int teacherId) {
        Place p = places.get(teacherId);
        if (p == null) {
            p = new Place();
            places.put(teacherId, p);
        }
        return p;
    }

    private JsonObject modifyLocation(Backend.Req r) {
        int me = r.self();
        approvedTeacher(me);
        Place p = place(me);
        p.longitude = Double.parseDouble(r.str("longitude"));
        p.latitude = Double.parseDouble(r.str("latitude"));
        p.address = r.str("address").trim();
        p.city = r.str("city").trim();
        p.located = true;
        return Backend.ok();
    }

    private JsonObject modifySchedule(Backend.Req r) {
        int me = r.self();
        approvedTeacher(me);
        JsonArray days = r.array("schedule");
        if (days == null || days.size() != 7) {
            throw new Backend.ApiError(5, "课程表格式错误");
        }
        StringBuilder sb = new StringBuilder();
        for (int d = 0; d < 7; d++) {
            JsonArray slots = days.get(d).getAsJsonArray();
            for (int s = 0; s < 3; s++) {
                sb.append("1".equals(slots.get(s).getAsString()) ? "1" : "0").append(s < 2 ? "," : "");
            }
            if (d < 6) {
                sb.append(';');
            }
        }
        place(me).schedule = sb.toString();
        return Backend.ok();
    }

    /** The teacher part of /teacher/courses (PersonalInfoActivity.Teacher, PFLessonManageActivity.Teacher). */
    private JsonObject teacherPlaceJson(Accounts.User u) {
        Place p = place(u.id);
        JsonObject t = new JsonObject();
        t.addProperty("user_id", String.valueOf(u.id));
        t.addProperty("address", p.located ? p.address : null);
        t.addProperty("latitude", p.located ? String.valueOf(p.latitude) : "");
        t.addProperty("longitude", p.located ? String.valueOf(p.longitude) : "");
        t.addProperty("phone", u.phone);
        t.addProperty("teach_tags", str(u.teacher, "teach_tags"));
        t.addProperty("schedule", p.schedule);
        return t;
    }

    // ---- courses ----

    private List<Course> coursesOf(int teacherId) {
        List<Course> list = new ArrayList<Course>();
        for (Course c : courses.values()) {
            if (!c.deleted && c.teacherId == teacherId) {
                list.add(0, c);
            }
        }
        return list;
    }

    private JsonObject saveCourse(Backend.Req r) {
        int me = r.me();
        approvedTeacher(me);
        String title = r.str("title").trim();
        String content = r.str("content").trim();
        String price = r.str("price").trim();
        if (title.isEmpty()) {
            throw new Backend.ApiError(5, "请输入课程名称");
        }
        int rmb;
        try {
            rmb = Integer.parseInt(price);
        } catch (NumberFormatException e) {
            throw new Backend.ApiError(5, "请输入正确的课程价格");
        }
        Course c;
        if (r.num("id") > 0) {
            c = courses.get(r.num("id"));
            if (c == null || c.deleted || c.teacherId != me) {
                throw new Backend.ApiError(5, "课程不存在");
            }
        } else {
            c = new Course();
            c.id = nextCourseId++;
            c.teacherId = me;
            c.created = now();
            courses.put(c.id, c);
        }
        c.title = title;
        c.content = content;
        c.price = rmb;
        JsonObject o = Backend.ok();
        o.addProperty("id", c.id);
        o.add("course", courseJson(c, false));
        return o;
    }

    private JsonObject destroyCourse(Backend.Req r) {
        int me = r.me();
        Course c = courses.get(r.num("id"));
        if (c == null || c.deleted) {
            throw new Backend.ApiError(5, "课程不存在");
        }
        if (c.teacherId != me) {
            throw new Backend.ApiError(5, "没有权限");
        }
        c.deleted = true;
        return Backend.ok();
    }

    private JsonObject teacherCourses(Backend.Req r) {
        Accounts.User u = approvedTeacher(r.num("userId"));
        Albums.Page p = new Albums.Page(r);
        List<Course> list = coursesOf(u.id);
        JsonArray arr = new JsonArray();
        for (Course c : p.slice(list)) {
            arr.add(courseJson(c, false));
        }
        JsonObject o = Backend.ok();
        o.add("courses", arr);
        o.add("teacher", teacherPlaceJson(u));
        o.addProperty("time", p.time);
        return o;
    }

    /** A course (PFNearbyLessonActivity.Bean); with its teacher as "user" (PFOrderActivity.Teacher). */
    private JsonObject courseJson(Course c, boolean withTeacher) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(c.id));
        o.addProperty("user_id", String.valueOf(c.teacherId));
        o.addProperty("title", c.title);
        o.addProperty("content", c.content);
        o.addProperty("price", String.valueOf(c.price));
        o.addProperty("create_time", String.valueOf(c.created));
        if (withTeacher) {
            o.add("user", teacherJson(c.teacherId));
        }
        return o;
    }

    /** A teacher as PFOrderActivity.Teacher reads it. */
    private JsonObject teacherJson(int teacherId) {
        Accounts.User u = backend.accounts.existing(teacherId);
        Place p = place(teacherId);
        JsonObject t = new JsonObject();
        t.addProperty("id", String.valueOf(u.id));
        t.addProperty("teach_tags", u.teacher != null ? str(u.teacher, "teach_tags") : "");
        t.addProperty("phone", u.phone);
        t.addProperty("schedule", p.schedule);
        int[] range = priceRange(teacherId);
        t.addProperty("course_price_min", String.valueOf(range[0]));
        t.addProperty("course_price_max", String.valueOf(range[1]));
        t.addProperty("longitude", p.located ? String.valueOf(p.longitude) : "0");
        t.addProperty("latitude", p.located ? String.valueOf(p.latitude) : "0");
        t.addProperty("address", p.address);
        t.addProperty("nickname", u.nickname);
        t.addProperty("gender", String.valueOf(u.gender));
        t.addProperty("portrait", String.valueOf(u.portrait));
        t.addProperty("grade", 5);
        t.addProperty("birthday", u.birthday);
        return t;
    }

    private int[] priceRange(int teacherId) {
        int min = 0;
        int max = 0;
        for (Course c : coursesOf(teacherId)) {
            min = min == 0 ? c.price : Math.min(min, c.price);
            max = Math.max(max, c.price);
        }
        return new int[]{min, max};
    }

    private JsonObject courseInfo(Backend.Req r) {
        Course c = courses.get(r.num("id"));
        if (c == null || c.deleted) {
            throw new Backend.ApiError(5, "课程不存在");
        }
        JsonObject o = Backend.ok();
        o.add("course", courseJson(c, true));
        return o;
    }

    // ---- near a place ----

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dLat = p2 - p1;
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Approved teachers with a place within range metres of (lat, lon), nearest first. */
    List<Integer> teachersNear(double lat, double lon, double range) {
        List<Integer> ids = new ArrayList<Integer>();
        final Map<Integer, Double> dist = new LinkedHashMap<Integer, Double>();
        for (Map.Entry<Integer, Place> e : places.entrySet()) {
            Place p = e.getValue();
            if (!p.located || backend.accounts.existing(e.getKey()).teacher == null) {
                continue;
            }
            double d = distance(lat, lon, p.latitude, p.longitude);
            if (d <= range) {
                dist.put(e.getKey(), d);
                ids.add(e.getKey());
            }
        }
        java.util.Collections.sort(ids, new java.util.Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Double.compare(dist.get(a), dist.get(b));
            }
        });
        return ids;
    }

    /** The teacher's words a search matches: name, instruments, course titles. */
    private boolean matches(int teacherId, String keywords) {
        if (keywords.isEmpty()) {
            return true;
        }
        Accounts.User u = backend.accounts.existing(teacherId);
        StringBuilder text = new StringBuilder(u.nickname).append(' ').append(str(u.teacher, "teach_tags"));
        for (Course c : coursesOf(teacherId)) {
            text.append(' ').append(c.title);
        }
        return text.toString().contains(keywords);
    }

    private JsonObject nearbyTeachers(Backend.Req r) {
        double lat = Double.parseDouble(r.str("lat"));
        double lon = Double.parseDouble(r.str("lon"));
        double range = Double.parseDouble(r.str("range"));
        String keywords = r.str("keywords").trim();
        JsonArray arr = new JsonArray();
        for (int id : teachersNear(lat, lon, range)) {
            if (matches(id, keywords)) {
                arr.add(teacherBeanJson(id));
            }
        }
        JsonObject o = Backend.ok();
        o.add("teachers", arr);
        return o;
    }

    /** A teacher on the map (TeacherBean). */
    private JsonObject teacherBeanJson(int teacherId) {
        Accounts.User u = backend.accounts.existing(teacherId);
        Place p = place(teacherId);
        int[] range = priceRange(teacherId);
        JsonObject t = new JsonObject();
        t.addProperty("user_id", String.valueOf(u.id));
        t.addProperty("nickname", u.nickname);
        t.addProperty("gender", String.valueOf(u.gender));
        t.addProperty("portrait", String.valueOf(u.portrait));
        t.addProperty("description", str(u.teacher, "description"));
        t.addProperty("teach_tags", str(u.teacher, "teach_tags"));
        t.addProperty("school", str(u.teacher, "school"));
        t.addProperty("phone", u.phone);
        t.addProperty("longitude", p.longitude);
        t.addProperty("latitude", p.latitude);
        t.addProperty("address", p.address);
        t.addProperty("price_min", String.valueOf(range[0]));
        t.addProperty("price_max", String.valueOf(range[1]));
        t.addProperty("star", "5");
        t.addProperty("super_vip", String.valueOf(u.superVip));
        t.addProperty("vip_expire", String.valueOf(u.vipExpire));
        return t;
    }

    /** Search suggestions: the instruments the teachers near the place teach. */
    private JsonObject searchRecommend(Backend.Req r) {
        double lat = Double.parseDouble(r.str("lat"));
        double lon = Double.parseDouble(r.str("lon"));
        Set<String> words = new LinkedHashSet<String>();
        for (int id : teachersNear(lat, lon, 30000)) {
            for (String tag : str(backend.accounts.existing(id).teacher, "teach_tags").split("[,，\\s]+")) {
                if (!tag.isEmpty()) {
                    words.add(tag);
                }
            }
        }
        JsonArray keywords = new JsonArray();
        if (!words.isEmpty()) {
            JsonObject k = new JsonObject();
            k.addProperty("title", "附近老师教的乐器");
            k.addProperty("type", "instrument");
            JsonArray w = new JsonArray();
            for (String s : words) {
                w.add(s);
            }
            k.add("words", w);
            keywords.add(k);
        }
        JsonObject o = Backend.ok();
        o.add("keywords", keywords);
        return o;
    }

    /** Courses of the teachers within 30 km of (lat, lon), nearest teachers first; keyword in title or content. */
    private JsonObject exploreCourses(Backend.Req r) {
        double lat = Double.parseDouble(r.str("lat"));
        double lon = Double.parseDouble(r.str("lon"));
        String keyword = r.str("keyword").trim();
        List<Course> list = new ArrayList<Course>();
        for (int id : teachersNear(lat, lon, 30000)) {
            for (Course c : coursesOf(id)) {
                if (keyword.isEmpty() || c.title.contains(keyword) || c.content.contains(keyword)) {
                    list.add(c);
                }
            }
        }
        Albums.Page p = new Albums.Page(r);
        JsonArray arr = new JsonArray();
        for (Course c : p.slice(list)) {
            arr.add(courseJson(c, true));
        }
        JsonObject o = Backend.ok();
        o.add("courses", arr);
        o.addProperty("time", p.time);
        return o;
    }

    // ---- orders ----

    private JsonObject order(Backend.Req r) {
        int me = r.self();
        Course c = courses.get(r.num("courseId"));
        if (c == null || c.deleted) {
            throw new Backend.ApiError(5, "课程不存在");
        }
        if (c.teacherId == me) {
            throw new Backend.ApiError(5, "不能预约自己的课程");
        }
        Trade t = new Trade();
        t.id = nextTradeId++;
        t.courseId = c.id;
        t.userId = me;
        t.teacherId = c.teacherId;
        t.price = String.valueOf(c.price);
        t.created = now();
        trades.put(t.id, t);
        JsonObject o = Backend.ok();
        o.addProperty("id", String.valueOf(t.id));
        return o;
    }

    /** An order (PFOrderActivity.Bean) with its course, teacher and student. */
    private JsonObject tradeJson(Trade t) {
        Course c = courses.get(t.courseId);
        Accounts.User student = backend.accounts.existing(t.userId);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(t.id));
        o.addProperty("user_id", String.valueOf(t.userId));
        o.addProperty("teacher_id", String.valueOf(t.teacherId));
        o.addProperty("course_id", String.valueOf(t.courseId));
        o.addProperty("price", t.price);
        o.addProperty("expire", String.valueOf(t.created + ORDER_LIFETIME_S));
        o.addProperty("user_remark", "");
        o.addProperty("teacher_remark", "");
        o.addProperty("user_grade", "0");
        o.addProperty("teacher_grade", "0");
        o.addProperty("status", t.status);
        o.addProperty("create_time", String.valueOf(t.created));
        o.add("teacher", teacherJson(t.teacherId));
        o.add("course", courseJson(c, false));
        JsonObject u = backend.accounts.userJson(student.id, 0);
        u.addProperty("grade", 5);
        o.add("user", u);
        return o;
    }

    /** A user's orders: ?userId= those they made, ?teacherId= those made for their courses; their own only. */
    private JsonObject records(Backend.Req r) {
        int me = r.me();
        boolean asTeacher = r.has("teacherId");
        int who = asTeacher ? r.num("teacherId") : r.num("userId");
        if (who != me) {
            throw new Backend.ApiError(5, "没有权限");
        }
        List<Trade> list = new ArrayList<Trade>();
        for (Trade t : trades.values()) {
            if ((asTeacher ? t.teacherId : t.userId) == me) {
                list.add(0, t);
            }
        }
        Albums.Page p = new Albums.Page(r);
        JsonArray arr = new JsonArray();
        for (Trade t : p.slice(list)) {
            arr.add(tradeJson(t));
        }
        JsonObject o = Backend.ok();
        o.add("courseTrades", arr);
        o.addProperty("time", p.time);
        return o;
    }

    private JsonObject tradeInfo(Backend.Req r) {
        int me = r.me();
        Trade t = trades.get(r.num("id"));
        if (t == null || (t.userId != me && t.teacherId != me)) {
            throw new Backend.ApiError(5, "订单不存在");
        }
        JsonObject o = Backend.ok();
        o.add("courseTrade", tradeJson(t));
        return o;
    }

    // ---- test accessor ----

    /** A teacher's place, schedule and live courses; or null when the teacher has none stored. */
    JsonObject record(int teacherId) {
        Place p = places.get(teacherId);
        if (p == null && coursesOf(teacherId).isEmpty()) {
            return null;
        }
        JsonObject o = new JsonObject();
        if (p != null) {
            o.addProperty("address", p.address);
            o.addProperty("city", p.city);
            o.addProperty("latitude", p.latitude);
            o.addProperty("longitude", p.longitude);
            o.addProperty("schedule", p.schedule);
        }
        JsonArray arr = new JsonArray();
        for (Course c : coursesOf(teacherId)) {
            arr.add(courseJson(c, false));
        }
        o.add("courses", arr);
        return o;
    }

    private static String str(JsonObject o, String field) {
        if (o == null || !o.has(field) || o.get(field).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(field);
        return e.getAsString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
