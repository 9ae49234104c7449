package com.jalritec.ychmusic;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Base for the app's popups: a PopupWindow around a given content view that closes on a tap
 * outside it (a subclass may turn that off with setOutsideTouchable(false)). The constructor runs
 * initViews, initEvents and init in that order, so a subclass's views exist as soon as it is built.
 */
public abstract class BasePopupWindow extends PopupWindow {

    /** Called when the user confirms the popup's choices. */
    public interface onSubmitClickListener {
        void onClick();
    }

    protected onSubmitClickListener mOnSubmitClickListener;

    public BasePopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        initViews();
        initEvents();
        init();
    }

    public abstract void initViews();

    public abstract void initEvents();

    public abstract void init();

    /** A view of the content, or null if it has none with this id. */
    public View findViewById(int id) {
        return getContentView().findViewById(id);
    }

    public void setOnSubmitClickListener(onSubmitClickListener l) {
        mOnSubmitClickListener = l;
    }

    /** Shows the popup at the top centre of the window that holds parent. */
    public void showViewTopCenter(View parent) {
        showAtLocation(parent, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
}
