/* Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview): not served at the version this app needs.
   Only the members the app calls; written from the app's calls. */
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/** The buttons shown behind one row when it is swiped to the left. */
public class SwipeMenu {
    final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

    SwipeMenu() {
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }
}
