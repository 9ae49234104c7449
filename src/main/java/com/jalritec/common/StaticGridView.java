/*
 * A grid view that always measures to its full content height. It can also choose its column count
 * and width from the number of photos it shows.
 */
package com.jalritec.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.jalritec.util.DensityUtil;

public class StaticGridView extends GridView {

	public StaticGridView(Context context) {
		super(context);
	}

	public StaticGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StaticGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Measure with an unbounded height so every row is laid out
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A measure spec keeps its mode in the top two bits, so the size is shifted right by two
		// to be the largest value that still fits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasureSpec, expandSpec);
	}

    public final static float STADARD_SCALE = 0.33f;

    /**
     * Layout params must already be set. One photo gets one column, two or four photos get two,
     * and any other count, zero included, gets three columns with wrap-content width.
     */
    public void setAutoFitColumes(Activity ac,int photoCount,int imgW,int imgH){
        int oneColumeW = (ac.getWindowManager().getDefaultDisplay().getWidth()-DensityUtil.dip2px(ac, 30))/3;

        int numColumns = 1;
        if (photoCount == 1) {
            numColumns = 1;
        } else if (photoCount == 2 || photoCount == 4) {
            numColumns = 2;
        } else {
            numColumns = 3;
        }

	    int w = 0;

	    if (numColumns == 1) { // 只有一个图片的时候
	        // A single photo is half the display width. Only a portrait image whose width/height
	        // ratio is above 0.33 is narrowed by that ratio; for example, a 1080-pixel screen and
	        // a 600×1200 image give 540 × 0.5 = 270. Zero sizes keep the half width.
	        if (imgW != 0 && imgH != 0) {
	            if (imgW < imgH) {
	                if (((float)imgW) / imgH > STADARD_SCALE) {
	                    w = ac.getWindowManager().getDefaultDisplay().getWidth()/2;
                        w *= ((float)imgW) / imgH;
	                }else {
                        w = ac.getWindowManager().getDefaultDisplay().getWidth()/2;
                    }
	            }else { // 横图
	                if (((float)imgH) / imgW < STADARD_SCALE) {
                        w = ac.getWindowManager().getDefaultDisplay().getWidth()/2;
                    }else {
	                    w = ac.getWindowManager().getDefaultDisplay().getWidth()/2;
	                }
	            }
	        }else {
                w = ac.getWindowManager().getDefaultDisplay().getWidth()/2;
            }

            getLayoutParams().width = w;
        } else if (numColumns == 2) {

            // Two columns take the display width minus one third-column and the 30dp margin. For
            // example, 1080 pixels with 30dp as 90 pixels gives a third of 330 and a width of 660.
            int parentlayoutWidth = ac.getWindowManager().getDefaultDisplay().getWidth();
            oneColumeW = (parentlayoutWidth-DensityUtil.dip2px(ac, 30))/3;
            getLayoutParams().width = parentlayoutWidth-oneColumeW-DensityUtil.dip2px(ac, 30);
        }else {
            getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        }

        setNumColumns(numColumns);
    }

}
