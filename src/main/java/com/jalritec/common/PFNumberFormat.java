/*
 * Static helpers that turn numbers into display strings using the default locale's symbols:
 * grouped two-decimal amounts, a one-decimal value and a shortened count.
 */
package com.jalritec.common;

import java.text.DecimalFormat;

public class PFNumberFormat
{
    public static String getMoney(double price) throws NumberFormatException
    {
        // The pattern already caps the fraction at two digits, so with a minimum of two this gives
        // the same text as getPrice; for example, 1234.5 becomes "1,234.50".
        DecimalFormat mDecimalFormat = new DecimalFormat("#,###,###,###,###.##");
        mDecimalFormat.setMinimumFractionDigits(2);
        String str = mDecimalFormat.format(price);
        return str;
    }

    public static String getPrice(double price)
    {
        DecimalFormat mDecimalFormat = new DecimalFormat("#,###,###,###,###.##");
        mDecimalFormat.setMinimumFractionDigits(2);
        mDecimalFormat.setMaximumFractionDigits(2);
        String str = mDecimalFormat.format(price);
        return str;
    }

    public static String getOnsale(double price)
    {
        DecimalFormat mDecimalFormat = new DecimalFormat();
        mDecimalFormat.setMaximumFractionDigits(1);
        String str = mDecimalFormat.format(price);
        return str;
    }

    public static String getShorNumber(int likeNum)
    {
        String likeStr;
        // Both bounds are strict: 12345 gives "1.2w", 1500 gives "1.5k", and exactly 10000 takes
        // the k branch as "10.0k".
        if (likeNum > Math.pow(10, 4))
        {
            likeStr = String.format("%.1fw", likeNum / 10000.f);
        } else if (likeNum > Math.pow(10, 3))
        {
            likeStr = String.format("%.1fk", likeNum / 1000.f);
        } else
        {
            likeStr = String.format("%d", likeNum);
        }
        return likeStr;
    }
}
