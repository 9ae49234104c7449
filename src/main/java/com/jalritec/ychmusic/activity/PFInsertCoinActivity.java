/*
 * Sells coin packages. On start it shows the stored coin balance and requests the package list.
 * The list answer is parsed with Gson into mCoins, which the adapter reads directly. Tapping a
 * logged-in user's package offers Alipay, or Alipay and WeChat under pay mode 10, and starts the
 * matching PFPayer with this activity as listener. A successful payment reloads the user's
 * property, and the NOTIFICATION_PROPERTY_SUC broadcast that follows redraws the balance through
 * PropertyReceiver.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPayer;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFCoinTradesActivity;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 约豆充值: shows the user's coin balance and the coin packages the server sells (/item/coin),
 * and buys the tapped package with Alipay or WeChat pay through PFPayer. The header's right button
 * opens the coin statement (PFCoinTradesActivity).
 */
public class PFInsertCoinActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        AdapterView.OnItemClickListener, RoboSpiceInterface, PFPayer.PayerListener {

    private static final String TAG = "PFInsertCoinActivity";
    /**
     * Tag of the package-list request, checked in onRequestSuccess.
     */
    static final String coinRequestTag = "coinRequestTag";

    /**
     * Something to buy with money: a coin package, a balance top-up, a VIP term, or (id only) an
     * order to pay. Gson fills it from the server's item lists; quantity is how many are bought.
     */
    public static class Bean {
        public String id;
        public String title;
        public String icon;
        public String details;
        /**
         * Filled by Gson from JSON keys of the same names. rmb and quantity stay strings, so rmb
         * "6.00" shows as ¥6.00 unchanged.
         */
        public String rmb;
        public String quantity;
    }

