/*
 * Loads one item order by its trade id, shows it and offers one action chosen by its status:
 * paying an unpaid order or confirming receipt of a sent one. loadOrder fetches the order,
 * onRequestSuccess parses it with Gson into mOrder, and freshData redraws the fields and the
 * action button. The same callback also handles the answer to the receipt post, told apart by its
 * tag. After a paid order comes back with RESULT_OK, or receipt is confirmed, orderChanged reports
 * the change and reloads.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情: one item order (/item_trade?id=): what was bought, how many, the total, its status and
 * for things sent by post the carrier and number. An unpaid order goes to the pay screen (which
 * finishes back here through instance), a sent one can be confirmed as received
 * (/item_trade/received). Any change is reported to the order list (RESULT_OK and
 * NOTIFICATION_ORDER_CHANGED).
 */
public class PFGoodsOrderDetailActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        RoboSpiceInterface {

    /**
     * Extra key written by createIntent and read in onCreate.
     */
    private static final String KEY_TRADE_ID = "trade_id";
    /**
     * Tags the receipt post so onRequestSuccess can tell it from the order load, whose tag is
     * freshRequestTag.
     */
    private static final String receivedRequestTag = "receivedRequestTag";
    /**
     * Request code for the pay screen; onActivityResult acts only on its RESULT_OK.
     */
    private static final int REQUEST_PAY = 1;

    /** The open order detail; the pay screen returns to it instead of opening another. */
    public static PFGoodsOrderDetailActivity instance = null;

    private String mTradeId;
    private PFGoodsOrderActivity.OrderBean mOrder;
    private PFHeader mHeaderLayout;
    private TextView mTitle;
    private TextView mQuantity;
    private TextView mTotal;
    private TextView mStatus;
    private TextView mExpress;
    private TextView mCreateTime;
    private Button mAction;

    public static Intent createIntent(Context context, String tradeId) {
        Intent intent = new Intent(context, PFGoodsOrderDetailActivity.class);
        intent.putExtra(KEY_TRADE_ID, tradeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_order_detail);
        instance = this;
        mTradeId = getIntent().getStringExtra(KEY_TRADE_ID);
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if no newer order detail screen has replaced the reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.goods_order_detail_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("订单详情", "");
        mTitle = (TextView) findViewById(R.id.goods_order_title);
        mQuantity = (TextView) findViewById(R.id.goods_order_quantity);
        mTotal = (TextView) findViewById(R.id.goods_order_total);
        mStatus = (TextView) findViewById(R.id.goods_order_status);
        mExpress = (TextView) findViewById(R.id.goods_order_express);
        mCreateTime = (TextView) findViewById(R.id.goods_order_create_time);
        mAction = (Button) findViewById(R.id.goods_order_action);
        // Hidden until a loaded order's status calls for an action, so nothing can be tapped
        // before mOrder exists.
        mAction.setVisibility(View.GONE);
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
        loadOrder();
    }

    private void loadOrder() {
        // Without a trade id nothing is requested, and the screen stays empty with no action.
        if (TextUtils.isEmpty(mTradeId)) {
            return;
        }
        showLoadingDialog("加载中");
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
                PFInterface.tradeOrderStatusUrl(mTradeId), 74, "freshRequestTag", 0, this));
    }

    /**
     * A null status is passed as an empty string, so ValueOf never receives null.
     */
    private PFGoodsOrderStatus status() {
        return PFGoodsOrderStatus.ValueOf(mOrder.status == null ? "" : mOrder.status);
    }

    private void freshData() {
        // Nothing is drawn until an order has been parsed.
        if (mOrder == null) {
            return;
        }
        PFGoodsOrderStatus status = status();
        mTitle.setText(mOrder.item != null ? mOrder.item.title : "");
        mQuantity.setText("购买数量: " + mOrder.quantity);
        mTotal.setText("订单总价: " + mOrder.total_fee + "元");
        mStatus.setText(status.toString());
        mStatus.setTextColor(getResources().getColor(status.getColorRes()));
        // The carrier line appears only when there is a number; a missing company leaves just the
        // number, so company null with number 123 gives 快递:  123.
        if (!TextUtils.isEmpty(mOrder.express_number)) {
            mExpress.setVisibility(View.VISIBLE);
            mExpress.setText(String.format("快递: %s %s",
                    mOrder.express_company == null ? "" : mOrder.express_company, mOrder.express_number));
        } else {
            mExpress.setVisibility(View.GONE);
        }
        mCreateTime.setText("下单时间: " + (mOrder.create_time == null ? "" : mOrder.create_time));
        // Only ORDER and SENT offer an action; every other status hides the button, and onAction
        // ignores them as well.
        if (status == PFGoodsOrderStatus.ORDER) {
            mAction.setVisibility(View.VISIBLE);
            mAction.setText("去支付");
        } else if (status == PFGoodsOrderStatus.SENT) {
            mAction.setVisibility(View.VISIBLE);
            mAction.setText("确认收货");
        } else {
            mAction.setVisibility(View.GONE);
        }
    }

    private void onAction() {
        if (mOrder == null) {
            return;
        }
        PFGoodsOrderStatus status = status();
        if (status == PFGoodsOrderStatus.ORDER) {
            // Started for a result so that a payment comes back through onActivityResult.
            startActivityForResult(PFGoodsOrderPayActivity.createIntent(this, mOrder.id, false), REQUEST_PAY);
        } else if (status == PFGoodsOrderStatus.SENT) {
            try {
                JSONObject body = new JSONObject();
                // The receipt post carries only the order's id, and its answer comes back tagged
                // receivedRequestTag.
                body.put("id", mOrder.id);
                showLoadingDialog("提交中,请稍后...");
                putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
                        PFInterface.receivedTradeUrl(), body.toString(), receivedRequestTag, this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed payment returns something other than RESULT_OK and leaves the
        // order as shown.
        if (requestCode == REQUEST_PAY && resultCode == RESULT_OK) {
            orderChanged();
        }
    }

    /** Tells the order list and reloads this order. */
    private void orderChanged() {
        // setResult lets a caller that started this screen for a result see the change, the
        // broadcast reaches any receiver registered for that action, and the reload then shows the
        // new status.
        setResult(RESULT_OK);
        sendBroadcast(new Intent("NOTIFICATION_ORDER_CHANGED"));
        loadOrder();
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        dismissLoadingDialog();
        try {
            JSONObject json = new JSONObject(msg);
            int errorCode = json.optInt("errorCode");
            // Error code 5 ends silently; any other non-zero code shows the failure toast, for the
            // load and the receipt post alike.
            if (errorCode != 0) {
                if (errorCode != 5) {
                    onRequestFailed(request, url);
                }
                return;
            }
            // The receipt answer is matched first by its tag; its body is not parsed, and the
            // order is reloaded instead.
            if (request.getTag().equalsIgnoreCase(receivedRequestTag)) {
                showCustomToast("已确认收货");
                orderChanged();
            } else if (!json.isNull("itemTrade")) {
                mOrder = new Gson().fromJson(json.optJSONObject("itemTrade").toString(),
                        PFGoodsOrderActivity.OrderBean.class);
                freshData();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        dismissLoadingDialog();
        // The same message covers both requests and non-zero codes other than 5.
        showCustomToast("网络请求失败，请稍后重试");
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }
}
