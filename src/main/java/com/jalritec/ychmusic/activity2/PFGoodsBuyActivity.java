/*
 * Lets a logged-in user choose how many of one shop item to buy, posts the order and hands the new
 * order to the pay screen. The item arrives as extras written by createIntent and read back in
 * onCreate, and initViews shows it. Each tap on minus or plus changes mQuantity and redraws the
 * count, the button states and the total through freshQuantity. Submitting checks login and item
 * id; placeOrder then posts the order, and onRequestSuccess turns the answer into ItemTrade and
 * Options with Gson and passes both to the pay screen as parcelable extras.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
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
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 购买: picks how many of one item to buy and places the order (/item_trade/order). The server
 * answers with the order (itemTrade) and how it can be paid (options), and the order pay screen
 * (PFGoodsOrderPayActivity) takes over; it finishes this screen through instance once paid.
 */
public class PFGoodsBuyActivity extends BaseActivity implements View.OnClickListener,
        PFHeader.PFHeaderListener, RoboSpiceInterface {

    /**
     * Marks the order post so onRequestSuccess can recognise its answer; the comparison there
     * ignores case.
     */
    static final String orderRequestTag = "orderRequestTag";
    /**
     * Upper bound of mQuantity, kept both by disabling the plus button and by the check in
     * onClick; the lower bound is 1.
     */
    private static final int MAX_QUANTITY = 99;

    /**
     * Extra keys shared by createIntent and onCreate; a key changed in one place but not the other
     * leaves that field null on this screen.
     */
    private static final String KEY_ITEM_ID = "item_id";
    private static final String KEY_ITEM_TITLE = "item_title";
    private static final String KEY_ITEM_ICON = "item_icon";
    private static final String KEY_ITEM_DETAILS = "item_details";
    private static final String KEY_ITEM_RMB = "item_rmb";

    /** The open buy screen, finished by the pay screen once the order is paid. */
    public static PFGoodsBuyActivity instance = null;

    /** The screen for one item: its id, title, icon, details and unit price (rmb). */
    public static Intent createIntent(Context context, PFInsertCoinActivity.Bean item) {
        // Only these five Bean fields travel; any other field of the caller's Bean, quantity
        // included, is not read back in onCreate and stays at its default here.
        Intent intent = new Intent(context, PFGoodsBuyActivity.class);
        intent.putExtra(KEY_ITEM_ID, item.id);
        intent.putExtra(KEY_ITEM_TITLE, item.title);
        intent.putExtra(KEY_ITEM_ICON, item.icon);
        intent.putExtra(KEY_ITEM_DETAILS, item.details);
        intent.putExtra(KEY_ITEM_RMB, item.rmb);
        return intent;
    }

    private PFHeader mHeaderLayout;
    private TextView mTitle;
    private TextView mDetails;
    private TextView mPrice;
    private TextView mQuantityText;
    private TextView mTotal;
    private Button mMinus;
    private Button mPlus;
    private Button mSubmit;

    private PFInsertCoinActivity.Bean mItem;
    private int mQuantity = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfgoods_buy);
        instance = this;
        Intent intent = getIntent();
        // A fresh Bean is rebuilt from the extras, so this screen never shares the caller's
        // object.
        mItem = new PFInsertCoinActivity.Bean();
        mItem.id = intent.getStringExtra(KEY_ITEM_ID);
        mItem.title = intent.getStringExtra(KEY_ITEM_TITLE);
        mItem.icon = intent.getStringExtra(KEY_ITEM_ICON);
        mItem.details = intent.getStringExtra(KEY_ITEM_DETAILS);
        mItem.rmb = intent.getStringExtra(KEY_ITEM_RMB);
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points here: if a second buy screen was opened
        // meanwhile, instance already points to that one and must outlive this one's destruction.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.goods_buy_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("购买", "");
        mTitle = (TextView) findViewById(R.id.goods_buy_title);
        mDetails = (TextView) findViewById(R.id.goods_buy_details);
        mPrice = (TextView) findViewById(R.id.goods_buy_price);
        mQuantityText = (TextView) findViewById(R.id.goods_buy_quantity);
        mTotal = (TextView) findViewById(R.id.goods_buy_total);
        mMinus = (Button) findViewById(R.id.goods_buy_minus);
        mPlus = (Button) findViewById(R.id.goods_buy_plus);
        mSubmit = (Button) findViewById(R.id.goods_buy_submit);

        mTitle.setText(mItem.title);
        // Empty or missing details hide the row instead of showing a blank line.
        if (TextUtils.isEmpty(mItem.details)) {
            mDetails.setVisibility(View.GONE);
        } else {
            mDetails.setText(mItem.details);
        }
        // The unit price goes through unitPrice, so an unparsable rmb shows as 0.00; for example
        // rmb "12.5" shows 单价: 12.50元.
        mPrice.setText(String.format("单价: %s元", priceText(unitPrice())));
        // Draws the starting quantity of 1: minus disabled, plus enabled, and the total equal to
        // the unit price.
        freshQuantity();
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mMinus.setOnClickListener(this);
        mPlus.setOnClickListener(this);
        mSubmit.setOnClickListener(this);
    }

    /**
     * Parses the item's rmb string; null, empty or non-numeric text such as "abc" yields 0 instead
     * of an exception, so the screen still opens and its totals read 0.00.
     */
    private float unitPrice() {
        try {
            return TextUtils.isEmpty(mItem.rmb) ? 0 : Float.valueOf(mItem.rmb);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Two decimal places, rounded by String.format; for example 12.5f * 3 = 37.5f is shown as
     * "37.50".
     */
    private static String priceText(float price) {
        return String.format("%.2f", price);
    }

    /**
     * Keeps the count, button states and total in step after every change to mQuantity; with unit
     * price 12.5 and quantity 3 the total reads 合计: 37.50元, and at 99 the plus button is disabled.
     */
    private void freshQuantity() {
        mQuantityText.setText(String.valueOf(mQuantity));
        mMinus.setEnabled(mQuantity > 1);
        mPlus.setEnabled(mQuantity < MAX_QUANTITY);
        mTotal.setText(String.format("合计: %s元", priceText(unitPrice() * mQuantity)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goods_buy_minus:
                // The bound is checked here as well as by the disabled button, so mQuantity stays
                // within 1..99 however the click arrives.
                if (mQuantity > 1) {
                    mQuantity--;
                    freshQuantity();
                }
                break;
            case R.id.goods_buy_plus:
                if (mQuantity < MAX_QUANTITY) {
                    mQuantity++;
                    freshQuantity();
                }
                break;
            case R.id.goods_buy_submit:
                // Login is checked first: a logged-out user is sent to phone login and nothing is
                // posted, so after logging in they must tap submit again.
                if (!AccountInfoManager.sharedManager().isUserLogined()) {
                    startActivity(new Intent(this, PFPhoneLoginActivity.class));
                } else if (TextUtils.isEmpty(mItem.id)) {
                    showAlertDialog("提示", "商品信息有误");
                } else {
                    placeOrder();
                }
                break;
        }
    }

    private void placeOrder() {
        // The dialog stays up until onRequestSuccess or onRequestFailed dismisses it.
        showLoadingDialog("提交中,请稍后...");
        try {
            String url = PFInterface.itemTradeOrderUrl();
            JSONObject json = new JSONObject();
            // The body holds the logged-in user's id, the item id and the chosen quantity as a
            // JSON number.
            json.put("userId", AccountInfoManager.sharedManager().loginUserId());
            json.put("itemId", mItem.id);
            json.put("quantity", mQuantity);
            // The request is registered through putNetworkTask, and its answer comes back to this
            // activity under orderRequestTag.
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, json.toString(), orderRequestTag, this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        dismissLoadingDialog();
        try {
            JSONObject json = new JSONObject(msg);
            // A missing errorCode reads as 0 through optInt and is therefore treated as success.
            int errorCode = json.optInt("errorCode");
            if (errorCode == 0) {
                // Only the order post carries this tag; an answer with any other tag and errorCode
                // 0 only dismisses the dialog.
                if (request.getTag().equalsIgnoreCase(orderRequestTag)) {
                    Gson gson = new Gson();
                    ItemTrade trade = null;
                    Options options = null;
                    // Either part may be absent or null and then stays null; a null Options is
                    // still passed on to the pay screen.
                    if (!json.isNull("itemTrade")) {
                        trade = gson.fromJson(json.optJSONObject("itemTrade").toString(), ItemTrade.class);
                    }
                    if (!json.isNull("options")) {
                        options = gson.fromJson(json.optJSONObject("options").toString(), Options.class);
                    }
                    // Without an order id there is nothing to pay, so a success answer lacking
                    // itemTrade or its id is reported the same way as a network failure.
                    if (trade == null || TextUtils.isEmpty(trade.id)) {
                        onRequestFailed(request, url);
                        return;
                    }
                    startActivity(orderPayIntent(trade, options));
                }
            } else if (errorCode != 5) {
                // Reached for any non-zero errorCode except 5; code 5 ends the request with no
                // message.
                onRequestFailed(request, url);
            }
        } catch (JSONException e) {
            // Unparsable answer text is only logged: the dialog is already gone and no toast
            // appears.
            e.printStackTrace();
        }
    }

    /**
     * The order pay screen for a new order, opened by name with the extras it reads (the same as
     * its createIntent(context, item, options, true)).
     */
    private Intent orderPayIntent(ItemTrade trade, Options options) {
        Intent intent = new Intent();
        // The pay screen is named by a string, so renaming or moving that class is not caught at
        // compile time and would make startActivity fail.
        intent.setClassName(this, "com.jalritec.ychmusic.activity2.PFGoodsOrderPayActivity");
        intent.putExtra("trade_id", trade.id);
        // Both beans travel as Parcelables, so their writeToParcel methods and Parcel constructors
        // below must stay in step.
        intent.putExtra("trade_id_item", trade);
        intent.putExtra("trade_id_option", options);
        intent.putExtra("trade_is_new", true);
        return intent;
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        dismissLoadingDialog();
        // Shared by network failures, by a success answer without an order and by non-zero error
        // codes other than 5.
        showCustomToast("下单失败，请稍后重试");
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    /**
     * Nothing to do here: the right header button is hidden in initViews.
     */
    @Override
    public void onRightClicked() {
    }

    /**
     * How something can be paid: the channels (payOptions), tips shown with them (HTML, escaped),
     * and for questions the reasons an answerer may give for turning one down.
     */
    public static class Options implements Parcelable {
        /**
         * Gson fills these fields from the options object by name, so the field names must match
         * the JSON keys.
         */
        public List<PayOptions> payOptions;
        public String payTips;
        public List<String> rejectReasons;

        public Options() {
        }

        protected Options(Parcel in) {
            // Read back in the order writeToParcel writes them (payOptions, payTips,
            // rejectReasons); changing one side alone scrambles the fields.
            this.payOptions = in.createTypedArrayList(PayOptions.CREATOR);
            this.payTips = in.readString();
            this.rejectReasons = in.createStringArrayList();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(this.payOptions);
            dest.writeString(this.payTips);
            dest.writeStringList(this.rejectReasons);
        }

        public static final Parcelable.Creator<Options> CREATOR = new Parcelable.Creator<Options>() {
            @Override
            public Options createFromParcel(Parcel source) {
                return new Options(source);
            }

            @Override
            public Options[] newArray(int size) {
                return new Options[size];
            }
        };
    }

    /**
     * One way to pay: pay_channel is "alipay", "wxpay", "CASH_RMB" (balance) or "COIN"; icon is an
     * attachment id.
     */
    public static class PayOptions implements Parcelable {
        /**
         * Field names follow the server's JSON keys, including the underscore in pay_channel,
         * because Gson maps fields by name.
         */
        public String pay_channel;
        public String title;
        public String details;
        public String icon;

        public PayOptions() {
        }

        protected PayOptions(Parcel in) {
            // Four strings, read in the same order that writeToParcel writes them.
            this.pay_channel = in.readString();
            this.title = in.readString();
            this.details = in.readString();
            this.icon = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.pay_channel);
            dest.writeString(this.title);
            dest.writeString(this.details);
            dest.writeString(this.icon);
        }

        public static final Parcelable.Creator<PayOptions> CREATOR = new Parcelable.Creator<PayOptions>() {
            @Override
            public PayOptions createFromParcel(Parcel source) {
                return new PayOptions(source);
            }

            @Override
            public PayOptions[] newArray(int size) {
                return new PayOptions[size];
            }
        };
    }

    /**
     * An order of an item: id is the order's id, trade_id the number shown to the user; item holds
     * the bought item's title and icon (an attachment id).
     */
    public static class ItemTrade implements Parcelable {
        /**
         * All values stay strings as the server sent them; quantity and total_fee are not parsed
         * here.
         */
        public String id;
        public String trade_id;
        public String quantity;
        public String total_fee;
        public Item item;

        public ItemTrade() {
        }

        protected ItemTrade(Parcel in) {
            this.id = in.readString();
            this.trade_id = in.readString();
            this.quantity = in.readString();
            this.total_fee = in.readString();
            // The item is written with writeParcelable, which records its class, so it is read
            // with Item's class loader; a null item comes back as null.
            this.item = in.readParcelable(Item.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.trade_id);
            dest.writeString(this.quantity);
            dest.writeString(this.total_fee);
            // Must keep the same five-field order as the Parcel constructor above.
            dest.writeParcelable(this.item, flags);
        }

        public static final Parcelable.Creator<ItemTrade> CREATOR = new Parcelable.Creator<ItemTrade>() {
            @Override
            public ItemTrade createFromParcel(Parcel source) {
                return new ItemTrade(source);
            }

            @Override
            public ItemTrade[] newArray(int size) {
                return new ItemTrade[size];
            }
        };

        /**
         * Carries only the title and icon of the order's item; Gson drops any other keys of the
         * nested item object.
         */
        public static class Item implements Parcelable {
            public String title;
            public String icon;

            public Item() {
            }

            protected Item(Parcel in) {
                this.title = in.readString();
                this.icon = in.readString();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.title);
                dest.writeString(this.icon);
            }

            public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
                @Override
                public Item createFromParcel(Parcel source) {
                    return new Item(source);
                }

                @Override
                public Item[] newArray(int size) {
                    return new Item[size];
                }
            };
        }
    }
}
