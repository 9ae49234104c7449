/* Stand-in for the app's backend server (the real one cannot be had): the store. Keeps the items and
   categories the staff put on sale (virtual ones, delivered at once, and "reality" ones sent by post),
   lists them (/item/hot, the virtual ones, with the categories as the store's header cells,
   /item/category, /item/reality, /item), takes orders (/item_trade/order) and has them paid with the
   buyer's coins or cash through Money (refused when short), or wait for an Alipay/WeChat payment that
   never comes here; lists a user's orders (/item_trade/records) and confirms a posted one received.
   All in memory. */
package zither.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

class Items {

    static class Category {
        int id;
        String title;
    }

    static class Item {
        int id;
        int categoryId;
        String title;
        String type;
        String details = "";
        int stock;
        int sold;
        int priceCents;
        int coin;
        long created;
    }

    /** An order of an item: ORDER until paid (virtual: FINISHED; reality: PAID, SENT, FINISHED). */
    static class Trade {
        int id;
        String tradeNo;
        int itemId;
        int userId;
        int quantity;
        int totalCents;
        int totalCoin;
        String status = "ORDER";
        String channel = "";
        String expressCompany = "";
        String expressNumber = "";
        long expire;
        long received;
        long created;
    }

    /** How long an unpaid order may still be paid, in seconds. */
    private static final long ORDER_LIFETIME = 30 * 60;

    private final Backend backend;
    private final LinkedHashMap<Integer, Category> categories = new LinkedHashMap<Integer, Category>();
    private final LinkedHashMap<Integer, Item> items = new LinkedHashMap<Integer, Item>();
    private final LinkedHashMap<Integer, Trade> trades = new LinkedHashMap<Integer, Trade>();
    private int nextId = 1;

    Items(Backend backend) {
        this.backend = backend;
    }

    JsonObject handle(String key, Backend.Req r) {
        switch (key) {
            case "GET /api/item/hot": return hot(r);
            case "GET /api/item/category": return r.has("id") ? list(r, "category") : categoryList();
            case "GET /api/item/reality": return list(r, "reality");
            case "GET /api/item": return detail(r);
            case "POST /api/item_trade/order": return order(r);
            case "GET /api/item_trade": return trade(r);
            case "GET /api/item_trade/records": return records(r);
            case "POST /api/item_trade/coinpay": return pay(r, true);
            case "POST /api/item_trade/cashpay": return pay(r, false);
            case "POST /api/alipay/itemtradepay": return channelPay(r, "alipay");
            case "POST /api/wxpay/itemtradepay": return channelPay(r, "wxpay");
            case "POST /api/pay/cancel": return payCancel(r);
            case "POST /api/item_trade/received": return received(r);
            default: return null;
        }
    }

    // ---- for the test accessors (the staff's work) ----

    int addCategory(String title) {
        Category c = new Category();
        c.id = nextId++;
        c.title = title;
        categories.put(c.id, c);
        return c.id;
    }

    int addItem(int categoryId, String title, boolean reality, double yuan, int coin, int stock) {
        if (categoryId != 0 && !categories.containsKey(categoryId)) {
            throw new IllegalArgumentException("no category " + categoryId);
        }
        Item it = new Item();
        it.id = nextId++;
        it.categoryId = categoryId;
        it.title = title;
        it.type = reality ? "reality" : "virtual";
        it.priceCents = (int) Math.round(yuan * 100);
        it.coin = coin;
        it.stock = stock;
        it.created = Albums.now();
        items.put(it.id, it);
        return it.id;
    }

    /** Posts a paid order of a reality item: it is SENT with the carrier's number. */
    boolean ship(int tradeId, String company, String number) {
        Trade t = trades.get(tradeId);
        if (t == null || !t.status.equals("PAID")) {
            return false;
        }
        t.status = "SENT";
        t.expressCompany = company;
        t.expressNumber = number;
        return true;
    }

    JsonArray tradesOf(int userId) {
        JsonArray arr = new JsonArray();
        for (Trade t : trades.values()) {
            if (t.userId == userId) {
                arr.add(tradeJson(t));
            }
        }
        return arr;
    }

    // ---- the items on sale ----

    private Item item(int id) {
        Item it = items.get(id);
        if (it == null) {
            throw new Backend.ApiError(5, "商品不存在");
        }
        return it;
    }

    private static String yuan(int cents) {
        return String.format("%.2f", cents / 100.0);
    }

