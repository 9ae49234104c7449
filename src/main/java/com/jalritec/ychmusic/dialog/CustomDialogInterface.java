package com.jalritec.ychmusic.dialog;

import android.view.View;

/**
 * Click on a ConfirmDialog button; the dialog is dismissed before it is called.
 */
public interface CustomDialogInterface {
    void onClick(View view);
}
