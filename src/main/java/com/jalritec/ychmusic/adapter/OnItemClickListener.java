/*
 * Callbacks for tapping or long-pressing the item view at a position.
 */
package com.jalritec.ychmusic.adapter;

import android.view.View;

public interface OnItemClickListener{
    public void onItemClick(View view, int position);
    public void onItemLongClick(View view , int position);
}
