package com.jalritec.common;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for the server's times and the app's own records.
 *
 * Times arrive as strings, normally "yyyy-MM-dd HH:mm:ss" (server create_time, show_time, the
 * local DATECREATED column); "yyyy-MM-dd HH:mm", "yyyy-MM-dd", an ISO "T" separator and plain
 * epoch numbers (10 digits: seconds, 13 digits: milliseconds) are read as well. Durations are
 * milliseconds for formatTime and seconds for formatTimeSeconds. A new SimpleDateFormat is made
 * for each call, so these methods may be used from any thread.
 */
public class PFDateFormat {

    private static final String FORMAT_FULL = "yyyy-MM-dd HH:mm:ss";

    private static final String[] PARSE_FORMATS = {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd"
    };

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    private static final String[] ASTROS = {
            "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座"
    };

    /** First day of the sign that starts in each month (January to December). */
    private static final int[] ASTRO_START_DAYS = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    /** Parses a time string; null when it is empty or in no known form. */
    private static Date parse(String time) {
        if (TextUtils.isEmpty(time)) {
            return null;
        }
        String value = time.trim();
        if (value.matches("\\d{9,13}")) {
            long number = Long.parseLong(value);
            // Ten digits or fewer are seconds, e.g. 1500000000 is July 2017.
            return new Date(value.length() <= 10 ? number * 1000L : number);
        }
        value = value.replace('T', ' ');
        // Drops fractions and zones such as "2017-05-01 10:00:00.000+08:00".
        if (value.length() > 19 && value.charAt(4) == '-') {
            value = value.substring(0, 19);
        }
        for (String pattern : PARSE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // tries the next pattern
            }
        }
        return null;
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Time of a post, comment or message relative to now: "刚刚" under a minute (and for times in
     * the future), "5分钟前" under an hour, "3小时前" earlier today, "昨天 18:30" yesterday,
     * "05-01 18:30" earlier this year and "2016-05-01" before. An empty time gives "", an
     * unreadable one is shown as it is.
     */
    public static String getTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        Date date = parse(time);
        if (date == null) {
            return time;
        }
        long now = System.currentTimeMillis();
        long diff = now - date.getTime();
        if (diff < MINUTE) {
            return "刚刚";
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        if (diff < HOUR) {
            return (diff / MINUTE) + "分钟前";
        }
        if (sameDay(then, today)) {
            return (diff / HOUR) + "小时前";
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(now);
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(then, yesterday)) {
            return "昨天 " + format(date, "HH:mm");
        }
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return format(date, "MM-dd HH:mm");
        }
        return format(date, "yyyy-MM-dd");
    }

    /** Milliseconds since the epoch of a time string; 0 when it is empty or unreadable. */
    public static long farmatTime(String time) {
        Date date = parse(time);
        return date == null ? 0 : date.getTime();
    }

    /**
     * Start time of a course or concert to the minute, e.g. "2017-05-01 19:30". An empty time gives
     * "", an unreadable one is shown as it is.
     */
    public static String getMineTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        Date date = parse(time);
        if (date == null) {
            return time;
        }
        return format(date, "yyyy-MM-dd HH:mm");
    }

    /** The date of a time string; the current date when it is empty or unreadable. */
    public static Date getDateFormat(String time) {
        Date date = parse(time);
        return date == null ? getCurrentDate() : date;
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    /** Now as "yyyy-MM-dd HH:mm:ss", the form stored in the local DATECREATED columns. */
    public static String getDateCreate() {
        return format(new Date(), FORMAT_FULL);
    }

    /** Playback time from milliseconds: "03:25", or "1:02:05" from one hour on. */
    public static String formatTime(long millis) {
        return formatSeconds(Math.max(0, millis) / 1000);
    }

    /** Duration from seconds, rounded: 205.4 gives "03:25". */
    public static String formatTimeSeconds(double seconds) {
        if (Double.isNaN(seconds) || seconds < 0) {
            seconds = 0;
        }
        return formatSeconds(Math.round(seconds));
    }

    private static String formatSeconds(long totalSeconds) {
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.CHINA, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.CHINA, "%02d:%02d", minutes, seconds);
    }

    /**
     * Age in whole years on today's date from a birthday such as "1990-05-01"; 0 when the
     * birthday is empty, unreadable or in the future.
     */
    public static int getAge(String birthday) {
        Date date = parse(birthday);
        if (date == null) {
            return 0;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(date);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        int monthDiff = today.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        if (monthDiff < 0 || (monthDiff == 0
                && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return Math.max(0, age);
    }

    /** Star sign of a birthday, e.g. "1990-10-01" gives "天秤座"; "" when it is unreadable. */
    public static String getAstro(String birthday) {
        Date date = parse(birthday);
        if (date == null) {
            return "";
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(date);
        int month = birth.get(Calendar.MONTH);
        int day = birth.get(Calendar.DAY_OF_MONTH);
        // The sign that starts in month m (0 = January) is ASTROS[(m + 1) % 12]; before its first
        // day ASTROS[m] still holds, e.g. January 10 is 摩羯座 and January 25 is 水瓶座.
        int index = day >= ASTRO_START_DAYS[month] ? (month + 1) % 12 : month;
        return ASTROS[index];
    }
}
