/*
 * A footer bar of two ripple buttons that forwards each completed ripple to a BuyListener: the
 * send button calls onBuy and the meet button calls onCollect.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.andexert.library.RippleView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class PFBuyFooter extends LinearLayout implements RippleView.OnRippleCompleteListener {

	BaseActivity mContext;
	RippleView mButton;
	RippleView mMeet;

	public interface BuyListener {
		void onBuy();
		void onCollect();
	}

	BuyListener listener;

	public void setListener(BuyListener listener) {
		this.listener = listener;
	}

	public PFBuyFooter(Context context) {
		this(context, null);
	}

	public PFBuyFooter(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PFBuyFooter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The context must be a BaseActivity, or this cast throws ClassCastException.
		mContext = (BaseActivity) context;
		inflate(mContext, R.layout.common_foot_buy, this);
		mButton = (RippleView) findViewById(R.id.btn_send);
		mButton.setOnRippleCompleteListener(this);
		mMeet = (RippleView) findViewById(R.id.btn_meet);
		mMeet.setOnRippleCompleteListener(this);
	}

	@Override
	public void onComplete(RippleView rippleView) {
		int id = rippleView.getId();
		if (id == R.id.btn_send) {
			if (listener != null) {
				listener.onBuy();
			}
		} else if (id == R.id.btn_meet) {
			if (listener != null) {
				listener.onCollect();
			}
		}
	}

}
