/*
 * Builds the dialog that explains 亲密度: the Builder records title, text and button label, and
 * create() fills the dialog_favor_usage layout from them. It works like ConfirmDialog but has no
 * cancel button, and its single button falls back to a different default label.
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
 * 亲密度说明: a title, the explanation text (scrolls when long) and one button that closes it.
 */
public class FavorUsageDialog extends Dialog {

    public FavorUsageDialog(Context context) {
        // Uses the same style resource as ConfirmDialog.
        super(context, R.style.ConfirmDialog);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String content;
        private String singleButtonText;
        private CustomDialogInterface singleButtonListener;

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

        /** The closing button; the listener (may be null) is called after the dialog closes. */
        public Builder setSingleButton(String text, CustomDialogInterface listener) {
            this.singleButtonText = text;
            this.singleButtonListener = listener;
            return this;
        }

        public FavorUsageDialog create() {
            final FavorUsageDialog dialog = new FavorUsageDialog(context);
            // The layout is set first, as the lookups below find their views in it.
            dialog.setContentView(R.layout.dialog_favor_usage);
            TextView titleView = (TextView) dialog.findViewById(R.id.favor_usage_title);
            titleView.setText(title);
            // A null or empty title hides the title row.
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            ((TextView) dialog.findViewById(R.id.favor_usage_content)).setText(content);
            Button ok = (Button) dialog.findViewById(R.id.favor_usage_ok);
            // With no text given, the button reads 我知道了.
            ok.setText(TextUtils.isEmpty(singleButtonText) ? "我知道了" : singleButtonText);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses even when no listener is set.
                    dialog.dismiss();
                    if (singleButtonListener != null) {
                        singleButtonListener.onClick(v);
                    }
                }
            });
            // The dialog is returned unshown; each create() call builds a fresh one from the
            // Builder's current values.
            return dialog;
        }
    }
}
