/*
 * Shows one micro-class and runs its sign-up-and-pay flow. The class arrives either parcelled in
 * the intent or as a bare id, and in both cases initEvents sends a detail GET whose reply
 * refreshes mData. The detail, order and cash-pay requests share onRequestSuccess and
 * onRequestFailed and are routed by tag. The detail reply refreshes the view, and the order reply
 * stores mTrade and then either finishes at once or opens the pay chooser. The cash-pay reply
 * reloads the account and finishes. Any reply that has options updates both the share and the pay
 * options that later steps read.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPayer;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微课详情: one class (/weike?id=) with its start time, price and how many signed up. "立即报名"
 * orders a place (/weike_trade/order) and pays it with one of the server's pay options: the balance
 * (CASH_RMB, /weike_trade/cashpay), Alipay or WeChat pay (PFPayer). A free or paid order opens the
 * success screen (which leads into the class's group) and tells the order list
 * (NOTIFICATION_WEIKE_ORDER_ADD). "评论" opens its comments (PFWeikeCommentActivity), "报名的人" who
 * signed up (PFWeikeSupportusersActivity).
 */
public class PFClassDetailActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        RoboSpiceInterface, PFPayer.PayerListener {

    /**
     * Extra keys read back in onCreate; a parcelled Bean takes precedence over a bare id.
     */
    private static final String INTENT_PARAM_CLASS_ID = "CLASS_ID";
    private static final String INTENT_PARAM_CLASS_DATA = "CLASS_DATA";
    /**
     * Compared case-insensitively in both callbacks to route each reply to its step.
     */
    private static final String detailRequestTag = "detailRequestTag";
    private static final String orderRequestTag = "orderRequestTag";
    private static final String payRequestTag = "payRequestTag";

    /**
     * Stays 0 if the intent had neither extra; the detail request is still sent with it.
     */
    private int mClassId;
    private Bean mData;
    private PFConcertDetailActivity.OptionsBean mShareOptions;
    private PFGoodsBuyActivity.Options mPayOptions;
    /**
     * Set by the order reply. choosePay, pay and onParticipated read its id and total_fee, so they
     * need a successful order first.
     */
    private PFWeikeTradeDetailsActivity.Bean mTrade;

    private PFHeader mHeaderLayout;
    private TextView mTitle;
    private TextView mTime;
    private TextView mPrice;
    private TextView mSupportNum;
    private Button mAttend;

    public static Intent createActivity(Context context, int classId) {
        Intent intent = new Intent(context, PFClassDetailActivity.class);
        intent.putExtra(INTENT_PARAM_CLASS_ID, classId);
        return intent;
    }

