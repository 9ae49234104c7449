package com.jalritec.model;

/** One VIP perk (the "services" list of the VIP screen): a picture URL and a title. */
public class VIPPrerogativeEntity {

    /** Picture URL; it already has a query, the list adds "&size=...". */
    private String img_url;

    private String title;

    public String getImg_url() {
        return img_url;
    }

    public String getTitle() {
        return title;
    }
}
