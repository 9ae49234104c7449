package com.jalritec.util;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Text helpers for chat messages, which are plain text or small HTML snippets.
 */
public class LinkUtils {

    private static final Pattern SCRIPT_OR_STYLE = Pattern.compile(
            "<\\s*(script|style)[^>]*>.*?<\\s*/\\s*\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern LINE_BREAK = Pattern.compile(
            "<\\s*br\\s*/?\\s*>|<\\s*/\\s*(p|div)\\s*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG = Pattern.compile("<\\s*/?\\s*[a-zA-Z!][^<>]*>");
    private static final Pattern HTML_TAG = Pattern.compile(
            "<\\s*/?\\s*[a-zA-Z][a-zA-Z0-9]*(\\s[^<>]*)?/?\\s*>");

    /**
     * HTML to text: scripts and styles are dropped, line breaks and paragraph ends become new
     * lines, every other tag is removed. Entities such as "&amp;" stay as they are (callers pass
     * the result to Html.fromHtml). null gives "".
     */
    public static String Html2Text(String html) {
        if (TextUtils.isEmpty(html)) {
            return "";
        }
        String text = SCRIPT_OR_STYLE.matcher(html).replaceAll("");
        text = LINE_BREAK.matcher(text).replaceAll("\n");
        text = TAG.matcher(text).replaceAll("");
        return text.trim();
    }

    /** Whether a message holds HTML tags (shown in an HtmlView) rather than plain text. */
    public static boolean isHtml(String text) {
        return !TextUtils.isEmpty(text) && HTML_TAG.matcher(text).find();
    }

    /** Makes the web addresses, e-mail addresses and phone numbers in a text view clickable. */
    public static void linkfy(TextView textView) {
        if (textView == null) {
            return;
        }
        Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
