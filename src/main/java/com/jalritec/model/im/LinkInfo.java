package com.jalritec.model.im;

/**
 * 链接消息的链接: "link_info" of a link message, {"icon", "title", "description", "url"}; icon
 * is an attachment id.
 */
public class LinkInfo {

    private String icon;
    private String title;
    private String description;
    private String url;

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}
