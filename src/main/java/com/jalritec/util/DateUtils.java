/*
 * Shared date formats and two helpers. DateToWeek turns epoch milliseconds into a weekday label
 * from WEEK. getTimeDiff turns a post time into a display string.
 */
package com.jalritec.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间帮助类
 *
 */
@SuppressLint("SimpleDateFormat")
public class DateUtils {

    /**
     * 普通的时间格式
     */
    public static final SimpleDateFormat FORMAT_YMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static final SimpleDateFormat FORMAT_YMDHM = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public static final SimpleDateFormat FORMAT_YMD = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Minutes and seconds only, with no hours field.
     */
    public static final SimpleDateFormat FORMAT_MS = new SimpleDateFormat("mm:ss");
    /**
     * 一周有多少天
     */
    public static final int WEEKDAYS = 7;
    /**
     * 一周的天数标识
     */
    public static final String[] WEEK = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

    private DateUtils() {
        // 工具类不能实例化
        throw new Error("Do not need instantiate!");
    }

    /**
     * 根据时间戳转星期几
     * @param milliseconds 时间戳
     * @return 星期几
     */
    public static String DateToWeek(long milliseconds) {
        // The default time zone decides which weekday the timestamp falls on.
        Calendar cal = Calendar.getInstance(); // 获得一个日历
        cal.setTimeInMillis(milliseconds);
        int w = cal.get(Calendar.DAY_OF_WEEK); // 指示一个星期中的某天。
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Monday (2) maps to WEEK[1],
        // "周一".
        if (w >= 1 && w <= 7) {
            return WEEK[w - 1];
        } else {
            return null;
        }
    }

    /**
     * 获取发布时间与现在的差
     * @param date 发布时间
     * @return 时间字符串
     */
    public static String getTimeDiff(Date date) {
        long diff = System.currentTimeMillis() - date.getTime();

        // A past or current time is formatted by PrettyDateFormat. A time later than now, where
        // diff is negative, is shown as "刚刚".
        if (diff >= 0) {
            return new PrettyDateFormat("## HH:mm", "MM-dd HH:mm").format(date);
        } else {
            return "刚刚";
        }
    }

}
