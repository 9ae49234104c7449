/* Stand-in for the app's backend server (the real one cannot be had): questions and answers (tab 1). A user
   asks a teacher who takes questions, at a price within the teacher's range, paid from the asker's cash and
   held until the teacher answers with an uploaded video (then it goes to the teacher) or rejects (then it goes
   back). Anyone else may buy the answer for the same price from their cash, which goes to the teacher; the
   video is given to the asker, the teacher and the buyers only. Keeps comments and the asker's rating, lists
   the answered questions (hot, search, a teacher's) and a user's own, all in memory. Alipay and WeChat pay
   orders are made but never paid here (billing stand-in). */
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
import java.util.Set;

class Questions {

    /** Question states, as the app's PFQuestionStatus names them. */
    static final String ORDER = "ORDER";
    static final String PAID = "PAID";
    static final String ACCEPTED = "ACCEPTED";
    static final String FINISHED = "FINISHED";
    static final String REJECTED = "REJECTED";

    private static final long TRADE_LIFETIME_S = 30 * 60;
    private static final int CONF_COMMEND_SIZE = 5;

    /** A user who takes questions, and at what price (yuan, in cents). */
    static class Teacher {
        int userId;
        int priceMinCents;
        int priceMaxCents;
        String service = "";
        long opened;
    }

    static class Answer {
        int id;
        int video;
        int img;
        int width;
        int height;
        String duration = "0";
        long created;
    }

    static class Question {
        int id;
        int userId;
        int toUserId;
        String title = "";
        String imgs = "";
        int priceCents;
        String status = ORDER;
        String reason = "";
        String feedback = "";
        long created;
        /** what the asker paid, held until the teacher answers (paid on) or rejects (paid back) */
        int heldCents;
        Answer answer;
        /** the asker's rating of the answer, 0 until rated */
        float star;
        final Set<Integer> buyers = new LinkedHashSet<Integer>();
    }

    static class Comment {
        int id;
        int questionId;
        int userId;
        String content;
        float star;
        long created;
    }

    static class Trade {
        int id;
        String tradeNo;
        int questionId;
        int userId;
        /** true: the asker pays for asking (held); false: a buyer pays for the answer (to the teacher) */
        boolean ask;
        int priceCents;
        String status = ORDER;
        /** the outside channel (alipay, wxpay) a payment was last started with, "" if none */
        String channel = "";
        long created;
        long expire;
        long paid;
    }

    private final Backend backend;
    private final LinkedHashMap<Integer, Teacher> teachers = new LinkedHashMap<Integer, Teacher>();
    private final LinkedHashMap<Integer, Question> questions = new LinkedHashMap<Integer, Question>();
    private final LinkedHashMap<Integer, Comment> comments = new LinkedHashMap<Integer, Comment>();
    private final LinkedHashMap<Integer, Trade> trades = new LinkedHashMap<Integer, Trade>();
    private int nextQuestionId = 1;
    private int nextAnswerId = 1;
    private int nextCommentId = 1;
    private int nextTradeId = 1;

    Questions(Backend backend) {
        this.backend = backend;
    }

    JsonObject handle(String key, Backend.Req r) {
        switch (key) {
            case "GET /api/question/hot": return hot(r);
            case "GET /api/question/conf": return conf(r);
            case "GET /api/question/search": return search(r);
            case "GET /api/question/records": return records(r);
            case "POST /api/question/publish": return publish(r);
            case "GET /api/question": return detail(r);
            case "GET /api/question/comments": return commentList(r);
            case "POST /api/question/comment": return comment(r);
            case "POST /api/question/answer": return answer(r);
            case "POST /api/question/reject": return reject(r);
            case "POST /api/question_trade/order": return order(r);
            case "POST /api/question_trade/cashpay": return cashPay(r);
            case "POST /api/alipay/questiontradepay": return channelPay(r, "alipay");
            case "POST /api/wxpay/questiontradepay": return channelPay(r, "wxpay");
            case "POST /api/pay/cancel": return payCancel(r);
            default: return null;
        }
    }

    // ---- lookups and rules ----

    private Question question(int id) {
        Question q = questions.get(id);
        if (q == null) {
            throw new Backend.ApiError(5, "问题不存在");
        }
        return q;
    }

    private static boolean answered(Question q) {
        return q.answer != null && (q.status.equals(ACCEPTED) || q.status.equals(FINISHED));
    }

