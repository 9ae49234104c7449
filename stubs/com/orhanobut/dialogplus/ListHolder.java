/* Stand-in for the DialogPlus library (com.orhanobut:dialogplus): the served 1.11 lacks DialogPlus.Builder/Gravity.
   Only the members the app calls; written from the app's calls. */
package com.orhanobut.dialogplus;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/** Shows the items in a vertical list. */
public class ListHolder implements Holder {

    public ListHolder() {
    }

    @Override
    public View createView(Context context, BaseAdapter adapter, AdapterView.OnItemClickListener listener) {
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
        return listView;
    }
}
