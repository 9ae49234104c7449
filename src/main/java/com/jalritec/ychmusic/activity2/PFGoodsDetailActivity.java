/*
 * Shows one shop item passed in as a parcelable bean and keeps it current. initViews draws the
 * list's copy at once, and initEvents asks the server for the item by id so that onRequestSuccess
 * can replace mItem and redraw through freshData. Sold-out detection disables the buy button.
 * Buying requires a login and hands the item's fields to the buy screen through
 * PFGoodsBuyActivity.createIntent.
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
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFConvertActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情: one item of the shop (virtual or, with type "reality", a thing sent by post) as the list
 * passed it, refreshed from /item?id=. "购买" opens the buy screen (PFGoodsBuyActivity); the pay
 * screen finishes this one through instance once the order is paid.
 */
public class PFGoodsDetailActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        RoboSpiceInterface {

    /**
     * Extra key shared by createActivity and onCreate.
     */
    private static final String KEY_ITEM = "item";

    /** The open detail screen, finished by the pay screen once an order of it is paid. */
    public static PFGoodsDetailActivity instance = null;

    private PFConvertActivity.Bean mItem;
    private PFHeader mHeaderLayout;
    private TextView mTitle;
    private TextView mDetails;
    private TextView mPrice;
    private TextView mStock;
    private Button mBuy;

    public static Intent createActivity(Context context, PFConvertActivity.Bean item) {
        Intent intent = new Intent(context, PFGoodsDetailActivity.class);
        intent.putExtra(KEY_ITEM, item);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_detail);
        instance = this;
        // May be null when the extra is missing; freshData then disables buying and initEvents
        // skips the detail request.
        mItem = getIntent().getParcelableExtra(KEY_ITEM);
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if no newer detail screen has replaced the reference since.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.goods_detail_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("商品详情", "");
        mTitle = (TextView) findViewById(R.id.goods_detail_title);
        mDetails = (TextView) findViewById(R.id.goods_detail_details);
        mPrice = (TextView) findViewById(R.id.goods_detail_price);
        mStock = (TextView) findViewById(R.id.goods_detail_stock);
        mBuy = (Button) findViewById(R.id.goods_detail_buy);
        freshData();
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy();
            }
        });
        // The refresh runs only with a non-empty id, which must be decimal digits because it goes
        // through Integer.valueOf.
        if (mItem != null && !TextUtils.isEmpty(mItem.id)) {
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
                    PFInterface.itemDetailUrl(Integer.valueOf(mItem.id)), 74, "freshRequestTag", 0, this));
        }
    }

    /**
     * True only for a quantity of "0" after trimming, so " 0 " counts as sold out; null, empty or
     * any other text, "00" included, does not.
     */
    private boolean soldOut() {
        return mItem.quantity != null && mItem.quantity.trim().equals("0");
    }

    private void freshData() {
        if (mItem == null) {
            mBuy.setEnabled(false);
            return;
        }
        mTitle.setText(mItem.title);
        mDetails.setText(mItem.details == null ? "" : mItem.details);
        // A missing price is shown as 0.
        String price = TextUtils.isEmpty(mItem.rmb) ? "0" : mItem.rmb;
        // The member price is added only when both prices are present and isOnsaleRmb() holds for
        // the item.
        if (!TextUtils.isEmpty(mItem.rmb) && !TextUtils.isEmpty(mItem.rmb_vip) && mItem.isOnsaleRmb()) {
            mPrice.setText(String.format("价格: %s元 (会员价: %s元)", price, mItem.rmb_vip));
        } else {
            mPrice.setText(String.format("价格: %s元", price));
        }
        // An empty quantity leaves the stock line blank, "0" shows 已售罄, and for example "5" shows
        // 库存: 5.
        mStock.setText(TextUtils.isEmpty(mItem.quantity) ? "" : (soldOut() ? "已售罄" : "库存: " + mItem.quantity));
        // Buying depends on sold-out state alone, so an unknown quantity still allows it.
        mBuy.setEnabled(!soldOut());
    }

    private void buy() {
        // A logged-out user goes to phone login instead and must tap buy again afterwards.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }
        // The buy screen takes the insert-coin bean type, so the needed fields are copied across
        // one by one.
        PFInsertCoinActivity.Bean bean = new PFInsertCoinActivity.Bean();
        bean.id = mItem.id;
        bean.title = mItem.title;
        bean.icon = mItem.icon;
        bean.details = mItem.details;
        bean.rmb = mItem.rmb;
        bean.quantity = mItem.quantity;
        startActivity(PFGoodsBuyActivity.createIntent(this, bean));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        try {
            JSONObject json = new JSONObject(msg);
            // Only a zero errorCode together with an item object replaces the shown data; anything
            // else keeps what the list passed in.
            if (json.optInt("errorCode") == 0 && !json.isNull("item")) {
                PFConvertActivity.Bean item = new Gson().fromJson(json.optJSONObject("item").toString(),
                        PFConvertActivity.Bean.class);
                // The list marks its reality items by type; the detail answer need not repeat it.
                if (TextUtils.isEmpty(item.type) && mItem != null) {
                    item.type = mItem.type;
                }
                // The server's copy also becomes the source for later buys.
                mItem = item;
                freshData();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed refresh leaves the list's copy on screen without any message.
     */
    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }
}
