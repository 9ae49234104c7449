/*
 * Shows the user's asset list as a pull-to-refresh list whose rows come from string and icon
 * resource arrays and whose subtitles show balances read from AccountInfoManager at draw time.
 * initViews sets up the header and list, then initEvents attaches the adapter and starts a refresh
 * after a delay. A refresh asks AccountInfoManager to reload the user's property, and the
 * "NOTIFICATION_PROPERTY_SUC" broadcast redraws the rows and ends the refresh indicator. Tapping
 * one of the first three rows opens the money, insert-coin or convert screen.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.config.AppConstants;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFConvertActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;

import java.text.DecimalFormat;

public class PFWalletActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        PFHeader.PFHeaderListener, PullToRefreshBase.OnRefreshListener {
    private PullToRefreshListView mListView;

    private PFHeader mHeaderLayout;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
     * this activity exists.
     */
    public PropertyReveiver mReveiver;
    private SettingAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personalcenter);
        // initViews must run before initEvents, because initEvents sets the adapter on mListView
        // and would fail on a null list.
        initViews();
        initEvents();
        mReveiver = new PropertyReveiver();
        // This broadcast is the only place the refresh indicator is turned off.
        registerReceiver(mReveiver, new IntentFilter("NOTIFICATION_PROPERTY_SUC"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows read balances from AccountInfoManager each time they draw, so redrawing here shows
        // any value that changed while another screen was in front.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        // The right button is hidden, which is why onRightClicked does nothing.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("我的资产", "");
        mHeaderLayout.setListener(this);
        mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
        mListView.setOnRefreshListener(this);
    }

    @Override
    protected void initEvents() {
        mAdapter = new SettingAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
        // Starts the refresh after AppConstants.LIST_DELAY_LOAD_TIME milliseconds, so the first
        // load runs without the user pulling the list.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME.intValue());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReveiver);
        if (mAdapter != null) {
            // The TypedArray from the adapter is released here, after the list can no longer draw
            // rows that use it.
            mAdapter.itemIcon.recycle();
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Nothing here ends the refresh. The indicator stays on until PropertyReveiver receives
        // the broadcast.
        AccountInfoManager.sharedManager().reloadUserProperty();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;
        // The refreshable list puts one header row before the adapter rows, so one is subtracted.
        // For example, tapping the first asset row gives position 1, which maps to case 0.
        switch (position - 1) {
            case 0:
                intent = new Intent(this, PFMoneyActivity.class);
                break;
            case 1:
                intent = new Intent(this, PFInsertCoinActivity.class);
                break;
            case 2:
                intent = new Intent(this, PFConvertActivity.class);
                break;
            // Any other row, including the header, opens nothing.
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    class PropertyReveiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.notifyDataSetChanged();
            // Ends the pull-to-refresh state that onRefresh or the delayed setRefreshing started.
            mListView.onRefreshComplete();
        }

    }

    class SettingAdapter extends BaseAdapter {

        /**
         * The number of rows comes from this string array. The icon array is indexed by the same
         * position, so it needs at least as many entries.
         */
        String[] itemsString = getResources().getStringArray(R.array.wallet_item_string);
        TypedArray itemIcon = getResources().obtainTypedArray(R.array.wallet_item_icon);
        LayoutInflater mInflater;

        public SettingAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return itemsString.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SettingItemHolder holder;

            // A recycled view that has no holder tag is inflated again rather than cast.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.list_iconitem_personal, null);
                holder = new SettingItemHolder();
                convertView.setTag(holder);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                holder.icon = (ImageView) convertView.findViewById(R.id.photo);
                holder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
            } else {
                holder = (SettingItemHolder) convertView.getTag();
            }
            holder.title.setText(itemsString[position]);
            holder.icon.setImageDrawable(itemIcon.getDrawable(position));
            holder.arrow.setVisibility(View.VISIBLE);
            holder.subTitle.setVisibility(View.VISIBLE);

            // The first row shows the RMB balance with grouping and exactly two decimals. For
            // example, 1234567.5 becomes "1,234,567.50元".
            if (position == 0) {
                DecimalFormat mDecimalFormat = new DecimalFormat("#,###,###,###,###.##");
                mDecimalFormat.setMinimumFractionDigits(2);
                String text = mDecimalFormat.format(AccountInfoManager.sharedManager().userPropertyRMB()) + "元";
                holder.subTitle.setText(text);
            }

            // The second and third rows show the coin and point balances as plain numbers
            // converted to strings.
            if (position == 1) {
                String string_coin = AccountInfoManager.sharedManager().userPropertyCoin() + "";
                holder.subTitle.setText(string_coin);
            } else if (position == 2) {
                String string_coin = AccountInfoManager.sharedManager().userPropertyPoint() + "";
                holder.subTitle.setText(string_coin);
            }

            return convertView;
        }

    }

    /**
     * Holds the row's child views so that recycled rows skip the findViewById lookups.
     */
    class SettingItemHolder {
        public TextView title;
        public TextView subTitle;
        public ImageView icon;
        public ImageView arrow;
    }

}
