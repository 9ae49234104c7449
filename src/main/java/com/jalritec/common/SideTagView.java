/*
 * A small tag badge with an optional title and icon, both hidden until they get non-empty values.
 * setTag applies a whole SectionBean.TagBean: text color, title, icon, icon aspect ratio and
 * background color, and then makes the view visible.
 */
package com.jalritec.common;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.model.SectionBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;

public class SideTagView extends LinearLayout {
    public TextView title;

    public SideTagView(Context context) {
        this(context, null);
    }

    public SideTagView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideTagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.layout_sidetag, this);

        title = (TextView) findViewById(R.id.title);
        icon = (InstrumentedDraweeView) findViewById(R.id.icon);

        // Hidden by default so an unset title or icon takes no space.
        title.setVisibility(View.GONE);
        icon.setVisibility(View.GONE);
    }

    public void setTitle(String text) {
        // A null or empty text hides the title and leaves its old text in place.
        title.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(text))
            title.setText(text);
    }

    public InstrumentedDraweeView icon;
    public void setIcon(String url) {
        // A null or empty URL hides the icon and skips loading.
        icon.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(url))
            PFFrescoUtils.loadImageWithUrl(url, icon);
    }

    public void setIconRatio(float ratio) {
        icon.setAspectRatio(ratio);
    }

    public void setScale(float s) {

    }

    public void setTag(SectionBean.TagBean tag) {
        title.setTextColor(tag.getTextColor());
        setTitle(tag.tag);
        setIcon(tag.icon);
        setIconRatio(tag.getW_H());

        String position = tag.position;

        setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(position))
        {
            // A position containing "b" recolors the existing background, which must then be a
            // GradientDrawable, and keeps its shape. Any other non-empty position replaces the
            // background with a plain color, and an empty position leaves it as it is.
            if (position.contains("b")) {
                GradientDrawable s = (GradientDrawable) getBackground();
                s.setColor(tag.getShapeColor());
            } else {
                setBackgroundColor(tag.getColor());
            }
            if (this.getLayoutParams() instanceof RelativeLayout.LayoutParams)
            {

            }
        }
    }
}
