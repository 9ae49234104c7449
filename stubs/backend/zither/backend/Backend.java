/* Stand-in for the app's backend server (the AppConstants.PLATFORM_* hosts and Qiniu's up host): the real
   server cannot be had. A small in-memory server on 127.0.0.1 (JDK HttpServer + Gson); this file is the
   HTTP plumbing: routing, the X-MEET-USER-ID/X-MEET-USER-TOKEN check and the errorCode/errorDetail answers. */
package zither.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Backend {

    static final Charset UTF8 = Charset.forName("UTF-8");

    final Accounts accounts = new Accounts(this);
    final Friendships friendships = new Friendships(this);
    final Uploads uploads = new Uploads(this);
    final Cities cities = new Cities();
    final Works works = new Works(this);
    final Albums albums = new Albums(this);
    final Questions questions = new Questions(this);
    final Im im = new Im(this);
    final Groups groups = new Groups(this);
    final Explore explore = new Explore(this);
    final Gifts gifts = new Gifts(this);
    final Profiles profiles = new Profiles(this);
    final Scores scores = new Scores(this);
    final Events events = new Events(this);
    final Lessons lessons = new Lessons(this);
    final Money money = new Money(this);
    final Items items = new Items(this);

    private HttpServer server;
    private ExecutorService pool;

    public static Backend start(int port) {
        Backend backend = new Backend();
        try {
            backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
        backend.pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "zither-backend");
                t.setDaemon(true);
                return t;
            }
        });
        backend.server.setExecutor(backend.pool);
        final Backend b = backend;
        backend.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                b.serve(ex);
            }
        });
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Backend backend = start(port);
        System.out.println(backend.baseUrl());
    }

    // ---- read accessors for tests ----

    /** The last SMS code the server made for that phone, or null. */
    public synchronized String smsCode(String phone) {
        return accounts.lastCode(phone);
    }

    /** The stored user (found by phone, email, nickname or id) as the server keeps it, or null. */
    public synchronized JsonObject user(String phoneOrEmailOrName) {
        return accounts.record(phoneOrEmailOrName);
    }

    /** The bytes of a stored attachment, or null. */
    public synchronized byte[] attachment(int id) {
        return uploads.bytes(id);
    }

    /** A stored work, talk or album (feed row, likers, buyers, plays, reward coins), or null. */
    public synchronized JsonObject work(int id) {
        return works.record(id);
    }

    /** Every play event the app reported through /analysis/music, oldest first. */
    public synchronized JsonArray musicAnalysis() {
        return works.analysisEvents();
    }

    /** A stored question as its asker sees it, plus held cash, buyers, trades and comments; or null. */
    public synchronized JsonObject question(int id) {
        return questions.record(id);
    }

    /** A group as the server keeps it (members' ids, notices), or null. */
    public synchronized JsonObject group(int id) {
        return groups.record(id);
    }

    /** A user's progress through an album (musicId last touched, begun, finished), or null. */
    public synchronized JsonObject albumProgress(int userId, int albumId) {
        return albums.progressRecord(userId, albumId);
    }

    /** Every IM message relayed from or to an IM account (voip_account), directly or through its groups. */
    public synchronized JsonArray imMessages(String account) {
        return im.messagesOf(account);
    }

    /** Every call an IM account made or got, with the signals each side was sent. */
    public synchronized JsonArray imCalls(String account) {
        return im.callsOf(account);
    }

    /** Whether an IM account's device is signed in to the relay and polling. */
    public synchronized boolean imOnline(String account) {
        return im.isOnline(account);
    }

    /** The push channel a user's device last bound (/apns/tokenupload: baeChannelId, baeUserId, ...), or null. */
    public synchronized JsonObject pushBinding(int userId) {
        return explore.pushBinding(userId);
    }

    /** The share tasks a user has done (taskId, step, coin, time), oldest first. */
    public synchronized JsonArray taskRecords(int userId) {
        return explore.taskRecordsOf(userId);
    }

    /** A registered third-party app (appId, name, bid, sign, secret) with the codes its users' approvals issued; or null. */
    public synchronized JsonObject openApp(String appId) {
        return explore.openAppRecord(appId);
    }

    /** A user's invite code (made on first use), as /invite shows it to them. */
    public synchronized String inviteCode(int userId) {
        return profiles.inviteCode(userId);
    }

    /** The VIP orders a user made (tradeId, itemId, rmb, payChannel, status ORDER/CANCELLED/PAID), oldest first. */
    public synchronized JsonArray vipOrders(int userId) {
        return profiles.vipOrdersOf(userId);
    }

    /** A teacher's lesson place, schedule and live courses (Lessons), or null. */
    public synchronized JsonObject lessons(int teacherId) {
        return lessons.record(teacherId);
    }

    /** The balance and coin top-ups a user ordered (tradeId, itemId, quantity, rmb, payChannel, status ORDER/CANCELLED/PAID). */
    public synchronized JsonArray topUps(int userId) {
        return money.topUpsOf(userId);
    }

    /** A user's withdrawal applications (alipay_name, alipay_account, rmb, status APPLY/ACCEPTED/REJECTED), oldest first. */
    public synchronized JsonArray withdrawals(int userId) {
        return money.withdrawalsOf(userId);
    }

    /** A user's store orders (trade_id, item_id, quantity, total_fee, total_coin, status), oldest first. */
    public synchronized JsonArray itemTrades(int userId) {
        return items.tradesOf(userId);
    }

    // ---- write accessors for tests ----

    /** Makes a user a teacher who takes questions, priced from priceMin to priceMax yuan (service: their offer). */
    public synchronized void openQuestions(int userId, double priceMin, double priceMax, String service) {
        questions.openQuestions(userId, priceMin, priceMax, service);
    }

    /** Approves a user as a teacher who may publish courses, as the platform's staff do (the user JSON's teacher). */
    public synchronized void approveTeacher(int userId) {
        accounts.approveTeacher(userId);
    }

    /** Sets a user's coins (what rewards spend). */
    public synchronized void setCoin(int userId, int coin) {
        works.setCoin(userId, coin);
    }

    /** Sets a user's cash in yuan (the property's rmb, what purchases spend). */
    public synchronized void setCash(int userId, double yuan) {
        works.setCash(userId, yuan);
    }

    /** Adds a tone to /tone/all; file (and icon) are attachment ids, min/max the MIDI notes it covers. */
    public synchronized int addTone(String title, boolean free, int file, int icon, int minNote, int maxNote) {
        return works.addTone(title, free, file, icon, minNote, maxNote);
    }

    /** Relays a text IM message as from (an IM account, or a system sender such as "10089"); its msgId. */
    public synchronized String imSend(String from, String to, String text, String userData) {
        return im.sendText(from, to, text, userData);
    }

    /** Makes a group owned by ownerId (its first member), as an organiser would; returns its id. */
    public synchronized int createGroup(int ownerId, String name) {
        return groups.create(ownerId, name);
    }

    /** Adds a banner to the discover page (its img_slide section and /ad/explore), as the staff do; imgId an attachment id. */
    public synchronized int addBanner(String title, int imgId, String link) {
        return explore.addAd("explore", title, imgId, link, "");
    }

    /** Adds an ad at a position: explore, store, popup (the start-up popup) or market (the app market's cover). */
    public synchronized int addAd(String position, String title, int imgId, String link, String description) {
        return explore.addAd(position, title, imgId, link, description);
    }

    /** Adds an app to /lxq/apps under a category; type "native" (url: its package) or "web" (url: its page). */
    public synchronized int addMarketApp(String category, String name, int iconId, int coverId, String description,
                                         String type, String url, String downloadUrl) {
        return explore.addMarketApp(category, name, iconId, coverId, description, type, url, downloadUrl);
    }

    /** Registers a third-party app for sign-in with this platform: its package and signing certificate's MD5; its appId. */
    public synchronized String registerOpenApp(String name, String packageName, String signMd5) {
        return explore.registerOpenApp(name, packageName, signMd5);
    }

    /** Acts as the payment channel confirming an open VIP order: it is paid and the user's VIP extended. */
    public synchronized boolean payVipOrder(String tradeId) {
        return profiles.payVipOrder(tradeId);
    }

    /** Publishes a post in the classroom (/classroom/commend), as the platform's staff do; its id. */
    public synchronized int addClassroomPost(int userId, String title, String description, int coverId) {
        return events.addPost(userId, title, description, coverId);
    }

    /** Acts as the payment channel confirming an open top-up: it is paid and the user's cash or coins credited. */
    public synchronized boolean payTopUp(String tradeId) {
        return money.payTopUp(tradeId);
    }

    /** Adds a category to the store, as the staff do; its id. */
    public synchronized int addItemCategory(String title) {
        return items.addCategory(title);
    }

    /** Puts an item on sale in a category (0: none): a price in yuan and in coins (0: not for coins), a stock; its id. */
    public synchronized int addItem(int categoryId, String title, boolean reality, double yuan, int coin, int stock) {
        return items.addItem(categoryId, title, reality, yuan, coin, stock);
    }

    /** Posts a paid order of a reality item, as the staff do: it is SENT with the carrier's number. */
    public synchronized boolean shipItemTrade(int tradeId, String company, String number) {
        return items.ship(tradeId, company, number);
    }

    // ---- plumbing ----

    /** An answer with an errorCode other than 0; errorDetail is the text the app shows. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    /** One API request: query parameters, JSON body and the user its token proves (0: none). */
    static class Req {
        String method;
        String path;
        Map<String, String> query = new HashMap<String, String>();
        JsonObject body = new JsonObject();
        String token;
        int userId;

        boolean has(String name) {
            return (body.has(name) && !body.get(name).isJsonNull()) || query.containsKey(name);
        }

        String str(String name) {
            if (body.has(name) && !body.get(name).isJsonNull()) {
                JsonElement e = body.get(name);
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            String q = query.get(name);
            return q == null ? "" : q;
        }

        JsonArray array(String name) {
            JsonElement e = body.get(name);
            return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
        }

        int num(String name) {
            try {
                return (int) Double.parseDouble(str(name).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** The logged-in user; errorCode 12 when the token is missing or wrong. */
        int me() {
            if (userId <= 0) {
                throw new ApiError(12, "登录已失效，请重新登录");
            }
            return userId;
        }

        /** The logged-in user, who must be the userId the request names (if it names one). */
        int self() {
            int me = me();
            if (has("userId") && num("userId") != me) {
                throw new ApiError(5, "没有权限");
            }
            return me;
        }
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", 0);
        o.addProperty("errorDetail", "");
        return o;
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            } catch (IllegalArgumentException e) {
                map.put(k, v);
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    static void sendJson(HttpExchange ex, int status, JsonObject json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(UTF8));
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] raw = readAll(ex.getRequestBody());
            String shared = method.equals("GET") ? sharePage(path, query.get("id")) : null;
            if (method.equals("POST") && path.equals("/")) {
                uploads.formUpload(ex, raw);
            } else if (method.equals("GET") && path.equals("/v2/query")) {
                uploads.zoneQuery(ex);
            } else if (method.equals("GET") && (path.equals("/files/attachment") || path.equals("/files/img"))) {
                uploads.download(ex, query);
            } else if (path.startsWith("/open/")) {
                explore.serveOpen(ex, method, path, query, raw);
            } else if (method.equals("GET") && path.equals("/web/videos")) {
                send(ex, 200, "text/html; charset=utf-8", works.videosPage(query.get("appId")).getBytes(UTF8));
            } else if (shared != null) {
                send(ex, 200, "text/html; charset=utf-8", shared.getBytes(UTF8));
            } else if (method.equals("GET") && path.equals("/web/transfer/intro")) {
                money.serveTransferIntro(ex);
            } else if (method.equals("GET") && path.startsWith("/web/Pu/")) {
                scores.serveWeb(ex, path, query);
            } else if (path.startsWith("/im/")) {
                im.serve(ex, method, path, query, raw);
            } else {
                serveApi(ex, method, path, query, raw);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject o = new JsonObject();
            o.addProperty("errorCode", 1);
            o.addProperty("errorDetail", "服务器错误");
            sendJson(ex, 500, o);
        } finally {
            ex.close();
        }
    }

    /**
     * The web page of an item that the app shares (its share link /web/KIND?id=), built from what is
     * stored: its title, description and picture in the page's title and the app-share meta tags the
     * app's share reads. Null for another path or an item that is not stored.
     */
    private synchronized String sharePage(String path, String id) {
        if (!path.startsWith("/web/") || id == null || !id.matches("\\d+")) {
            return null;
        }
        String kind = path.substring("/web/".length());
        int n = Integer.parseInt(id);
        String[] item = works.shared(kind, n);
        if (item == null) {
            item = questions.shared(kind, n);
        }
        if (item == null) {
            item = events.shared(kind, n);
        }
        if (item == null && kind.equals("app") && n == 1) {
            // the app's own page (app id 1, the X-MEET-APP-ID the app sends): the tasks share it
            item = new String[] {"Zither", "弹琴、录曲、学琴的乐友都在这里", "0"};
        }
        if (item == null) {
            return null;
        }
        String title = escape(item[0]);
        String description = escape(item[1]);
        String picture = item[2].equals("0") ? "" : baseUrl() + "/files/img?id=" + item[2];
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
                + "<meta name=\"description\" content=\"" + description + "\">"
                + "<meta name=\"app-share-title\" content=\"" + title + "\">"
                + "<meta name=\"app-share-description\" content=\"" + description + "\">"
                + (picture.isEmpty() ? "" : "<meta name=\"app-share-img-link\" content=\"" + picture + "\">")
                + "</head><body><h3>" + title
                + "</h3><p>" + description + "</p>" + (picture.isEmpty() ? "" : "<img src=\"" + picture + "\">")
                + "</body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void serveApi(HttpExchange ex, String method, String path, Map<String, String> query, byte[] raw)
            throws IOException {
        Req r = new Req();
        r.method = method;
        r.path = path;
        r.query = query;
        String text = new String(raw, UTF8).trim();
        if (text.startsWith("{")) {
            try {
                r.body = new JsonParser().parse(text).getAsJsonObject();
            } catch (RuntimeException e) {
                r.body = new JsonObject();
            }
        }
        String key = method + " " + path;
        JsonObject answer;
        synchronized (this) {
            r.token = ex.getRequestHeaders().getFirst("X-MEET-USER-TOKEN");
            r.userId = accounts.userOfToken(ex.getRequestHeaders().getFirst("X-MEET-USER-ID"), r.token);
            try {
                answer = accounts.handle(key, r);
                if (answer == null) {
                    answer = friendships.handle(key, r);
                }
                if (answer == null) {
                    answer = cities.handle(key, r);
                }
                if (answer == null) {
                    answer = works.handle(key, r);
                }
                if (answer == null) {
                    answer = albums.handle(key, r);
                }
                if (answer == null) {
                    answer = questions.handle(key, r);
                }
                if (answer == null) {
                    answer = groups.handle(key, r);
                }
                if (answer == null) {
                    answer = explore.handle(key, r);
                }
                if (answer == null) {
                    answer = gifts.handle(key, r);
                }
                if (answer == null) {
                    answer = profiles.handle(key, r);
                }
                if (answer == null) {
                    answer = scores.handle(key, r);
                }
                if (answer == null) {
                    answer = events.handle(key, r);
                }
                if (answer == null) {
                    answer = lessons.handle(key, r);
                }
                if (answer == null) {
                    answer = money.handle(key, r);
                }
                if (answer == null) {
                    answer = items.handle(key, r);
                }
            } catch (ApiError e) {
                answer = new JsonObject();
                answer.addProperty("errorCode", e.code);
                answer.addProperty("errorDetail", e.getMessage());
            }
            if (answer != null && r.userId > 0) {
                answer.add("_property", accounts.coinOf(r.userId));
            }
        }
        if (answer == null) {
            System.out.println("backend: no endpoint for " + key);
            JsonObject o = new JsonObject();
            o.addProperty("errorCode", 404);
            o.addProperty("errorDetail", "接口不存在");
            sendJson(ex, 404, o);
            return;
        }
        System.out.println("backend: " + key + " -> " + answer.get("errorCode").getAsInt()
                + (answer.get("errorCode").getAsInt() == 0 ? "" : " " + answer.get("errorDetail").getAsString()));
        sendJson(ex, 200, answer);
    }
}
