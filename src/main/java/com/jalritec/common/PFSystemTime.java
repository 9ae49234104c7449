/*
 * Keeps an offset in seconds between a reference time and the device clock.
 */
package com.jalritec.common;

public class PFSystemTime
{
    private static long _sysTimeDiff = 0;

    /*
     * @publish 校正系统时间差
     */
    public static void modifySysTimeWith(long sysTime)
    {
        // Example: sysTime 1000 with a local time of 990 stores 10.
        _sysTimeDiff = sysTime - (System.currentTimeMillis() / 1000);
    }

    /*
     * @publish 计算校正后的系统时间（秒）
     */
    public static long sysTimeInterval()
    {
        long localTime = System.currentTimeMillis() / 1000;
        return _sysTimeDiff + localTime;
    }
}
