package com.jalritec.ui.wheel.widget;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * An adapter view whose selection is told to an OnItemSelectedListener of its own kind.
 */
public abstract class TosAdapterView<T extends Adapter> extends AdapterView<T> {

    public TosAdapterView(Context context) {
        super(context);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(TosAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(TosAdapterView<?> parent);
    }
}
