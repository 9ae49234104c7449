/*
 * A centred label whose left drawable switches between two pink icons as OnPlayListener callbacks
 * arrive. onStart shows the right icon, onStop restores the left icon with white text, and onLoad
 * and onPause change nothing.
 */
package com.jalritec.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.common.DensityUtil;
import com.jalritec.ychmusic.R;

public class AudioRecordButton extends RelativeLayout implements
		OnPlayListener {
	private TextView lable;

	/**
	 * Returns the label, despite the getter's name.
	 */
	public TextView getButton() {
		return lable;
	}

	public AudioRecordButton(Context context) {
		this(context, null);
	}

	public AudioRecordButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AudioRecordButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		lable = new TextView(context);

		addLable();
		reset();
	}

	private void addLable() {
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		lable.setLayoutParams(lp);
		addView(lable);
	}

	/**
	 * The gap between icon and text is 10 dp turned into pixels by DensityUtil.dip2px.
	 */
	public void reset() {
		lable.setTextColor(0xffffffff);
		lable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_left_pink,
				0, 0, 0);
		lable.setCompoundDrawablePadding(DensityUtil.dip2px(10));
	}

	@Override
	public void onLoad() {
	}

	@Override
	public void onStart() {
		lable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_right_pink,
				0, 0, 0);
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {
		reset();
	}
}
