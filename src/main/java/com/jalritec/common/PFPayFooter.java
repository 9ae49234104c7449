/*
 * Footer bar with two ripple buttons inflated from a layout. The text setters show or hide each
 * button, and when a button's ripple animation completes, the tap is forwarded to the PayListener
 * as a left or right action.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class PFPayFooter extends LinearLayout implements RippleView.OnRippleCompleteListener {
    BaseActivity mContext;
    RippleView mButtonLeft;
    RippleView mButtonRight;
    PayListener listener;

    public void setListener(PayListener listener) {
        this.listener = listener;
    }

    public PFPayFooter(Context context) {
        this(context, null);
    }

    public PFPayFooter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFPayFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The context must be a BaseActivity, or this cast throws ClassCastException.
        mContext = (BaseActivity) context;
        inflate(mContext, R.layout.common_foot_pay, this);
        mButtonLeft = (RippleView) findViewById(R.id.btn_left);
        // The footer itself listens to both buttons and routes taps by view id in onComplete.
        mButtonLeft.setOnRippleCompleteListener(this);
        mButtonRight = (RippleView) findViewById(R.id.btn_right);
        mButtonRight.setOnRippleCompleteListener(this);

    }

    public void setLeftText(String _text) {
        // An empty string hides the whole button instead of showing blank text; null throws
        // NullPointerException.
        if (_text.isEmpty()) {
            mButtonLeft.setVisibility(GONE);
        } else {
            mButtonLeft.setVisibility(VISIBLE);
            TextView leftText = (TextView) mButtonLeft.findViewById(R.id.left_text);
            leftText.setText(_text);
        }
    }

    public void setRightText(String _text) {
        if (_text.isEmpty()) {
            mButtonRight.setVisibility(GONE);
        } else {
            mButtonRight.setVisibility(VISIBLE);
            TextView rightText = (TextView) mButtonRight.findViewById(R.id.right_text);
            rightText.setText(_text);
        }
    }

    @Override
    public void onComplete(RippleView rippleView) {
        // Buttons are told apart by id, and with no listener set a completed tap does nothing.
        int id = rippleView.getId();
        switch (id) {
            case R.id.btn_left:
                if (listener != null) {
                    listener.onLeftButton();
                }
                break;
            case R.id.btn_right:
                if (listener != null) {
                    listener.onRightButton();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Registered through setListener; a later call replaces the earlier listener.
     */
    public interface PayListener {
        void onLeftButton();

        void onRightButton();
    }
}
