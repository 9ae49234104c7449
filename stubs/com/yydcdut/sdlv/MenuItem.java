/* Stand-in for the SlideAndDragListView library (com.yydcdut.sdlv): not served at the version this app needs.
   Only the members the app calls; written from the app's calls. */
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;

/** One button of a row's slide menu. */
public class MenuItem {
    /** The button sits at the row's right side, shown by sliding the row to the left. */
    public static final int DIRECTION_RIGHT = -1;

    final int width;
    final Drawable background;
    final String text;
    final int textColor;
    final int textSize;
    final int direction;

    private MenuItem(Builder b) {
        width = b.width;
        background = b.background;
        text = b.text;
        textColor = b.textColor;
        textSize = b.textSize;
        direction = b.direction;
    }

    public static class Builder {
        private int width;
        private Drawable background;
        private String text;
        private int textColor = 0xFF000000;
        private int textSize = 14;
        private int direction = DIRECTION_RIGHT;

        public Builder() {
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder setDirection(int direction) {
            this.direction = direction;
            return this;
        }

        public MenuItem build() {
            return new MenuItem(this);
        }
    }
}
