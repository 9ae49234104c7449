package com.jalritec.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Makes a full-screen or translucent-status activity shrink above the soft keyboard. In those
 * windows adjustResize has no effect (Android issue 5497), so the comment box at the bottom would
 * stay under the keyboard. This watches the visible part of the window and, while the keyboard
 * covers part of it, gives the content view only the height above the keyboard; when the keyboard
 * goes away the content gets its own height back. Call assistActivity after setContentView.
 */
public class AndroidBug5497Workaround {

    private final View mContent;

    private final int mOriginalHeight;

    private final Rect mVisibleFrame = new Rect();

    private final int[] mLocation = new int[2];

    private int mLastVisibleBottom = -1;

    public static void assistActivity(Activity activity) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        if (contentParent == null || contentParent.getChildCount() == 0) {
            return;
        }
        new AndroidBug5497Workaround(contentParent.getChildAt(0));
    }

    private AndroidBug5497Workaround(View content) {
        mContent = content;
        ViewGroup.LayoutParams params = content.getLayoutParams();
        mOriginalHeight = params != null ? params.height : ViewGroup.LayoutParams.MATCH_PARENT;
        content.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        fitAboveKeyboard();
                    }
                });
    }

    private void fitAboveKeyboard() {
        mContent.getWindowVisibleDisplayFrame(mVisibleFrame);
        int visibleBottom = mVisibleFrame.bottom;
        if (visibleBottom == mLastVisibleBottom) {
            return;
        }
        mLastVisibleBottom = visibleBottom;

        View root = mContent.getRootView();
        root.getLocationOnScreen(mLocation);
        int rootBottom = mLocation[1] + root.getHeight();
        ViewGroup.LayoutParams params = mContent.getLayoutParams();
        if (params == null || root.getHeight() == 0) {
            return;
        }
        // A keyboard takes well over a quarter of the window; smaller differences are the
        // navigation bar or other decor, which the window already accounts for.
        boolean keyboardShown = rootBottom - visibleBottom > root.getHeight() / 4;
        int wanted;
        if (keyboardShown) {
            mContent.getLocationOnScreen(mLocation);
            wanted = Math.max(0, visibleBottom - mLocation[1]);
        } else {
            wanted = mOriginalHeight;
        }
        if (params.height != wanted) {
            params.height = wanted;
            mContent.requestLayout();
        }
    }
}
