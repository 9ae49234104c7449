package org.kobjects.htmlview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.jalritec.config.AppConstants;
import com.jalritec.ychmusic.activity.WebViewActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's links: a link to a page of the music web server whose path is in SCREENS opens that
 * screen, with the link's "id" parameter as the screen's extra of the same name.
 */
public class DefaultRequestHandler {

    /** path on PLATFORM_MUSIC_WEB_SERVER -> screen that shows it */
    private static final Map<String, Class<?>> SCREENS = new LinkedHashMap<String, Class<?>>();

    private static Class<?> screenFor(String url) {
        if (TextUtils.isEmpty(url) || !url.startsWith(AppConstants.PLATFORM_MUSIC_WEB_SERVER)) {
            return null;
        }
        return SCREENS.get(Uri.parse(url).getPath().substring(Uri.parse(AppConstants.PLATFORM_MUSIC_WEB_SERVER).getPath().length()));
    }

    /**
     * True when the link leads to a screen of the app.
     */
    public static boolean isClickAble(String url, Context context) {
        return screenFor(url) != null;
    }

    /**
     * Opens the screen the link leads to; false, and nothing opened, when it leads to none.
     */
    public static boolean webViewUrlPressed(String url, Context context) {
        Class<?> screen = screenFor(url);
        if (screen == null || context == null) {
            return false;
        }
        Intent intent = new Intent(context, screen);
        String id = Uri.parse(url).getQueryParameter("id");
        if (id != null) {
            intent.putExtra("id", id);
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Opens the link's screen, or with openWeb a web page of any other http link; true when
     * something was opened.
     */
    public static boolean isInternalwebViewUrl(String url, Context context, boolean openWeb) {
        if (webViewUrlPressed(url, context)) {
            return true;
        }
        if (openWeb && context != null && url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            context.startActivity(WebViewActivity.createActivity(context, url));
            return true;
        }
        return false;
    }
}