    /** The asker, the teacher and the buyers may watch the answer; everyone may when it is free. */
    private static boolean canWatch(Question q, int viewer) {
        if (!answered(q)) {
            return false;
        }
        if (q.priceCents == 0) {
            return true;
        }
        return viewer > 0 && (viewer == q.userId || viewer == q.toUserId || q.buyers.contains(viewer));
    }

    /** Anyone may see an answered question; until then only the asker and the teacher. */
    private static boolean canSee(Question q, int viewer) {
        return answered(q) || (viewer > 0 && (viewer == q.userId || viewer == q.toUserId));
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

    private int commentCount(int questionId) {
        int n = 0;
        for (Comment c : comments.values()) {
            if (c.questionId == questionId) {
                n++;
            }
        }
        return n;
    }

    private int score(Question q) {
        return 5 * q.buyers.size() + 2 * commentCount(q.id) + Math.round(q.star * 2);
    }

    private void sortHot(List<Question> list) {
        Collections.sort(list, new Comparator<Question>() {
            @Override
            public int compare(Question a, Question b) {
                int c = Integer.compare(score(b), score(a));
                return c != 0 ? c : Integer.compare(b.id, a.id);
            }
        });
    }

    private static void sortNewest(List<Question> list) {
        Collections.sort(list, new Comparator<Question>() {
            @Override
            public int compare(Question a, Question b) {
                return Integer.compare(b.id, a.id);
            }
        });
    }

    /** The answered questions anyone may see, leaving out those of users the viewer blocked. */
    private List<Question> answeredQuestions(long time, int viewer) {
        Set<Integer> hidden = blockedBy(viewer);
        List<Question> list = new ArrayList<Question>();
        for (Question q : questions.values()) {
            if (answered(q) && q.created <= time && !hidden.contains(q.userId) && !hidden.contains(q.toUserId)) {
                list.add(q);
            }
        }
        return list;
    }

    private int answeredCount(int teacherId) {
        int n = 0;
        for (Question q : questions.values()) {
            if (q.toUserId == teacherId && answered(q)) {
                n++;
            }
        }
        return n;
    }

    /** The mean of the askers' ratings of a teacher's answers, one decimal; 0 when none is rated. */
    private float teacherStar(int teacherId) {
        float sum = 0;
        int n = 0;
        for (Question q : questions.values()) {
            if (q.toUserId == teacherId && q.star > 0) {
                sum += q.star;
                n++;
            }
        }
        return n == 0 ? 0 : Math.round(sum * 10 / n) / 10f;
    }

    // ---- answers ----

    private String fileUrl(int id) {
        return backend.baseUrl() + "/files/attachment?id=" + id;
    }

    private String imgUrl(int id) {
        return backend.baseUrl() + "/files/img?id=" + id;
    }

    /** A teacher as QuestionBean.TeacherBean reads it; purchased: 2 the viewer, 0 asked by the viewer, 1 not. */
    private JsonObject teacherJson(int userId, int viewer) {
        Teacher t = teachers.get(userId);
        Accounts.User u = backend.accounts.existing(userId);
        JsonObject c = u.certification;
        JsonObject o = new JsonObject();
        o.addProperty("user_id", userId);
        o.addProperty("nickname", u.nickname);
        o.addProperty("star", teacherStar(userId));
        o.addProperty("portrait", u.portrait);
        o.addProperty("description", c != null && c.has("description") && !c.get("description").getAsString().isEmpty()
                ? c.get("description").getAsString() : u.description);
        int purchased = 1;
        if (viewer == userId) {
            purchased = 2;
        } else if (viewer > 0) {
            for (Question q : questions.values()) {
                if (q.userId == viewer && q.toUserId == userId && !q.status.equals(ORDER)) {
                    purchased = 0;
                }
            }
        }
        o.addProperty("purchased", purchased);
        o.addProperty("birthday", u.birthday);
        o.addProperty("gender", u.gender);
        o.addProperty("phone", viewer == userId && c != null && c.has("phone") ? c.get("phone").getAsString() : "");
        o.addProperty("school", c != null && c.has("school") ? c.get("school").getAsString() : "");
        o.addProperty("teach_tags", c != null && c.has("teach_tags") ? c.get("teach_tags").getAsString() : u.tags);
        o.addProperty("q_enable", t != null ? 1 : 0);
        o.addProperty("service", t != null ? t.service : "");
        o.addProperty("q_purchased", answeredCount(userId));
        o.addProperty("price_min", t != null ? t.priceMinCents / 100f : 0f);
        o.addProperty("price_max", t != null ? t.priceMaxCents / 100f : 0f);
        return o;
    }

    /** The teacher of a user who takes questions, as UserBean.Teacher reads it; null for anyone else. */
    JsonObject teacherOf(int userId, int viewer) {
        return teachers.containsKey(userId) ? teacherJson(userId, viewer) : null;
    }

    /** An approved teacher as UserBean.Teacher reads it, whether or not the teacher takes questions. */
    JsonObject approvedTeacher(int userId, int viewer) {
        return teacherJson(userId, viewer);
    }

    /** {title, description, picture id} of the question a share link names; null if none. */
    String[] shared(String kind, int id) {
        Question q = questions.get(id);
        if (!kind.equals("question") || q == null) {
            return null;
        }
        return new String[] {q.title, "向" + backend.accounts.existing(q.toUserId).nickname + "老师提问",
                q.imgs.isEmpty() ? "0" : q.imgs.split(",")[0]};
    }

    /** A user as QuestionBean.UserBean reads it; a teacher who takes questions carries the teacher. */
    private JsonObject userJson(int userId, int viewer) {
        JsonObject o = backend.accounts.userJson(userId, viewer);
        o.addProperty("is_teacher", teachers.containsKey(userId) ? 1 : 0);
        o.add("teacher", teachers.containsKey(userId) ? teacherJson(userId, viewer) : JsonNull.INSTANCE);
        return o;
    }

    /** A question as QuestionBean reads it; the answer's video only for those who may watch it. */
    private JsonObject questionJson(Question q, int viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", q.id);
        o.addProperty("user_id", q.userId);
        o.add("user", userJson(q.userId, viewer));
        o.addProperty("to_user_id", q.toUserId);
        o.add("to_user", userJson(q.toUserId, viewer));
        o.addProperty("title", q.title);
        o.addProperty("imgs", q.imgs);
        o.addProperty("price", q.priceCents / 100.0);
        o.addProperty("status", q.status);
        o.addProperty("reason", q.reason);
        o.addProperty("feedback", q.feedback);
        o.addProperty("visitor", "1");
        o.addProperty("visitor_purchased", canWatch(q, viewer) ? "1" : "0");
        o.addProperty("create_time", String.valueOf(q.created));
        o.addProperty("star", q.star);
        o.addProperty("vip_free", "0");
        o.addProperty("vip_discount", "1");
        o.addProperty("purchased", q.buyers.size());
        o.addProperty("share_link", backend.baseUrl() + "/web/question?id=" + q.id);
        if (q.answer != null) {
            Answer a = q.answer;
            JsonObject ao = new JsonObject();
            ao.addProperty("id", a.id);
            ao.addProperty("width", a.width);
            ao.addProperty("height", a.height);
            ao.addProperty("img_url", imgUrl(a.img > 0 ? a.img : a.video));
            if (canWatch(q, viewer)) {
                ao.addProperty("v_normal", fileUrl(a.video));
            }
            ao.addProperty("duration", a.duration);
            ao.addProperty("create_time", String.valueOf(a.created));
            o.add("answer", ao);
        }
        return o;
    }

    private JsonArray questionsJson(List<Question> list, int viewer) {
        JsonArray arr = new JsonArray();
        for (Question q : list) {
            arr.add(questionJson(q, viewer));
        }
        return arr;
    }

    private static int viewer(Backend.Req r) {
        return r.userId > 0 ? r.userId : Math.max(0, r.num("visitor"));
    }

    // ---- lists ----

    private JsonObject hot(Backend.Req r) {
        int viewer = viewer(r);
        Albums.Page p = new Albums.Page(r);
        List<Question> list = answeredQuestions(p.time, viewer);
        sortHot(list);
        JsonObject o = Backend.ok();
        o.add("questions", questionsJson(p.slice(list), viewer));
        o.addProperty("time", p.time);
        return o;
    }

    /** Teachers who take questions, the most helpful first. */
    private List<Teacher> teacherList(int viewer) {
        Set<Integer> hidden = blockedBy(viewer);
        List<Teacher> list = new ArrayList<Teacher>();
        for (Teacher t : teachers.values()) {
            if (!hidden.contains(t.userId)) {
                list.add(t);
            }
        }
        Collections.sort(list, new Comparator<Teacher>() {
            @Override
            public int compare(Teacher a, Teacher b) {
                int c = Integer.compare(answeredCount(b.userId), answeredCount(a.userId));
                if (c == 0) {
                    c = Float.compare(teacherStar(b.userId), teacherStar(a.userId));
                }
                return c != 0 ? c : Long.compare(a.opened, b.opened);
            }
        });
        return list;
    }

    /** The search screen's start: its hint, the most helpful teachers and the hottest answered questions. */
    private JsonObject conf(Backend.Req r) {
        int viewer = viewer(r);
        JsonArray ts = new JsonArray();
        for (Teacher t : teacherList(viewer)) {
            if (ts.size() < CONF_COMMEND_SIZE) {
                ts.add(teacherJson(t.userId, viewer));
            }
        }
        List<Question> list = answeredQuestions(Albums.now(), viewer);
        sortHot(list);
        JsonObject commend = new JsonObject();
        commend.add("teachers", ts);
        commend.add("questions", questionsJson(list.size() > CONF_COMMEND_SIZE
                ? list.subList(0, CONF_COMMEND_SIZE) : list, viewer));
        JsonObject search = new JsonObject();
        search.addProperty("placeholder", "搜索问题或老师");
        search.add("commend", commend);
        JsonObject o = Backend.ok();
        o.add("search", search);
        return o;
    }

    private static boolean matches(String text, String keyword) {
        return text != null && text.toLowerCase().contains(keyword);
    }

    /** Answered questions whose title or teacher matches, hottest first; on the first page also matching teachers. */
    private JsonObject search(Backend.Req r) {
        int viewer = viewer(r);
        Albums.Page p = new Albums.Page(r);
        String keyword = r.str("keyword").trim().toLowerCase();
        List<Question> list = new ArrayList<Question>();
        for (Question q : answeredQuestions(p.time, viewer)) {
            if (keyword.isEmpty() || matches(q.title, keyword)
                    || matches(backend.accounts.existing(q.toUserId).nickname, keyword)) {
                list.add(q);
            }
        }
        sortHot(list);
        JsonObject o = Backend.ok();
        o.add("questions", questionsJson(p.slice(list), viewer));
        if (p.page == 1) {
            JsonArray ts = new JsonArray();
            for (Teacher t : teacherList(viewer)) {
                JsonObject tj = teacherJson(t.userId, viewer);
                if (keyword.isEmpty() || matches(tj.get("nickname").getAsString(), keyword)
                        || matches(tj.get("teach_tags").getAsString(), keyword)
                        || matches(tj.get("service").getAsString(), keyword)
                        || matches(tj.get("school").getAsString(), keyword)) {
                    ts.add(tj);
                }
            }
            o.add("teachers", ts);
        }
        o.add("page", p.json(backend, r, list.size()));
        o.addProperty("time", p.time);
        return o;
    }

    /**
     * answer=1: the questions userId has answered (anyone may see them). teacher=1: the questions asked
     * of the logged-in user, paid ones only. Otherwise: the questions the logged-in user asked. Newest first.
     */
    private JsonObject records(Backend.Req r) {
        Albums.Page p = new Albums.Page(r);
        int viewer;
        List<Question> list = new ArrayList<Question>();
        if (r.num("answer") == 1) {
            int teacher = r.num("userId");
            backend.accounts.existing(teacher);
            viewer = viewer(r);
            for (Question q : answeredQuestions(p.time, viewer)) {
                if (q.toUserId == teacher) {
                    list.add(q);
                }
            }
        } else if (r.num("teacher") == 1) {
            viewer = r.self();
            for (Question q : questions.values()) {
                if (q.toUserId == viewer && !q.status.equals(ORDER) && q.created <= p.time) {
                    list.add(q);
                }
            }
        } else {
            viewer = r.self();
            for (Question q : questions.values()) {
                if (q.userId == viewer && q.created <= p.time) {
                    list.add(q);
                }
            }
        }
        sortNewest(list);
        JsonObject o = Backend.ok();
        o.add("questions", questionsJson(p.slice(list), viewer));
        o.addProperty("time", p.time);
        return o;
    }

    // ---- asking ----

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

    /**
     * Asks toUserId a question (title, imgs, price in yuan within the teacher's range; none: the teacher's
     * lowest). A priced one waits as ORDER for the asker to pay the questionTrade answered with it.
     */
    private JsonObject publish(Backend.Req r) {
        int me = r.self();
        int to = r.num("toUserId");
        backend.accounts.existing(to);
        if (to == me) {
            throw new Backend.ApiError(5, "不能向自己提问");
        }
        Teacher t = teachers.get(to);
        if (t == null) {
            throw new Backend.ApiError(5, "该老师暂未开启提问");
        }
        for (JsonElement e : backend.friendships.blacklistIds(to)) {
            if (e.getAsInt() == me) {
                throw new Backend.ApiError(5, "你已经被Ta拉黑");
            }
        }
        String title = r.str("title").trim();
        if (title.isEmpty()) {
            throw new Backend.ApiError(5, "请输入问题");
        }
        if (title.length() > 500) {
            throw new Backend.ApiError(5, "问题不能超过500字");
        }
        int price = r.str("price").trim().isEmpty() ? t.priceMinCents : Albums.cents(r.str("price"));
        if (price < t.priceMinCents || price > t.priceMaxCents) {
            throw new Backend.ApiError(5, String.format("价格应在%s-%s元之间",
                    Albums.yuan(t.priceMinCents), Albums.yuan(t.priceMaxCents)));
        }
        Question q = new Question();
        q.imgs = attachmentList(r, "imgs");
        q.id = nextQuestionId++;
        q.userId = me;
        q.toUserId = to;
        q.title = title;
        q.priceCents = price;
        q.status = price == 0 ? PAID : ORDER;
        q.created = Albums.now();
        questions.put(q.id, q);
        JsonObject o = Backend.ok();
        o.add("question", questionJson(q, me));
        if (price > 0) {
            o.add("questionTrade", tradeJson(newTrade(q, me, true)));
            o.add("options", options());
        }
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

    /** PFGoodsBuyActivity.Options: how to pay, and the reasons a teacher may give for rejecting. */
    private static JsonObject options() {
        JsonArray pay = new JsonArray();
        pay.add(payOption("CASH_RMB", "", "使用账户余额支付"));
        pay.add(payOption("alipay", "支付宝", "推荐有支付宝账号的用户使用"));
        pay.add(payOption("wxpay", "微信支付", "推荐安装微信5.0及以上版本的用户使用"));
        JsonArray reasons = new JsonArray();
        reasons.add("问题不清晰");
        reasons.add("问题太简单");
        reasons.add("没有时间回答");
        reasons.add("不在擅长范围");
        JsonObject o = new JsonObject();
        o.add("payOptions", pay);
        o.addProperty("payTips", "支付后即可观看老师的视频回答，余额不足时请先充值");
        o.add("rejectReasons", reasons);
        return o;
    }

    private JsonObject detail(Backend.Req r) {
        Question q = question(r.num("id"));
        if (!canSee(q, r.userId)) {
            throw new Backend.ApiError(5, "该问题暂未公开");
        }
        JsonObject o = Backend.ok();
        o.add("question", questionJson(q, r.userId));
        o.add("options", options());
        return o;
    }

    // ---- the teacher's side ----

    /** The teacher answers a paid question with an uploaded video; the held price goes to the teacher. */
    private JsonObject answer(Backend.Req r) {
        int me = r.me();
        Question q = question(r.num("questionId"));
        if (q.toUserId != me) {
            throw new Backend.ApiError(5, "没有权限");
        }
        if (!q.status.equals(PAID)) {
            throw new Backend.ApiError(5, answered(q) ? "该问题已回答" : "该问题当前不能回答");
        }
        int video = r.num("video");
        if (video <= 0 || !backend.uploads.exists(video)) {
            throw new Backend.ApiError(5, "视频不存在，请重新上传");
        }
        int img = r.num("img");
        if (img > 0 && !backend.uploads.exists(img)) {
            throw new Backend.ApiError(5, "封面不存在，请重新上传");
        }
        Answer a = new Answer();
        a.id = nextAnswerId++;
        a.video = video;
        a.img = Math.max(0, img);
        long[] info = Mp4.info(backend.uploads.bytes(video));
        a.width = r.num("width") > 0 ? r.num("width") : (int) info[0];
        a.height = r.num("height") > 0 ? r.num("height") : (int) info[1];
        double seconds = info[2] / 1000.0;
        if (!r.str("duration").trim().isEmpty()) {
            try {
                seconds = Math.max(0, Double.parseDouble(r.str("duration").trim()));
            } catch (NumberFormatException e) {
                // keep what the video says
            }
        }
        a.duration = seconds == Math.floor(seconds) ? String.valueOf((long) seconds) : String.format("%.1f", seconds);
        a.created = Albums.now();
        q.answer = a;
        q.status = ACCEPTED;
        pay(q.toUserId, q.heldCents);
        q.heldCents = 0;
        JsonObject o = Backend.ok();
        o.add("question", questionJson(q, me));
        return o;
    }

    /** The teacher turns a paid question down with a reason; the held price goes back to the asker. */
    private JsonObject reject(Backend.Req r) {
        int me = r.me();
        Question q = question(r.num("questionId"));
        if (q.toUserId != me) {
            throw new Backend.ApiError(5, "没有权限");
        }
        if (!q.status.equals(PAID)) {
            throw new Backend.ApiError(5, answered(q) ? "该问题已回答" : "该问题当前不能拒绝");
        }
        String reason = r.str("reason").trim();
        if (reason.isEmpty()) {
            throw new Backend.ApiError(5, "请选择拒绝原因");
        }
        q.reason = reason;
        q.feedback = r.str("feedback").trim();
        q.status = REJECTED;
        pay(q.userId, q.heldCents);
        q.heldCents = 0;
        JsonObject o = Backend.ok();
        o.add("question", questionJson(q, me));
        return o;
    }

    private void pay(int userId, int cents) {
        if (cents > 0) {
            backend.money.cash(userId, cents, "求教收入", "");
        }
    }

    // ---- comments ----

    /** A comment as the question CommentBean reads it. */
    private JsonObject commentJson(Comment c, int viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("user_id", c.userId);
        o.addProperty("content", c.content);
        o.addProperty("star", c.star);
        o.addProperty("create_time", String.valueOf(c.created));
        o.add("user", backend.accounts.userJson(c.userId, viewer));
        o.addProperty("questionId", c.questionId);
        return o;
    }

    private Comment commentOf(int questionId, int userId) {
        if (userId <= 0) {
            return null;
        }
        for (Comment c : comments.values()) {
            if (c.questionId == questionId && c.userId == userId) {
                return c;
            }
        }
        return null;
    }

    /** Newest first, the asker's own apart as userComment, the viewer's own as visitorComment. */
    private JsonObject commentList(Backend.Req r) {
        Question q = question(r.num("id"));
        if (!canSee(q, r.userId)) {
            throw new Backend.ApiError(5, "该问题暂未公开");
        }
        Albums.Page p = new Albums.Page(r);
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : comments.values()) {
            if (c.questionId == q.id && c.userId != q.userId && c.created <= p.time) {
                list.add(c);
            }
        }
        Collections.reverse(list);
        JsonArray rows = new JsonArray();
        for (Comment c : p.slice(list)) {
            rows.add(commentJson(c, r.userId));
        }
        JsonObject o = Backend.ok();
        o.add("comments", rows);
        Comment asker = commentOf(q.id, q.userId);
        if (asker != null) {
            o.add("userComment", commentJson(asker, r.userId));
        }
        Comment mine = commentOf(q.id, r.userId);
        if (mine != null) {
            o.add("visitorComment", commentJson(mine, r.userId));
        }
        o.addProperty("time", p.time);
        return o;
    }

    /**
     * Those who may watch the answer comment on it, once each (the teacher as often as they like). The
     * asker's comment rates the answer (star 1-5) and finishes the question.
     */
    private JsonObject comment(Backend.Req r) {
        int me = r.self();
        Question q = question(r.num("questionId"));
        if (!answered(q)) {
            throw new Backend.ApiError(5, "老师还未回答该问题");
        }
        if (!canWatch(q, me)) {
            throw new Backend.ApiError(5, "购买后才能评价");
        }
        String content = r.str("content").trim();
        if (content.isEmpty()) {
            throw new Backend.ApiError(5, "评论内容不能为空");
        }
        if (content.length() > 200) {
            throw new Backend.ApiError(5, "评论不能超过200字");
        }
        if (me != q.toUserId && commentOf(q.id, me) != null) {
            throw new Backend.ApiError(5, "你已经评价过了");
        }
        float star;
        try {
            star = r.str("star").trim().isEmpty() ? 0 : Float.parseFloat(r.str("star").trim());
        } catch (NumberFormatException e) {
            star = -1;
        }
        if (me == q.toUserId) {
            star = 0;
        } else if (star < 0 || star > 5 || (me == q.userId && star < 1)) {
            throw new Backend.ApiError(5, "请为老师的回答评分");
        }
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.questionId = q.id;
        c.userId = me;
        c.content = content;
        c.star = star;
        c.created = Albums.now();
        comments.put(c.id, c);
        if (me == q.userId) {
            q.star = star;
            q.status = FINISHED;
        }
        JsonObject o = Backend.ok();
        o.add("comment", commentJson(c, me));
        return o;
    }

    // ---- trades ----

    private Trade newTrade(Question q, int userId, boolean ask) {
        for (Trade t : trades.values()) {
            if (t.questionId == q.id && t.userId == userId && t.ask == ask && t.status.equals(ORDER)
                    && t.expire > Albums.now()) {
                return t;
            }
        }
        Trade t = new Trade();
        t.id = nextTradeId++;
        t.created = Albums.now();
        t.tradeNo = String.format("Q%d%06d", t.created, t.id);
        t.questionId = q.id;
        t.userId = userId;
        t.ask = ask;
        t.priceCents = q.priceCents;
        t.expire = t.created + TRADE_LIFETIME_S;
        trades.put(t.id, t);
        return t;
    }

    /** A trade as QuestionTradeBean reads it. */
    private static JsonObject tradeJson(Trade t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(t.id));
        o.addProperty("trade_id", t.tradeNo);
        o.addProperty("question_id", String.valueOf(t.questionId));
        o.addProperty("user_id", String.valueOf(t.userId));
        o.addProperty("price", Albums.yuan(t.priceCents));
        o.addProperty("total_fee", String.format("%.2f", t.priceCents / 100.0));
        o.addProperty("expire", String.valueOf(t.expire));
        o.addProperty("status", t.status);
        o.addProperty("create_time", String.valueOf(t.created));
        return o;
    }

