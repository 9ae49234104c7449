/* Stand-in for the DialogPlus library (com.orhanobut:dialogplus): the served 1.11 lacks DialogPlus.Builder/Gravity.
   Only the members the app calls; written from the app's calls. */
package com.orhanobut.dialogplus;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/** A dialog made of an optional header, the holder's list/grid of the adapter's items and an optional footer. */
public class DialogPlus {

    public enum Gravity {
        TOP(android.view.Gravity.TOP), BOTTOM(android.view.Gravity.BOTTOM), CENTER(android.view.Gravity.CENTER);

        final int value;

        Gravity(int value) {
            this.value = value;
        }
    }

    private final Dialog dialog;
    private final View headerView;
    private final View holderView;

    private DialogPlus(final Builder b) {
        Context context = b.context;
        // This stub shows its content in a plain android.app.Dialog window, unlike the DialogPlus
        // library, which adds its own overlay view into the Activity's content view and animates
        // it in and out.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        headerView = b.headerRes > 0 ? inflater.inflate(b.headerRes, root, false) : null;
        if (headerView != null) {
            root.addView(headerView);
            bindClicks(headerView, b.clickListener);
        }
        Holder holder = b.holder != null ? b.holder : new ListHolder();
        holderView = holder.createView(context, b.adapter, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (b.itemClickListener != null) {
                    b.itemClickListener.onItemClick(DialogPlus.this, parent.getItemAtPosition(position), view, position);
                }
            }
        });
        root.addView(holderView, lp);
        if (b.footerRes > 0) {
            View footerView = inflater.inflate(b.footerRes, root, false);
            root.addView(footerView);
            bindClicks(footerView, b.clickListener);
        }

        dialog.setContentView(root);
        dialog.setCancelable(b.cancelable);
        dialog.setCanceledOnTouchOutside(b.cancelable);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(b.gravity.value);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (b.cancelListener != null) {
                    b.cancelListener.onCancel(DialogPlus.this);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (b.dismissListener != null) {
                    b.dismissListener.onDismiss(DialogPlus.this);
                }
            }
        });
    }

    /** Routes clicks on every view with an id inside the header/footer to the listener. */
    private void bindClicks(View view, final OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (view.getId() != View.NO_ID) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(DialogPlus.this, v);
                }
            });
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindClicks(group.getChildAt(i), listener);
            }
        }
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public View getHeaderView() {
        return headerView;
    }

    public View getHolderView() {
        return holderView;
    }

    public static class Builder {
        private final Context context;
        private Holder holder;
        private BaseAdapter adapter;
        private int headerRes;
        private int footerRes;
        private boolean cancelable = true;
        private Gravity gravity = Gravity.BOTTOM;
        private OnClickListener clickListener;
        private OnItemClickListener itemClickListener;
        private OnDismissListener dismissListener;
        private OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentHolder(Holder holder) {
            this.holder = holder;
            return this;
        }

        public Builder setHeader(int resourceId) {
            this.headerRes = resourceId;
            return this;
        }

        public Builder setFooter(int resourceId) {
            this.footerRes = resourceId;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setGravity(Gravity gravity) {
            if (gravity != null) {
                this.gravity = gravity;
            }
            return this;
        }

        public Builder setAdapter(BaseAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setOnClickListener(OnClickListener listener) {
            this.clickListener = listener;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            this.itemClickListener = listener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public DialogPlus create() {
            return new DialogPlus(this);
        }
    }
}
