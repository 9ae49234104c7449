/* Stand-in for the app's backend server (the real one cannot be had): money. Keeps each user's cash
   (the property's rmb) and coin statements: every movement made through here (top-ups, purchases,
   withdrawals) is a row of /cash/trades or /coin/trades. Sells balance top-ups (/item/rmb) and coin
   packages (/item/coin) from fixed price lists; their orders (/alipay|wxpay/itemtrade2) wait for a
   payment that only a test acting as the payment channel confirms. Takes withdrawal applications to an
   Alipay account (/cash/info, /cash/apply, /cash/records): the amount leaves the balance and the
   application stays APPLY until the staff handle it; the withdrawal page (/web/transfer/intro) links to
   the app's form. Binds a WeChat account (/binding/weixin), reported as the user's wx_unionid. All in
   memory. */
package zither.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

class Money {

    /** One thing sold for money through /itemtrade2: a balance top-up (cents of cash) or a coin package. */
    static class Package {
        final int id;
        final String title;
        final int priceCents;
        final int cashCents;
        final int coins;

        Package(int id, String title, int priceCents, int cashCents, int coins) {
            this.id = id;
            this.title = title;
            this.priceCents = priceCents;
            this.cashCents = cashCents;
            this.coins = coins;
        }
    }

    /** An order for a package: ORDER until paid (PAID) or given up (CANCELLED). */
    static class TopUp {
        String tradeId;
        int userId;
        int packageId;
        int quantity;
        int priceCents;
        String channel;
        String status = "ORDER";
        long created;
        long paid;
    }

    /** One row of a user's cash or coin statement; amount in cents (cash) or coins, signed. */
    static class Row {
        int id;
        int userId;
        String title;
        String detail;
        long amount;
        long created;
    }

    /** A withdrawal application: APPLY until the staff pay it (ACCEPTED) or turn it down (REJECTED). */
    static class Withdrawal {
        int id;
        int userId;
        String alipayName;
        String alipayAccount;
        int cents;
        String status = "APPLY";
        String remark = "";
        long created;
    }

    /** The balance top-up priced per yuan: the amount a user types is its quantity. */
    static final int RMB_UNIT = 200;

    private final Backend backend;
    private final LinkedHashMap<Integer, Package> rmbs = new LinkedHashMap<Integer, Package>();
    private final LinkedHashMap<Integer, Package> coins = new LinkedHashMap<Integer, Package>();
    private final LinkedHashMap<String, TopUp> topUps = new LinkedHashMap<String, TopUp>();
    private final List<Row> cashRows = new ArrayList<Row>();
    private final List<Row> coinRows = new ArrayList<Row>();
    private final List<Withdrawal> withdrawals = new ArrayList<Withdrawal>();
    private int nextId = 1;

    Money(Backend backend) {
        this.backend = backend;
        // the server's price lists (ids apart from the VIP plans and the store's items)
        rmbs.put(RMB_UNIT, new Package(RMB_UNIT, "余额充值", 100, 100, 0));
        addRmb(201, "充值10元", 1000);
        addRmb(202, "充值50元", 5000);
        addRmb(203, "充值100元", 10000);
        addCoins(301, "60约豆", 600, 60);
        addCoins(302, "300约豆", 3000, 300);
        addCoins(303, "980约豆", 9800, 980);
    }

    private void addRmb(int id, String title, int cents) {
        rmbs.put(id, new Package(id, title, cents, cents, 0));
    }

    private void addCoins(int id, String title, int priceCents, int coin) {
        coins.put(id, new Package(id, title, priceCents, 0, coin));
    }

