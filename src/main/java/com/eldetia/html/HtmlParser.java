package com.eldetia.html;

import android.util.Log;

import com.eldetia.jni.NativeHelper;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Reads a web page for the game: its title, its text and its links, handed to the game as JSON
 * (NativeHelper.onHtmlParsed, on the engine's thread).
 */
public class HtmlParser {

	private static final String TAG = "HtmlParser";
	private static final HtmlParser instance = new HtmlParser();

	public static HtmlParser getInstance() {
		return instance;
	}

	/** Fetches url off the caller's thread. */
	public void readElementWithUrl(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject page = new JSONObject();
				try {
					Document document = Jsoup.connect(url).get();
					page.put("url", url);
					page.put("title", document.title());
					page.put("text", document.body() != null ? document.body().text() : "");
					JSONArray links = new JSONArray();
					for (Element link : document.select("a[href]")) {
						links.put(new JSONObject().put("text", link.text()).put("href", link.absUrl("href")));
					}
					page.put("links", links);
				} catch (IOException e) {
					Log.i(TAG, "read " + url + " failed: " + e);
				} catch (JSONException e) {
					Log.i(TAG, "read " + url + " failed: " + e);
				}
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						NativeHelper.getInstance().onHtmlParsed(page.toString());
					}
				});
			}
		}).start();
	}
}
