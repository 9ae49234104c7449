package com.eldetia.config;

/**
 * The key the API tokens are signed with: the system property "zither.api.key".
 */
public class AppConstants {
    public static final String HMAC_SHA1_KEY = System.getProperty("zither.api.key", "zither");
}
