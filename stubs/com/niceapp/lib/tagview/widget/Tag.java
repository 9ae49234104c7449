/* Stand-in for the niceapp TagView library (com.niceapp.lib.tagview.widget): not served at the
   version this app needs. Only the members the app calls; written from the app's calls.
   One tag: its index in the list it was set from, and its title. */
package com.niceapp.lib.tagview.widget;

public class Tag {

    private final int id;
    private final String title;

    public Tag(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