    /** An order: the asker's for an unpaid question, anyone else's for an answer they may not watch yet. */
    private JsonObject order(Backend.Req r) {
        int me = r.self();
        Question q = question(r.num("questionId"));
        boolean ask;
        if (q.userId == me && q.status.equals(ORDER)) {
            ask = true;
        } else if (!answered(q)) {
            throw new Backend.ApiError(5, q.userId == me ? "该问题无需支付" : "老师还未回答该问题");
        } else if (canWatch(q, me)) {
            throw new Backend.ApiError(5, q.priceCents == 0 ? "该回答免费，无需购买" : "你已拥有该回答");
        } else {
            ask = false;
        }
        JsonObject o = Backend.ok();
        o.add("questionTrade", tradeJson(newTrade(q, me, ask)));
        o.add("options", options());
        return o;
    }

    /** The logged-in user's unpaid, unexpired order. */
    private Trade payable(Backend.Req r, int me) {
        Trade t = trades.get(r.num("id"));
        if (t == null || t.userId != me) {
            throw new Backend.ApiError(5, "订单不存在");
        }
        if (!t.status.equals(ORDER)) {
            throw new Backend.ApiError(5, "订单已支付");
        }
        if (t.expire <= Albums.now()) {
            throw new Backend.ApiError(5, "订单已过期，请重新下单");
        }
        Question q = question(t.questionId);
        if (t.ask ? !q.status.equals(ORDER) : canWatch(q, me)) {
            throw new Backend.ApiError(5, "订单已失效");
        }
        return t;
    }

