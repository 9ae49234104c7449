/*
 * Lets a logged-in user choose ticket counts for each price of one concert, creates the order and
 * pays it. onCreate takes the concert, pay options and prices from the intent; PriceAdapter writes
 * ticket_num into those same PriceBean objects and freshTotal recomputes count and sum. submit
 * posts the chosen tickets, and onRequestSuccess either finishes at once for a paid or free order
 * or opens choosePay, whose pick goes to pay. The balance is charged by a second request, while
 * Alipay and WeChat run through PFPayer and call back into onPaySeccuss or onPayFailed; every
 * successful path ends in onParticipated.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPayer;
import com.jalritec.model.PriceBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报名: picks how many tickets of each price of one concert to take, orders them
 * (/concert_trade/order2) and pays the order with one of the server's pay options: the balance
 * (CASH_RMB, /concert_trade/cashpay), Alipay or WeChat pay (PFPayer). A free or paid order opens
 * the success screen and tells the order lists (NOTIFICATION_CONCERT_ORDER_ADD).
 */
public class PFParticpationActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        RoboSpiceInterface, PFPayer.PayerListener {

    /**
     * Extra keys written by createIntent and read back in onCreate.
     */
    private static final String KEY_DATA = "data";
    private static final String KEY_OPTIONS = "options";
    private static final String KEY_PRICES = "prices";
    /**
     * Tags that let the shared reply handlers tell the order request from the balance payment.
     */
    private static final String orderRequestTag = "orderRequestTag";
    private static final String payRequestTag = "payRequestTag";
    /** The most tickets of one price when the price sets no limit (limit_max empty or 0). */
    private static final int MAX_TICKETS = 99;

    /**
     * Null if the caller passed none; the title is then blank and submit refuses to order.
     */
    private PFConcertDetailActivity.Bean mData;
    /**
     * Starts as the detail screen's options and is replaced by the order reply's when present.
     */
    private PFGoodsBuyActivity.Options mOptions;
    /**
     * Shared with PriceAdapter: the plus and minus buttons write ticket_num into these beans, and
     * freshTotal and submit read it back.
     */
    private ArrayList<PriceBean> mPrices;
    /**
     * Set from the order reply; totalFee, pay and onParticipated read its id and total.
     */
    private PFConcertTradeDetailsActivity.Bean mTrade;

    private PFHeader mHeaderLayout;
    private TextView mTotal;
    private Button mSubmit;
    private PriceAdapter mAdapter;

