package com.jalritec.menu;

/**
 * Answer to a DialogCreator prompt: true for the ensure button, false for cancel.
 */
public interface OnEnsureListener {
    void ensure(boolean isConfirm);
}
