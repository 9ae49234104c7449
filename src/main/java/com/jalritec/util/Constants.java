/*
 * Query-string suffixes appended to image URLs to ask the server for an image at a given width.
 * They are grouped by rectangle, square, icon and avatar images. For example, BaiduMapUtils
 * appends AVATAR_SCALE_SMALL to a teacher's portrait value.
 */
package com.jalritec.util;

/**
 *
 * 常量
 */
public class Constants {

    /**
     * 长方形图片小图
     */
    public static final String RECTANGLE_IMAGE_SCALE_SMALL = "&size=600x";

    /**
     * 长方形图片大图
     */
    public static final String RECTANGLE_IMAGE_SCALE_BIG = "&size=1000x";

    /**
     * 正方形图片小图
     */
    public static final String SQUARE_IMAGE_SCALE_SMALL = "&size=300x";

    /**
     * 正方形图片中图
     */
    public static final String SQUARE_IMAGE_SCALE_MIDDLE = "&size=400x";

    /**
     * 大图
     */
    public static final String SQUARE_IMAGE_SCALE_BIG = "&size=600x";

    /**
     * 尺寸小图
     */
    public static final String ICON_SCALE_SMALL = "&size=50x";

    /**
     * 头像小尺寸图
     */
    public static final String AVATAR_SCALE_SMALL = "&size=100x";

    /**
     * 头像中尺寸图
     */
    public static final String AVATAR_SCALE_MIDDLE = "&size=200x";

    /**
     * 头像大尺寸图
     */
    public static final String AVATAR_SCALE_BIG = "&size=300x";

    /**
     * Throwing an Error here also makes an instance created through reflection fail.
     */
    private Constants() {
        // 工具类不能实例化
        throw new Error("Do not need instantiate!");
    }

}
