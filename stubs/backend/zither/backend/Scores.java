/* Stand-in for the app's backend server: the sheet-music site (AppConstants.PLATFORM_MUSIC_WEB_SERVER + "/Pu/..."),
   which cannot be had. It holds the scores users post (title, credits, pages: uploaded images) and serves the
   search page SoupuActivity shows. A result opens in the app through its page bridge:
   lePiano.openQupuWithData(json), json being the score as the app's QupuBean reads it, whose pu_files (the
   pages' image addresses) QupuPresenter downloads. */
package zither.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Scores {

    static class Score {
        int id;
        int owner;
        String name;
        String composition;
        String lyrics;
        String singer;
        String origin;
        String originUrl;
        List<Integer> pages = new ArrayList<Integer>();
    }

    private final Backend backend;
    private final List<Score> scores = new ArrayList<Score>();
    private int nextId = 1;

    Scores(Backend backend) {
        this.backend = backend;
    }

    JsonObject handle(String key, Backend.Req r) {
        if (key.equals("POST /api/pu/save")) {
            return save(r);
        }
        return null;
    }

    /**
     * POST /api/pu/save {name, composition, lyrics, singer, origin, origin_url, pages: [attachment ids]}
     * by a logged-in user: the score is held and found by the search page; its id.
     */
    private JsonObject save(Backend.Req r) {
        int me = r.me();
        String name = r.str("name").trim();
        JsonArray pages = r.array("pages");
        if (name.isEmpty()) {
            throw new Backend.ApiError(10001, "请填写曲名");
        }
        if (pages == null || pages.size() == 0) {
            throw new Backend.ApiError(10001, "请上传曲谱图片");
        }
        Score s = new Score();
        for (JsonElement page : pages) {
            if (!backend.uploads.exists(page.getAsInt())) {
                throw new Backend.ApiError(10001, "曲谱图片不存在");
            }
            s.pages.add(page.getAsInt());
        }
        s.id = nextId++;
        s.owner = me;
        s.name = name;
        s.composition = r.str("composition").trim();
        s.lyrics = r.str("lyrics").trim();
        s.singer = r.str("singer").trim();
        s.origin = r.str("origin").trim();
        s.originUrl = r.str("origin_url").trim();
        scores.add(s);
        JsonObject o = Backend.ok();
        o.addProperty("id", s.id);
        return o;
    }

    /** The score as the app's QupuBean reads it. */
    private JsonObject bean(Score s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("name", s.name);
        o.addProperty("composition", s.composition);
        o.addProperty("lyrics", s.lyrics);
        o.addProperty("singer", s.singer);
        o.addProperty("origin", s.origin);
        o.addProperty("origin_url", s.originUrl);
        o.addProperty("pu_file_type", "image");
        JsonArray files = new JsonArray();
        for (int page : s.pages) {
            files.add(backend.baseUrl() + "/files/img?id=" + page);
        }
        o.add("pu_files", files);
        o.addProperty("shareUrl", backend.baseUrl() + "/web/Pu/view?id=" + s.id);
        return o;
    }

    private static boolean matches(Score s, String keyword) {
        String k = keyword.toLowerCase(Locale.ROOT);
        for (String field : new String[] {s.name, s.composition, s.lyrics, s.singer}) {
            if (field.toLowerCase(Locale.ROOT).contains(k)) {
                return true;
            }
        }
        return false;
    }

    /** GET /web/Pu/search?keyword= (the search page) and /web/Pu/view?id= (a score's page, its share link). */
    void serveWeb(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String page;
        synchronized (backend) {
            if (path.equals("/web/Pu/search")) {
                page = searchPage(query.containsKey("keyword") ? query.get("keyword").trim() : "");
            } else if (path.equals("/web/Pu/view")) {
                page = viewPage(query.get("id"));
            } else {
                page = null;
            }
        }
        System.out.println("backend: GET " + path);
        if (page == null) {
            Backend.send(ex, 404, "text/html; charset=utf-8", html("页面不存在", "<p>页面不存在</p>").getBytes(Backend.UTF8));
        } else {
            Backend.send(ex, 200, "text/html; charset=utf-8", page.getBytes(Backend.UTF8));
        }
    }

    /**
     * The search box and the scores whose title or credits hold the keyword (every score, newest first,
     * without one). A result is opened by the app's bridge with the score's JSON; Gson writes it
     * HTML-safe (no ' < > &), so it stands as it is in a single-quoted attribute.
     */
    private String searchPage(String keyword) {
        StringBuilder body = new StringBuilder();
        body.append("<form action=\"").append(esc(backend.baseUrl() + "/web/Pu/search"))
                .append("\" method=\"get\"><input type=\"search\" name=\"keyword\" value=\"").append(esc(keyword))
                .append("\" placeholder=\"曲名、作曲、作词、演唱\"><button type=\"submit\">搜索</button></form>");
        StringBuilder list = new StringBuilder();
        int found = 0;
        for (int i = scores.size() - 1; i >= 0; i--) {
            Score s = scores.get(i);
            if (keyword.isEmpty() || matches(s, keyword)) {
                found++;
                list.append("<li>").append(link(s)).append("<br><small>")
                        .append(esc(credits(s))).append("</small></li>");
            }
        }
        if (found == 0) {
            body.append("<p id=\"none\">").append(keyword.isEmpty() ? "还没有曲谱" : "没有找到“" + esc(keyword) + "”的曲谱")
                    .append("</p>");
        } else {
            body.append("<ul id=\"results\">").append(list).append("</ul>");
        }
        return html("搜谱", body.toString());
    }

    private String viewPage(String id) {
        for (Score s : scores) {
            if (String.valueOf(s.id).equals(id)) {
                StringBuilder body = new StringBuilder();
                body.append("<h3>").append(link(s)).append("</h3><p>").append(esc(credits(s))).append("</p>");
                for (int page : s.pages) {
                    body.append("<img style=\"width:100%\" src=\"").append(esc(backend.baseUrl() + "/files/img?id=" + page))
                            .append("\">");
                }
                return html(s.name, body.toString());
            }
        }
        return null;
    }

    private String link(Score s) {
        return "<a href=\"javascript:void(0)\" data-qupu='" + new Gson().toJson(bean(s))
                + "' onclick=\"lePiano.openQupuWithData(this.getAttribute('data-qupu'))\">" + esc(s.name) + "</a>";
    }

    private static String credits(Score s) {
        StringBuilder b = new StringBuilder();
        if (!s.composition.isEmpty()) {
            b.append("曲：").append(s.composition).append(" ");
        }
        if (!s.lyrics.isEmpty()) {
            b.append("词：").append(s.lyrics).append(" ");
        }
        if (!s.singer.isEmpty()) {
            b.append("演唱：").append(s.singer);
        }
        return b.toString().trim();
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title><meta name=\"viewport\" content=\"width=device-width\"></head><body>" + body
                + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
