/* Stand-in for the app's backend server (the real one cannot be had): the IM relay that stands in for the
   yuntongxun cloud (not served), which the ECSDK stand-in (stubs/com/yuntongxun/ecsdk, see its Relay) talks
   to. It signs IM accounts in (an account is a user's userRonglian voip_account; the application's appKey
   and token must be the IM application's, the settings "zither.ronglian.appid" / "zither.ronglian.token"),
   holds each account's messages and call signals until its device polls them (a message to a group's IM id,
   group_id_ronglian, reaches the group's other members as Groups keeps them), stores the files messages
   carry, and rings, answers and ends calls between two accounts. All in memory.
   Answers are JSON {"code": 200 or an error code, "msg": text, ...}; requests after the login carry the
   session in the header X-IM-SESSION. */
package zither.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Im {

    static final int OK = 200;
    /** A message refused: unknown recipient, not a member of the group, bad content. */
    static final int SEND_FAILED = 170003;
    /** A file a message names is not here. */
    static final int FILE_MISSING = 170011;
    /** The session was taken over by a login of the same account on another device. */
    static final int KICKED_OFF = 175004;
    /** The callee is not online, or the call does not exist (any more). */
    static final int CALL_UNREACHABLE = 175404;
    /** Nobody answered within RING_TIMEOUT_MS. */
    static final int CALL_NO_ANSWER = 175408;
    /** The callee (or the caller) is in another call. */
    static final int CALL_BUSY = 175486;
    /** The callee declined. */
    static final int CALL_DECLINED = 175603;
    /** The application's appKey/token are not the IM application's. */
    static final int APP_AUTH_FAILED = 520001;
    /** The account is no user's IM account. */
    static final int NO_SUCH_ACCOUNT = 520002;
    /** No (valid) session. */
    static final int NOT_LOGGED_IN = 520003;

    /** An account is online while its device polled within this time. */
    private static final long ONLINE_MS = 10000;
    private static final long RING_TIMEOUT_MS = 60000;

    private static final Set<String> TYPES = new HashSet<String>();

    static {
        TYPES.add("TXT");
        TYPES.add("VOICE");
        TYPES.add("IMAGE");
        TYPES.add("FILE");
    }

    static class Call {
        String callId;
        String from;
        String to;
        String callType;
        /** ringing, answered, ended */
        String state = "ringing";
        long created = System.currentTimeMillis();
        JsonArray events = new JsonArray();
    }

    private final Backend backend;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, String> sessionOf = new HashMap<String, String>();
    private final Set<String> kicked = new HashSet<String>();
    private final Map<String, Long> lastPoll = new HashMap<String, Long>();
    private final Map<String, List<JsonObject>> queues = new HashMap<String, List<JsonObject>>();
    private final List<JsonObject> relayed = new ArrayList<JsonObject>();
    private final Map<String, Call> calls = new LinkedHashMap<String, Call>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    Im(Backend backend) {
        this.backend = backend;
    }

    // ---- HTTP ----

    void serve(HttpExchange ex, String method, String path, Map<String, String> query, byte[] raw)
            throws IOException {
        if (method.equals("GET") && path.equals("/im/file")) {
            String name = query.get("fileName");
            byte[] data;
            synchronized (backend) {
                data = name == null ? null : files.get(name);
            }
            if (data == null) {
                Backend.send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(Backend.UTF8));
            } else {
                Backend.send(ex, 200, contentType(name), data);
            }
            return;
        }
        JsonObject body = new JsonObject();
        if (!path.equals("/im/upload")) {
            String text = new String(raw, Backend.UTF8).trim();
            if (text.startsWith("{")) {
                try {
                    body = new JsonParser().parse(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    body = new JsonObject();
                }
            }
        }
        String session = ex.getRequestHeaders().getFirst("X-IM-SESSION");
        String key = method + " " + path;
        JsonObject answer;
        synchronized (backend) {
            answer = handle(key, session, body, query, raw);
        }
        if (!key.equals("GET /im/poll") || answer.get("code").getAsInt() != OK) {
            System.out.println("backend: " + key + " -> " + answer.get("code").getAsInt()
                    + (answer.get("code").getAsInt() == OK ? "" : " " + answer.get("msg").getAsString()));
        }
        Backend.sendJson(ex, answer.get("code").getAsInt() == 404 ? 404 : 200, answer);
    }

    private JsonObject handle(String key, String session, JsonObject body, Map<String, String> query, byte[] raw) {
        if (key.equals("POST /im/login")) {
            return login(str(body, "userid"), str(body, "appKey"), str(body, "token"));
        }
        if (!key.equals("POST /im/logout") && !key.equals("POST /im/upload") && !key.equals("POST /im/send")
                && !key.equals("GET /im/poll") && !key.equals("POST /im/call")
                && !key.equals("POST /im/call/signal")) {
            return answer(404, "接口不存在");
        }
        String account = session == null ? null : sessions.get(session);
        if (account == null) {
            if (session != null && kicked.contains(session)) {
                return answer(KICKED_OFF, "账号已在其他设备登录");
            }
            return answer(NOT_LOGGED_IN, "未登录");
        }
        switch (key) {
            case "POST /im/logout": return logout(session, account);
            case "POST /im/upload": return upload(query.get("name"), raw);
            case "POST /im/send": return send(account, body);
            case "GET /im/poll": return poll(account);
            case "POST /im/call": return call(account, body);
            default: return signal(account, body);
        }
    }

    // ---- accounts ----

    private JsonObject login(String userid, String appKey, String token) {
        if (!appKey.equals(System.getProperty("zither.ronglian.appid", ""))
                || !token.equals(System.getProperty("zither.ronglian.token", ""))) {
            return answer(APP_AUTH_FAILED, "应用鉴权失败");
        }
        if (nicknameOf(userid) == null) {
            return answer(NO_SUCH_ACCOUNT, "IM账号不存在");
        }
        String old = sessionOf.get(userid);
        if (old != null) {
            // a login takes the account over: the other device learns it was kicked off
            sessions.remove(old);
            kicked.add(old);
        }
        String session = hex(16);
        sessions.put(session, userid);
        sessionOf.put(userid, session);
        lastPoll.put(userid, System.currentTimeMillis());
        int offline = 0;
        for (JsonObject item : queue(userid)) {
            if ("message".equals(item.get("kind").getAsString())) {
                item.addProperty("offline", true);
                offline++;
            }
        }
        JsonObject o = answer(OK, "");
        o.addProperty("session", session);
        o.addProperty("offline", offline);
        return o;
    }

    private JsonObject logout(String session, String account) {
        sessions.remove(session);
        if (session.equals(sessionOf.get(account))) {
            sessionOf.remove(account);
            lastPoll.remove(account);
            for (Call c : calls.values()) {
                if (!c.state.equals("ended") && (c.from.equals(account) || c.to.equals(account))) {
                    end(c, account, "released", 0);
                }
            }
        }
        return answer(OK, "");
    }

    /** The nickname of the user whose IM account this is, or null (no such account). */
    private String nicknameOf(String account) {
        if (account == null || !account.matches("80\\d{9}")) {
            return null;
        }
        int id = Integer.parseInt(account.substring(2));
        if (!backend.accounts.exists(id)) {
            return null;
        }
        Accounts.User u = backend.accounts.existing(id);
        return account.equals(u.voipAccount) ? u.nickname : null;
    }

    /** The IM accounts of the members of the group with that IM id, or null (no such group). */
    private List<String> membersOf(String groupId) {
        List<Integer> ids = backend.groups.memberIds(groupId);
        if (ids.isEmpty()) {
            return null;
        }
        List<String> accounts = new ArrayList<String>();
        for (int id : ids) {
            if (backend.accounts.exists(id)) {
                accounts.add(backend.accounts.existing(id).voipAccount);
            }
        }
        return accounts;
    }

    private boolean online(String account) {
        Long seen = lastPoll.get(account);
        return sessionOf.containsKey(account) && seen != null && System.currentTimeMillis() - seen < ONLINE_MS;
    }

    // ---- messages ----

    private JsonObject upload(String name, byte[] raw) {
        if (raw.length == 0) {
            return answer(SEND_FAILED, "文件为空");
        }
        String ext = "";
        if (name != null && name.lastIndexOf('.') >= 0) {
            ext = name.substring(name.lastIndexOf('.')).toLowerCase();
            if (!ext.matches("\\.[a-z0-9]{1,8}")) {
                ext = "";
            }
        }
        String stored = hex(12) + ext;
        files.put(stored, raw);
        JsonObject o = answer(OK, "");
        o.addProperty("fileName", stored);
        try {
            o.addProperty("url", backend.baseUrl() + "/im/file?fileName=" + URLEncoder.encode(stored, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private JsonObject send(String from, JsonObject body) {
        String to = str(body, "to");
        String type = str(body, "type");
        String msgId = str(body, "msgId");
        if (to.isEmpty() || msgId.isEmpty() || !TYPES.contains(type)) {
            return answer(SEND_FAILED, "消息格式错误");
        }
        if (type.equals("TXT")) {
            if (!body.has("text")) {
                return answer(SEND_FAILED, "消息内容为空");
            }
        } else {
            String url = str(body, "url");
            int at = url.indexOf("/im/file?fileName=");
            String stored = at < 0 ? "" : url.substring(at + "/im/file?fileName=".length());
            if (!files.containsKey(stored)) {
                return answer(FILE_MISSING, "文件不存在");
            }
        }
        List<String> recipients = recipients(from, to);
        if (recipients == null) {
            return answer(SEND_FAILED, membersOf(to) != null ? "不是群组成员" : "接收者不存在");
        }
        JsonObject m = new JsonObject();
        for (String field : new String[]{"msgId", "type", "userData", "text", "url", "fileName", "fileExt",
                "length", "width", "height"}) {
            JsonElement e = body.get(field);
            if (e != null && !e.isJsonNull()) {
                m.add(field, e);
            }
        }
        long time = relay(from, to, m, recipients);
        JsonObject o = answer(OK, "");
        o.addProperty("msgId", msgId);
        o.addProperty("time", time);
        return o;
    }

    /** Who gets a message from to: the account, or the group's other members; null if nobody may. */
    private List<String> recipients(String from, String to) {
        List<String> members = membersOf(to);
        if (members != null) {
            if (!members.contains(from)) {
                return null;
            }
            List<String> others = new ArrayList<String>(members);
            others.remove(from);
            return others;
        }
        if (nicknameOf(to) == null) {
            return null;
        }
        List<String> one = new ArrayList<String>();
        one.add(to);
        return one;
    }

    /** Stamps the message (sender, nickname, time) and queues it for each recipient; answers the time. */
    private long relay(String from, String to, JsonObject m, List<String> recipients) {
        long time = System.currentTimeMillis();
        String nickname = nicknameOf(from);
        m.addProperty("from", from);
        m.addProperty("to", to);
        m.addProperty("nickname", nickname == null ? from : nickname);
        m.addProperty("time", time);
        relayed.add(m);
        for (String r : recipients) {
            JsonObject item = new JsonObject();
            item.addProperty("kind", "message");
            item.add("message", m);
            queue(r).add(item);
        }
        return time;
    }

    private JsonObject poll(String account) {
        lastPoll.put(account, System.currentTimeMillis());
        expireRinging();
        List<JsonObject> q = queue(account);
        JsonArray items = new JsonArray();
        for (JsonObject item : q) {
            items.add(item);
        }
        q.clear();
        JsonObject o = answer(OK, "");
        o.add("items", items);
        return o;
    }

    private List<JsonObject> queue(String account) {
        List<JsonObject> q = queues.get(account);
        if (q == null) {
            q = new ArrayList<JsonObject>();
            queues.put(account, q);
        }
        return q;
    }

    // ---- calls ----

    private JsonObject call(String from, JsonObject body) {
        String callId = str(body, "callId");
        String to = str(body, "to");
        if (callId.isEmpty() || calls.containsKey(callId) || to.equals(from)) {
            return answer(CALL_UNREACHABLE, "无法呼叫");
        }
        if (nicknameOf(to) == null || !online(to)) {
            return answer(CALL_UNREACHABLE, "对方不在线");
        }
        if (inCall(to) || inCall(from)) {
            return answer(CALL_BUSY, "对方忙");
        }
        Call c = new Call();
        c.callId = callId;
        c.from = from;
        c.to = to;
        c.callType = str(body, "callType").isEmpty() ? "VOICE" : str(body, "callType");
        calls.put(callId, c);
        String nickname = nicknameOf(from);
        JsonObject signal = callSignal(c, "incoming", 0);
        signal.addProperty("from", from);
        signal.addProperty("nickname", nickname == null ? from : nickname);
        signal.addProperty("callType", c.callType);
        tell(c, to, signal);
        return answer(OK, "");
    }

    private JsonObject signal(String account, JsonObject body) {
        Call c = calls.get(str(body, "callId"));
        if (c == null || c.state.equals("ended") || !(c.from.equals(account) || c.to.equals(account))) {
            return answer(CALL_UNREACHABLE, "通话不存在");
        }
        String event = str(body, "event");
        boolean callee = c.to.equals(account);
        if (event.equals("alerting") && callee && c.state.equals("ringing")) {
            tell(c, c.from, callSignal(c, "alerting", 0));
        } else if (event.equals("answer") && callee && c.state.equals("ringing")) {
            c.state = "answered";
            tell(c, c.from, callSignal(c, "answered", 0));
        } else if (event.equals("reject") && callee && c.state.equals("ringing")) {
            end(c, account, "failed", CALL_DECLINED);
        } else if (event.equals("release")) {
            end(c, account, "released", 0);
        } else {
            return answer(SEND_FAILED, "信令无效");
        }
        return answer(OK, "");
    }

    /** Ends a call by one party: the other hears event (released, or failed with reason). */
    private void end(Call c, String by, String event, int reason) {
        c.state = "ended";
        tell(c, by.equals(c.from) ? c.to : c.from, callSignal(c, event, reason));
    }

    private void expireRinging() {
        long now = System.currentTimeMillis();
        for (Call c : calls.values()) {
            if (c.state.equals("ringing") && now - c.created > RING_TIMEOUT_MS) {
                c.state = "ended";
                tell(c, c.from, callSignal(c, "failed", CALL_NO_ANSWER));
                tell(c, c.to, callSignal(c, "released", 0));
            }
        }
    }

    private boolean inCall(String account) {
        for (Call c : calls.values()) {
            if (!c.state.equals("ended") && (c.from.equals(account) || c.to.equals(account))) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject callSignal(Call c, String event, int reason) {
        JsonObject s = new JsonObject();
        s.addProperty("kind", "call");
        s.addProperty("event", event);
        s.addProperty("callId", c.callId);
        if (reason != 0) {
            s.addProperty("reason", reason);
        }
        return s;
    }

    private void tell(Call c, String account, JsonObject signal) {
        queue(account).add(signal);
        JsonObject logged = signal.deepCopy();
        logged.remove("kind");
        logged.addProperty("to", account);
        logged.addProperty("time", System.currentTimeMillis());
        c.events.add(logged);
    }

    // ---- for Backend's accessors (called under the backend's lock) ----

    /** Every message relayed from or to the account (directly or through a group it is in), oldest first. */
    JsonArray messagesOf(String account) {
        JsonArray a = new JsonArray();
        for (JsonObject m : relayed) {
            String from = m.get("from").getAsString();
            String to = m.get("to").getAsString();
            List<String> members = membersOf(to);
            if (from.equals(account) || to.equals(account) || (members != null && members.contains(account))) {
                a.add(m.deepCopy());
            }
        }
        return a;
    }

    /** Every call the account made or got: parties, type, state and the signals each side was sent. */
    JsonArray callsOf(String account) {
        JsonArray a = new JsonArray();
        for (Call c : calls.values()) {
            if (c.from.equals(account) || c.to.equals(account)) {
                JsonObject o = new JsonObject();
                o.addProperty("callId", c.callId);
                o.addProperty("from", c.from);
                o.addProperty("to", c.to);
                o.addProperty("callType", c.callType);
                o.addProperty("state", c.state);
                o.add("events", c.events.deepCopy());
                a.add(o);
            }
        }
        return a;
    }

    /** Relays a text message as from (any IM account, such as a system sender); answers its id. */
    String sendText(String from, String to, String text, String userData) {
        List<String> recipients = membersOf(to);
        if (recipients != null) {
            recipients.remove(from);
        } else {
            recipients = recipients(from, to);
        }
        if (recipients == null) {
            throw new IllegalArgumentException("no IM account or group " + to);
        }
        String msgId = hex(16);
        JsonObject m = new JsonObject();
        m.addProperty("msgId", msgId);
        m.addProperty("type", "TXT");
        m.addProperty("text", text);
        m.addProperty("userData", userData == null ? "" : userData);
        relay(from, to, m, recipients);
        return msgId;
    }

    /** Whether the account's device is signed in and polling. */
    boolean isOnline(String account) {
        return online(account);
    }

    // ---- helpers ----

    private static JsonObject answer(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static String str(JsonObject body, String name) {
        JsonElement e = body.get(name);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".amr")) {
            return "audio/amr";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".gif")) {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Accounts.toHex(b);
    }
}
