/*
 * Section title view inflated from a layout with a title, a subtitle and an underline area, set up
 * from the text, subtext and lineColor attributes.
 */
package com.jalritec.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

public class PFStyleTitle extends RelativeLayout {
    public TextView mTitle;
    public TextView subTitle;
    public View redLineLayout;
    public View redLine;

    public PFStyleTitle(Context context) {
        this(context, null);
    }

    public PFStyleTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFStyleTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.common_styletitle_layout, this);

        mTitle = (TextView) findViewById(R.id.item_title);
        subTitle = (TextView) findViewById(R.id.sub_title);
        redLine = (View) findViewById(R.id.red_line);
        redLineLayout = (View) findViewById(R.id.red_line_layout);

        // Attributes are applied only after the child views are looked up, because the setters
        // write to those views.
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.PFStyleTitle, defStyle, 0);

        setTitle(a.getString(R.styleable.PFStyleTitle_text));
        setSubTitle(a.getString(R.styleable.PFStyleTitle_subtext));
        // Without a lineColor attribute, the state_red color resource is used.
        setLineColor(a.getColor(R.styleable.PFStyleTitle_lineColor, getContext().getResources().getColor(R.color.state_red)));

        // Recycling returns the TypedArray to the pool, so its values must not be read after this.
        a.recycle();
    }


    public void setTitle(CharSequence text) {
        mTitle.setText(text);
    }

    public void setSubTitle(CharSequence text) {
        subTitle.setText(text);
    }
    public void setLineColor(int color){
    }
    /**
     * Takes a View visibility constant such as View.GONE and applies it to the surrounding line
     * layout, not to redLine alone.
     */
    public void setLineVisible(int i) {
        redLineLayout.setVisibility(i);

    }
}