    public static Intent createIntent(Context context, PFConcertDetailActivity.Bean data,
                                      PFGoodsBuyActivity.Options options, ArrayList<PriceBean> prices) {
        Intent intent = new Intent(context, PFParticpationActivity.class);
        intent.putExtra(KEY_DATA, data);
        intent.putExtra(KEY_OPTIONS, options);
        // A parcelable list extra, so PriceBean must be Parcelable to go in.
        intent.putParcelableArrayListExtra(KEY_PRICES, prices);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concert_participation);
        Intent intent = getIntent();
        mData = intent.getParcelableExtra(KEY_DATA);
        mOptions = intent.getParcelableExtra(KEY_OPTIONS);
        mPrices = intent.getParcelableArrayListExtra(KEY_PRICES);
        // A missing list becomes empty so the adapter and totals work with no rows.
        if (mPrices == null) {
            mPrices = new ArrayList<PriceBean>();
        }
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.participation_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("报名", "");
        ((TextView) findViewById(R.id.participation_title)).setText(mData == null ? "" : mData.title);
        ListView list = (ListView) findViewById(R.id.participation_price_list);
        mAdapter = new PriceAdapter();
        list.setAdapter(mAdapter);
        mTotal = (TextView) findViewById(R.id.participation_total);
        mSubmit = (Button) findViewById(R.id.participation_submit);
        // Drawn once here so the zero total and the disabled submit button show before any change.
        freshTotal();
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private static float priceOf(PriceBean p) {
        try {
            // Empty or unparsable prices count as 0, so they show as free and add nothing to the
            // total.
            return TextUtils.isEmpty(p.price) ? 0 : Float.valueOf(p.price);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int limitOf(PriceBean p) {
        try {
            // Example: "5" allows 5 tickets, while "", "0", "-2" or "abc" allow MAX_TICKETS.
            int limit = TextUtils.isEmpty(p.limit_max) ? 0 : Integer.valueOf(p.limit_max);
            return limit > 0 ? limit : MAX_TICKETS;
        } catch (NumberFormatException e) {
            return MAX_TICKETS;
        }
    }

    private int ticketCount() {
        // Sums ticket_num over every price; 0 means nothing is chosen.
        int n = 0;
        for (PriceBean p : mPrices) {
            n += p.ticket_num;
        }
        return n;
    }

    private void freshTotal() {
        float total = 0;
        for (PriceBean p : mPrices) {
            // Example: two tickets at "30" and one at "0" give "共3张, 合计: 60.00元".
            total += priceOf(p) * p.ticket_num;
        }
        mTotal.setText(String.format("共%d张, 合计: %.2f元", ticketCount(), total));
        // Submit is usable only with at least one ticket chosen.
        mSubmit.setEnabled(ticketCount() > 0);
    }

    private void submit() {
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }
        // Checked again here because mData can be null even when tickets are chosen.
        if (mData == null || ticketCount() == 0) {
            showAlertDialog("提示", "请选择门票");
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("userId", AccountInfoManager.sharedManager().loginUserId());
            body.put("concertId", mData.id);
            JSONArray tickets = new JSONArray();
            // Only prices with tickets are sent, each as its priceId and quantity.
            for (PriceBean p : mPrices) {
                if (p.ticket_num > 0) {
                    JSONObject t = new JSONObject();
                    t.put("priceId", p.id);
                    t.put("quantity", p.ticket_num);
                    tickets.put(t);
                }
            }
            body.put("tickets", tickets);
            showLoadingDialog("提交中,请稍后...");
            // The reply arrives in onRequestSuccess under orderRequestTag.
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
                    PFInterface.concertTradeOrder2Url(), body.toString(), orderRequestTag, this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        // Both the order and the balance payment showed a loading dialog, so it is closed before
        // anything else.
        dismissLoadingDialog();
        try {
            JSONObject json = new JSONObject(msg);
            int errorCode = json.optInt("errorCode");
            if (errorCode != 0) {
                // errorCode 5 ends silently; other nonzero codes show the failure toast matching
                // the request's tag.
                if (errorCode != 5) {
                    onRequestFailed(request, url);
                }
                return;
            }
            if (request.getTag().equalsIgnoreCase(orderRequestTag)) {
                Gson gson = new Gson();
                if (!json.isNull("concertTrade")) {
                    mTrade = gson.fromJson(json.optJSONObject("concertTrade").toString(),
                            PFConcertTradeDetailsActivity.Bean.class);
                }
                // Options from the order reply replace the ones from the detail screen, so
                // choosePay uses the list sent with this order.
                if (!json.isNull("options")) {
                    mOptions = gson.fromJson(json.optJSONObject("options").toString(),
                            PFGoodsBuyActivity.Options.class);
                }
                // An order without an id cannot be paid or shown, so it counts as a failed
                // sign-up.
                if (mTrade == null || TextUtils.isEmpty(mTrade.id)) {
                    onRequestFailed(request, url);
                } else if ("PAID".equalsIgnoreCase(mTrade.status) || totalFee() <= 0) {
                    onParticipated();
                } else {
                    choosePay();
                }
            } else if (request.getTag().equalsIgnoreCase(payRequestTag)) {
                // A balance payment changes the account, so the user data is reloaded before
                // moving on.
                AccountInfoManager.sharedManager().reloadUserProperty();
                onParticipated();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        dismissLoadingDialog();
        // A failed balance payment reads as a pay failure; an order failure or error code reads as
        // a sign-up failure.
        showCustomToast(request.getTag().equalsIgnoreCase(payRequestTag) ? "支付失败，请稍后重试" : "报名失败，请稍后重试");
    }

    private float totalFee() {
        try {
            // Empty or unparsable totals count as 0, which the order branch treats as free.
            return TextUtils.isEmpty(mTrade.total_fee) ? 0 : Float.valueOf(mTrade.total_fee);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Lets the user pick one of the server's pay options for the new order. */
    private void choosePay() {
        if (mOptions == null || mOptions.payOptions == null || mOptions.payOptions.isEmpty()) {
            showAlertDialog("提示", "暂无可用的支付方式");
            return;
        }
        // Titles keep the order of payOptions, so the tapped index maps straight back to its
        // pay_channel.
        String[] titles = new String[mOptions.payOptions.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = mOptions.payOptions.get(i).title;
        }
        // The dialog title shows the order's amount, e.g. total_fee "60" gives "支付 60.00元".
        new AlertDialog.Builder(this)
                .setTitle(String.format("支付 %.2f元", totalFee()))
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pay(mOptions.payOptions.get(which).pay_channel);
                    }
                })
                .show();
    }

    private void pay(String channel) {
        // The third-party payers receive only the order id in this bean.
        PFInsertCoinActivity.Bean bean = new PFInsertCoinActivity.Bean();
        bean.id = mTrade.id;
        // Channel names are matched exactly, letter case included.
        if ("CASH_RMB".equals(channel)) {
            try {
                JSONObject body = new JSONObject();
                body.put("id", mTrade.id);
                showLoadingDialog("提交中,请稍后...");
                // The balance result comes back through onRequestSuccess under payRequestTag, not
                // through the payer callbacks.
                putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
                        PFInterface.concertTradeCashPayUrl(), body.toString(), payRequestTag, this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("alipay".equals(channel)) {
            PFPayer payer = new PFPayer.PFPayerTradeAlipay(this, bean, PFInterface.alipayConcertTradePayUrl());
            // This activity is the listener, so the result arrives in onPaySeccuss or onPayFailed.
            payer.setListener(this);
            payer.startPay();
        } else if ("wxpay".equals(channel)) {
            PFPayer payer = new PFPayer.PFPayerTradeWeichat(this, bean, PFInterface.weixinPayConcertTradeUrl());
            payer.setListener(this);
            payer.startPay();
        } else {
            showAlertDialog("提示", "暂不支持该支付方式");
        }
    }

    @Override
    public void onPayFailed(PFPayer payer, Error error) {
        // The screen stays open; the error's message is shown when there is one.
        showAlertDialog("支付结果", error != null ? error.getMessage() : "支付失败");
    }

    @Override
    public void onPaySeccuss(PFPayer payer) {
        onParticipated();
    }

    private void onParticipated() {
        // Screens listening for NOTIFICATION_CONCERT_ORDER_ADD are told before the success screen
        // opens.
        sendBroadcast(new Intent("NOTIFICATION_CONCERT_ORDER_ADD"));
        // The trade id goes on as an int, and finish removes this screen so back does not return
        // to the ticket picker.
        startActivity(PFParticpationSuccessActivity.createIntent(this, mData, mOptions,
                Integer.valueOf(mTrade.id)));
        finish();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    /** One row a price: its name, price and how many tickets of it are taken. */
    private class PriceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPrices.size();
        }

        @Override
        public Object getItem(int position) {
            return mPrices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflating with the parent and false takes the row's layout params from the list
                // without adding the row to it.
                convertView = LayoutInflater.from(PFParticpationActivity.this)
                        .inflate(R.layout.list_item_concert_price, parent, false);
            }
            // final so the click listeners below change this row's bean; they are set again on
            // each bind, so a reused row never edits an earlier price.
            final PriceBean price = mPrices.get(position);
            ((TextView) convertView.findViewById(R.id.price_title)).setText(price.title);
            float value = priceOf(price);
            ((TextView) convertView.findViewById(R.id.price_value)).setText(value <= 0 ? "免费" : String.format("￥%.2f", value));
            ((TextView) convertView.findViewById(R.id.price_num)).setText(String.valueOf(price.ticket_num));
            Button minus = (Button) convertView.findViewById(R.id.price_minus);
            Button plus = (Button) convertView.findViewById(R.id.price_plus);
            // Buttons follow the current count: minus above 0, plus below limitOf, e.g. below 99
            // when the price sets no limit.
            minus.setEnabled(price.ticket_num > 0);
            plus.setEnabled(price.ticket_num < limitOf(price));
            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener checks the bound again before changing the count.
                    if (price.ticket_num > 0) {
                        price.ticket_num--;
                        // notifyDataSetChanged redraws the rows with the new count and button
                        // states; freshTotal updates the sum and the submit button.
                        notifyDataSetChanged();
                        freshTotal();
                    }
                }
            });
            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (price.ticket_num < limitOf(price)) {
                        price.ticket_num++;
                        notifyDataSetChanged();
                        freshTotal();
                    }
                }
            });
            return convertView;
        }
    }
}
