/* Stand-in for the ConvenientBanner library (com.bigkoo.convenientbanner): not served at the version this app needs.
   Only the members the app calls; written from the app's calls. */
package com.bigkoo.convenientbanner.listener;

/** Called with the data position of the page the user tapped. */
public interface OnItemClickListener {
    void onItemClick(int position);
}