    /** Pays an order from the buyer's cash; refused with errorCode 5 when the cash is too little. */
    private JsonObject cashPay(Backend.Req r) {
        int me = r.me();
        Trade t = payable(r, me);
        Question q = question(t.questionId);
        backend.money.spendCash(me, t.priceCents, t.ask ? "求教" : "购买回答", "");
        if (t.ask) {
            q.heldCents = t.priceCents;
            q.status = PAID;
        } else {
            pay(q.toUserId, t.priceCents);
            q.buyers.add(me);
        }
        t.status = PAID;
        t.paid = Albums.now();
        JsonObject o = Backend.ok();
        o.add("question", questionJson(q, me));
        o.add("questionTrade", tradeJson(t));
        JsonObject property = new JsonObject();
        property.addProperty("rmb", backend.accounts.existing(me).rmb);
        o.add("userProperty", property);
        return o;
    }

    /** The order an Alipay or WeChat payment would pay (PFPayer asks for it first); no payment follows here. */
    private JsonObject channelPay(Backend.Req r, String channel) {
        int me = r.self();
        Trade t = payable(r, me);
        t.channel = channel;
        JsonObject o = Backend.ok();
        o.addProperty("tradeId", t.tradeNo);
        o.addProperty("payChannel", channel);
        o.addProperty("totalFee", String.format("%.2f", t.priceCents / 100.0));
        o.add("questionTrade", tradeJson(t));
        return o;
    }

