/*
 * A View holding a wheel selector over two fixed labels. When a row is selected, the listener
 * enlarges that row, shrinks its immediate neighbours, and writes the selected label into a
 * TextView. NumberAdapter supplies the fixed-height text rows from a string array.
 */
package com.jalritec.ui.wheel;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalritec.ui.wheel.widget.TosAdapterView;
import com.jalritec.ui.wheel.widget.TosGallery;
import com.jalritec.ui.wheel.widget.WheelView;

public class InstrumentWheelView extends View {

    private Context mContext = null;
	private WheelView mHours = null;
	private NumberAdapter hourAdapter;

	/**
	 * The wheel position is used directly as an index into this array, so the adapter data must
	 * list the same labels in the same order.
	 */
	private String[] hoursArray = new String[] {"通用", "里尔琴"};
    private TextView mTextView = null;
	public InstrumentWheelView(Context context) {
		super(context);
		mContext = context;
		initViews();
	}

	private void initViews() {
	}

	/**
	 * Sets the selected row to text size 30 and its two neighbouring child views to 25. Rows
	 * further away keep the size they already had.
	 */
	private TosAdapterView.OnItemSelectedListener mListener = new TosAdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
			WheelTextView text = (WheelTextView) view;
			text.setTextSize(30);

			// The selected row's child index within the wheel.
			int k = parent.indexOfChild(view);
			int nCount = parent.getChildCount();

			// The bounds checks keep getChildAt in range when the selected row is the first or
			// last visible child. For example, with 3 children and k = 2, only child 1 is resized.
			if (k < nCount - 1) {
				WheelTextView textBigSize = (WheelTextView) parent.getChildAt(k + 1);
				textBigSize.setTextSize(25);
			}

			if (k > 0) {
				WheelTextView textBiggerSize = (WheelTextView) parent.getChildAt(k - 1);
				textBiggerSize.setTextSize(25);
			}

			formatData();
		}

		@Override
		public void onNothingSelected(TosAdapterView<?> parent) {
		}
	};

	/**
	 * Reads the wheel's current position, not the position passed to the listener, and shows the
	 * label at that index.
	 */
	private void formatData() {
		int h = mHours.getSelectedItemPosition();
		String display_text = String.format("%s", hoursArray[h]);
		mTextView.setText(display_text);
	}

	private class NumberAdapter extends BaseAdapter 
	{
		int mHeight = 50;
		String[] mData = null;

		public NumberAdapter(String[] data)
		{
			// The 50 dp row height is converted to pixels once, when the adapter is built.
			this.mHeight = Utils.dipToPx(mContext, mHeight);

			this.mData = data;
		}

		@Override
		public int getCount() 
		{
			return mData.length;
		}

		@Override
		public View getItem(int arg0) 
		{
			return null;
		}

		@Override
		public long getItemId(int arg0) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) 
		{
			WheelTextView textview = null;

			// Only a newly created row gets its layout, size and gravity. A recycled row keeps its
			// earlier text size, which the selection listener may have changed, and only receives
			// new text.
			if (convertView == null) 
			{
				convertView = new WheelTextView(mContext);

				TosGallery.LayoutParams lp = new TosGallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight);

				convertView.setLayoutParams(lp);

				textview = (WheelTextView) convertView;
				textview.setTextSize(25);
				textview.setGravity(Gravity.CENTER);
			}
			
			for(int i = 0;i<mData.length;i++) {
				Log.i("getView", "data = " + mData[position]);
			}

			String num = mData[position];

			if (textview == null)
				textview = (WheelTextView) convertView;
			
			textview.setText(num);

			return convertView;
		}
	}
}
