/*
 * Holds the app's server addresses and service keys as constants fixed at class load:
 * PLATFORM_SERVER comes from the zither.server system property or a default, and each base URL
 * appends a path to it.
 */
package com.jalritec.config;

/**
 * 平台配置. The server's address is a setting: the system property "zither.server"
 * (for example http://127.0.0.1:8080); every base URL below hangs off it.
 */
public class AppConstants {

    /**
     * Read once, when the class first loads, so setting the property later changes none of these
     * URLs.
     */
    public static final String PLATFORM_SERVER = System.getProperty("zither.server", "http://api.music.example");

    public static final String PLATFORM_ACCOUNT_BASE_URL = PLATFORM_SERVER + "/account";
    public static final String PLATFORM_SERVER_BASE_URL = PLATFORM_SERVER + "/api";
    public static final String PLATFORM_SERVER_ATTACHMENT_URL = PLATFORM_SERVER + "/files";
    public static final String PLATFORM_MUSIC_WEB_SERVER = PLATFORM_SERVER + "/web";
    public static final String PLATFORM_OPEN_BASE_URL = PLATFORM_SERVER + "/open";

    public static final boolean IS_DEBUG_MODE = false;

    /** 列表延迟加载时间(毫秒) */
    public static final Integer LIST_DELAY_LOAD_TIME = 300;

    public static final String QiniuBucketName = "zither";
    public static final String QiniuCallbackUrl = PLATFORM_SERVER_BASE_URL + "/qiniu/callback";
    public static final String QiniuPersistentNotifyUrl = PLATFORM_SERVER_BASE_URL + "/qiniu/notify";

    /**
     * Each of these keys is an empty string when its system property is not set.
     */
    public static final String BAIDU_PUSH_API_KEY = System.getProperty("zither.baidu.push.key", "");
    public static final String PLATFORM_RONGLIAN_APPID = System.getProperty("zither.ronglian.appid", "");
    public static final String PLATFORM_RONGLIAN_APP_TOKEN = System.getProperty("zither.ronglian.token", "");
}
