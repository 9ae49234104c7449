/*
 * A footer bar of three ripple buttons, each of which forwards its completed ripple to an
 * AttentionListener: send calls onPhone, meet calls onMeet and unblock calls onUnblack.
 * setFollowAndBlackState decides which of these buttons are visible.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.andexert.library.RippleView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class PFAttentionFooter extends LinearLayout implements RippleView.OnRippleCompleteListener {
	
	BaseActivity mContext;
	RippleView mButton;
	RippleView mMeet;
	RippleView mUnblack;
	
	public interface AttentionListener {
		void onPhone();
		void onMeet();
		void onUnblack();
	}
	
	AttentionListener listener;
	
	public void setListener(AttentionListener listener) {
		this.listener = listener;
	}
	
	public void setFollowAndBlackState(int black, int follow) {
		
		// 黑名单
		if (black == 1 || black == 3) {
			mUnblack.setVisibility(View.VISIBLE);
			mButton.setVisibility(View.GONE);
			setMeetVisibility(View.GONE);
		} else if (follow == 1 || follow == 3) {
			mUnblack.setVisibility(View.GONE);
			mButton.setVisibility(View.VISIBLE);
			setMeetVisibility(View.GONE);
		} else {
			mUnblack.setVisibility(View.GONE);
			mButton.setVisibility(View.VISIBLE);
			setMeetVisibility(View.VISIBLE);
		}
	}
	
	public PFAttentionFooter(Context context) {
		this(context, null);
	}
	
	public PFAttentionFooter(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PFAttentionFooter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The context must be a BaseActivity, or this cast throws ClassCastException.
		mContext = (BaseActivity) context;
		inflate(mContext, R.layout.common_foot_attention, this);
		mButton = (RippleView) findViewById(R.id.btn_send);
		mButton.setOnRippleCompleteListener(this);
		mMeet = (RippleView) findViewById(R.id.btn_meet);
		mMeet.setOnRippleCompleteListener(this);
		mUnblack = (RippleView) findViewById(R.id.btn_unblack);
		mUnblack.setOnRippleCompleteListener(this);
	}
	
	private void setMeetVisibility(int vis) {
		mMeet.setVisibility(vis);
		// The view with id middle is shown and hidden together with the meet button.
		findViewById(R.id.middle).setVisibility(vis);
	}
	
	@Override
	public void onComplete(RippleView rippleView) {
		int id = rippleView.getId();
		if (id == R.id.btn_send) {
			if (listener != null) {
				listener.onPhone();
			}
		} else if (id == R.id.btn_meet) {
			if (listener != null) {
				listener.onMeet();
			}
		} else if (id == R.id.btn_unblack) {
			if (listener != null) {
				listener.onUnblack();
			}
		}
	}
	
}