    /** A payment the user left: the order stays unpaid (other payers' orders are not this file's). */
    private JsonObject payCancel(Backend.Req r) {
        String tradeNo = r.str("tradeId").trim();
        Trade found = null;
        for (Trade t : trades.values()) {
            if (t.tradeNo.equals(tradeNo)) {
                found = t;
            }
        }
        if (found == null) {
            return null;
        }
        int me = r.self();
        if (found.userId != me) {
            throw new Backend.ApiError(5, "订单不存在");
        }
        found.channel = "";
        JsonObject o = Backend.ok();
        o.add("questionTrade", tradeJson(found));
        return o;
    }

    // ---- for the test accessors ----

    /** Makes a user a teacher who takes questions at a price from priceMin to priceMax yuan. */
    void openQuestions(int userId, double priceMin, double priceMax, String service) {
        backend.accounts.existing(userId);
        if (priceMin < 0 || priceMax < priceMin) {
            throw new IllegalArgumentException("price range " + priceMin + "-" + priceMax);
        }
        Teacher t = teachers.get(userId);
        if (t == null) {
            t = new Teacher();
            t.userId = userId;
            t.opened = Albums.now();
            teachers.put(userId, t);
        }
        t.priceMinCents = (int) Math.round(priceMin * 100);
        t.priceMaxCents = (int) Math.round(priceMax * 100);
        t.service = service == null ? "" : service;
    }

