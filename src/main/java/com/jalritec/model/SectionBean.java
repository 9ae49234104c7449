/*
 * Models one display section: a style key taken from the string constants, an optional header and
 * footer, a list of data items, display options, a list of link strings and a top-margin flag. The
 * nested beans are plain field holders, apart from a few helpers that turn text into numbers.
 * Ratio strings of the form "w:h" become width/height floats. Color strings of the form
 * "r:g:b:alpha" go through the shared static getColor, which falls back to a default when the
 * string is empty. NearbyBean pairs a section with an item index or a header flag, plus a stored
 * scroll position.
 */
package com.jalritec.model;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;

public class SectionBean {

    /**
     * Style keys that a section's style field is compared against; getSupportedStyle joins all of
     * them.
     */
    public static final String IT_UD = "it_ud", IT_LR = "it_lr",
            IMG_SLIDE = "img_slide", IMG_ARRANGE = "img_arrange",
            IMG_SLIDE_LANDSCAPE = "img_slide_landscape", ICON_SLIDE_LANDSCAPE = "icon_slide_landscape";
    public static final String STANDARD = "standard";

    public String style;
    public HeaderBean header;
    public ArrayList<DataBean> datas;
    public FooterBean footer;
    public OptionBean options;
    public ArrayList<String> check_links;
    public boolean margin_top;

    /**
     * Returns all seven keys joined by commas with no spaces, STANDARD first, e.g.
     * "standard,it_ud,it_lr,...".
     */
    public static String getSupportedStyle() {
        return String.format("%s,%s,%s,%s,%s,%s,%s", STANDARD, IT_UD, IT_LR,
                IMG_SLIDE, IMG_ARRANGE, IMG_SLIDE_LANDSCAPE, ICON_SLIDE_LANDSCAPE);
    }

    /**
     * Non-static inner class, so creating one needs an enclosing SectionBean instance; the same
     * holds for the other nested beans except NearbyBean.
     */
    public class HeaderBean {

        public String icon;
        public String title;
        public String detail;
        public MoreBean more;
    }

    /**
     * Adds no fields, so a footer carries exactly the header's icon, title, detail and more link.
     */
    public class FooterBean extends HeaderBean {

    }

    public class DataBean {

        public String icon;
        public String title;
        public String detail;
        public String img;
        public String link;
        public ArrayList<TagBean> tags;
        public String required_login;
        public boolean indicator;
        public boolean td_lr;
    }

    public class OptionBean {

        public float col;
        public String ratio;
        public boolean td_lr;
        public boolean icon_circle;

        public MoreBean more;

        /**
         * Splits ratio on ":" and returns width over height, e.g. "16:9" gives 16/9 ≈ 1.778. It
         * returns 0 when ratio is null or empty, or when either side is zero or negative. Input
         * without a colon, or with non-integer parts, throws instead.
         */
        public float getW_H() {
            if (!TextUtils.isEmpty(ratio)) {
                String[] ratios = ratio.split(":");
                int w = Integer.valueOf(ratios[0]);
                int h = Integer.valueOf(ratios[1]);

                if (h > 0 && w > 0) {
                    // Multiplying by 1.f forces float division; plain int division would turn 16/9
                    // into 1.
                    return 1.f * w / h;
                }
            }
            return 0;
        }
    }

    public class MoreBean {

        public String icon;
        public String title;
        public String link;
        public boolean indicator;
    }

    public class TagBean {
        public String icon, icon_ratio, t_color, tag, color, position;

        /**
         * Falls back to white when t_color is null or empty.
         */
        public int getTextColor() {
            return SectionBean.getColor(t_color, Color.WHITE);
        }

        public int getColor() {
            // Uses the same color field as getShapeColor, but with a different fallback when color
            // is empty.
            return SectionBean.getColor(color, Color.parseColor("#df881a"));
        }

        public int getShapeColor() {
            return SectionBean.getColor(color, Color.parseColor("#60000000"));
        }

        /**
         * Same "w:h" parsing as OptionBean.getW_H, but the fallback is 1 rather than 0, so "0:5"
         * or an empty icon_ratio yields 1.
         */
        public float getW_H() {
            float w_h = 1.f;
            if (!TextUtils.isEmpty(icon_ratio)) {
                String[] ratios = icon_ratio.split(":");
                int w = Integer.valueOf(ratios[0]);
                int h = Integer.valueOf(ratios[1]);

                if (h > 0 && w > 0) {
                    w_h = 1.f * w / h;
                }
            }
            return w_h;
        }

    }

    /**
     * Parses a color written as "r:g:b:alpha" (alpha from 0 to 1).
     */
    public static int getColor(String colorString, int defaultColor) {
        // Null or empty input returns defaultColor unchanged. With fewer than four parts, or
        // non-numeric parts, it throws instead. Example: "255:0:0:0.5" gives alpha 0.5*255 =
        // 127.5, truncated to 127, then argb(127, 255, 0, 0).
        int color = defaultColor;
        if (!TextUtils.isEmpty(colorString)) {
            String[] colors = colorString.split(":");
            float alpha = Float.valueOf(colors[3]);
            // The cast truncates rather than rounds, and alpha is not clamped to 0..1 before
            // scaling.
            int a = (int) (alpha * 255f);
            int r = Integer.valueOf(colors[0]);
            int g = Integer.valueOf(colors[1]);
            int b = Integer.valueOf(colors[2]);
            color = Color.argb(a, r, g, b);
        }
        return color;
    }

    /**
     * Static nested class, so it can be created without a SectionBean instance. It records a
     * section, which of its data items is meant, whether the header is meant instead, and a list
     * position.
     */
    public static class NearbyBean {
        boolean isHeader;
        SectionBean sectionBean;
        int dataBeanIndex;
        /**
         * The only private field; the other three are package-private, so code in this package can
         * also read them directly.
         */
        private int firstCompletelyVisibleItemPosition;

        public SectionBean getSectionBean() {
            return sectionBean;
        }

        public void setSectionBean(SectionBean sectionBean) {
            this.sectionBean = sectionBean;
        }

        public int getDataBeanIndex() {
            return dataBeanIndex;
        }

        public void setDataBeanIndex(int dataBeanIndex) {
            this.dataBeanIndex = dataBeanIndex;
        }

        public boolean isHeader() {
            return isHeader;
        }

        public void setIsHeader(boolean header) {
            isHeader = header;
        }

        public int getFirstCompletelyVisibleItemPosition() {
            return firstCompletelyVisibleItemPosition;
        }

        public void setFirstCompletelyVisibleItemPosition(int firstCompletelyVisibleItemPosition) {
            this.firstCompletelyVisibleItemPosition = firstCompletelyVisibleItemPosition;
        }
    }
}
