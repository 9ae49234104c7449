/* Stand-in for the app's backend server and Qiniu's up host (neither can be had): the Qiniu SDK's form
   upload (POST / multipart: token, file, key, crc32, x:vars) checked against the same access/secret key as
   com.jalritec.qiniu.Conf, stored in memory as numbered attachments, answered with what the app server's
   upload callback answers, and served again at /files/attachment?id= and /files/img?id=. */
package zither.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class Uploads {

    static final String BUCKET = "zither";

    static class Attachment {
        byte[] data;
        String type;
        String name;
        String key;
    }

    private final Backend backend;
    private final Map<Integer, Attachment> files = new HashMap<Integer, Attachment>();
    private int nextId = 1;

    Uploads(Backend backend) {
        this.backend = backend;
    }

    boolean exists(int id) {
        return files.containsKey(id);
    }

    byte[] bytes(int id) {
        Attachment a = files.get(id);
        return a == null ? null : a.data.clone();
    }

    /** Qiniu's zone query: every up host is this server. */
    void zoneQuery(HttpExchange ex) throws IOException {
        JsonArray hosts = new JsonArray();
        hosts.add("127.0.0.1:" + backend.port());
        JsonObject up = new JsonObject();
        up.add("up", hosts);
        JsonObject acc = new JsonObject();
        acc.add("main", hosts);
        JsonObject upAcc = new JsonObject();
        upAcc.add("acc", acc);
        JsonObject o = new JsonObject();
        o.addProperty("ttl", 86400);
        o.add("http", up);
        o.add("https", up.deepCopy());
        o.add("up", upAcc);
        Backend.sendJson(ex, 200, o);
    }

    void formUpload(HttpExchange ex, byte[] body) throws IOException {
        ex.getResponseHeaders().set("X-Reqid", Long.toHexString(System.nanoTime()));
        Map<String, String> fields = new HashMap<String, String>();
        Attachment file = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body, fields);
        if (file == null) {
            qiniuError(ex, 400, "file is empty");
            return;
        }
        String problem = checkToken(fields.get("token"));
        if (problem != null) {
            qiniuError(ex, 401, problem);
            return;
        }
        if (fields.containsKey("crc32")) {
            CRC32 crc = new CRC32();
            crc.update(file.data);
            if (!String.valueOf(crc.getValue()).equals(fields.get("crc32").trim())) {
                qiniuError(ex, 406, "crc32 not match");
                return;
            }
        }
        // When the form names a key, it is stored as given. When it names none, the key is the
        // etag of the data, as Qiniu does when the policy sets no saveKey.
        file.key = fields.containsKey("key") ? fields.get("key") : etag(file.data);
        int id;
        synchronized (backend) {
            id = nextId++;
            files.put(id, file);
        }
        JsonObject o = Backend.ok();
        o.addProperty("id", id);
        o.addProperty("key", file.key);
        o.addProperty("bucket", BUCKET);
        o.addProperty("mimeType", file.type);
        o.addProperty("fsize", file.data.length);
        o.addProperty("url", backend.baseUrl() + "/files/attachment?id=" + id);
        System.out.println("backend: upload " + file.data.length + " bytes (" + file.type + ") -> attachment " + id);
        Backend.sendJson(ex, 200, o);
    }

    void download(HttpExchange ex, Map<String, String> query) throws IOException {
        Attachment a;
        synchronized (backend) {
            try {
                a = files.get(Integer.valueOf(query.get("id")));
            } catch (NumberFormatException e) {
                a = null;
            }
        }
        if (a == null) {
            Backend.send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(Backend.UTF8));
            return;
        }
        Backend.send(ex, 200, a.type, a.data);
    }

    private static void qiniuError(HttpExchange ex, int status, String error) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        System.out.println("backend: upload refused: " + error);
        Backend.sendJson(ex, status, o);
    }

    /** Null when the upload token is "ak:sign:policy" signed with the shared secret and still valid. */
    private static String checkToken(String token) {
        if (token == null) {
            return "token not specified";
        }
        String[] parts = token.split(":");
        if (parts.length != 3) {
            return "bad token";
        }
        String ak = System.getProperty("zither.qiniu.ak", "zither");
        String sk = System.getProperty("zither.qiniu.sk", "zither");
        if (!parts[0].equals(ak)) {
            return "app/accessKey is not found";
        }
        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(sk.getBytes(Backend.UTF8), "HmacSHA1"));
            expected = Base64.getUrlEncoder().encodeToString(mac.doFinal(parts[2].getBytes(Backend.UTF8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if (!expected.replace("=", "").equals(parts[1].replace("=", ""))) {
            return "bad token";
        }
        JsonObject policy;
        try {
            String json = new String(Base64.getUrlDecoder().decode(parts[2]), Backend.UTF8);
            policy = new JsonParser().parse(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return "bad token";
        }
        // Only deadline and scope are read from the put policy. Qiniu also enforces limits such as
        // fsizeLimit, mimeLimit and insertOnly, which this stub ignores.
        if (!policy.has("deadline") || policy.get("deadline").getAsLong() < System.currentTimeMillis() / 1000) {
            return "expired token";
        }
        String scope = policy.has("scope") ? policy.get("scope").getAsString() : "";
        // Only the bucket before the first colon is compared. With a "bucket:key" scope, Qiniu
        // lets only that key be uploaded, but this stub accepts any key or none.
        if (!scope.split(":")[0].equals(BUCKET)) {
            return "no such bucket";
        }
        return null;
    }

    /** Fills the text fields; returns the "file" part (null when there is none). */
    private static Attachment parseMultipart(String contentType, byte[] body, Map<String, String> fields) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return null;
        }
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delim = ("\r\n--" + boundary).getBytes(Backend.UTF8);
        byte[] blank = "\r\n\r\n".getBytes(Backend.UTF8);
        Attachment file = null;
        int at = indexOf(data, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 2 > data.length || (data[start] == '-' && data[start + 1] == '-')) {
                break;
            }
            start += 2;
            int next = indexOf(data, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(data, blank, start);
            if (headEnd < 0 || headEnd > next) {
                at = next;
                continue;
            }
            String head = new String(data, start, headEnd - start, Backend.UTF8);
            byte[] value = Arrays.copyOfRange(data, headEnd + blank.length, next);
            String name = null;
            String filename = null;
            String type = null;
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    filename = attr(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            if ("file".equals(name)) {
                file = new Attachment();
                file.data = value;
                file.name = filename;
                file.type = type == null || type.isEmpty() ? "application/octet-stream" : type;
            } else if (name != null) {
                fields.put(name, new String(value, Backend.UTF8));
            }
            at = next;
        }
        return file;
    }

    private static String attr(String header, String attr) {
        for (String p : header.split(";")) {
            p = p.trim();
            if (p.startsWith(attr + "=")) {
                return p.substring(attr.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Qiniu's etag: SHA-1 of the data (of each 4 MB block's SHA-1 for bigger files), url-safe base64. */
    private static String etag(byte[] data) {
        try {
            int block = 4 * 1024 * 1024;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (data.length <= block) {
                out.write(0x16);
                out.write(MessageDigest.getInstance("SHA-1").digest(data));
            } else {
                MessageDigest all = MessageDigest.getInstance("SHA-1");
                for (int off = 0; off < data.length; off += block) {
                    MessageDigest one = MessageDigest.getInstance("SHA-1");
                    one.update(data, off, Math.min(block, data.length - off));
                    all.update(one.digest());
                }
                out.write(0x96);
                out.write(all.digest());
            }
            return Base64.getUrlEncoder().encodeToString(out.toByteArray());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
