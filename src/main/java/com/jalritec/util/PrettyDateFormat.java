package com.jalritec.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a past time the way people say it. Under a minute gives "刚刚", under an hour "x分钟前".
 * Later on today, yesterday and the day before, the near format is used with its "##" standing for
 * "今天", "昨天" or "前天" (e.g. "## HH:mm" gives "昨天 18:30"). Older times this year use the full
 * format ("MM-dd HH:mm" gives "05-01 18:30"); times in earlier years get the year in front
 * ("2016-05-01 18:30").
 */
public class PrettyDateFormat {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    private static final String[] DAY_NAMES = {"今天", "昨天", "前天"};

    private final String mNearFormat;

    private final String mFullFormat;

    public PrettyDateFormat(String nearFormat, String fullFormat) {
        mNearFormat = nearFormat;
        mFullFormat = fullFormat;
    }

    public String format(Date date) {
        long now = System.currentTimeMillis();
        long diff = now - date.getTime();
        if (diff < MINUTE) {
            return "刚刚";
        }
        if (diff < HOUR) {
            return (diff / MINUTE) + "分钟前";
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        for (String dayName : DAY_NAMES) {
            if (day.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                    && day.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
                // The quotes keep the day name out of the pattern letters.
                String pattern = mNearFormat.replace("##", "'" + dayName + "'");
                return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
            }
            day.add(Calendar.DAY_OF_YEAR, -1);
        }
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        String pattern = today.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                ? mFullFormat : "yyyy-" + mFullFormat;
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }
}
