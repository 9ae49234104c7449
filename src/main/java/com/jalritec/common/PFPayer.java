package com.jalritec.common;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays for one thing with Alipay or WeChat pay.
 * startPay first asks the app's server for an order (a POST through RoboSpice), then hands the
 * order to the payment; the outcome reaches the PayerListener on the activity's UI thread.
 *
 * PFPlayerAlipay / PFPayerWeichat buy an item (coins, balance, VIP) described by a
 * PFInsertCoinActivity.Bean: body {userId, itemId, quantity}.
 * PFPayerTradeAlipay / PFPayerTradeWeichat pay an order that already exists (goods trade,
 * question ...) at the URL the caller gives: body {userId, id}.
 */
public abstract class PFPayer {

    private static final String TAG = "PFPayer";
    static final String orderRequestTag = "payOrderRequestTag";
    static final String cancelRequestTag = "payCancelRequestTag";

    private static final String CHANNEL_ALIPAY = "alipay";
    private static final String CHANNEL_WXPAY = "wxpay";

    public interface PayerListener {
        void onPayFailed(PFPayer payer, Error error);

        void onPaySeccuss(PFPayer payer);
    }

    protected final Activity mActivity;
    protected final PFInsertCoinActivity.Bean mBean;
    private PayerListener mListener;
    /** The server's trade id of the order being paid, known once the order is made. */
    protected String mTradeId;

    protected PFPayer(Activity activity, PFInsertCoinActivity.Bean bean) {
        this.mActivity = activity;
        this.mBean = bean;
    }

    public void setListener(PayerListener listener) {
        this.mListener = listener;
    }

    /** "alipay" or "wxpay", as the server names the channels. */
    protected abstract String payChannel();

    /** Where the order is asked for. */
    protected abstract String orderUrl();

    /** The body of the order request. */
    protected abstract JSONObject orderParams() throws JSONException;

    public void startPay() {
        if (mBean == null || TextUtils.isEmpty(mBean.id)) {
            notifyFailed(new Error("支付信息有误"));
            return;
        }
        try {
            JSONObject params = orderParams();
            showLoading("请稍后...");
            RoboSpiceInstance request = RoboSpiceManager.getInstance().startPostRequest(mActivity,
                    orderUrl(), params.toString(), orderRequestTag, mOrderListener);
            if (mActivity instanceof BaseActivity) {
                ((BaseActivity) mActivity).putNetworkTask(request);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            notifyFailed(new Error("支付信息有误"));
        }
    }

    /** The server's answer to the order request: on an order, go on to pay it. */
    private final RoboSpiceInterface mOrderListener = new RoboSpiceInterface() {

        @Override
        public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
            dismissLoading();
            try {
                JSONObject json = new JSONObject(msg);
                int errorCode = json.optInt("errorCode");
                if (errorCode != 0) {
                    String detail = json.optString("errorDetail");
                    notifyFailed(new Error(TextUtils.isEmpty(detail) ? "下单失败" : detail));
                    return;
                }
                // The new order's id comes back as "tradeId"; without one, the order paid is the
                // bean's (a trade payer pays an order that already exists).
                mTradeId = json.optString("tradeId");
                if (TextUtils.isEmpty(mTradeId)) {
                    mTradeId = mBean.id;
                }
                pay();
            } catch (JSONException e) {
                e.printStackTrace();
                notifyFailed(new Error("下单失败"));
            }
        }

        @Override
        public void onRequestFailed(RoboSpiceInstance request, String url) {
            dismissLoading();
            notifyFailed(new Error("网络请求失败，请稍后重试"));
        }
    };

    /* ------------------------------------------------------------------------------------------
     * The payment itself. This part stands in for the Alipay and WeChat pay SDKs: they are billing
     * services that cannot be had here, so no money moves and the payment answers unpaid (the
     * user cancelled). Only a test's own call to testPays(true) makes it answer paid.
     * ------------------------------------------------------------------------------------------ */

    private static boolean sTestPays = false;

    /** Test hook: true makes the next payments answer paid. Default false (unpaid). */
    public static void testPays(boolean pays) {
        sTestPays = pays;
    }

