/* Stand-in for fanhl's PhotoViewAttacherEx (com.fanhl.photoview), an extension of PhotoView's
   attacher that is not served. Only the members the app calls; written from the app's calls.
   Adds a CROP_TOP scale type (fill the view, top edge kept in sight) and, for a vertically
   scrolling parent, hands the drag to the parent once the picture's top or bottom edge is reached. */
package com.fanhl.photoview;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewAttacherEx extends PhotoViewAttacher {

    public enum ScaleTypeEx {
        CROP_TOP
    }

    private boolean cropTop;
    private boolean parentIsVertical;
    private boolean multiTouch;
    private int appliedWidth;
    private int appliedHeight;

    public PhotoViewAttacherEx(ImageView imageView) {
        super(imageView);
    }

    public void setScaleType(ScaleTypeEx scaleType) {
        cropTop = scaleType == ScaleTypeEx.CROP_TOP;
        appliedWidth = appliedHeight = 0;
        applyCropTop();
    }

    public void setParentIsVertical(boolean parentIsVertical) {
        this.parentIsVertical = parentIsVertical;
    }

    @Override
    public void onGlobalLayout() {
        super.onGlobalLayout();
        applyCropTop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            multiTouch = false;
        } else if (ev.getPointerCount() > 1) {
            multiTouch = true;
        }
        return super.onTouch(v, ev);
    }

    @Override
    public void onDrag(float dx, float dy) {
        super.onDrag(dx, dy);
        if (!parentIsVertical || multiTouch) {
            return;
        }
        ImageView imageView = getImageView();
        ViewParent parent = imageView.getParent();
        RectF rect = getDisplayRect();
        if (parent == null || rect == null) {
            return;
        }
        int height = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        boolean atTop = rect.top >= -0.5f;
        boolean atBottom = rect.bottom <= height + 0.5f;
        boolean toParent = (atTop && dy >= 1f) || (atBottom && dy <= -1f);
        parent.requestDisallowInterceptTouchEvent(!toParent);
    }

    /** Scales the fitted picture up until it covers the view, growing from the top edge. */
    private void applyCropTop() {
        if (!cropTop) {
            return;
        }
        ImageView imageView = getImageView();
        Drawable d = imageView.getDrawable();
        int vw = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int vh = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        if (vw == appliedWidth && vh == appliedHeight) {
            return;
        }
        appliedWidth = vw;
        appliedHeight = vh;
        float sx = vw / (float) d.getIntrinsicWidth();
        float sy = vh / (float) d.getIntrinsicHeight();
        float scale = Math.max(sx, sy) / Math.min(sx, sy);
        if (scale > getMaximumScale()) {
            setMaximumScale(scale);
        }
        setScale(scale, vw / 2f, 0f, false);
    }
}
