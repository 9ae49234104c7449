package com.jalritec.ychmusic.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holder for BaseRecyclerAdapter rows. Views looked up by id are kept, so each id is searched in
 * the row only once.
 */
public class BaseRecyclerViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> mViews = new SparseArray<View>();

    public BaseRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    /** The view with this id in the row, typed as the caller needs; null if there is none. */
    @SuppressWarnings("unchecked")
    public <V extends View> V findViewById(int id) {
        View view = mViews.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            if (view != null) {
                mViews.put(id, view);
            }
        }
        return (V) view;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int id) {
        return (V) findViewById(id);
    }

    public TextView getTextView(int id) {
        return findViewById(id);
    }

    public ImageView getImageView(int id) {
        return findViewById(id);
    }

    public ImageButton getImageButton(int id) {
        return findViewById(id);
    }
}
