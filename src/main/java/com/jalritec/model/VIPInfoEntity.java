package com.jalritec.model;

/**
 * One VIP membership on sale (the "vips" list of the VIP screen): its id, title, icon, details
 * and price in yuan, which become the order when the user pays.
 */
public class VIPInfoEntity {

    private int id;

    private String title;

    private String icon;

    private String details;

    /** Price in yuan, as the server writes it, e.g. "30.00". */
    private String rmb;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getDetails() {
        return details;
    }

    public String getRmb() {
        return rmb;
    }
}
