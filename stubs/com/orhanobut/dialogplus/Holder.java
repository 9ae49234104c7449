/* Stand-in for the DialogPlus library (com.orhanobut:dialogplus): the served 1.11 lacks DialogPlus.Builder/Gravity.
   Only the members the app calls; written from the app's calls. */
package com.orhanobut.dialogplus;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/** The dialog's content: builds the view that shows the adapter's items. */
public interface Holder {
    View createView(Context context, BaseAdapter adapter, AdapterView.OnItemClickListener listener);
}
