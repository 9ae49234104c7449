package com.jalritec.ui.wheel.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

/**
 * A gallery of adapter rows; its rows take its LayoutParams.
 */
public abstract class TosGallery extends TosAdapterView<SpinnerAdapter> {

    public TosGallery(Context context) {
        super(context);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
