/* Stand-in for the app's backend server (the real one cannot be had): concerts, classes (weike) and the
   classroom's posts. An organiser publishes a concert with its ticket prices or a class with its price (the
   class gets its IM group); users order tickets or a place and pay from their cash, which goes to the
   organiser (refused when the cash is too little); a paid ticket carries a code and a check-in link (its QR
   code) that the organiser opens to check the holder in; a paid place lets its holder into the class's group.
   Concerts, classes and posts take comments; posts take likes. The discover page gets a section for each
   kind. All in memory. */
package zither.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class Events {

    static class Price {
        int id;
        String title;
        int cents;
        int limit;
    }

    static class Concert {
        int id;
        int userId;
        String title;
        String location = "";
        int icon;
        String beginTime;
        String endTime;
        String showTime;
        final List<Price> prices = new ArrayList<Price>();
        final List<Comment> comments = new ArrayList<Comment>();
        long created;
    }

    static class Weike {
        int id;
        int userId;
        String title;
        int icon;
        int cents;
        String showTime;
        int groupId;
        final List<Comment> comments = new ArrayList<Comment>();
        long created;
    }

    static class Post {
        int id;
        int userId;
        String title;
        String description = "";
        int cover;
        final Set<Integer> likers = new LinkedHashSet<Integer>();
        final List<Comment> comments = new ArrayList<Comment>();
        long created;
    }

    static class Comment {
        int id;
        int userId;
        int parentId;
        String content;
        long created;
    }

    /** An order: "concert" (tickets of one price or more) or "weike" (a place). */
    static class Trade {
        int id;
        String kind;
        String tradeNo;
        int itemId;
        int userId;
        int quantity;
        int cents;
        String status = "ORDER";
        String code;
        boolean checkedIn;
        long created;
        long paid;
    }

    private final Backend backend;
    private final LinkedHashMap<Integer, Concert> concerts = new LinkedHashMap<Integer, Concert>();
    private final LinkedHashMap<Integer, Weike> weikes = new LinkedHashMap<Integer, Weike>();
    private final LinkedHashMap<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
    private final LinkedHashMap<Integer, Trade> trades = new LinkedHashMap<Integer, Trade>();
    private int nextId = 1;
    private int nextPriceId = 1;
    private int nextCommentId = 1;
    private int nextTradeId = 1;

    Events(Backend backend) {
        this.backend = backend;
    }

    JsonObject handle(String key, Backend.Req r) {
        switch (key) {
            case "POST /api/concert/publish": return publishConcert(r);
            case "GET /api/explore/activities": return activities(r);
            case "GET /api/concert/simple": return concertSimple(r);
            case "GET /api/concert": return concert(r);
            case "POST /api/concert_trade/order2":
            case "POST /api/concert_trade/order": return orderConcert(r);
            case "POST /api/concert_trade/cashpay": return cashPay(r, "concert");
            case "GET /api/concert_trade": return trade(r, "concert");
            case "GET /api/concert_trade/records": return myTrades(r, "concert");
            case "GET /api/concert/records": return myConcerts(r);
            case "GET /api/concert/trades":
            case "GET /api/concert/trades2": return paidTrades(r, "concert");
            case "GET /api/concert/supportusers": return supportUsers(r, "concert");
            case "GET /api/concert/comments": return comments(r, concert(r.num("id")).comments);
            case "POST /api/concert/comment": return comment(r, concert(r.num("concertId")).comments);
            case "GET /web/concert_trade/checkin": return checkin(r);
            case "POST /api/weike/publish": return publishWeike(r);
            case "GET /api/explore/weikes": return exploreWeikes(r);
            case "GET /api/weike": return weike(r);
            case "POST /api/weike_trade/order": return orderWeike(r);
            case "POST /api/weike_trade/cashpay": return cashPay(r, "weike");
            case "GET /api/weike_trade/checkgroup": return checkGroup(r);
            case "GET /api/weike_trade": return trade(r, "weike");
            case "GET /api/weike_trade/records": return myTrades(r, "weike");
            case "GET /api/weike/records": return myWeikes(r);
            case "GET /api/weike/trades": return paidTrades(r, "weike");
            case "GET /api/weike/supportusers": return supportUsers(r, "weike");
            case "GET /api/weike/comments": return comments(r, weike(r.num("id")).comments);
            case "POST /api/weike/comment": return comment(r, weike(r.num("weikeId")).comments);
            case "GET /api/classroom/commend": return classroom(r);
            case "GET /api/post": return post(r);
            case "GET /api/post/comments": return comments(r, post(r.num("id")).comments);
            case "POST /api/post/comment": return comment(r, post(r.num("postId")).comments);
            case "POST /api/post/like": return like(r);
            case "GET /api/post/likeusers": return likeUsers(r);
            default: return null;
        }
    }

    // ---- helpers ----

    private static long now() {
        return Albums.now();
    }

    private static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(seconds * 1000));
    }

    private static String yuan(int cents) {
        return String.format(Locale.US, "%.2f", cents / 100.0);
    }

    private static int cents(String yuan) {
        try {
            return (int) Math.round(Double.parseDouble(yuan.trim()) * 100);
        } catch (NumberFormatException e) {
            throw new Backend.ApiError(5, "价格不正确");
        }
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private String webLink(String what, int id) {
        return backend.baseUrl() + "/web/" + what + "?id=" + id;
    }

    private JsonObject userJson(int userId) {
        return backend.accounts.userJson(userId, 0);
    }

    /** {title, description, picture id} of the concert or class a share link names; null if none. */
    String[] shared(String kind, int id) {
        if (kind.equals("concert") && concerts.containsKey(id)) {
            Concert c = concerts.get(id);
            return new String[] {c.title, c.showTime + " " + c.location, String.valueOf(c.icon)};
        }
        if (kind.equals("weike") && weikes.containsKey(id)) {
            Weike w = weikes.get(id);
            return new String[] {w.title, w.showTime, String.valueOf(w.icon)};
        }
        return null;
    }

    private Concert concert(int id) {
        Concert c = concerts.get(id);
        if (c == null) {
            throw new Backend.ApiError(5, "音乐会不存在");
        }
        return c;
    }

    private Weike weike(int id) {
        Weike w = weikes.get(id);
        if (w == null) {
            throw new Backend.ApiError(5, "微课不存在");
        }
        return w;
    }

    private Post post(int id) {
        Post p = posts.get(id);
        if (p == null) {
            throw new Backend.ApiError(5, "内容不存在");
        }
        return p;
    }

    private List<Trade> paidOf(String kind, int itemId) {
        List<Trade> list = new ArrayList<Trade>();
        for (Trade t : trades.values()) {
            if (t.kind.equals(kind) && t.itemId == itemId && t.status.equals("PAID")) {
                list.add(t);
            }
        }
        return list;
    }

    private static <T> List<T> newestFirst(java.util.Collection<T> items) {
        List<T> list = new ArrayList<T>(items);
        Collections.reverse(list);
        return list;
    }

    private static JsonObject payOptions(String shareLink) {
        JsonArray list = new JsonArray();
        list.add(payOption("CASH_RMB", "余额支付", "使用账户余额支付"));
        list.add(payOption("alipay", "支付宝", "推荐有支付宝账号的用户使用"));
        list.add(payOption("wxpay", "微信支付", "推荐安装微信5.0及以上版本的用户使用"));
        JsonObject o = new JsonObject();
        o.add("payOptions", list);
        o.addProperty("payTips", "余额不足时请先充值");
        o.addProperty("shareLink", shareLink);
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

    // ---- concerts ----

    /** An organiser publishes a concert: title, location, show_time/begin_time/end_time, prices [{title, price, limit_max}]. */
    private JsonObject publishConcert(Backend.Req r) {
        int me = r.me();
        JsonArray prices = r.array("prices");
        if (r.str("title").trim().isEmpty() || prices == null || prices.size() == 0) {
            throw new Backend.ApiError(5, "请填写标题和票价");
        }
        Concert c = new Concert();
        c.id = nextId++;
        c.userId = me;
        c.title = r.str("title").trim();
        c.location = r.str("location");
        c.icon = r.num("icon");
        c.created = now();
        c.beginTime = r.has("begin_time") ? r.str("begin_time") : date(c.created);
        c.endTime = r.has("end_time") ? r.str("end_time") : date(c.created + 30 * 24 * 3600);
        c.showTime = r.has("show_time") ? r.str("show_time") : date(c.created + 31 * 24 * 3600);
        for (JsonElement e : prices) {
            JsonObject p = e.getAsJsonObject();
            Price price = new Price();
            price.id = nextPriceId++;
            price.title = text(p, "title");
            price.cents = cents(text(p, "price"));
            price.limit = p.has("limit_max") ? p.get("limit_max").getAsInt() : 0;
            c.prices.add(price);
        }
        concerts.put(c.id, c);
        JsonObject o = Backend.ok();
        o.add("concert", concertJson(c));
        return o;
    }

    private JsonObject concertJson(Concert c) {
        int cheapest = Integer.MAX_VALUE;
        for (Price p : c.prices) {
            cheapest = Math.min(cheapest, p.cents);
        }
        int sold = 0;
        for (Trade t : paidOf("concert", c.id)) {
            sold += t.quantity;
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(c.id));
        o.addProperty("user_id", String.valueOf(c.userId));
        o.addProperty("title", c.title);
        o.addProperty("icon", String.valueOf(c.icon));
        o.addProperty("location", c.location);
        o.addProperty("lon", "");
        o.addProperty("lat", "");
        o.addProperty("price", yuan(cheapest == Integer.MAX_VALUE ? 0 : cheapest));
        o.addProperty("begin_time", c.beginTime);
        o.addProperty("end_time", c.endTime);
        o.addProperty("show_time", c.showTime);
        o.addProperty("is_financing", "0");
        o.addProperty("status", "SUCCESSFUL");
        o.addProperty("support_num", String.valueOf(sold));
        o.addProperty("share_link", webLink("concert", c.id));
        return o;
    }

    private JsonArray pricesJson(Concert c) {
        JsonArray list = new JsonArray();
        for (Price p : c.prices) {
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(p.id));
            o.addProperty("concert_id", String.valueOf(c.id));
            o.addProperty("title", p.title);
            o.addProperty("detail", "");
            o.addProperty("price", yuan(p.cents));
            o.addProperty("refund", "0");
            o.addProperty("max_num", "0");
            o.addProperty("limit_max", String.valueOf(p.limit));
            o.addProperty("order_num", "0");
            list.add(o);
        }
        return list;
    }

    private JsonObject activities(Backend.Req r) {
        Albums.Page p = new Albums.Page(r);
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (Concert c : newestFirst(concerts.values())) {
            JsonObject a = new JsonObject();
            a.addProperty("id", String.valueOf(c.id));
            a.addProperty("type", "concert");
            a.addProperty("show_time", c.showTime);
            a.add("concert", concertJson(c));
            all.add(a);
        }
        for (Weike w : newestFirst(weikes.values())) {
            JsonObject a = new JsonObject();
            a.addProperty("id", String.valueOf(w.id));
            a.addProperty("type", "weike");
            a.addProperty("show_time", w.showTime);
            a.add("weike", weikeJson(w));
            all.add(a);
        }
        JsonArray list = new JsonArray();
        for (JsonObject a : p.slice(all)) {
            list.add(a);
        }
        JsonObject o = Backend.ok();
        o.addProperty("title", "活动");
        o.add("activities", list);
        o.addProperty("time", p.time);
        return o;
    }

    /** The concert page's data: the concert, its prices, the pay options, its comments and the page to show. */
    private JsonObject concertSimple(Backend.Req r) {
        Concert c = concert(r.num("id"));
        JsonObject o = Backend.ok();
        o.addProperty("title", c.title);
        o.add("concert", concertJson(c));
        o.add("prices", pricesJson(c));
        o.add("options", payOptions(webLink("concert", c.id)));
        o.add("comments", commentsJson(newestFirst(c.comments)));
        o.addProperty("link", webLink("concert", c.id));
        return o;
    }

    private JsonObject concert(Backend.Req r) {
        Concert c = concert(r.num("id"));
        JsonObject o = Backend.ok();
        o.add("concert", concertJson(c));
        o.add("prices", pricesJson(c));
        o.add("options", payOptions(webLink("concert", c.id)));
        return o;
    }

    /** Tickets [{priceId, quantity}] of one concert, as one order; each price within its limit. */
    private JsonObject orderConcert(Backend.Req r) {
        int me = r.self();
        Concert c = concert(r.num("concertId"));
        JsonArray tickets = r.array("tickets");
        int quantity = 0;
        int total = 0;
        if (tickets != null) {
            for (JsonElement e : tickets) {
                JsonObject t = e.getAsJsonObject();
                int priceId = t.get("priceId").getAsInt();
                int n = t.get("quantity").getAsInt();
                Price price = null;
                for (Price p : c.prices) {
                    if (p.id == priceId) {
                        price = p;
                    }
                }
                if (price == null || n <= 0 || (price.limit > 0 && n > price.limit)) {
                    throw new Backend.ApiError(5, "票价或数量不正确");
                }
                quantity += n;
                total += n * price.cents;
            }
        }
        if (quantity == 0) {
            throw new Backend.ApiError(5, "请选择门票");
        }
        Trade t = newTrade("concert", c.id, me, quantity, total);
        if (total == 0) {
            markPaid(t);
        }
        JsonObject o = Backend.ok();
        o.add("concertTrade", tradeJson(t));
        o.add("options", payOptions(webLink("concert", c.id)));
        return o;
    }

    private Trade newTrade(String kind, int itemId, int userId, int quantity, int cents) {
        Trade t = new Trade();
        t.id = nextTradeId++;
        t.kind = kind;
        t.itemId = itemId;
        t.userId = userId;
        t.quantity = quantity;
        t.cents = cents;
        t.created = now();
        t.tradeNo = String.format("%s%d%06d", kind.equals("concert") ? "C" : "W", t.created, t.id);
        trades.put(t.id, t);
        return t;
    }

    private void markPaid(Trade t) {
        t.status = "PAID";
        t.paid = now();
        t.code = String.format("%06d", (t.id * 7919 + t.created) % 1000000);
    }

    private int organiserOf(Trade t) {
        return t.kind.equals("concert") ? concert(t.itemId).userId : weike(t.itemId).userId;
    }

    /** Pays an order from the buyer's cash, which goes to the organiser; errorCode 5 when it is too little. */
    private JsonObject cashPay(Backend.Req r, String kind) {
        int me = r.me();
        Trade t = trades.get(r.num("id"));
        if (t == null || !t.kind.equals(kind) || t.userId != me) {
            throw new Backend.ApiError(5, "订单不存在");
        }
        if (!t.status.equals("ORDER")) {
            throw new Backend.ApiError(5, "订单已支付");
        }
        backend.money.spendCash(me, t.cents, "报名", kind);
        backend.money.cash(organiserOf(t), t.cents, "报名收入", kind);
        markPaid(t);
        JsonObject o = Backend.ok();
        o.add(kind + "Trade", tradeJson(t));
        JsonObject property = new JsonObject();
        property.addProperty("rmb", backend.accounts.existing(me).rmb);
        o.add("userProperty", property);
        return o;
    }

    private JsonObject tradeJson(Trade t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(t.id));
        o.addProperty("trade_id", t.tradeNo);
        o.addProperty(t.kind + "_id", String.valueOf(t.itemId));
        o.addProperty("user_id", String.valueOf(t.userId));
        o.addProperty("quantity", String.valueOf(t.quantity));
        o.addProperty("quantity_child", "0");
        o.addProperty("price", yuan(t.quantity == 0 ? 0 : t.cents / t.quantity));
        o.addProperty("total_fee", yuan(t.cents));
        o.addProperty("expire", "");
        o.addProperty("status", t.status);
        o.addProperty("create_time", String.valueOf(t.created));
        o.addProperty("checkin", t.checkedIn ? "1" : "0");
        if (t.code != null) {
            o.addProperty("code", t.code);
            if (t.kind.equals("concert")) {
                o.addProperty("qrcode_link", backend.baseUrl() + "/web/concert_trade/checkin?code=" + t.code);
            }
        }
        if (t.kind.equals("concert")) {
            o.add("concert", concertJson(concert(t.itemId)));
        } else {
            o.add("weike", weikeJson(weike(t.itemId)));
        }
        return o;
    }

    /** An order as its buyer (or the organiser) sees it. */
    private JsonObject trade(Backend.Req r, String kind) {
        int me = r.me();
        Trade t = trades.get(r.num("id"));
        if (t == null || !t.kind.equals(kind) || (t.userId != me && organiserOf(t) != me)) {
            throw new Backend.ApiError(5, "订单不存在");
        }
        JsonObject o = Backend.ok();
        o.add(kind + "Trade", tradeJson(t));
        JsonObject options = new JsonObject();
        options.addProperty("tradeTips", "凭二维码或识别码入场");
        o.add("options", options);
        return o;
    }

    private JsonObject myTrades(Backend.Req r, String kind) {
        int me = r.self();
        Albums.Page p = new Albums.Page(r);
        List<Trade> mine = new ArrayList<Trade>();
        for (Trade t : newestFirst(trades.values())) {
            if (t.kind.equals(kind) && t.userId == me) {
                mine.add(t);
            }
        }
        JsonArray list = new JsonArray();
        for (Trade t : p.slice(mine)) {
            list.add(tradeJson(t));
        }
        JsonObject o = Backend.ok();
        o.add(kind + "Trades", list);
        o.addProperty("time", p.time);
        return o;
    }

    private JsonObject myConcerts(Backend.Req r) {
        int me = r.self();
        Albums.Page p = new Albums.Page(r);
        List<Concert> mine = new ArrayList<Concert>();
        for (Concert c : newestFirst(concerts.values())) {
            if (c.userId == me) {
                mine.add(c);
            }
        }
        JsonArray list = new JsonArray();
        for (Concert c : p.slice(mine)) {
            list.add(concertJson(c));
        }
        JsonObject o = Backend.ok();
        o.add("concerts", list);
        o.addProperty("time", p.time);
        return o;
    }

    /** The paid orders of the organiser's concert or class, with who holds them and whether they checked in. */
    private JsonObject paidTrades(Backend.Req r, String kind) {
        int me = r.me();
        int id = r.num("id");
        int owner = kind.equals("concert") ? concert(id).userId : weike(id).userId;
        if (owner != me) {
            throw new Backend.ApiError(5, "没有权限");
        }
        Albums.Page p = new Albums.Page(r);
        JsonArray list = new JsonArray();
        for (Trade t : p.slice(paidOf(kind, id))) {
            JsonObject o = tradeJson(t);
            o.add("user", userJson(t.userId));
            list.add(o);
        }
        JsonObject o = Backend.ok();
        o.add("trades", list);
        o.addProperty("time", p.time);
        return o;
    }

    private JsonObject supportUsers(Backend.Req r, String kind) {
        int id = r.num("id");
        if (kind.equals("concert")) {
            concert(id);
        } else {
            weike(id);
        }
        Set<Integer> users = new LinkedHashSet<Integer>();
        for (Trade t : paidOf(kind, id)) {
            users.add(t.userId);
        }
        Albums.Page p = new Albums.Page(r);
        JsonArray list = new JsonArray();
        for (int u : p.slice(new ArrayList<Integer>(users))) {
            list.add(userJson(u));
        }
        JsonObject o = Backend.ok();
        o.add("users", list);
        o.addProperty("time", p.time);
        return o;
    }

    /** The ticket's QR link, opened by the concert's organiser: its holder is checked in (once). */
    private JsonObject checkin(Backend.Req r) {
        int me = r.me();
        String code = r.str("code");
        for (Trade t : trades.values()) {
            if (t.kind.equals("concert") && code.equals(t.code)) {
                if (concert(t.itemId).userId != me) {
                    throw new Backend.ApiError(5, "只有主办方可以签到");
                }
                if (t.checkedIn) {
                    throw new Backend.ApiError(5, "该门票已签到");
                }
                t.checkedIn = true;
                JsonObject o = Backend.ok();
                o.add("concertTrade", tradeJson(t));
                return o;
            }
        }
        throw new Backend.ApiError(5, "门票不存在");
    }

    // ---- classes (weike) ----

    /** An organiser publishes a class: title, price (yuan), show_time; its IM group is made with it. */
    private JsonObject publishWeike(Backend.Req r) {
        int me = r.me();
        if (r.str("title").trim().isEmpty()) {
            throw new Backend.ApiError(5, "请填写标题");
        }
        Weike w = new Weike();
        w.id = nextId++;
        w.userId = me;
        w.title = r.str("title").trim();
        w.icon = r.num("icon");
        w.cents = r.has("price") ? cents(r.str("price")) : 0;
        w.created = now();
        w.showTime = r.has("show_time") ? r.str("show_time") : date(w.created + 7 * 24 * 3600);
        w.groupId = backend.groups.create(me, w.title);
        weikes.put(w.id, w);
        JsonObject o = Backend.ok();
        o.add("weike", weikeJson(w));
        return o;
    }

    private JsonObject weikeJson(Weike w) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(w.id));
        o.addProperty("user_id", String.valueOf(w.userId));
        o.addProperty("title", w.title);
        o.addProperty("icon", String.valueOf(w.icon));
        o.addProperty("price", yuan(w.cents));
        o.addProperty("show_time", w.showTime);
        o.addProperty("support_num", String.valueOf(paidOf("weike", w.id).size()));
        o.addProperty("group_id", String.valueOf(w.groupId));
        return o;
    }

    private JsonObject exploreWeikes(Backend.Req r) {
        Albums.Page p = new Albums.Page(r);
        JsonArray list = new JsonArray();
        for (Weike w : p.slice(newestFirst(weikes.values()))) {
            list.add(weikeJson(w));
        }
        JsonObject o = Backend.ok();
        o.addProperty("title", "微课");
        o.add("weikes", list);
        o.addProperty("time", p.time);
        return o;
    }

    private JsonObject weike(Backend.Req r) {
        Weike w = weike(r.num("id"));
        JsonObject o = Backend.ok();
        o.add("weike", weikeJson(w));
        o.add("options", payOptions(webLink("weike", w.id)));
        return o;
    }

    private JsonObject orderWeike(Backend.Req r) {
        int me = r.self();
        Weike w = weike(r.num("weikeId"));
        for (Trade t : paidOf("weike", w.id)) {
            if (t.userId == me) {
                throw new Backend.ApiError(5, "你已报名该微课");
            }
        }
        Trade t = newTrade("weike", w.id, me, 1, w.cents);
        if (w.cents == 0) {
            markPaid(t);
        }
        JsonObject o = Backend.ok();
        o.add("weikeTrade", tradeJson(t));
        o.add("options", payOptions(webLink("weike", w.id)));
        return o;
    }

    /** A paid place lets its holder into the class's IM group (id: the class); the group as the chat reads it. */
    private JsonObject checkGroup(Backend.Req r) {
        int me = r.me();
        Weike w = weike(r.num("id"));
        boolean paid = w.userId == me;
        for (Trade t : paidOf("weike", w.id)) {
            paid |= t.userId == me;
        }
        JsonObject o = Backend.ok();
        if (paid) {
            o.add("group", backend.groups.join(w.groupId, me));
        }
        return o;
    }

    private JsonObject myWeikes(Backend.Req r) {
        int me = r.self();
        Albums.Page p = new Albums.Page(r);
        List<Weike> mine = new ArrayList<Weike>();
        for (Weike w : newestFirst(weikes.values())) {
            if (w.userId == me) {
                mine.add(w);
            }
        }
        JsonArray list = new JsonArray();
        for (Weike w : p.slice(mine)) {
            list.add(weikeJson(w));
        }
        JsonObject o = Backend.ok();
        o.add("weikes", list);
        o.addProperty("time", p.time);
        return o;
    }

    // ---- comments ----

    private JsonObject commentJson(Comment c, List<Comment> all) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(c.id));
        o.addProperty("user_id", String.valueOf(c.userId));
        o.addProperty("content", c.content);
        o.addProperty("create_time", String.valueOf(c.created));
        o.add("user", userJson(c.userId));
        if (c.parentId > 0) {
            o.addProperty("parent_id", String.valueOf(c.parentId));
            for (Comment p : all) {
                if (p.id == c.parentId) {
                    JsonObject parent = new JsonObject();
                    parent.addProperty("id", String.valueOf(p.id));
                    parent.addProperty("user_id", String.valueOf(p.userId));
                    parent.addProperty("content", p.content);
                    parent.add("user", userJson(p.userId));
                    o.add("parent", parent);
                }
            }
        }
        return o;
    }

    private JsonArray commentsJson(List<Comment> list) {
        JsonArray arr = new JsonArray();
        for (Comment c : list) {
            arr.add(commentJson(c, list));
        }
        return arr;
    }

    private JsonObject comments(Backend.Req r, List<Comment> all) {
        Albums.Page p = new Albums.Page(r);
        List<Comment> newest = newestFirst(all);
        JsonArray arr = new JsonArray();
        for (Comment c : p.slice(newest)) {
            arr.add(commentJson(c, all));
        }
        JsonObject o = Backend.ok();
        o.add("comments", arr);
        o.addProperty("time", p.time);
        return o;
    }

    /** A comment (1 to 200 characters), optionally a reply to another of the same item. */
    private JsonObject comment(Backend.Req r, List<Comment> all) {
        int me = r.self();
        String content = r.str("content");
        if (content.trim().isEmpty() || content.length() > 200) {
            throw new Backend.ApiError(5, "评论内容不能为空");
        }
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.userId = me;
        c.parentId = r.num("parentId");
        c.content = content;
        c.created = now();
        all.add(c);
        JsonObject o = Backend.ok();
        o.add("comment", commentJson(c, all));
        return o;
    }

    // ---- the classroom's posts ----

    private JsonObject postJson(Post p, int viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(p.id));
        o.addProperty("user_id", String.valueOf(p.userId));
        o.addProperty("title", p.title);
        o.addProperty("description", p.description);
        o.addProperty("cover", String.valueOf(p.cover));
        o.addProperty("like_num", String.valueOf(p.likers.size()));
        o.addProperty("comment_num", String.valueOf(p.comments.size()));
        o.addProperty("liked", p.likers.contains(viewer) ? "1" : "0");
        o.addProperty("create_time", String.valueOf(p.created));
        o.addProperty("visitor", String.valueOf(viewer));
        o.add("user", userJson(p.userId));
        return o;
    }

    private int viewer(Backend.Req r) {
        return r.userId > 0 ? r.userId : Math.max(0, r.num("visitor"));
    }

    private JsonObject classroom(Backend.Req r) {
        Albums.Page p = new Albums.Page(r);
        JsonArray list = new JsonArray();
        for (Post post : p.slice(newestFirst(posts.values()))) {
            list.add(postJson(post, viewer(r)));
        }
        JsonObject o = Backend.ok();
        o.addProperty("title", "音乐课堂");
        o.add("posts", list);
        o.addProperty("time", p.time);
        return o;
    }

    private JsonObject post(Backend.Req r) {
        JsonObject o = Backend.ok();
        o.add("post", postJson(post(r.num("id")), viewer(r)));
        return o;
    }

    private JsonObject like(Backend.Req r) {
        int me = r.self();
        Post p = post(r.num("postId"));
        if (!p.likers.add(me)) {
            throw new Backend.ApiError(5, "你已经赞过了");
        }
        JsonObject o = Backend.ok();
        o.add("post", postJson(p, me));
        return o;
    }

    private JsonObject likeUsers(Backend.Req r) {
        Post post = post(r.num("id"));
        Albums.Page p = new Albums.Page(r);
        JsonArray list = new JsonArray();
        for (int u : p.slice(newestFirst(post.likers))) {
            list.add(userJson(u));
        }
        JsonObject o = Backend.ok();
        o.add("likeUsers", list);
        o.addProperty("time", p.time);
        return o;
    }

    /** A post in the classroom, as the platform's staff publish it; its id. */
    int addPost(int userId, String title, String description, int cover) {
        backend.accounts.existing(userId);
        Post p = new Post();
        p.id = nextId++;
        p.userId = userId;
        p.title = title;
        p.description = description;
        p.cover = cover;
        p.created = now();
        posts.put(p.id, p);
        return p.id;
    }

    // ---- the discover page ----

    private static JsonObject data(String title, String detail, String link) {
        JsonObject d = new JsonObject();
        d.addProperty("icon", "");
        d.addProperty("title", title);
        d.addProperty("detail", detail);
        d.addProperty("img", "");
        d.addProperty("link", link);
        d.addProperty("indicator", true);
        d.addProperty("td_lr", false);
        return d;
    }

    private JsonObject section(String title, String moreLink) {
        JsonObject s = new JsonObject();
        s.addProperty("style", "standard");
        JsonObject h = new JsonObject();
        h.addProperty("title", title);
        h.addProperty("icon", "");
        h.addProperty("detail", "");
        JsonObject more = new JsonObject();
        more.addProperty("title", "更多");
        more.addProperty("link", moreLink);
        more.addProperty("indicator", true);
        h.add("more", more);
        s.add("header", h);
        s.addProperty("margin_top", true);
        JsonObject options = new JsonObject();
        options.addProperty("col", 1);
        options.addProperty("ratio", "");
        options.addProperty("td_lr", false);
        options.addProperty("icon_circle", false);
        s.add("options", options);
        s.add("datas", new JsonArray());
        return s;
    }

    /** The discover page's sections: the newest concerts, classes and posts (made before time), each with a link to its list. */
    List<JsonObject> sections(long time) {
        JsonObject c = section("音乐会", backend.baseUrl() + "/web/activities");
        for (Concert concert : newestFirst(concerts.values())) {
            if (concert.created <= time && c.getAsJsonArray("datas").size() < 3) {
                c.getAsJsonArray("datas").add(data(concert.title, concert.location, webLink("concert", concert.id)));
            }
        }
        JsonObject w = section("微课", backend.baseUrl() + "/web/weikes");
        for (Weike weike : newestFirst(weikes.values())) {
            if (weike.created <= time && w.getAsJsonArray("datas").size() < 3) {
                w.getAsJsonArray("datas").add(data(weike.title, "开课时间 " + weike.showTime, webLink("weike", weike.id)));
            }
        }
        JsonObject p = section("音乐课堂", backend.baseUrl() + "/web/classroom");
        for (Post post : newestFirst(posts.values())) {
            if (post.created <= time && p.getAsJsonArray("datas").size() < 3) {
                p.getAsJsonArray("datas").add(data(post.title, post.description, webLink("post", post.id)));
            }
        }
        List<JsonObject> list = new ArrayList<JsonObject>();
        list.add(c);
        list.add(w);
        list.add(p);
        return list;
    }
}
