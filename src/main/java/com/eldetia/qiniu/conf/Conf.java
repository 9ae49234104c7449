/*
 * Constants for the upload host URL and a user-agent string.
 */
package com.eldetia.qiniu.conf;

public class Conf {
	public static final String UP_HOST = "https://up.qiniu.com";
	public static final String USER_AGENT = "qiniu android-sdk " + "v6.0.0";
}
