/*
 * Shows a two-button confirmation AlertDialog and reports the choice to an OnEnsureListener:
 * ensure(true) for the positive button and ensure(false) for the negative one. showDialog reads
 * the button texts when it builds the dialog, so setEnsureButtonText and setCanelButtonText only
 * take effect if called before it. The listener is read at click time, so it may be set after the
 * dialog is shown.
 */
package com.jalritec.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认提示框: a title, a message, an ensure button and a cancel button; the listener hears which.
 */
public class DialogCreator {

    private final Context context;
    private final String title;
    private final String message;
    private String ensureText = "确定";
    private String cancelText = "取消";
    private OnEnsureListener listener;
    private AlertDialog dialog;

    public DialogCreator(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    public void setOnEnsureListener(OnEnsureListener listener) {
        this.listener = listener;
    }

    public void setEnsureButtonText(String text) {
        this.ensureText = text;
    }

    public void setCanelButtonText(String text) {
        this.cancelText = text;
    }

    /**
     * Builds a new dialog on every call and keeps only the newest in dialog, so dismissDialog can
     * close only the one shown last.
     */
    public void showDialog() {
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ensureText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Without a listener the button does nothing more than close the dialog,
                        // as AlertDialog buttons do.
                        if (listener != null) {
                            listener.ensure(true);
                        }
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.ensure(false);
                        }
                    }
                })
                .create();
        dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
