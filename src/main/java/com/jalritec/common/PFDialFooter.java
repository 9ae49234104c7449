/*
 * Footer bar with a call button and a meet button, both ripple views, whose completed ripple
 * animations are forwarded to a DialListener. The hosting context must be a BaseActivity, since
 * the constructor casts to it. setPhone shows the call button only when a number is present.
 */
package com.jalritec.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.andexert.library.RippleView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class PFDialFooter extends LinearLayout implements RippleView.OnRippleCompleteListener{
    BaseActivity mContext;
    RippleView mMeet;
    RippleView mButton;
    public interface DialListener {
        void onPhone();
        void onMeet();
    }
    public void setListener(DialListener l) {
        this.listener = l;
    }
    DialListener listener;

    public void setPhone(String phone) {
        this.phone = phone;
        // Null and empty strings both hide the call button.
        if (TextUtils.isEmpty(phone)) mButton.setVisibility(GONE);
        else mButton.setVisibility(VISIBLE);
    }

    private String phone;
    public PFDialFooter(Context context) {
        this(context, null);
    }
    public PFDialFooter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFDialFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Throws ClassCastException if the view is inflated in any context that is not a
        // BaseActivity.
        mContext = (BaseActivity)context;
        inflate(mContext, R.layout.common_foot_dial, this);
        mButton = (RippleView) findViewById(R.id.btn_send);
        mButton.setOnRippleCompleteListener(this);
        mMeet = (RippleView) findViewById(R.id.btn_meet);
        mMeet.setOnRippleCompleteListener(this);
    }

    public void setMeetVisibility(int v) {
        mMeet.setVisibility(v);
    }

    @Override
    public void onComplete(RippleView rippleView) {
        int id = rippleView.getId();
        if (id == R.id.btn_send) {
            if (listener!=null) listener.onPhone();
        } else if (id == R.id.btn_meet) {
            if (listener != null) listener.onMeet();
        }
    }
}
