package com.jalritec.model;

/**
 * The "topic" cover that heads a list screen (classroom, classes, concerts, market): a picture
 * (attachment id), a title and a line of detail, and a link opened on tap.
 */
public class CoverTopicBean {

    private String title;

    private String detail;

    /** Attachment id of the cover picture. */
    private String cover;

    private String link;

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public String getCover() {
        return cover;
    }

    public String getLink() {
        return link;
    }
}
