/* Stand-in for the ConvenientBanner library (com.bigkoo.convenientbanner): not served at the version this app needs.
   Only the members the app calls; written from the app's calls. */
package com.bigkoo.convenientbanner.holder;

import android.content.Context;
import android.view.View;

/** Makes and fills the view of one banner page (the app's ExporeBannerHolderView implements it). */
public interface Holder<T> {
    View createView(Context context);

    void UpdateUI(Context context, int position, T data);
}
