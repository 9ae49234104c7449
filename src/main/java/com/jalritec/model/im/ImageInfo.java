package com.jalritec.model.im;

/**
 * 图片消息的图片: "img_info" of a picture message, {"path", "width", "height", "id"}. path is the
 * local file (or the received picture's address) until the upload gives the attachment id.
 */
public class ImageInfo {

    /** "" when the message names no path (a received picture: only its attachment id). */
    private String path = "";
    private int width;
    private int height;
    private String id;

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Attachment id of the uploaded picture. */
    public String getId() {
        return id;
    }
}
