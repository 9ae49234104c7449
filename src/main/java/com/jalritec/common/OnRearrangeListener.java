package com.jalritec.common;

/**
 * Told by a DraggableGridView when the user drops a dragged child at another place: the child that
 * was at oldIndex is now at newIndex, and the children between moved up or down by one (as if it
 * were removed from oldIndex and inserted at newIndex).
 */
public interface OnRearrangeListener {

    void onRearrange(int oldIndex, int newIndex);
}