    JsonObject handle(String key, Backend.Req r) {
        switch (key) {
            case "GET /api/item/rmb": return rmbList();
            case "GET /api/item/coin": return coinList();
            case "POST /api/alipay/itemtrade2": return topUpOrder(r, "alipay");
            case "POST /api/wxpay/itemtrade2": return topUpOrder(r, "wxpay");
            case "POST /api/pay/cancel": return cancelTopUp(r);
            case "GET /api/cash/trades": return statement(r, cashRows, "cashTrades");
            case "GET /api/coin/trades": return statement(r, coinRows, "coinTrades");
            case "GET /api/cash/info": return cashInfo(r);
            case "POST /api/cash/apply": return apply(r);
            case "GET /api/cash/records": return records(r);
            case "POST /account/binding/weixin": return bindWeixin(r);
            default: return null;
        }
    }

    // ---- balances: every movement writes a statement row ----

    static long cents(Accounts.User u) {
        return Math.round(u.rmb * 100.0);
    }

    /** Moves a user's cash by cents (negative: spent) and writes the row of their cash statement. */
    void cash(int userId, long cents, String title, String detail) {
        Accounts.User u = backend.accounts.existing(userId);
        u.rmb = (float) ((cents(u) + cents) / 100.0);
        cashRows.add(row(userId, title, detail, cents));
    }

    /** Spends a user's cash; refused (errorCode 5) when the balance is short. */
    void spendCash(int userId, long cents, String title, String detail) {
        long have = cents(backend.accounts.existing(userId));
        if (have < cents) {
            throw new Backend.ApiError(5, String.format("余额不足，当前余额%.2f元，请先充值", have / 100.0));
        }
        cash(userId, -cents, title, detail);
    }

    /** Moves a user's coins (negative: spent) and writes the row of their coin statement. */
    void coin(int userId, int coin, String title, String detail) {
        backend.accounts.existing(userId).coin += coin;
        coinRows.add(row(userId, title, detail, coin));
    }

    /** Spends a user's coins; refused (errorCode 5) when they are short. */
    void spendCoin(int userId, int coin, String title, String detail) {
        int have = backend.accounts.existing(userId).coin;
        if (have < coin) {
            throw new Backend.ApiError(5, String.format("约豆不足，当前约豆%d，请先充值", have));
        }
        coin(userId, -coin, title, detail);
    }

    private Row row(int userId, String title, String detail, long amount) {
        Row row = new Row();
        row.id = nextId++;
        row.userId = userId;
        row.title = title;
        row.detail = detail == null ? "" : detail;
        row.amount = amount;
        row.created = Albums.now();
        return row;
    }

