package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

/**
 * Detail section cell: a title line with an optional button at its right and a text block below
 * (a lesson's place, its introduction). The owner fills the public views directly.
 */
public class OrderStyleCell extends RelativeLayout {

	public TextView mTitle;

	public TextView mContent;

	public Button mButton;

	public OrderStyleCell(Context context) {
		this(context, null);
	}

	public OrderStyleCell(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OrderStyleCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflate(context, R.layout.common_orderstylecell_layout, this);
		mTitle = (TextView) findViewById(R.id.style_cell_title);
		mContent = (TextView) findViewById(R.id.style_cell_content);
		mButton = (Button) findViewById(R.id.style_cell_button);
	}
}
