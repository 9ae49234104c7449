/* Stand-in for the Android-ViewBadger library (com.readystatesoftware.viewbadger): not served at
   the version this app needs. Only the members the app calls; written from the app's calls.
   A red rounded count (or a dot when empty) pinned to the top-right corner of a target view. */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    private View target;
    private int marginH;
    private int marginV;

    public BadgeView(Context context) {
        this(context, (AttributeSet) null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Unlike ViewBadger, whose constructor at once wraps the target in a new FrameLayout and hides
     * the badge there, this stub changes nothing in the hierarchy until the first show.
     */
    public BadgeView(Context context, View target) {
        this(context, (AttributeSet) null);
        this.target = target;
        setVisibility(View.GONE);
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.RED);
        bg.setCornerRadius(9 * density);
        setBackgroundDrawable(bg);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        int pad = (int) (4 * density);
        setPadding(pad, 0, pad, 0);
        setMinWidth((int) (8 * density));
        setMinHeight((int) (8 * density));
        marginH = marginV = (int) (5 * density);
    }

    public void setTextStr(String text) {
        setText(text);
        int pad = TextUtils.isEmpty(text) ? 0 : (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
    }

    public void setBadgeMargin(int margin) {
        setBadgeMargin(margin, margin);
    }

    public void setBadgeMargin(int horizontal, int vertical) {
        marginH = horizontal;
        marginV = vertical;
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            applyMargins((ViewGroup.MarginLayoutParams) getLayoutParams());
            requestLayout();
        }
    }

    public void show() {
        if (target != null && getParent() == null) {
            attachToTarget();
        }
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void applyMargins(ViewGroup.MarginLayoutParams lp) {
        lp.topMargin = marginV;
        lp.rightMargin = marginH;
    }

    /**
     * ViewBadger always wraps the target in a FrameLayout. This stub adds the badge straight into
     * a RelativeLayout or FrameLayout target, or into a FrameLayout parent, and wraps the target
     * only otherwise.
     */
    private void attachToTarget() {
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (target instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wrap, wrap);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            applyMargins(lp);
            ((RelativeLayout) target).addView(this, lp);
            return;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP | Gravity.RIGHT);
        applyMargins(lp);
        if (target instanceof FrameLayout) {
            ((FrameLayout) target).addView(this, lp);
            return;
        }
        if (!(target.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent instanceof FrameLayout) {
            parent.addView(this, lp);
            return;
        }
        // Wrap the target in a FrameLayout that takes its place and layout in the parent.
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, lp);
        parent.addView(container, index, targetParams);
    }
}