    private void pay() {
        Log.i(TAG, "pay " + payChannel() + " trade " + mTradeId);
        if (sTestPays) {
            notifySuccess();
            return;
        }
        cancelOrder();
        notifyFailed(new Error("支付已取消"));
    }

    /** Tells the server the user did not pay, as after a cancelled payment. */
    protected void cancelOrder() {
        try {
            JSONObject param = new JSONObject();
            param.put("userId", AccountInfoManager.sharedManager().loginUserId());
            param.put("itemId", mBean.id);
            param.put("tradeId", mTradeId);
            param.put("payChannel", payChannel());
            RoboSpiceInstance request = RoboSpiceManager.getInstance().startPostRequest(mActivity,
                    PFInterface.payCancel(), param.toString(), cancelRequestTag, null);
            if (mActivity instanceof BaseActivity) {
                ((BaseActivity) mActivity).putNetworkTask(request);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* ------------------------------------------------------------------------------------------ */

    private void notifyFailed(Error error) {
        if (mListener != null) {
            mListener.onPayFailed(this, error);
        }
    }

    private void notifySuccess() {
        if (mListener != null) {
            mListener.onPaySeccuss(this);
        }
    }

    private void showLoading(String message) {
        if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).showLoadingDialog(message);
        }
    }

    private void dismissLoading() {
        if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).dismissLoadingDialog();
        }
    }

    /** Body of an item purchase: who buys which item, how many. */
    private static JSONObject itemParams(PFInsertCoinActivity.Bean bean) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userId", AccountInfoManager.sharedManager().loginUserId());
        json.put("itemId", bean.id);
        if (!TextUtils.isEmpty(bean.quantity)) {
            json.put("quantity", bean.quantity);
        }
        return json;
    }

    /** Body of an order payment: who pays which order. */
    private static JSONObject tradeParams(PFInsertCoinActivity.Bean bean) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userId", AccountInfoManager.sharedManager().loginUserId());
        json.put("id", bean.id);
        return json;
    }

    /** Buys an item (coins, balance, VIP) with Alipay. */
    public static class PFPlayerAlipay extends PFPayer {
        public PFPlayerAlipay(Activity activity, PFInsertCoinActivity.Bean bean) {
            super(activity, bean);
        }

        @Override
        protected String payChannel() {
            return CHANNEL_ALIPAY;
        }

        @Override
        protected String orderUrl() {
            return PFInterface.alipayCoinTradeUrl();
        }

        @Override
        protected JSONObject orderParams() throws JSONException {
            return itemParams(mBean);
        }
    }

    /** Buys an item (coins, balance, VIP) with WeChat pay. */
    public static class PFPayerWeichat extends PFPayer {
        public PFPayerWeichat(Activity activity, PFInsertCoinActivity.Bean bean) {
            super(activity, bean);
        }

        @Override
        protected String payChannel() {
            return CHANNEL_WXPAY;
        }

        @Override
        protected String orderUrl() {
            return PFInterface.weixinPayCoinTradeUrl();
        }

        @Override
        protected JSONObject orderParams() throws JSONException {
            return itemParams(mBean);
        }
    }

    /** Pays an existing order (bean.id) with Alipay, asking for the payment at url. */
    public static class PFPayerTradeAlipay extends PFPayer {
        private final String mUrl;

        public PFPayerTradeAlipay(Activity activity, PFInsertCoinActivity.Bean bean, String url) {
            super(activity, bean);
            this.mUrl = url;
        }

        @Override
        protected String payChannel() {
            return CHANNEL_ALIPAY;
        }

        @Override
        protected String orderUrl() {
            return mUrl;
        }

        @Override
        protected JSONObject orderParams() throws JSONException {
            return tradeParams(mBean);
        }
    }

    /** Pays an existing order (bean.id) with WeChat pay, asking for the payment at url. */
    public static class PFPayerTradeWeichat extends PFPayer {
        private final String mUrl;

        public PFPayerTradeWeichat(Activity activity, PFInsertCoinActivity.Bean bean, String url) {
            super(activity, bean);
            this.mUrl = url;
        }

        @Override
        protected String payChannel() {
            return CHANNEL_WXPAY;
        }

        @Override
        protected String orderUrl() {
            return mUrl;
        }

        @Override
        protected JSONObject orderParams() throws JSONException {
            return tradeParams(mBean);
        }
    }
}
