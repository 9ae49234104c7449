package com.zennerel.app.Zither;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Talks posted to the stand-in server by another user of the app, as the tests' setup.
 */
public class Talks {

    /** A text talk of that user's under the topic named (made on first use). */
    public static JsonObject publish(JsonObject author, String topicName, String content) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("userId", author.getAsJsonObject("user").get("id").getAsInt());
        body.addProperty("topicName", topicName);
        body.addProperty("content", content);
        body.add("imgs", new JsonArray());
        return Accounts.post(AppHost.backend().baseUrl() + "/api/topic/talk", body.toString(), author);
    }
}