    private PFHeader mHeaderLayout;
    private TextView mBalance;
    private TextView mEmpty;
    private ListView mListView;
    private CoinAdapter mAdapter;
    /**
     * Packages from the last successful load, in server order; list positions index into it.
     */
    private List<Bean> mCoins = new ArrayList<Bean>();
    private PropertyReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfinsert_coin);
        initViews();
        initEvents();
        // Registered here and unregistered in onDestroy, so the balance updates only while this
        // screen exists.
        mReceiver = new PropertyReceiver();
        registerReceiver(mReceiver, new IntentFilter("NOTIFICATION_PROPERTY_SUC"));
        loadCoins();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.insert_coin_header);
        mHeaderLayout.setDefaultTitle("约豆充值", "");
        mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
        mHeaderLayout.getmRightBtn().setText("约豆账单");
        mBalance = (TextView) findViewById(R.id.insert_coin_balance);
        mEmpty = (TextView) findViewById(R.id.insert_coin_empty);
        mListView = (ListView) findViewById(R.id.insert_coin_list);
        // Shows the stored balance at once; the broadcast refreshes it after a purchase.
        freshBalance();
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mAdapter = new CoinAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    private void freshBalance() {
        // A balance of 120 shows as 约豆余额: 120.
        mBalance.setText(String.format("约豆余额: %d", AccountInfoManager.sharedManager().userPropertyCoin()));
    }

    private void loadCoins() {
        String url = PFInterface.itemCoinInfoUrl();
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false, coinRequestTag, 0, this));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        try {
            JSONObject json = new JSONObject(msg);
            int errorCode = json.optInt("errorCode");
            // errorCode 0 updates the list, 5 is ignored without a message, and any other code is
            // reported as a failed request.
            if (errorCode == 0) {
                if (request.getTag().equalsIgnoreCase(coinRequestTag)) {
                    // A missing or null coins array keeps the current list, but the empty label is
                    // still updated.
                    if (!json.isNull("coins")) {
                        List<Bean> list = new Gson().fromJson(json.optJSONArray("coins").toString(),
                                new TypeToken<List<Bean>>() {
                                }.getType());
                        // The list is cleared and refilled in place because the adapter reads
                        // mCoins itself.
                        mCoins.clear();
                        mCoins.addAll(list);
                    }
                    mAdapter.notifyDataSetChanged();
                    mEmpty.setVisibility(mCoins.isEmpty() ? View.VISIBLE : View.GONE);
                }
            } else if (errorCode != 5) {
                onRequestFailed(request, url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(request, url);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        Log.i(TAG, "request failed " + url);
        showCustomToast("网络请求失败，请稍后重试");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside mCoins are ignored.
        if (position < 0 || position >= mCoins.size()) {
            return;
        }
        // Paying needs a logged-in user; anyone else is sent to phone login and nothing is bought.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }
        final Bean bean = mCoins.get(position);
        int[] icons = new int[]{R.drawable.ico_pay_alipay_hd};
        String[] titles = new String[]{"支付宝"};
        // Pay mode 10 adds WeChat as a second option: position 0 is Alipay, 1 is WeChat.
        if (AccountInfoManager.sharedManager().getPayMode() == 10) {
            icons = new int[]{R.drawable.ico_pay_alipay_hd, R.drawable.ico_pay_wechat_hd};
            titles = new String[]{"支付宝", "微信"};
        }
        showDialog(icons, titles, 2, DialogPlus.Gravity.CENTER, R.layout.header_pay, 0,
                new OnItemClickListener() {

                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int which) {
                        PFPayer payer = null;
                        // which follows the order of titles, so 0 is Alipay and 1 is WeChat; any
                        // other index creates no payer and only closes the dialog.
                        switch (which) {
                            case 0:
                                payer = new PFPayer.PFPlayerAlipay(PFInsertCoinActivity.this, bean);
                                break;
                            case 1:
                                payer = new PFPayer.PFPayerWeichat(PFInsertCoinActivity.this, bean);
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                        // The activity gets the outcome in onPayFailed or onPaySeccuss.
                        if (payer != null) {
                            payer.setListener(PFInsertCoinActivity.this);
                            payer.startPay();
                        }
                    }
                });
    }

    @Override
    public void onPayFailed(PFPayer payer, Error error) {
        // Shows the error's message, or 失败！ when there is no error object.
        showAlertDialog("充值结果", error != null ? error.getMessage() : "失败！");
    }

    @Override
    public void onPaySeccuss(PFPayer payer) {
        showAlertDialog("充值结果", "成功！");
        // The new coin count arrives with the reloaded property (NOTIFICATION_PROPERTY_SUC).
        AccountInfoManager.sharedManager().reloadUserProperty();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    /**
     * 约豆账单: the coin statement, as the balance screen's right button opens the cash statement.
     */
    @Override
    public void onRightClicked() {
        startActivity(PFCoinTradesActivity.class);
    }

    /**
     * Redraws the balance on each property broadcast, such as the one after reloadUserProperty.
     */
    class PropertyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            freshBalance();
        }
    }

    /**
     * Reads mCoins directly, so every change to it must be followed by notifyDataSetChanged.
     */
    class CoinAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCoins.size();
        }

        @Override
        public Object getItem(int position) {
            return mCoins.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CoinHolder holder;
            // A new row is inflated only when there is none to reuse; its views are cached in a
            // CoinHolder on the row's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(PFInsertCoinActivity.this).inflate(R.layout.list_item_insert_coin, parent, false);
                holder = new CoinHolder();
                holder.title = (TextView) convertView.findViewById(R.id.coin_item_title);
                holder.details = (TextView) convertView.findViewById(R.id.coin_item_details);
                holder.price = (TextView) convertView.findViewById(R.id.coin_item_price);
                convertView.setTag(holder);
            } else {
                holder = (CoinHolder) convertView.getTag();
            }
            Bean bean = mCoins.get(position);
            holder.title.setText(bean.title);
            // A row without details hides that line instead of showing an empty one.
            if (TextUtils.isEmpty(bean.details)) {
                holder.details.setVisibility(View.GONE);
            } else {
                holder.details.setVisibility(View.VISIBLE);
                holder.details.setText(bean.details);
            }
            // The price is the server's rmb string with a yuan sign, so "6" shows as ¥6.
            holder.price.setText(String.format("¥%s", bean.rmb));
            return convertView;
        }
    }

    class CoinHolder {
        TextView title;
        TextView details;
        TextView price;
    }
}
