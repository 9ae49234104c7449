/* Stand-in for the DialogPlus library (com.orhanobut:dialogplus): the served 1.11 lacks DialogPlus.Builder/Gravity.
   Only the members the app calls; written from the app's calls. */
package com.orhanobut.dialogplus;

import android.view.View;

/** Called for clicks on the views (with an id) of the header and footer. */
public interface OnClickListener {
    void onClick(DialogPlus dialog, View view);
}
