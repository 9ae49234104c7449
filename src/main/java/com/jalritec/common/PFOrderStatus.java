/*
 * Order states parsed from server strings, each mapped to a color resource and a display label.
 * isRemarkable and isCancelable answer yes/no questions per state, and for ORDER isRemarkable also
 * compares an expiry time against PFSystemTime.
 */
package com.jalritec.common;

import com.jalritec.ychmusic.R;

/**
 * @class PFOrderStatus
 *
 * @abstract 订单状态
 *
 */
public enum PFOrderStatus {
    ORDER("ORDER"),
    ACCEPTED("ACCEPTED"),
    REJECTED("REJECTED"),
    PAID("PAID"),
    FINISHED("FINISHED"),
    CANCELED("CANCELED"),
	NULL("NULL");

    private String name;
    public String getName() {
        return name;
    }

    public int getColorRes(){
        // States without a case, NULL included, keep this neutral color.
        int res = R.color.black_light;
        switch(this){
            case ORDER:
                res = R.color.state_red;
                break;
            case PAID:
            case ACCEPTED:
                res = R.color.state_green;
                break;
        }
        return res;
    }

    public String toString(){
        String s = "";
        switch(this){
            case ORDER: s = "需要确认"; break;
            case ACCEPTED: s = "进行中"; break;
            case REJECTED: s = "已取消"; break;
            case PAID: s = "已支付"; break;
            case FINISHED: s = "已完成"; break;
            case CANCELED: s = "已取消"; break;
            default: s= ""; break;
        }
        return s;
    }

    PFOrderStatus(String status) {
        name = status;
    }

    /**
     * time must be in seconds, because sysTimeInterval returns corrected seconds. ORDER counts
     * only while time is still ahead of that value, ACCEPTED and PAID always count, and the other
     * states never do.
     */
    public boolean isRemarkable(long time){
        boolean result = false;
        boolean outOfTime = (time < PFSystemTime.sysTimeInterval()); // 是否过期
        if(name.equals("ORDER")){
            result = !outOfTime;
        }else{
            result = (name.equals("ACCEPTED") || (name.equalsIgnoreCase("PAID")));
        }
        return result;
    }

    public boolean isCancelable(){
        return name.equals("ORDER") || name.equals("ACCEPTED");
    }

    /**
     * Matching is exact and case-sensitive, and any unknown string maps to NULL. A null argument
     * throws NullPointerException on the first equals.
     */
    public static PFOrderStatus ValueOf(String name) {
        return (name.equals("ORDER") ? ORDER : (
                name.equals("ACCEPTED") ? ACCEPTED : (
                        name.equals("REJECTED") ? REJECTED : (
                                name.equals("PAID") ? PAID : (
                                        name.equals("FINISHED") ? FINISHED : (
                                                name.equals("CANCELED") ? CANCELED :NULL
                                        )
                                )
                        )
                )
        ));
    }

}