    /** A stored question as its asker sees it, plus what the server keeps (held cash, buyers, trades). */
    JsonObject record(int id) {
        Question q = questions.get(id);
        if (q == null) {
            return null;
        }
        JsonObject o = questionJson(q, q.userId);
        o.addProperty("heldCents", q.heldCents);
        JsonArray buyers = new JsonArray();
        for (Integer b : q.buyers) {
            buyers.add(b);
        }
        o.add("buyers", buyers);
        if (q.answer != null) {
            o.addProperty("answerVideo", q.answer.video);
        }
        JsonArray ts = new JsonArray();
        for (Trade t : trades.values()) {
            if (t.questionId == id) {
                JsonObject tj = tradeJson(t);
                tj.addProperty("ask", t.ask);
                tj.addProperty("channel", t.channel);
                ts.add(tj);
            }
        }
        o.add("trades", ts);
        JsonArray cs = new JsonArray();
        for (Comment c : comments.values()) {
            if (c.questionId == id) {
                cs.add(commentJson(c, 0));
            }
        }
        o.add("comments", cs);
        return o;
    }

    // ---- the size and length of an uploaded MP4 video (ISO base media boxes) ----

    static class Mp4 {

        /** {width, height, duration in ms} of the first video track; zeros where the data does not say. */
        static long[] info(byte[] data) {
            long[] out = new long[3];
            if (data != null) {
                try {
                    walk(data, 0, data.length, out);
                } catch (RuntimeException e) {
                    // not an MP4 (or a cut one): what was found stays
                }
            }
            return out;
        }

