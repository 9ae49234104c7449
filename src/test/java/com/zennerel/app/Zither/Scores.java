package com.zennerel.app.Zither;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalritec.qiniu.Conf;
import com.qiniu.android.storage.UploadManager;

/**
 * Scores posted to the stand-in's sheet-music site by another user (their pages uploaded through
 * Qiniu), as the tests' setup.
 */
public class Scores {

    /** A new user posts a score of two pages by 娄树华; its id. */
    public static int post(String name) throws Exception {
        JsonArray pages = new JsonArray();
        for (int i = 0; i < 2; i++) {
            pages.add(new UploadManager().syncPut(Works.cover(), null, Conf.getVideoToken(), null).response.getInt("id"));
        }
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("composition", "娄树华");
        body.add("pages", pages);
        return Accounts.post(AppHost.backend().baseUrl() + "/api/pu/save", body.toString(),
                Accounts.register(Accounts.newPhone(), "secret1")).get("id").getAsInt();
    }
}
