/* Stand-in for the SlideAndDragListView library (com.yydcdut.sdlv): not served at the version this app needs.
   Only the members the app calls; written from the app's calls. */
package com.yydcdut.sdlv;

import java.util.ArrayList;
import java.util.List;

/** The buttons every row of a SlideAndDragListView shows when slid open. */
public class Menu {
    final List<MenuItem> items = new ArrayList<MenuItem>();

    /**
     * The two flags choose how the library draws the slide (sliding past the menu, a see-through
     * menu background) and viewType the item type the menu is for; this stand-in draws every row's
     * menu plainly beside it.
     */
    public Menu(boolean wannaOver, boolean wannaTransparent, int viewType) {
    }

    public void addItem(MenuItem item) {
        items.add(item);
    }
}
