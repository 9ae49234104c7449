/* Stand-in for the app's backend server (the real one cannot be had): accounts. Registers users by phone
   (SMS code), email, WeChat account (/login/weixin) or Weibo account, checks passwords, issues tokens,
   keeps profile, property (coin, point, call price), IM (ronglian) fields and teacher certifications, all in
   memory. */
package zither.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class Accounts {

    static class User {
        int id;
        String nickname = "";
        String phone = "";
        String email = "";
        String salt;
        String passwordHash;
        int gender = 1;
        int portrait;
        int descriptionAudio;
        String birthday = "";
        String description = "";
        String tags = "";
        String album = "";
        String city = "";
        int coin;
        int point;
        float callPrice;
        int superVip;
        long vipExpire;
        float rmb;
        /** the WeChat account (unionid) bound to this one (/binding/weixin) or signed up with, "" when none */
        String wxUnionid = "";
        /** the Weibo account (its id, the app's "sinaToken") this one was registered with, "" when none */
        String sinaId = "";
        String ronglianSid;
        String ronglianToken;
        String voipAccount;
        String voipPwd;
        JsonObject certification;
        /** set once the platform's staff approve the user as a teacher (TeacherBean), else null */
        JsonObject teacher;
        long created;
    }

    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    private static final int MAX_CODE_MISSES = 5;
    private static final int COIN_TO_RMB = 10;

    private final Backend backend;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, Integer> tokens = new HashMap<String, Integer>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, Long> codeExpiry = new HashMap<String, Long>();
    private final Map<String, Integer> codeMisses = new HashMap<String, Integer>();
    private final Map<String, String> lastCodes = new HashMap<String, String>();
    private int nextId = 10001;

    Accounts(Backend backend) {
        this.backend = backend;
    }

    JsonObject handle(String key, Backend.Req r) {
        switch (key) {
            case "GET /api/phone/checkcode": return checkCode(r);
            case "POST /account/register/phone": return registerPhone(r);
            case "POST /account/register": return registerEmail(r);
            case "POST /account/login/phone": return loginPhone(r);
            case "POST /account/login": return login(r);
            case "POST /account/login/weixin": return loginWeixin(r);
            case "POST /account/login/sina": return loginSina(r);
            case "POST /account/register/sina": return registerSina(r);
            case "GET /account/user":
            case "GET /api/user/profile": return profile(r);
            case "GET /api/user/property": return property(r);
            case "POST /api/user/modifyprofile": return modifyProfile(r);
            case "POST /api/user/modifyproperty": return modifyProperty(r);
            case "POST /api/user/changepwd": return changePassword(r);
            case "POST /account/binding/phone": return bindPhone(r);
            case "GET /api/teacher/summary": return teacherSummary(r);
            case "GET /api/teacher/certification": return certification(r);
            case "POST /api/teacher/apply": return teacherApply(r);
            default: return null;
        }
    }

    // ---- SMS codes ----

    private JsonObject checkCode(Backend.Req r) {
        String phone = phone(r.str("phone"));
        if (!validPhone(phone)) {
            throw new Backend.ApiError(5, "手机号不正确");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        codeExpiry.put(phone, System.currentTimeMillis() + CODE_LIFETIME_MS);
        codeMisses.put(phone, 0);
        lastCodes.put(phone, code);
        System.out.println("SMS code for " + phone + ": " + code);
        return Backend.ok();
    }

    private void useCode(String phone, String code) {
        String expected = codes.get(phone);
        if (expected == null) {
            throw new Backend.ApiError(5, "请先获取验证码");
        }
        if (codeExpiry.get(phone) < System.currentTimeMillis()) {
            codes.remove(phone);
            throw new Backend.ApiError(5, "验证码已过期，请重新获取");
        }
        if (!expected.equals(code.trim())) {
            int misses = codeMisses.get(phone) + 1;
            codeMisses.put(phone, misses);
            if (misses >= MAX_CODE_MISSES) {
                codes.remove(phone);
                throw new Backend.ApiError(5, "验证码错误次数过多，请重新获取");
            }
            throw new Backend.ApiError(5, "验证码错误");
        }
        codes.remove(phone);
    }

    String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    /** The app puts the phone into the query unencoded, so a leading '+' arrives as a space. */
    private static String phone(String s) {
        return s.startsWith(" ") ? "+" + s.trim() : s.trim();
    }

    private static boolean validPhone(String phone) {
        return phone.matches("\\d{11}|\\+\\d{3,}");
    }

    // ---- register and log in ----

    private JsonObject registerPhone(Backend.Req r) {
        String phone = phone(r.str("phone"));
        if (!validPhone(phone)) {
            throw new Backend.ApiError(5, "手机号不正确");
        }
        if (byPhone(phone) != null) {
            throw new Backend.ApiError(5, "该手机号已注册");
        }
        checkNewUser(r.str("nickname").trim(), r.str("password"));
        useCode(phone, r.str("checkCode"));
        User u = newUser(r.str("nickname").trim(), r.str("password"));
        u.phone = phone;
        return loginAnswer(u);
    }

    private JsonObject registerEmail(Backend.Req r) {
        String email = r.str("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Backend.ApiError(5, "邮箱格式不正确");
        }
        if (byEmail(email) != null) {
            throw new Backend.ApiError(5, "该邮箱已注册");
        }
        checkNewUser(r.str("nickname").trim(), r.str("password"));
        User u = newUser(r.str("nickname").trim(), r.str("password"));
        u.email = email;
        return loginAnswer(u);
    }

    private void checkNewUser(String nickname, String password) {
        if (nickname.isEmpty()) {
            throw new Backend.ApiError(5, "请输入用户昵称");
        }
        if (byName(nickname) != null) {
            throw new Backend.ApiError(5, "该昵称已被使用");
        }
        checkPasswordRule(password, "密码");
    }

    private static void checkPasswordRule(String password, String what) {
        if (password.length() < 4 || password.length() > 16) {
            throw new Backend.ApiError(5, what + "长度应为4-16位");
        }
    }

    private User newUser(String nickname, String password) {
        User u = new User();
        u.id = nextId++;
        u.nickname = nickname;
        setPassword(u, password);
        u.ronglianSid = hex(16);
        u.ronglianToken = hex(16);
        u.voipAccount = String.format("80%09d", u.id);
        u.voipPwd = hex(4);
        u.created = System.currentTimeMillis() / 1000;
        users.put(u.id, u);
        return u;
    }

    private JsonObject loginPhone(Backend.Req r) {
        User u = byPhone(phone(r.str("phone")));
        if (u == null) {
            throw new Backend.ApiError(5, "该手机号未注册");
        }
        return checkPassword(u, r.str("password"));
    }

    private JsonObject login(Backend.Req r) {
        String account = r.str("account").trim();
        User u = byPhone(account);
        if (u == null) {
            u = byEmail(account);
        }
        if (u == null) {
            u = byName(account);
        }
        if (u == null) {
            throw new Backend.ApiError(5, "用户不存在");
        }
        return checkPassword(u, r.str("password"));
    }

    /**
     * The WeChat account behind the code WeChat gave the app: the WeChat stand-in's code is the approving
     * account's unionid (WeChat's server, which would trade a code for it, cannot be had).
     */
    static String weixinAccount(Backend.Req r) {
        String unionid = r.str("code").trim();
        if (unionid.isEmpty()) {
            throw new Backend.ApiError(13, "微信授权失败，请重试");
        }
        return unionid;
    }

    /** A bound WeChat account logs into its user; an unknown one signs up with the nickname it is asked (14). */
    private JsonObject loginWeixin(Backend.Req r) {
        String unionid = weixinAccount(r);
        User u = byWeixin(unionid);
        if (u == null) {
            String nickname = r.str("nickname").trim();
            if (nickname.isEmpty() || byName(nickname) != null) {
                throw new Backend.ApiError(14, nickname.isEmpty() ? "首次使用微信登录，请设置昵称" : "该昵称已被使用，请换一个");
            }
            u = newUser(nickname, hex(16));
            u.wxUnionid = unionid;
        }
        return loginAnswer(u);
    }

    /** A Weibo account logs into the user it registered; an unknown one (14) is for the app to register. */
    private JsonObject loginSina(Backend.Req r) {
        User u = bySina(r.str("sinaToken").trim());
        if (u == null) {
            throw new Backend.ApiError(14, "该微博账号未注册");
        }
        return loginAnswer(u);
    }

    /** A new user for a Weibo account, under the nickname given; a user without a password of its own. */
    private JsonObject registerSina(Backend.Req r) {
        String sinaId = r.str("sinaToken").trim();
        if (bySina(sinaId) != null) {
            throw new Backend.ApiError(5, "该微博账号已注册");
        }
        String password = hex(8);
        checkNewUser(r.str("nickname").trim(), password);
        User u = newUser(r.str("nickname").trim(), password);
        u.sinaId = sinaId;
        return loginAnswer(u);
    }

    private JsonObject checkPassword(User u, String password) {
        if (!hash(u.salt, password).equals(u.passwordHash)) {
            throw new Backend.ApiError(5, "密码错误");
        }
        return loginAnswer(u);
    }

    private JsonObject loginAnswer(User u) {
        String token = hex(16);
        tokens.put(token, u.id);
        JsonObject o = Backend.ok();
        o.addProperty("X-MEET-USER-TOKEN", token);
        o.add("user", userJson(u, u.id));
        o.add("userRonglian", ronglianJson(u));
        return o;
    }

    /** The user a request's headers prove, or 0. */
    int userOfToken(String userId, String token) {
        if (userId == null || token == null) {
            return 0;
        }
        Integer id = tokens.get(token);
        return id != null && String.valueOf(id).equals(userId.trim()) ? id : 0;
    }

    // ---- profile and property ----

    private JsonObject profile(Backend.Req r) {
        User u = existing(r.num("userId"));
        JsonObject o = Backend.ok();
        o.add("user", userJson(u, r.userId));
        if (u.id == r.userId) {
            o.add("userRonglian", ronglianJson(u));
            o.add("userProperty", propertyJson(u));
            o.addProperty("coin2RMB", COIN_TO_RMB);
        }
        return o;
    }

    private JsonObject property(Backend.Req r) {
        User u = users.get(r.self());
        JsonObject o = Backend.ok();
        o.add("user", userJson(u, u.id));
        o.add("userRonglian", ronglianJson(u));
        o.add("userProperty", propertyJson(u));
        o.addProperty("coin2RMB", COIN_TO_RMB);
        return o;
    }

    private JsonObject modifyProfile(Backend.Req r) {
        User u = users.get(r.self());
        if (r.has("nickname")) {
            String name = r.str("nickname").trim();
            User other = byName(name);
            if (name.isEmpty() || (other != null && other != u)) {
                throw new Backend.ApiError(5, name.isEmpty() ? "请输入用户昵称" : "该昵称已被使用");
            }
            u.nickname = name;
        }
        if (r.has("gender")) {
            int gender = r.num("gender");
            if (gender != 0 && gender != 1) {
                throw new Backend.ApiError(5, "性别不正确");
            }
            u.gender = gender;
        }
        if (r.has("portrait")) {
            int portrait = r.num("portrait");
            if (!backend.uploads.exists(portrait)) {
                throw new Backend.ApiError(5, "头像不存在，请重新上传");
            }
            u.portrait = portrait;
        }
        if (r.has("album")) {
            JsonArray arr = r.array("album");
            if (arr == null) {
                u.album = r.str("album");
            } else {
                StringBuilder sb = new StringBuilder();
                for (JsonElement e : arr) {
                    sb.append(sb.length() == 0 ? "" : ",").append(e.getAsString());
                }
                u.album = sb.toString();
            }
        }
        if (r.has("birthday")) {
            u.birthday = r.str("birthday");
        }
        if (r.has("description")) {
            u.description = r.str("description");
        }
        if (r.has("tags")) {
            u.tags = r.str("tags");
        }
        if (r.has("city")) {
            u.city = r.str("city");
        }
        JsonObject o = Backend.ok();
        o.add("user", userJson(u, u.id));
        o.add("userProperty", propertyJson(u));
        return o;
    }

    private JsonObject modifyProperty(Backend.Req r) {
        User u = users.get(r.self());
        if (r.has("callPrice")) {
            float price;
            try {
                price = Float.parseFloat(r.str("callPrice"));
            } catch (NumberFormatException e) {
                price = -1;
            }
            if (price < 0) {
                throw new Backend.ApiError(5, "价格不正确");
            }
            u.callPrice = price;
        }
        JsonObject o = Backend.ok();
        o.add("userProperty", propertyJson(u));
        return o;
    }

    private JsonObject changePassword(Backend.Req r) {
        User u = users.get(r.self());
        if (!hash(u.salt, r.str("oldPwd")).equals(u.passwordHash)) {
            throw new Backend.ApiError(5, "原密码错误");
        }
        String newPwd = r.str("newPwd");
        checkPasswordRule(newPwd, "新密码");
        if (r.has("rePwd") && !r.str("rePwd").equals(newPwd)) {
            throw new Backend.ApiError(5, "两次输入的新密码不一致");
        }
        setPassword(u, newPwd);
        // every other session of this user ends; the one that changed the password goes on
        Iterator<Map.Entry<String, Integer>> it = tokens.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> e = it.next();
            if (e.getValue() == u.id && !e.getKey().equals(r.token)) {
                it.remove();
            }
        }
        return Backend.ok();
    }

    private JsonObject bindPhone(Backend.Req r) {
        User u = users.get(r.self());
        String phone = phone(r.str("phone"));
        if (!validPhone(phone)) {
            throw new Backend.ApiError(5, "手机号不正确");
        }
        User other = byPhone(phone);
        if (other != null && other != u) {
            throw new Backend.ApiError(5, "该手机号已被其他账号绑定");
        }
        useCode(phone, r.str("checkCode"));
        u.phone = phone;
        JsonObject o = Backend.ok();
        o.add("userProperty", propertyJson(u));
        return o;
    }

    // ---- teachers: an application waits for review; only a user who takes questions is a teacher ----

    private JsonObject teacherSummary(Backend.Req r) {
        User u = users.get(r.num("userId"));
        JsonObject teacher = u == null ? null : teacherJson(u, r.userId);
        JsonObject o = Backend.ok();
        o.add("teacher", teacher != null ? teacher : JsonNull.INSTANCE);
        return o;
    }

    /** The platform's staff approve a user as a teacher who may publish courses (album_enable). */
    void approveTeacher(int userId) {
        User u = existing(userId);
        JsonObject t = new JsonObject();
        t.addProperty("user_id", String.valueOf(u.id));
        JsonObject c = u.certification == null ? new JsonObject() : u.certification;
        for (String field : new String[] {"school", "teach_tags", "phone", "description"}) {
            t.addProperty(field, c.has(field) ? c.get(field).getAsString() : "");
        }
        t.addProperty("album_enable", "1");
        // the prices, in yuan, the platform lets a teacher ask for a published video
        JsonArray prices = new JsonArray();
        for (String price : new String[] {"5", "10", "20"}) {
            prices.add(price);
        }
        t.add("music_prices", prices);
        u.teacher = t;
    }

    private JsonObject certification(Backend.Req r) {
        User u = users.get(r.self());
        JsonObject o = Backend.ok();
        o.add("certification", u.certification == null ? JsonNull.INSTANCE : u.certification.deepCopy());
        return o;
    }

    private JsonObject teacherApply(Backend.Req r) {
        User u = users.get(r.self());
        if (r.str("teach_tags").trim().isEmpty()) {
            throw new Backend.ApiError(5, "请填写擅长乐器");
        }
        if (r.str("phone").trim().isEmpty()) {
            throw new Backend.ApiError(5, "请填写联系电话");
        }
        JsonObject c = new JsonObject();
        c.addProperty("school", r.str("school").trim());
        c.addProperty("teach_tags", r.str("teach_tags").trim());
        c.addProperty("phone", r.str("phone").trim());
        c.addProperty("description", r.str("description").trim());
        backend.profiles.teacherDocuments(r, u.certification, c);
        u.certification = c;
        return Backend.ok();
    }

    // ---- answers ----

    /** A user as the app's UserBean reads it; "followed" is seen from the viewer. */
    JsonObject userJson(User u, int viewerId) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("user_id", u.id);
        o.addProperty("nickname", u.nickname);
        o.addProperty("gender", u.gender);
        o.addProperty("portrait", u.portrait);
        o.addProperty("birthday", u.birthday);
        o.addProperty("description", u.description);
        o.addProperty("description_audio", u.descriptionAudio);
        o.addProperty("album", u.album);
        o.addProperty("tags", u.tags);
        o.addProperty("city", u.city);
        o.addProperty("call_price", u.callPrice);
        o.addProperty("super_vip", u.superVip);
        o.addProperty("vip_expire", u.vipExpire);
        o.addProperty("quantity", 0);
        o.addProperty("checkin", "0");
        o.addProperty("follower_num", backend.friendships.followerCount(u.id));
        o.addProperty("follow_num", backend.friendships.followCount(u.id));
        o.addProperty("followed", viewerId > 0 && backend.friendships.follows(viewerId, u.id) ? "1" : "0");
        o.addProperty("follow_commend", "0");
        JsonObject teacher = teacherJson(u, viewerId);
        o.addProperty("is_teacher", teacher != null ? "1" : "0");
        o.addProperty("wx_unionid", u.wxUnionid);
        o.add("teacher", teacher != null ? teacher : JsonNull.INSTANCE);
        return o;
    }

    JsonObject userJson(int id, int viewerId) {
        return userJson(existing(id), viewerId);
    }

    private static JsonObject ronglianJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("sub_account_sid", u.ronglianSid);
        o.addProperty("sub_token", u.ronglianToken);
        o.addProperty("voip_account", u.voipAccount);
        o.addProperty("voip_pwd", u.voipPwd);
        return o;
    }

    private static JsonObject propertyJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("phone", u.phone);
        o.addProperty("point", u.point);
        o.addProperty("coin", u.coin);
        o.addProperty("super_vip", u.superVip);
        o.addProperty("vip_expire", u.vipExpire);
        o.addProperty("call_price", u.callPrice);
        o.addProperty("rmb", u.rmb);
        return o;
    }

    /** "_property" of every answer to a logged-in request: the user's coins. */
    JsonObject coinOf(int userId) {
        User u = users.get(userId);
        JsonObject o = new JsonObject();
        o.addProperty("userId", userId);
        o.addProperty("coin", u == null ? 0 : u.coin);
        return o;
    }

    /** For the test accessor: everything stored about a user except the password. */
    JsonObject record(String key) {
        User u = byPhone(key);
        if (u == null) {
            u = byEmail(key);
        }
        if (u == null) {
            u = byName(key);
        }
        if (u == null && key.matches("\\d{1,9}")) {
            u = users.get(Integer.valueOf(key));
        }
        if (u == null) {
            return null;
        }
        JsonObject o = userJson(u, 0);
        for (Map.Entry<String, JsonElement> e : propertyJson(u).entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        o.addProperty("email", u.email);
        o.add("userRonglian", ronglianJson(u));
        o.add("certification", u.certification == null ? JsonNull.INSTANCE : u.certification.deepCopy());
        o.add("blacklist", backend.friendships.blacklistIds(u.id));
        o.add("follows", backend.friendships.followIds(u.id));
        return o;
    }

    // ---- lookups and helpers ----

    boolean exists(int id) {
        return users.containsKey(id);
    }

    User existing(int id) {
        User u = users.get(id);
        if (u == null) {
            throw new Backend.ApiError(5, "用户不存在");
        }
        return u;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) {
            if (!phone.isEmpty() && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    private User byEmail(String email) {
        for (User u : users.values()) {
            if (!email.isEmpty() && email.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    private User byName(String name) {
        for (User u : users.values()) {
            if (!name.isEmpty() && name.equals(u.nickname)) {
                return u;
            }
        }
        return null;
    }

    private User byWeixin(String unionid) {
        for (User u : users.values()) {
            if (unionid.equals(u.wxUnionid)) {
                return u;
            }
        }
        return null;
    }

    private User bySina(String sinaId) {
        for (User u : users.values()) {
            if (!sinaId.isEmpty() && sinaId.equals(u.sinaId)) {
                return u;
            }
        }
        return null;
    }

    private void setPassword(User u, String password) {
        u.salt = hex(8);
        u.passwordHash = hash(u.salt, password);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return toHex(md.digest((salt + ":" + password).getBytes(Backend.UTF8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A teacher's record: approved by the platform, with the terms of the questions the teacher takes. */
    private JsonObject teacherJson(User u, int viewerId) {
        JsonObject terms = u.teacher != null ? backend.questions.approvedTeacher(u.id, viewerId)
                : backend.questions.teacherOf(u.id, viewerId);
        if (u.teacher == null) {
            return terms;
        }
        JsonObject t = u.teacher.deepCopy();
        if (terms != null) {
            for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : terms.entrySet()) {
                if (!t.has(e.getKey())) {
                    t.add(e.getKey(), e.getValue());
                }
            }
        }
        return t;
    }
}
