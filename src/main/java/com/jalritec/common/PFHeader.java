/*
 * A Toolbar subclass that inflates a custom header as its full-width content. The header holds a
 * title, a subtitle, left and right buttons, left text and a segmented radio group. Each
 * constructor runs init, which inflates and adds the header, sizes it, enables status bar tinting
 * on KitKat and later inside an Activity, then looks up the child views and wires their clicks.
 * initViews must follow addView because findViewById searches the added header, and initEvents
 * needs the views it found. Clicks on the left text, left button and right button go to a
 * PFHeaderListener.
 */
package com.jalritec.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class PFHeader extends Toolbar implements OnClickListener {
    private View mHeader;
    private ScrollingTextView mStvTitle;
    private HandyTextView mHtvSubTitle;
    private LinearLayout mLayoutTitle;
    private Button mLeftBtn, mRightBtn;
    public RadioGroup segmentText;
    public RadioButton button_two;
    private TextView tvLeft;

    public TextView getTVLeft(){
        return tvLeft;
    }

    public Button getmLeftBtn() {
        return mLeftBtn;
    }

    public Button getmRightBtn() {
        return mRightBtn;
    }

    private LayoutInflater mInflater;

    public PFHeader(Context context) {
        super(context);
        init(context);
    }

    public PFHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PFHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        mInflater = LayoutInflater.from(context);
        // Inflated with no parent, so the layout root's own params are dropped and replaced by the
        // ones set next.
        mHeader = mInflater.inflate(R.layout.common_header, null);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Inside an Activity the width becomes the display width in pixels; other contexts keep
        // MATCH_PARENT.
        if (context instanceof Activity)
            params.width = ((Activity) context).getWindow().getWindowManager().getDefaultDisplay().getWidth();
        mHeader.setLayoutParams(params);
        addView(mHeader);
        // Zero insets let the custom header start at the toolbar's edges.
        setContentInsetsAbsolute(0,0);
        if (context instanceof Activity) {
            // Status bar tinting is enabled only when the host is an Activity and the SDK is
            // KitKat or later.
            if (MusicApplication.shareInstance().getSDKVersion() >= Build.VERSION_CODES.KITKAT) {
                SystemBarTintManager mTintManager = new SystemBarTintManager(((Activity) context));
                mTintManager.setStatusBarTintEnabled(true);

            }
        }
        initViews();
        initEvents();
    }

    private void initEvents() {
        tvLeft.setOnClickListener(this);
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);
    }

    private void initViews() {
        mStvTitle = (ScrollingTextView) (findViewById(R.id.header_stv_title));
        mHtvSubTitle = (HandyTextView) (findViewById(R.id.header_htv_subtitle));
        mLayoutTitle = (LinearLayout) (findViewById(R.id.header_layout_title));
        mLeftBtn = (Button) findViewById(R.id.head_button_left);
        mRightBtn = (Button) findViewById(R.id.head_button_right);
        segmentText = (RadioGroup) findViewById(R.id.segment_text);
        tvLeft = (TextView) findViewById(R.id.tv_left);
    }


    /**
     * A null value hides that view instead of clearing it, and a later non-null call sets text
     * without making it visible again.
     */
    public void setDefaultTitle(CharSequence title, CharSequence subTitle) {
        if (title != null) {
            mStvTitle.setText(title);
        } else {
            mStvTitle.setVisibility(GONE);
        }

        if (subTitle != null) {
            mHtvSubTitle.setText(subTitle);
        } else {
            mHtvSubTitle.setVisibility(GONE);
        }

    }
    private PFHeaderListener listener;

    /**
     * Sizes the button to the drawable's intrinsic size, uses it as the background and clears the
     * compound drawables.
     */
    public void setLeftButtonSrc(int id) {
        Drawable b = getResources().getDrawable(id);
        mLeftBtn.setLayoutParams(new LinearLayout.LayoutParams(b.getIntrinsicWidth(), b.getIntrinsicHeight()));
mLeftBtn.setBackgroundDrawable(b);
        mLeftBtn.setCompoundDrawables(null,null,null,null);
    }

    /**
     * Same sizing as the left button, but the compound drawables are left as they are.
     */
    public void setRightButtonSrc(int id) {
        Drawable b = getResources().getDrawable(id);
        mRightBtn.setLayoutParams(new LinearLayout.LayoutParams(b.getIntrinsicWidth(), b.getIntrinsicHeight()));
        mRightBtn.setBackgroundDrawable(b);
    }


    public void setListener(PFHeaderListener listener) {
        this.listener = listener;
    }

    /**
     * The left text and the left button both report onLeftClicked; without a listener, clicks are
     * ignored.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.head_button_left) {
            if (listener != null) listener.onLeftClicked();
        } else if (id == R.id.head_button_right) {
            if (listener != null) listener.onRightClicked();
        } else if (id == R.id.tv_left) {
            if (listener != null) listener.onLeftClicked();
        }
        return;
    }

    public interface PFHeaderListener {
        void onLeftClicked();
        void onRightClicked();
    }
}
