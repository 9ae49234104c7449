/*
 * Shows a dialog listing the amounts in COINS with the balance read at build time, and on a tap
 * rechecks the amount against the current balance before passing it to the listener and closing. A
 * short balance raises an alert that can open the top-up screen, and the dialog stays up. Rows are
 * built from COINS in order, so a list position indexes COINS directly.
 */
package com.jalritec.ychmusic.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.OnChattingListener;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;

/**
 * Dialog for rewarding the chat partner with coins (约豆). The user picks an amount; one the
 * balance covers goes to the listener's onSendCoin, which posts it to /reward/present.
 */
public class PFSendCoinDialog extends Dialog implements AdapterView.OnItemClickListener {

    /**
     * 可选的打赏数额
     */
    private static final int[] COINS = {1, 5, 10, 20, 50, 100};

    /**
     * Held as BaseActivity, not plain Context, because checkCoin needs its showAlertDialog.
     */
    private BaseActivity mContext;
    private OnChattingListener mListener;
    private ListView mListView;

    public PFSendCoinDialog(BaseActivity context, OnChattingListener listener) {
        super(context);
        mContext = context;
        mListener = listener;
        // init runs only after both fields are set; the CoinAdapter built in init reads mContext
        // in its field initializers, so calling init earlier would fail on a null mContext.
        init();
    }

    private void init() {
        // Must come before setContentView, or the window rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_send_coin);

        TextView balance = (TextView) findViewById(R.id.coin_balance);
        // Read once here; the text is not refreshed while the dialog is open, but checkCoin reads
        // the balance afresh on every tap.
        balance.setText(String.format("我的约豆：%d", AccountInfoManager.sharedManager().userPropertyCoin()));

        mListView = (ListView) findViewById(R.id.coin_listview);
        mListView.setAdapter(new CoinAdapter());
        mListView.setOnItemClickListener(this);

        findViewById(R.id.coin_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 2, for example, is 10 coins.
        int num = COINS[position];
        if (checkCoin(num)) {
            // With no listener the amount is dropped, but the dialog still closes.
            if (mListener != null) {
                mListener.onSendCoin(num);
            }
            dismiss();
        }
    }

    /**
     * Returns true when the balance covers num (an equal balance passes). Otherwise it offers the
     * top-up screen and returns false.
     */
    private boolean checkCoin(int num) {
        if (AccountInfoManager.sharedManager().userPropertyCoin() < num) {
            mContext.showAlertDialog("提示", "你的约豆不足,请充值", new OnEnsureListener() {

                @Override
                public void ensure(boolean sure) {
                    if (sure) {
                        // Only a confirmed alert opens the top-up screen; the dialog itself stays
                        // open either way.
                        mContext.startActivity(new Intent(mContext, PFInsertCoinActivity.class));
                    }
                }
            });
            return false;
        }
        return true;
    }

    class CoinAdapter extends BaseAdapter {

        private LayoutInflater mInflater = LayoutInflater.from(mContext);
        /**
         * 12dp in pixels, e.g. 36 at a density of 3.
         */
        private int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                mContext.getResources().getDisplayMetrics());

        @Override
        public int getCount() {
            return COINS.length;
        }

        @Override
        public Object getItem(int position) {
            return COINS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text;
            // The tag holds the row's TextView so recycled rows skip findViewById; a view without
            // one is inflated anew.
            if (convertView != null && convertView.getTag() != null) {
                text = (TextView) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.list_reward_coin_item, parent, false);
                text = (TextView) convertView.findViewById(R.id.coin_num);
                // Set only on inflation; recycled rows keep the padding.
                text.setPadding(padding, padding, padding, padding);
                convertView.setTag(text);
            }
            text.setText(COINS[position] + "约豆");
            return convertView;
        }
    }
}
