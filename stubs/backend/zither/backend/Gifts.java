/* Stand-in for the app's backend server (the real one cannot be had): gifts between two users in a chat.
   Lists the flowers a user can send (their price in coins and the intimacy each adds), and moves coins
   from the giver to the other user for a flower (/gift/present) or a coin reward (/reward/present). What
   was given counts towards the two users' intimacy (favor), which /call/permission (Works) reports. The
   answer names the text the chat sends the other user (isLocalMsg "1": sent as a chat message). */
package zither.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

class Gifts {

    static class Flower {
        final int id;
        final String title;
        final int coin;
        final int favor;

        Flower(int id, String title, int coin, int favor) {
            this.id = id;
            this.title = title;
            this.coin = coin;
            this.favor = favor;
        }
    }

    /** One gift: what it cost the giver and the intimacy it added. */
    static class Present {
        int userId;
        int toUserId;
        int coin;
        int favor;
    }

    private final Backend backend;
    private final LinkedHashMap<Integer, Flower> flowers = new LinkedHashMap<Integer, Flower>();
    private final List<Present> presents = new ArrayList<Present>();

    Gifts(Backend backend) {
        this.backend = backend;
        // the server's flower price list: coins a flower costs, intimacy it adds
        addFlower("白玫瑰", 1, 1);
        addFlower("黄玫瑰", 2, 2);
        addFlower("红玫瑰", 5, 5);
        addFlower("粉玫瑰", 10, 10);
        addFlower("蓝玫瑰", 20, 20);
    }

    private void addFlower(String title, int coin, int favor) {
        int id = flowers.size() + 1;
        flowers.put(id, new Flower(id, title, coin, favor));
    }

    JsonObject handle(String key, Backend.Req r) {
        switch (key) {
            case "GET /api/gift/flower": return flowerList(r);
            case "POST /api/gift/present": return presentFlower(r);
            case "POST /api/reward/present": return presentCoin(r);
            default: return null;
        }
    }

    private JsonObject flowerList(Backend.Req r) {
        JsonArray list = new JsonArray();
        for (Flower f : flowers.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(f.id));
            o.addProperty("title", f.title);
            o.addProperty("coin", String.valueOf(f.coin));
            o.addProperty("favor", String.valueOf(f.favor));
            o.addProperty("point", String.valueOf(f.coin));
            list.add(o);
        }
        JsonObject o = Backend.ok();
        o.add("flowers", list);
        o.addProperty("time", System.currentTimeMillis() / 1000);
        return o;
    }

    private JsonObject presentFlower(Backend.Req r) {
        int me = r.self();
        int to = receiver(r, me);
        Flower f = flowers.get(r.num("giftId"));
        if (f == null) {
            throw new Backend.ApiError(5, "礼物不存在");
        }
        int num = r.has("giftNum") ? r.num("giftNum") : 1;
        if (num <= 0) {
            throw new Backend.ApiError(5, "请选择礼物数量");
        }
        give(me, to, f.coin * num, f.favor * num);
        JsonObject o = answer(me, to);
        o.addProperty("giftMsg", "送你" + num + "朵" + f.title);
        return o;
    }

    private JsonObject presentCoin(Backend.Req r) {
        int me = r.self();
        int to = receiver(r, me);
        int coin = r.num("coin");
        if (coin <= 0) {
            throw new Backend.ApiError(5, "请输入正确的金额");
        }
        give(me, to, coin, coin);
        JsonObject o = answer(me, to);
        o.addProperty("rewardMsg", "打赏你" + coin + "约豆");
        return o;
    }

    private int receiver(Backend.Req r, int me) {
        int to = r.num("toUserId");
        backend.accounts.existing(to);
        if (to == me) {
            throw new Backend.ApiError(5, "不能送给自己");
        }
        return to;
    }

    /** Moves coin from the giver to the receiver and records the gift. */
    private void give(int me, int to, int coin, int favor) {
        Accounts.User giver = backend.accounts.existing(me);
        if (giver.coin < coin) {
            throw new Backend.ApiError(5, "约豆余额不足，请先充值");
        }
        Accounts.User receiver = backend.accounts.existing(to);
        backend.money.coin(me, -coin, "送礼物", "");
        backend.money.coin(to, coin, "收到礼物", "");
        Present p = new Present();
        p.userId = me;
        p.toUserId = to;
        p.coin = coin;
        p.favor = favor;
        presents.add(p);
    }

    /** The chat's answer: the two users' intimacy now, and the gift's text goes out as a chat message. */
    private JsonObject answer(int me, int to) {
        JsonObject o = Backend.ok();
        o.addProperty("favor", String.valueOf(backend.works.favor(me, to)));
        o.addProperty("isLocalMsg", "1");
        return o;
    }

    /** The intimacy the gifts between the two users (either way) add. */
    int favor(int a, int b) {
        int favor = 0;
        for (Present p : presents) {
            if ((p.userId == a && p.toUserId == b) || (p.userId == b && p.toUserId == a)) {
                favor += p.favor;
            }
        }
        return favor;
    }
}