    /** /cash/trades and /coin/trades: the user's own statement, newest first, paged (page, size, time). */
    private JsonObject statement(Backend.Req r, List<Row> rows, String name) {
        int me = r.self();
        long time = r.num("time") > 0 ? r.num("time") : Albums.now();
        List<Row> mine = new ArrayList<Row>();
        for (int i = rows.size() - 1; i >= 0; i--) {
            Row row = rows.get(i);
            if (row.userId == me && row.created <= time) {
                mine.add(row);
            }
        }
        JsonArray list = new JsonArray();
        for (Row row : page(r, mine)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(row.id));
            o.addProperty("user_id", String.valueOf(row.userId));
            o.addProperty("title", row.title);
            o.addProperty("detail", row.detail);
            if (rows == cashRows) {
                o.addProperty("rmb", String.format("%.2f", row.amount / 100.0));
            } else {
                o.addProperty("coin", (row.amount > 0 ? "+" : "") + row.amount);
            }
            o.addProperty("create_time", date(row.created));
            list.add(o);
        }
        JsonObject o = Backend.ok();
        o.add(name, list);
        o.addProperty("time", time);
        return o;
    }

    static <T> List<T> page(Backend.Req r, List<T> all) {
        int page = Math.max(1, r.num("page"));
        int size = r.num("size") > 0 ? r.num("size") : 20;
        int from = Math.min(all.size(), (page - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
    }

    // ---- top-ups: balance and coin packages bought with Alipay or WeChat pay ----

    private static JsonObject packageJson(Package p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(p.id));
        o.addProperty("title", p.title);
        o.addProperty("icon", "0");
        o.addProperty("details", "");
        o.addProperty("rmb", String.format("%.2f", p.priceCents / 100.0));
        return o;
    }

    private JsonObject rmbList() {
        JsonArray list = new JsonArray();
        for (Package p : rmbs.values()) {
            if (p.id != RMB_UNIT) {
                list.add(packageJson(p));
            }
        }
        JsonObject o = Backend.ok();
        o.add("rmbs", list);
        o.add("rmbUnit", packageJson(rmbs.get(RMB_UNIT)));
        return o;
    }

    private JsonObject coinList() {
        JsonArray list = new JsonArray();
        for (Package p : coins.values()) {
            list.add(packageJson(p));
        }
        JsonObject o = Backend.ok();
        o.add("coins", list);
        return o;
    }

    /** The order PFPayer asks for before paying; answers null for an item that is no package. */
    private JsonObject topUpOrder(Backend.Req r, String channel) {
        Package p = rmbs.containsKey(r.num("itemId")) ? rmbs.get(r.num("itemId")) : coins.get(r.num("itemId"));
        if (p == null) {
            return null;
        }
        int me = r.self();
        int quantity = r.has("quantity") ? r.num("quantity") : 1;
        if (quantity <= 0) {
            throw new Backend.ApiError(5, "购买数量不正确");
        }
        TopUp t = new TopUp();
        t.tradeId = String.format("R%d%04d", Albums.now(), nextId++);
        t.userId = me;
        t.packageId = p.id;
        t.quantity = quantity;
        t.priceCents = p.priceCents * quantity;
        t.channel = channel;
        t.created = Albums.now();
        topUps.put(t.tradeId, t);
        JsonObject o = Backend.ok();
        o.addProperty("tradeId", t.tradeId);
        o.addProperty("payChannel", channel);
        o.addProperty("rmb", String.format("%.2f", t.priceCents / 100.0));
        o.addProperty("subject", p.title);
        return o;
    }

    /** A payment given up: the top-up stays unpaid for good; other orders are someone else's. */
    private JsonObject cancelTopUp(Backend.Req r) {
        TopUp t = topUps.get(r.str("tradeId").trim());
        if (t == null) {
            return null;
        }
        if (t.userId != r.self()) {
            throw new Backend.ApiError(5, "订单不存在");
        }
        if ("ORDER".equals(t.status)) {
            t.status = "CANCELLED";
        }
        JsonObject o = Backend.ok();
        o.add("trade", topUpJson(t));
        return o;
    }

    /** For a test acting as the payment channel: marks an open top-up paid and credits the user. */
    boolean payTopUp(String tradeId) {
        TopUp t = topUps.get(tradeId);
        if (t == null || !"ORDER".equals(t.status)) {
            return false;
        }
        t.status = "PAID";
        t.paid = Albums.now();
        Package p = rmbs.containsKey(t.packageId) ? rmbs.get(t.packageId) : coins.get(t.packageId);
        String via = t.channel.equals("wxpay") ? "微信支付" : "支付宝";
        if (p.coins > 0) {
            coin(t.userId, p.coins * t.quantity, "充值约豆", via);
        } else {
            cash(t.userId, (long) p.cashCents * t.quantity, "余额充值", via);
        }
        return true;
    }

    JsonArray topUpsOf(int userId) {
        JsonArray arr = new JsonArray();
        for (TopUp t : topUps.values()) {
            if (t.userId == userId) {
                arr.add(topUpJson(t));
            }
        }
        return arr;
    }

    private static JsonObject topUpJson(TopUp t) {
        JsonObject o = new JsonObject();
        o.addProperty("tradeId", t.tradeId);
        o.addProperty("userId", t.userId);
        o.addProperty("itemId", t.packageId);
        o.addProperty("quantity", t.quantity);
        o.addProperty("rmb", String.format("%.2f", t.priceCents / 100.0));
        o.addProperty("payChannel", t.channel);
        o.addProperty("status", t.status);
        o.addProperty("create_time", t.created);
        o.addProperty("pay_time", t.paid);
        return o;
    }

    // ---- withdrawals to an Alipay account ----

    private JsonObject cashInfo(Backend.Req r) {
        int me = r.self();
        String tips = "<p>提现金额为整数元，申请后从余额中扣除，3个工作日内转入您填写的支付宝账户。</p>"
                + "<p>当前余额" + String.format("%.2f", cents(backend.accounts.existing(me)) / 100.0) + "元。</p>";
        JsonObject o = Backend.ok();
        o.addProperty("tips", tips.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        return o;
    }

    private JsonObject apply(Backend.Req r) {
        int me = r.self();
        String name = r.str("alipayName").trim();
        String account = r.str("alipayAccount").trim();
        if (name.isEmpty() || account.isEmpty()) {
            throw new Backend.ApiError(5, "请填写支付宝用户名和账号");
        }
        int yuan = r.num("rmb");
        if (yuan <= 0) {
            throw new Backend.ApiError(5, "金额不正确");
        }
        spendCash(me, yuan * 100L, "提现", "支付宝 " + account + " 申请中");
        Withdrawal w = new Withdrawal();
        w.id = nextId++;
        w.userId = me;
        w.alipayName = name;
        w.alipayAccount = account;
        w.cents = yuan * 100;
        w.created = Albums.now();
        withdrawals.add(w);
        JsonObject o = Backend.ok();
        o.add("cashRecord", withdrawalJson(w));
        return o;
    }

    /** The user's withdrawal applications, newest first, paged (page, size, time). */
    private JsonObject records(Backend.Req r) {
        int me = r.self();
        long time = r.num("time") > 0 ? r.num("time") : Albums.now();
        List<Withdrawal> mine = new ArrayList<Withdrawal>();
        for (int i = withdrawals.size() - 1; i >= 0; i--) {
            Withdrawal w = withdrawals.get(i);
            if (w.userId == me && w.created <= time) {
                mine.add(w);
            }
        }
        JsonArray list = new JsonArray();
        for (Withdrawal w : page(r, mine)) {
            list.add(withdrawalJson(w));
        }
        JsonObject o = Backend.ok();
        o.add("cashRecords", list);
        o.addProperty("time", time);
        return o;
    }

    JsonArray withdrawalsOf(int userId) {
        JsonArray arr = new JsonArray();
        for (Withdrawal w : withdrawals) {
            if (w.userId == userId) {
                arr.add(withdrawalJson(w));
            }
        }
        return arr;
    }

    private static JsonObject withdrawalJson(Withdrawal w) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(w.id));
        o.addProperty("user_id", String.valueOf(w.userId));
        o.addProperty("alipay_name", w.alipayName);
        o.addProperty("alipay_account", w.alipayAccount);
        o.addProperty("rmb", String.format("%.2f", w.cents / 100.0));
        o.addProperty("status", w.status);
        o.addProperty("remark", w.remark);
        o.addProperty("create_time", date(w.created));
        return o;
    }

    /** GET /web/transfer/intro, the page the balance screen's 提现 opens: how it works, and the link to the app's form. */
    void serveTransferIntro(HttpExchange ex) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>提现</title></head><body>"
                + "<p>余额可提现到支付宝账户：提现金额为整数元，申请后从余额中扣除，3个工作日内到账。</p>"
                + "<p><a id=\"apply\" href=\"" + backend.baseUrl() + "/web/transfer/apply\">申请提现</a></p></body></html>";
        Backend.send(ex, 200, "text/html; charset=utf-8", page.getBytes(Backend.UTF8));
    }

    // ---- WeChat binding: the code WeChat gave the app names the user's WeChat account ----

    private JsonObject bindWeixin(Backend.Req r) {
        int me = r.self();
        String unionid = Accounts.weixinAccount(r);
        backend.accounts.existing(me).wxUnionid = unionid;
        JsonObject o = Backend.ok();
        o.addProperty("wx_unionid", unionid);
        return o;
    }
}
