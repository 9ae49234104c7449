/*
 * Goods order status parsed from server strings, with a display label, a text colour and flags
 * that tell whether the order can be remarked on or cancelled. Time-dependent checks compare an
 * end time with PFSystemTime.
 */
package com.jalritec.common;

import com.jalritec.ychmusic.R;

public enum PFGoodsOrderStatus {
    ORDER("ORDER"),//未付款
    PAID("PAID"),//等待发货，已付款
    REFUNDING("REFUNDING"),//退款中
    REFUNDED("REFUNDED"),//已退款
    SENT("SENT"),//已发货
    CANCELED("CANCELED"),//已取消
    CLOSED("CLOSED"),//已关闭
    FINISHED("FINISHED"),//交易完成
    NULL("NULL");
    private String name;

    public String getName() {
        return name;
    }
    /**
     * PAID is green, ORDER is red, and every other status uses black_light.
     */
    public int getColorRes(){
        int res = R.color.black_light;
        switch (this){
            case PAID:res = R.color.state_green;
                break;
            case ORDER:res = R.color.state_red;

                break;
        }
        return res;
    }

    @Override
    public String toString() {
        String str = "";
        switch (this){
            case ORDER:str = "未付款";
                break;
            case PAID:str = "等待发货";
                break;
            case REFUNDED:str = "已退款";
                break;
            case SENT:str = "已发货";
                break;
            case REFUNDING:str = "退款中";
                break;
            case CANCELED:str = "已取消";
                break;
            case CLOSED:str = "已关闭";
                break;
            case FINISHED:str = "交易完成";
                break;
        }
        return str;
    }

    PFGoodsOrderStatus(String name) {
        this.name = name;
    }

    /**
     * ORDER is true only while endtime is not earlier than PFSystemTime.sysTimeInterval(), PAID is
     * always true, and every other status is false. Example: ORDER with a passed endtime gives
     * false.
     */
    public boolean isRemarkable(long endtime) {
        boolean isExpiration = endtime < PFSystemTime.sysTimeInterval();
        return name.equals("ORDER") ? (isExpiration ? false : true)
                :name.equals("ACCEPTED") || name.equalsIgnoreCase("PAID") ? true
                : false;
    }
    /**
     * Among this enum's names, only ORDER returns true.
     */
    public boolean isCancelable() {
        return name.equals("ORDER")|| name.equals("ACCEPTED");
    }

    /**
     * Case-sensitive; a null name throws NullPointerException, and unknown strings give NULL.
     */
    public static PFGoodsOrderStatus ValueOf(String name) {
        return name.equals("ORDER") ? ORDER
                :name.equals("PAID") ? PAID
                :name.equals("REFUNDING") ? REFUNDING
                :name.equals("REFUNDED") ? REFUNDED
                :name.equals("SENT") ? SENT
                :name.equals("CANCELED") ? CANCELED
                :name.equals("CLOSED") ? CLOSED
                :name.equals("FINISHED") ? FINISHED
                :NULL;
    }
}