    private static JsonObject itemJson(Item it) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(it.id));
        o.addProperty("category_id", String.valueOf(it.categoryId));
        o.addProperty("title", it.title);
        o.addProperty("icon", "0");
        o.addProperty("imgs", "");
        o.addProperty("type", it.type);
        o.addProperty("details", it.details);
        o.addProperty("quantity", String.valueOf(it.stock));
        o.addProperty("rmb", yuan(it.priceCents));
        o.addProperty("rmb_vip", yuan(it.priceCents));
        o.addProperty("coin", String.valueOf(it.coin));
        o.addProperty("coin_vip", String.valueOf(it.coin));
        o.addProperty("coin_redeem", "0");
        o.addProperty("point", "0");
        o.addProperty("point_vip", "0");
        o.addProperty("point_redeem", "0");
        return o;
    }

    /** Items up to the snapshot time, best sellers first; which: "virtual", "reality", or "category" (id). */
    private List<Item> chosen(Backend.Req r, String which, long time) {
        List<Item> list = new ArrayList<Item>();
        for (Item it : items.values()) {
            boolean wanted = (which.equals("virtual") && it.type.equals("virtual"))
                    || (which.equals("reality") && it.type.equals("reality"))
                    || (which.equals("category") && it.categoryId == r.num("id"));
            if (wanted && it.created <= time) {
                list.add(it);
            }
        }
        java.util.Collections.sort(list, new java.util.Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                return a.sold != b.sold ? Integer.compare(b.sold, a.sold) : Integer.compare(a.id, b.id);
            }
        });
        return list;
    }

    private JsonObject list(Backend.Req r, String which) {
        long time = r.num("time") > 0 ? r.num("time") : Albums.now();
        JsonArray arr = new JsonArray();
        for (Item it : Money.page(r, chosen(r, which, time))) {
            arr.add(itemJson(it));
        }
        JsonObject o = Backend.ok();
        o.add("items", arr);
        o.addProperty("time", time);
        return o;
    }

    /** The store's first page: the items, and the categories as one row of header cells linking to their pages. */
    private JsonObject hot(Backend.Req r) {
        JsonObject o = list(r, "virtual");
        JsonArray cells = new JsonArray();
        for (Category c : categories.values()) {
            JsonObject cell = new JsonObject();
            cell.addProperty("id", c.id);
            cell.addProperty("title", c.title);
            cell.addProperty("icon_profile", "0");
            cell.addProperty("icon", 0);
            cell.addProperty("cover", 0);
            cell.addProperty("link", backend.baseUrl() + "/web/item/category?id=" + c.id);
            cells.add(cell);
        }
        JsonArray commends = new JsonArray();
        if (cells.size() > 0) {
            JsonObject row = new JsonObject();
            row.addProperty("row", 1);
            row.addProperty("col", 4);
            row.addProperty("style", "icon");
            row.add("datas", cells);
            commends.add(row);
        }
        o.add("commends", commends);
        return o;
    }

    private JsonObject categoryList() {
        JsonArray arr = new JsonArray();
        for (Category c : categories.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("title", c.title);
            o.addProperty("icon", "0");
            arr.add(o);
        }
        JsonObject o = Backend.ok();
        o.add("categories", arr);
        return o;
    }

    private JsonObject detail(Backend.Req r) {
        JsonObject o = Backend.ok();
        o.add("item", itemJson(item(r.num("id"))));
        return o;
    }

    // ---- orders ----

    private Trade own(Backend.Req r) {
        Trade t = trades.get(r.num("id"));
        if (t == null || t.userId != r.me()) {
            throw new Backend.ApiError(5, "订单不存在");
        }
        return t;
    }

    private JsonObject tradeJson(Trade t) {
        Item it = items.get(t.itemId);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(t.id));
        o.addProperty("trade_id", t.tradeNo);
        o.addProperty("item_id", String.valueOf(t.itemId));
        o.addProperty("user_id", String.valueOf(t.userId));
        o.addProperty("status", t.status);
        o.addProperty("quantity", String.valueOf(t.quantity));
        o.addProperty("total_fee", yuan(t.totalCents));
        o.addProperty("total_coin", String.valueOf(t.totalCoin));
        o.addProperty("expire", String.valueOf(t.expire));
        o.addProperty("express_company", t.expressCompany);
        o.addProperty("express_number", t.expressNumber);
        o.addProperty("received_date", t.received > 0 ? Money.date(t.received) : "");
        o.addProperty("create_time", Money.date(t.created));
        JsonObject item = new JsonObject();
        item.addProperty("title", it.title);
        item.addProperty("icon", "0");
        o.add("item", item);
        return o;
    }

    private JsonObject options(Trade t) {
        JsonArray pay = new JsonArray();
        Accounts.User u = backend.accounts.existing(t.userId);
        if (t.totalCoin > 0) {
            pay.add(payOption("COIN", "约豆支付", String.format("需要%d约豆，当前约豆%d", t.totalCoin, u.coin)));
        }
        pay.add(payOption("CASH_RMB", "余额支付", String.format("当前余额%.2f元", Money.cents(u) / 100.0)));
        pay.add(payOption("alipay", "支付宝", "推荐有支付宝账号的用户使用"));
        pay.add(payOption("wxpay", "微信支付", "推荐安装微信5.0及以上版本的用户使用"));
        JsonObject o = new JsonObject();
        o.add("payOptions", pay);
        o.addProperty("payTips", "请在30分钟内完成支付，超时订单将关闭");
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

    private JsonObject order(Backend.Req r) {
        int me = r.self();
        Item it = item(r.num("itemId"));
        int quantity = r.has("quantity") ? r.num("quantity") : 1;
        if (quantity <= 0) {
            throw new Backend.ApiError(5, "购买数量不正确");
        }
        if (quantity > it.stock) {
            throw new Backend.ApiError(5, "库存不足");
        }
        Trade t = new Trade();
        t.id = nextId++;
        t.created = Albums.now();
        t.tradeNo = String.format("I%d%06d", t.created, t.id);
        t.itemId = it.id;
        t.userId = me;
        t.quantity = quantity;
        t.totalCents = it.priceCents * quantity;
        t.totalCoin = it.coin * quantity;
        t.expire = t.created + ORDER_LIFETIME;
        trades.put(t.id, t);
        JsonObject o = Backend.ok();
        o.add("itemTrade", tradeJson(t));
        o.add("options", options(t));
        return o;
    }

    private JsonObject trade(Backend.Req r) {
        Trade t = own(r);
        JsonObject o = Backend.ok();
        o.add("itemTrade", tradeJson(t));
        o.add("options", options(t));
        return o;
    }

    /** The user's orders, newest first, all or of one status, paged (page, size, time). */
    private JsonObject records(Backend.Req r) {
        int me = r.self();
        long time = r.num("time") > 0 ? r.num("time") : Albums.now();
        String status = r.str("status").trim();
        List<Trade> mine = new ArrayList<Trade>();
        List<Trade> all = new ArrayList<Trade>(trades.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Trade t = all.get(i);
            if (t.userId == me && t.created <= time && (status.isEmpty() || t.status.equals(status))) {
                mine.add(t);
            }
        }
        JsonArray arr = new JsonArray();
        for (Trade t : Money.page(r, mine)) {
            arr.add(tradeJson(t));
        }
        JsonObject o = Backend.ok();
        o.add("itemTrades", arr);
        o.addProperty("time", time);
        return o;
    }

    /** Pays an order with the buyer's coins or cash; refused when they are short or it cannot be paid. */
    private JsonObject pay(Backend.Req r, boolean withCoin) {
        Trade t = own(r);
        if (!t.status.equals("ORDER")) {
            throw new Backend.ApiError(5, "订单已支付");
        }
        if (t.expire < Albums.now()) {
            throw new Backend.ApiError(5, "订单已过期");
        }
        Item it = item(t.itemId);
        if (t.quantity > it.stock) {
            throw new Backend.ApiError(5, "库存不足");
        }
        if (withCoin) {
            if (t.totalCoin <= 0) {
                throw new Backend.ApiError(5, "该商品不支持约豆支付");
            }
            backend.money.spendCoin(t.userId, t.totalCoin, "购买商品", it.title + " x" + t.quantity);
        } else {
            backend.money.spendCash(t.userId, t.totalCents, "购买商品", it.title + " x" + t.quantity);
        }
        it.stock -= t.quantity;
        it.sold += t.quantity;
        t.channel = withCoin ? "COIN" : "CASH_RMB";
        t.status = it.type.equals("reality") ? "PAID" : "FINISHED";
        JsonObject o = Backend.ok();
        o.add("itemTrade", tradeJson(t));
        return o;
    }

    /** The payment PFPayer asks for; the channel never confirms it here, so the order stays unpaid. */
    private JsonObject channelPay(Backend.Req r, String channel) {
        r.self();
        Trade t = own(r);
        if (!t.status.equals("ORDER")) {
            throw new Backend.ApiError(5, "订单已支付");
        }
        t.channel = channel;
        JsonObject o = Backend.ok();
        o.addProperty("tradeId", t.tradeNo);
        o.addProperty("payChannel", channel);
        o.addProperty("rmb", yuan(t.totalCents));
        o.addProperty("subject", item(t.itemId).title);
        return o;
    }

    private JsonObject payCancel(Backend.Req r) {
        String tradeNo = r.str("tradeId").trim();
        for (Trade t : trades.values()) {
            if (t.tradeNo.equals(tradeNo)) {
                if (t.userId != r.self()) {
                    throw new Backend.ApiError(5, "订单不存在");
                }
                t.channel = "";
                JsonObject o = Backend.ok();
                o.add("itemTrade", tradeJson(t));
                return o;
            }
        }
        return null;
    }

    private JsonObject received(Backend.Req r) {
        Trade t = own(r);
        if (!t.status.equals("SENT")) {
            throw new Backend.ApiError(5, "订单尚未发货");
        }
        t.status = "FINISHED";
        t.received = Albums.now();
        JsonObject o = Backend.ok();
        o.add("itemTrade", tradeJson(t));
        return o;
    }
}