        private static void walk(byte[] d, int from, int to, long[] out) {
            int pos = from;
            while (pos + 8 <= to) {
                long size = u32(d, pos);
                String type = new String(d, pos + 4, 4, Backend.UTF8);
                int header = 8;
                if (size == 1) {
                    size = (u32(d, pos + 8) << 32) | u32(d, pos + 12);
                    header = 16;
                } else if (size == 0) {
                    size = to - pos;
                }
                if (size < header || pos + size > to) {
                    return;
                }
                int body = pos + header;
                int end = (int) (pos + size);
                if (type.equals("moov") || type.equals("trak")) {
                    walk(d, body, end, out);
                } else if (type.equals("mvhd")) {
                    boolean v1 = d[body] == 1;
                    long scale = u32(d, body + (v1 ? 20 : 12));
                    long length = v1 ? (u32(d, body + 24) << 32) | u32(d, body + 28) : u32(d, body + 16);
                    if (scale > 0) {
                        out[2] = length * 1000 / scale;
                    }
                } else if (type.equals("tkhd") && out[0] == 0) {
                    boolean v1 = d[body] == 1;
                    int matrix = body + (v1 ? 52 : 40);
                    long w = u32(d, matrix + 36) >> 16;
                    long h = u32(d, matrix + 40) >> 16;
                    // a matrix turning the picture by a quarter swaps what is shown
                    boolean turned = u32(d, matrix) == 0 && u32(d, matrix + 4) != 0;
                    if (w > 0 && h > 0) {
                        out[0] = turned ? h : w;
                        out[1] = turned ? w : h;
                    }
                }
                pos = end;
            }
        }

        private static long u32(byte[] d, int at) {
            return ((d[at] & 0xffL) << 24) | ((d[at + 1] & 0xffL) << 16) | ((d[at + 2] & 0xffL) << 8) | (d[at + 3] & 0xffL);
        }
    }
}