    public static Intent createActivity(Context context, Bean data) {
        Intent intent = new Intent(context, PFClassDetailActivity.class);
        intent.putExtra(INTENT_PARAM_CLASS_DATA, data);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_detail);
        Intent intent = getIntent();
        if (intent.hasExtra(INTENT_PARAM_CLASS_DATA)) {
            mData = intent.getParcelableExtra(INTENT_PARAM_CLASS_DATA);
            // mData.id is a string; Integer.valueOf throws NumberFormatException on a null or
            // non-numeric id.
            mClassId = Integer.valueOf(mData.id);
        } else {
            mClassId = intent.getIntExtra(INTENT_PARAM_CLASS_ID, 0);
        }
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.class_detail_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("微课详情", "");
        mTitle = (TextView) findViewById(R.id.class_title);
        mTime = (TextView) findViewById(R.id.class_time);
        mPrice = (TextView) findViewById(R.id.class_price);
        mSupportNum = (TextView) findViewById(R.id.class_support_num);
        mAttend = (Button) findViewById(R.id.class_attend);
        // Runs before any reply, so a passed-in Bean shows at once, and without one the attend
        // button starts disabled.
        freshData();
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mAttend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attend();
            }
        });
        findViewById(R.id.class_comments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(PFWeikeCommentActivity.createIntent(PFClassDetailActivity.this, mClassId));
            }
        });
        findViewById(R.id.class_support_users).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(PFWeikeSupportusersActivity.createIntent(PFClassDetailActivity.this, mClassId));
            }
        });
        // Sent after the listeners are set; the reply is routed by detailRequestTag and refreshes
        // mData.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
                PFInterface.weiketUrl(mClassId), 74, detailRequestTag, 0, this));
    }

    private void freshData() {
        // Disabled until a class is known, so attend cannot place an order before the detail is
        // passed in or loaded.
        mAttend.setEnabled(mData != null);
        if (mData == null) {
            return;
        }
        mTitle.setText(mData.title);
        mTime.setText("开课时间: " + PFDateFormat.getMineTime(mData.show_time));
        // fee parses the price string, so "19.9" shows ￥19.90, while "0", empty, null or
        // unparsable text shows 免费.
        mPrice.setText(fee(mData.price) <= 0 ? "免费" : String.format("￥%.2f", fee(mData.price)));
        // An empty or null support count shows as 0.
        mSupportNum.setText(String.format("已报名 %s 人", TextUtils.isEmpty(mData.support_num) ? "0" : mData.support_num));
    }

    private static float fee(String value) {
        try {
            // TextUtils.isEmpty covers null, so only a non-numeric string reaches the catch.
            return TextUtils.isEmpty(value) ? 0 : Float.valueOf(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void attend() {
        // A guest is sent to phone login and nothing is ordered; the user has to tap again
        // afterwards.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("userId", AccountInfoManager.sharedManager().loginUserId());
            body.put("weikeId", mClassId);
            // Each tap orders exactly one place.
            body.put("quantity", 1);
            showLoadingDialog("提交中,请稍后...");
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
                    PFInterface.weikeTradeOrderUrl(), body.toString(), orderRequestTag, this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        // Dismissed for every tag, including the detail reply, which opened no dialog.
        dismissLoadingDialog();
        try {
            JSONObject json = new JSONObject(msg);
            int errorCode = json.optInt("errorCode");
            if (errorCode != 0) {
                // Detail errors are silent, and so is errorCode 5 for the order and pay steps; any
                // other code shows the failure toast through onRequestFailed.
                if (errorCode != 5 && !request.getTag().equalsIgnoreCase(detailRequestTag)) {
                    onRequestFailed(request, url);
                }
                return;
            }
            Gson gson = new Gson();
            // The same options JSON is parsed into both the share and the pay views, so later
            // steps use the newest lists.
            if (!json.isNull("options")) {
                String options = json.optJSONObject("options").toString();
                mShareOptions = gson.fromJson(options, PFConcertDetailActivity.OptionsBean.class);
                mPayOptions = gson.fromJson(options, PFGoodsBuyActivity.Options.class);
            }
            if (request.getTag().equalsIgnoreCase(detailRequestTag)) {
                // A detail reply without weike keeps the current mData, but freshData still runs.
                if (!json.isNull("weike")) {
                    mData = gson.fromJson(json.optJSONObject("weike").toString(), Bean.class);
                }
                freshData();
            } else if (request.getTag().equalsIgnoreCase(orderRequestTag)) {
                if (!json.isNull("weikeTrade")) {
                    mTrade = gson.fromJson(json.optJSONObject("weikeTrade").toString(),
                            PFWeikeTradeDetailsActivity.Bean.class);
                }
                // A trade without an id counts as a failed sign-up. A PAID trade, or a total_fee
                // that fee reads as 0 or less (missing counts as 0), skips payment. Anything else
                // opens the pay chooser.
                if (mTrade == null || TextUtils.isEmpty(mTrade.id)) {
                    onRequestFailed(request, url);
                } else if ("PAID".equalsIgnoreCase(mTrade.status) || fee(mTrade.total_fee) <= 0) {
                    onParticipated();
                } else {
                    choosePay();
                }
            } else if (request.getTag().equalsIgnoreCase(payRequestTag)) {
                // After a successful cash payment the account properties are reloaded, then the
                // flow ends like any other payment.
                AccountInfoManager.sharedManager().reloadUserProperty();
                onParticipated();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Bad JSON in the detail reply is ignored; for the order and pay steps it shows the
            // failure toast.
            if (!request.getTag().equalsIgnoreCase(detailRequestTag)) {
                onRequestFailed(request, url);
            }
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        dismissLoadingDialog();
        // The message depends on the step: loading, paying, or ordering for any other tag.
        if (request.getTag().equalsIgnoreCase(detailRequestTag)) {
            showCustomToast("网络请求失败，请稍后重试");
        } else {
            showCustomToast(request.getTag().equalsIgnoreCase(payRequestTag) ? "支付失败，请稍后重试" : "报名失败，请稍后重试");
        }
    }

    /** Lets the user pick one of the server's pay options for the new order. */
    private void choosePay() {
        // With no options, or an empty list, the flow ends with a notice and the created order is
        // left unpaid.
        if (mPayOptions == null || mPayOptions.payOptions == null || mPayOptions.payOptions.isEmpty()) {
            showAlertDialog("提示", "暂无可用的支付方式");
            return;
        }
        // Titles keep the list order, so the tapped index maps straight back to the same option's
        // pay_channel.
        String[] titles = new String[mPayOptions.payOptions.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = mPayOptions.payOptions.get(i).title;
        }
        new AlertDialog.Builder(this)
                .setTitle(String.format("支付 %.2f元", fee(mTrade.total_fee)))
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pay(mPayOptions.payOptions.get(which).pay_channel);
                    }
                })
                .show();
    }

    private void pay(String channel) {
        // Only the trade id is filled in; the Alipay and WeChat payers get this bean together with
        // their own pay URL.
        PFInsertCoinActivity.Bean bean = new PFInsertCoinActivity.Bean();
        bean.id = mTrade.id;
        // Channel names are matched exactly, case included. Cash pay uses this activity's own
        // request, while Alipay and WeChat report back through onPaySeccuss or onPayFailed.
        if ("CASH_RMB".equals(channel)) {
            try {
                JSONObject body = new JSONObject();
                body.put("id", mTrade.id);
                showLoadingDialog("提交中,请稍后...");
                putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
                        PFInterface.weikeTradeCashPayUrl(), body.toString(), payRequestTag, this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("alipay".equals(channel)) {
            PFPayer payer = new PFPayer.PFPayerTradeAlipay(this, bean, PFInterface.alipayWeikeTradePayUrl());
            payer.setListener(this);
            payer.startPay();
        } else if ("wxpay".equals(channel)) {
            PFPayer payer = new PFPayer.PFPayerTradeWeichat(this, bean, PFInterface.weixinPayWeikeTradeUrl());
            payer.setListener(this);
            payer.startPay();
        } else {
            // Any other channel the server lists is refused without contacting it.
            showAlertDialog("提示", "暂不支持该支付方式");
        }
    }

    @Override
    public void onPayFailed(PFPayer payer, Error error) {
        // A failed payment keeps this screen open; tapping 立即报名 again calls attend, which posts a
        // new order.
        showAlertDialog("支付结果", error != null ? error.getMessage() : "支付失败");
    }

    @Override
    public void onPaySeccuss(PFPayer payer) {
        onParticipated();
    }

    private void onParticipated() {
        // The broadcast goes first so the order list can update even though this screen finishes
        // right after.
        sendBroadcast(new Intent("NOTIFICATION_WEIKE_ORDER_ADD"));
        if (mShareOptions == null) {
            // Gives the success screen empty share options rather than null when no reply carried
            // any.
            mShareOptions = new PFConcertDetailActivity.OptionsBean();
        }
        // mTrade.id is parsed as an integer here, so a non-numeric id throws
        // NumberFormatException.
        startActivity(PFParticpationSuccessActivity.createIntent(this, mData, mShareOptions,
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

    /**
     * A class (微课): show_time is when it starts, price what a place costs (yuan), icon an
     * attachment id, support_num how many signed up and group_id its IM group. writeToParcel and
     * Bean(Parcel) keep one order.
     */
    public static class Bean implements Parcelable {
        public String id;
        public String title;
        public String icon;
        public String price;
        public String show_time;
        public String support_num;
        public String group_id;

        public Bean() {
        }

        protected Bean(Parcel in) {
            this.id = in.readString();
            this.title = in.readString();
            this.icon = in.readString();
            this.price = in.readString();
            this.show_time = in.readString();
            this.support_num = in.readString();
            this.group_id = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.title);
            dest.writeString(this.icon);
            dest.writeString(this.price);
            dest.writeString(this.show_time);
            dest.writeString(this.support_num);
            dest.writeString(this.group_id);
        }

        /**
         * Parcelable needs this public static CREATOR so that getParcelableExtra can rebuild a
         * Bean from the intent.
         */
        public static final Parcelable.Creator<Bean> CREATOR = new Parcelable.Creator<Bean>() {
            @Override
            public Bean createFromParcel(Parcel source) {
                return new Bean(source);
            }

            @Override
            public Bean[] newArray(int size) {
                return new Bean[size];
            }
        };
    }
}
