/* Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview): not served at the version this app needs.
   Only the members the app calls; written from the app's calls. */
package com.baoyz.swipemenulistview;

/** Fills the menu of a row (called once per row view that the list creates). */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
