/*
 * Builds a confirmation dialog: the Builder only records title, message and button texts, and
 * create() fills the dialog_confirm layout from them and wires the buttons. The confirm button
 * always appears and closes the dialog before calling its listener; the cancel button appears only
 * when a text was given, and it just closes the dialog.
 */
package com.jalritec.ychmusic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

/**
 * 提示框: a title, a message, a confirm button and an optional cancel button.
 */
public class ConfirmDialog extends Dialog {

    public ConfirmDialog(Context context) {
        super(context, R.style.ConfirmDialog);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String content;
        private String singleButtonText;
        private CustomDialogInterface singleButtonListener;
        private String cancelButtonText;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setSingleButton(String text, CustomDialogInterface listener) {
            this.singleButtonText = text;
            this.singleButtonListener = listener;
            return this;
        }

        public Builder setCancelButton(String text) {
            this.cancelButtonText = text;
            return this;
        }

        public ConfirmDialog create() {
            final ConfirmDialog dialog = new ConfirmDialog(context);
            // The layout must be set before the findViewById calls below, which look up views in
            // it.
            dialog.setContentView(R.layout.dialog_confirm);
            TextView titleView = (TextView) dialog.findViewById(R.id.confirm_title);
            titleView.setText(title);
            // A null or empty title hides the title row.
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            ((TextView) dialog.findViewById(R.id.confirm_content)).setText(content);
            Button ok = (Button) dialog.findViewById(R.id.confirm_ok);
            // With no text given, the confirm button reads 确定.
            ok.setText(TextUtils.isEmpty(singleButtonText) ? "确定" : singleButtonText);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (singleButtonListener != null) {
                        singleButtonListener.onClick(v);
                    }
                }
            });
            Button cancel = (Button) dialog.findViewById(R.id.confirm_cancel);
            // Only null hides it: an empty text still shows a blank cancel button.
            if (cancelButtonText == null) {
                cancel.setVisibility(View.GONE);
            } else {
                cancel.setText(cancelButtonText);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel has no listener of its own; it only closes the dialog.
                        dialog.dismiss();
                    }
                });
            }
            // The dialog is returned unshown, so the caller must call show(); each create() call
            // builds a new dialog from the Builder's current values.
            return dialog;
        }
    }
}
