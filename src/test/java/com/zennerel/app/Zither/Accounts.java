package com.zennerel.app.Zither;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalritec.api.AccountInfoManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Accounts for the tests whose job is not the account itself: registered on the stand-in server
 * and logged in through AccountInfoManager, as the login screens do.
 */
public class Accounts {

    private static int next = (int) (System.currentTimeMillis() % 100000);

    /** A phone number no test has used yet. */
    public static synchronized String newPhone() {
        return String.format("139%08d", next++);
    }

    /** Registers phone/password with its SMS code and logs the app in; returns the server's answer. */
    public static JsonObject registerAndLogin(String phone, String password) throws Exception {
        JsonObject answer = register(phone, password);
        AccountInfoManager.sharedManager().saveAccountInfoWithLogin(new JSONObject(answer.toString()));
        return answer;
    }

    /** Registers another user of the app, as that user's own phone would; this app stays as it is. */
    public static JsonObject register(String phone, String password) throws Exception {
        String server = AppHost.backend().baseUrl();
        get(server + "/api/phone/checkcode?phone=" + phone);
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("password", password);
        body.addProperty("nickname", "user" + phone.substring(7));
        body.addProperty("checkCode", AppHost.backend().smsCode(phone));
        return post(server + "/account/register/phone", body.toString());
    }

    public static JsonObject get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        return read(connection);
    }

    static JsonObject post(String url, String json) throws Exception {
        return post(url, json, null);
    }

    /** A POST as the user of a login answer (its id and token in the app's headers), or anonymous. */
    public static JsonObject post(String url, String json, JsonObject login) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (login != null) {
            connection.setRequestProperty("X-MEET-USER-ID", login.getAsJsonObject("user").get("id").getAsString());
            connection.setRequestProperty("X-MEET-USER-TOKEN", login.get("X-MEET-USER-TOKEN").getAsString());
        }
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream out = connection.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        return read(connection);
    }

    private static JsonObject read(HttpURLConnection connection) throws Exception {
        InputStream in = connection.getInputStream();
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return new JsonParser().parse(text).getAsJsonObject();
    }
}
