package com.jalritec.model;

/**
 * @类名 GiftBean
 * 
 */
public class GiftBean {

    /** 礼物id */
    public int id;

    /** 礼物icon */
    public int icon;

    /** 礼物介绍 */
    public String title;

    /** 需要的币数 */
    public int coin;

}
