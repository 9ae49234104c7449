/*
 * Concert funding status parsed from server strings, with display text, badge background and an
 * orderability check. ValueOf maps strings to constants, and isOrderable combines the status with
 * an end time.
 */
package com.jalritec.common;

import com.jalritec.ychmusic.R;

public enum PFConcertStatus {
    FINANCING("FINANCING"),//筹资中(可下单)
    FAILED("FAILED"),//筹资失败(可下单)
    SUCCESSFUL("SUCCESSFUL"),//成功(不可下单)
    FINISHED("FINISHED"),//已结束(不可下单)
    NULL("NULL");
    private String name;
    public String getName() {
        return name;
    }
    /**
     * Every status uses white text; only the background differs.
     */
    public int getColorRes(){
        int res = R.color.white;
        return res;
    }
    /**
     * NULL keeps the gray default.
     */
    public int getBackgroundRes(){
        int res = R.drawable.shape_status_gray_bg;
        switch (this){
            case FAILED: res =R.drawable.shape_status_gray_bg;
                break;
            case FINISHED: res = R.drawable.shape_status_green_bg;
                break;
            case FINANCING: res = R.drawable.shape_status_blue_bg;
                break;
            case SUCCESSFUL: res =R.drawable.shape_status_red_bg;
                break;
        }
        return res;
    }
    @Override
    public String toString() {
        String str = "";
        switch (this){
            case FAILED:str = "失败";
                break;
            case FINISHED:str = "已结束";
                break;
            case FINANCING:str = "筹资中";
                break;
            case SUCCESSFUL:str = "成功";
                break;
        }
        return str;
    }

    PFConcertStatus(String name) {
        this.name = name;
    }
    /**
     * True only for FINANCING or FAILED whose endtime is not earlier than
     * PFSystemTime.sysTimeInterval(). Example: FAILED with an endtime already passed gives false.
     * endtime must use the same unit as that clock.
     */
    public boolean isOrderable(long endtime){
        boolean isExpiration = endtime < PFSystemTime.sysTimeInterval();
        return name.equals("FINANCING") ||  name.equals("FAILED") ?  (isExpiration?false:true) : false;
    }

    /**
     * Exact, case-sensitive match; null or an unknown string gives NULL instead of throwing.
     */
    public static PFConcertStatus ValueOf(String name){
        if (name == null) return NULL;
        return  name.equals("FINANCING") ? FINANCING
                :name.equals("FAILED") ? FAILED
                :name.equals("SUCCESSFUL") ? SUCCESSFUL
                :name.equals("FINISHED") ? FINISHED
                :NULL;
    }
}
