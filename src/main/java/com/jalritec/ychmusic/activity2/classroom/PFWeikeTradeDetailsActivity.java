/*
 * Shows the details of one micro-course (weike) order, either from an order passed in the intent
 * or from an order id alone. Any order data already held is drawn into the views at once. The
 * order and an options block (tips and a service link) are then fetched from the server on
 * pull-to-refresh, along with a separate check for a class group chat the order gives access to.
 * Both responses come back through onRequestSuccess, which tells them apart by their tag string,
 * replaces the shared fields data, options and infoBean, and repaints with freshData. The group
 * check needs data, so when the screen is opened with only an id, that check first runs after the
 * order response has set data.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertTradesActivity;
import com.jalritec.ychmusic.activity2.group.PFGroupChatActivity;
import com.jalritec.ychmusic.activity2.group.PFGroupInfoActivity;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class PFWeikeTradeDetailsActivity extends BaseActivity implements RoboSpiceInterface, PFHeader.PFHeaderListener {
    /**
     * These are two alternative intent keys; onCreate checks the parcel key first, so if both are
     * present the parcel wins.
     */
    private static final String INTENT_PARAM_CONCERT_ORDER_DATA = "CONCERT_ORDER_DATA";
    private static final String INTENT_PARAM_CONCERT_ORDER_ID = "CONCERT_ORDER_ID";

    private static final String TAG = "PFConcertTradeDetailsActivity";

    private PFHeader mHeaderLayout;
    private ScrollView mScrollLayout;

    private PFConcertTradesActivity.StudentFragment.OrderItemHolder concertHolder;
    private PtrFrameLayout ptrFrameLayout;
    private TextView orderID, quantity, childQuantity, phoneNo, sender;
    private HtmlView orderTip;
    private Button btn2group;

    private Bean data;
    private int oid;
    private OptionsBean options;
    private PFGroupInfoActivity.InfoBean infoBean;

    /**
     * Carries only the order id, so the order views stay empty until the server response arrives.
     */
    public static Intent createActivity(Context context, int concertId) {
        Intent intent = new Intent(context, PFWeikeTradeDetailsActivity.class);
        intent.putExtra(INTENT_PARAM_CONCERT_ORDER_ID, concertId);
        return intent;
    }

    /**
     * The parcelled order's id must be a numeric string, because onCreate turns it into oid with
     * Integer.valueOf.
     */
    public static Intent createActivity(Context context, Bean order) {
        Intent intent = new Intent(context, PFWeikeTradeDetailsActivity.class);
        intent.putExtra(INTENT_PARAM_CONCERT_ORDER_DATA, order);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfweike_trade_details);

        // With neither extra present, oid stays 0 and the order request is still sent with 0.
        if (getIntent().hasExtra(INTENT_PARAM_CONCERT_ORDER_DATA)) {
            data = getIntent().getParcelableExtra(INTENT_PARAM_CONCERT_ORDER_DATA);
            oid = Integer.valueOf(data.id);
        } else if (getIntent().hasExtra(INTENT_PARAM_CONCERT_ORDER_ID)) {
            oid = getIntent().getIntExtra(INTENT_PARAM_CONCERT_ORDER_ID, 0);
        }

        // initViews must run first, because it creates ptrFrameLayout and mScrollLayout, which
        // initEvents then uses.
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        LinearLayout rightBtnlayout = (LinearLayout) mHeaderLayout
                .findViewById(R.id.header_layout_right);
        // Lets the right-hand header area take the width of its content, so the text plus icon
        // fit, and fill the header's height.
        rightBtnlayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mHeaderLayout.getmRightBtn().setText("联系客服");
        Drawable drawable = getResources().getDrawable(R.drawable.icon_kefu);
        /// 这一步必须要做,否则不会显示.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        // The icon sits to the left of the button text.
        mHeaderLayout.getmRightBtn().setCompoundDrawables(drawable, null, null, null);
        mHeaderLayout.setDefaultTitle("订单详情", "");
        mHeaderLayout.setListener(this);
        mScrollLayout = (ScrollView) findViewById(R.id.scroll);

        // Order Item Holder
        concertHolder = new PFConcertTradesActivity.StudentFragment.OrderItemHolder();
        // The list-item holder type from the concert trades screen is reused here, with its fields
        // filled by hand from this layout.
        concertHolder.photo = (InstrumentedDraweeView) findViewById(R.id.photo);
        concertHolder.name = (TextView) findViewById(R.id.name);
        concertHolder.num = (TextView) findViewById(R.id.num);
        concertHolder.price = (TextView) findViewById(R.id.price);
        concertHolder.status = (TextView) findViewById(R.id.status);
        concertHolder.button = (Button) findViewById(R.id.button);
        orderID = (TextView) findViewById(R.id.option_order_id);
        quantity = (TextView) findViewById(R.id.option_order_quantity);
        childQuantity = (TextView) findViewById(R.id.option_order_quantity_child);
        phoneNo = (TextView) findViewById(R.id.option_order_phone);
        sender = (TextView) findViewById(R.id.option_order_parent_name);
        orderTip = (HtmlView) findViewById(R.id.common_tips);

        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);
        // Horizontal swipes do not start a pull-to-refresh.
        ptrFrameLayout.disableWhenHorizontalMove(true);
        // The header is added both as the header view and as a UI handler, so it can follow the
        // pull progress and refresh state.
        final PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);

        findViewById(R.id.order_layout).setClickable(true);
        // Tapping the order block opens the course detail screen. It prefers the embedded weike
        // object and otherwise falls back to weike_id parsed as an int. When data is null, or it
        // has neither value, nothing happens.
        findViewById(R.id.order_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到微课详情
                if (PFWeikeTradeDetailsActivity.this.data != null && PFWeikeTradeDetailsActivity.this.data
                        .weike != null) {
                    startActivity(PFClassDetailActivity.createActivity(PFWeikeTradeDetailsActivity.this,
                            PFWeikeTradeDetailsActivity.this.data
                                    .weike));
                } else if (PFWeikeTradeDetailsActivity.this.data != null && !TextUtils.isEmpty(PFWeikeTradeDetailsActivity.this.data.weike_id)) {
                    startActivity(PFClassDetailActivity.createActivity(PFWeikeTradeDetailsActivity.this,
                            Integer.valueOf(PFWeikeTradeDetailsActivity.this.data.weike_id).intValue()));
                }
            }
        });

        btn2group = (Button) findViewById(R.id.btn2group);

        // Draws any parcelled order right away, before the network answers; after an id-only
        // launch, data is still null here.
        freshData();
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);

        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh may only start when the scroll view is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mScrollLayout, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Each pull sends both the order request and, if data exists, the group check.
                loadContacts();
            }
        });

        // After 300 ms the frame refreshes itself and shows its header, which goes through
        // onRefreshBegin to loadContacts.
        ptrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrFrameLayout.autoRefresh(true);
            }
        }, 300);

        // Sends the requests at once, apart from the delayed auto-refresh above.
        loadContacts();

    }

    public void onBuy(View v) {
    }

    /**
     * 刷新界面信息
     */
    private void freshData() {
        // The order fields are filled only when both data and its embedded weike exist; an order
        // without weike leaves them as they were.
        if (data != null) {
            if (data.weike != null) {
                concertHolder.name.setText(data.weike.title);
                concertHolder.num.setText("开课时间:" + PFDateFormat.getMineTime(data.weike.show_time));
                concertHolder.price.setText(data.weike.price);
                concertHolder.status.setText(PFGoodsOrderStatus.ValueOf(data
                        .status)
                        .toString());
                // For PAID or FINISHED, the status text is replaced in red by the amount paid. For
                // example, total_fee "99.00" shows "实际付款:99.00元". Every other status shows the
                // enum's toString text.
                if (PFGoodsOrderStatus
                        .ValueOf(data.status) == PFGoodsOrderStatus.PAID
                        || PFGoodsOrderStatus.ValueOf(data.status) == PFGoodsOrderStatus.FINISHED) {
                    concertHolder.status.setText("实际付款:"
                            + data.total_fee + "元");
                    concertHolder.status.setTextColor(getResources().getColor(R.color.state_red));
                }
                // This detail screen has no use for the list item's action button or the gift
                // section, so both are hidden.
                concertHolder.button.setVisibility(View.GONE);
                InstrumentedDraweeView photo = concertHolder.photo;
                PFFrescoUtils.loadImageIconWithAttachmentId(data.weike.icon, photo, this);
                orderID.setText(data.trade_id);
                // For example, a quantity of "2" shows as "2张".
                quantity.setText(data.quantity + "张");
                findViewById(R.id.gift_layout).setVisibility(View.GONE);
            }
        }

        // The tips arrive HTML-escaped; unescapeHtml4 turns entities such as &lt;b&gt; back into
        // tags before they are wrapped in a div for HtmlView. Without options, the tips view keeps
        // whatever it already shows.
        if (options != null && !TextUtils.isEmpty(options.tradeTips)) {
            String tips = StringEscapeUtils.unescapeHtml4(options.tradeTips).toString();
            orderTip.loadHtml("<div>" + tips + "</div>");
        }
    }

    /**
     * 从服务器加载订单信息
     */
    private void loadContacts() {
        // The tag "freshRequestTag" is how onRequestSuccess recognises the order response.
        final String url = PFInterface.weikeTradeUrl(oid);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url,
                74, "freshRequestTag", 0, this));
        // Fires the group check in the same round, but it only runs if data is already set.
        loadGroup();
    }

    private void loadGroup() {
        // The check URL is built from data.id, so it is skipped while no order has been loaded.
        if (data != null) {
            final String url = PFInterface.weikeTradeCheckGroupPayUrl(data.id);
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url,
                    72, "otherRequestTag", 0, this));
        }
    }

    /**
     * Called only after a group response that contains "group", so infoBean has just been set. It
     * shows and wires the "进入班级" button.
     */
    private void onCheckGroupSuccess() {
        btn2group.setText("进入班级");
        btn2group.setVisibility(View.VISIBLE);
        btn2group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves silently if the order or its course is missing, or if group_id is not a
                // number.
                if (data == null || data.weike == null) {
                    return;
                }
                int groupId;
                try {
                    groupId = Integer.valueOf(data.weike.group_id).intValue();
                } catch (NumberFormatException e) {
                    return;
                }
                Intent intent = new Intent(PFWeikeTradeDetailsActivity.this,
                        PFGroupChatActivity.class);
                // The chat screen gets group_id_ronglian as its group id, while the numeric course
                // group_id goes only into the user-data string.
                intent.putExtra("groupId", infoBean.group_id_ronglian);
                intent.putExtra("groupName", infoBean.name);
                intent.putExtra("userdata", PFChatActivity.sortUserDataGroup(groupId, infoBean.portrait, infoBean
                                .name,
                        infoBean.group_id_ronglian));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String responseString, final String url) {
        // The work is moved to the UI thread, since it updates views.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "size = " + url);
                Log.i(TAG, "size = " + responseString);
                dismissLoadingDialog();
                try {
                    JSONObject jsonObj = new JSONObject(responseString);
                    int errorCode = jsonObj.optInt("errorCode");
                    // A missing errorCode reads as 0 through optInt and counts as success.
                    if (errorCode == 0) {
                        // The tag decides which bean the response fills.
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {

                            Gson gson = new Gson();
                            // The new order replaces data, and loadGroup is called again so the
                            // group check uses the loaded id. This is what triggers the check
                            // after an id-only launch.
                            if (!jsonObj.isNull("weikeTrade")) {
                                PFWeikeTradeDetailsActivity.this.data = gson.fromJson(jsonObj
                                        .optJSONObject(
                                                "weikeTrade")
                                        .toString(), Bean.class);
                                loadGroup();
                            }

                            // If "options" is absent, the previous options are kept.
                            if (!jsonObj.isNull("options")) {
                                PFWeikeTradeDetailsActivity.this.options = gson
                                        .fromJson(
                                                jsonObj.optJSONObject("options")
                                                        .toString(),
                                                OptionsBean.class);
                            }

                        } else if (request.getTag().equalsIgnoreCase("otherRequestTag")) {
                            Gson gson = new Gson();
                            // The button is only shown when a group comes back; otherwise its
                            // state is left unchanged.
                            if (!jsonObj.isNull("group")) {
                                PFWeikeTradeDetailsActivity.this.infoBean = gson.fromJson(jsonObj
                                        .optJSONObject(
                                                "group")
                                        .toString(), PFGroupInfoActivity.InfoBean.class);
                                onCheckGroupSuccess();
                            }
                        }
                    } else {
                        // A non-zero errorCode shows the failure alert, then falls through to the
                        // repaint below.
                        onRequestFailed(request, url);
                        Log.i(TAG, "errorDetail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Repaints after every response, whatever its tag.
                freshData();
                // The pull-to-refresh animation is ended only for requests not marked as
                // pre-cache.
                if (!request.isPreCache()) {
                    ptrFrameLayout.refreshComplete();
                }
            }
        });
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, final String url) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The alert is shown and the refresh animation ended together on the UI thread.
                showAlertDialog("提示", "网络请求失败，请稍后重试");
                ptrFrameLayout.refreshComplete();
            }
        });
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        // The service button does nothing until options have loaded. It then opens serviceLink, or
        // the shared concert service URL when that link is empty.
        if (options != null) {
            String url = !TextUtils.isEmpty(options.serviceLink) ? options.serviceLink
                    : PFInterface.concertTradeServiceUrl();
            startActivity(WebViewActivity.createActivity(this, url));
        }
    }

    /**
     * Filled by Gson from the "options" object, so field names must match the JSON keys.
     */
    class OptionsBean {
        public String serviceLink;
        public String tradeTips;
    }

    /**
     * Holds one order, filled by Gson from the "weikeTrade" object and passed between screens as a
     * Parcelable. Every numeric value is kept as a string, and the course sits nested in weike.
     */
    public static class Bean implements Parcelable {
        public String id;
        public String trade_id;
        public String weike_id;
        public String user_id;
        public String quantity;
        public String price;
        public String total_fee;
        public String expire;
        public String status;
        public String create_time;

        public PFClassDetailActivity.Bean weike;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.trade_id);
            dest.writeString(this.weike_id);
            dest.writeString(this.user_id);
            dest.writeString(this.quantity);
            dest.writeString(this.price);
            dest.writeString(this.total_fee);
            dest.writeString(this.expire);
            dest.writeString(this.status);
            dest.writeString(this.create_time);
            dest.writeParcelable(this.weike, 0);
        }

        public Bean() {
        }

        /**
         * Reads the fields in exactly the order writeToParcel wrote them. The nested course is
         * read with its own class's class loader, so it can be rebuilt.
         */
        protected Bean(Parcel in) {
            this.id = in.readString();
            this.trade_id = in.readString();
            this.weike_id = in.readString();
            this.user_id = in.readString();
            this.quantity = in.readString();
            this.price = in.readString();
            this.total_fee = in.readString();
            this.expire = in.readString();
            this.status = in.readString();
            this.create_time = in.readString();
            this.weike = in.readParcelable(PFClassDetailActivity.Bean.class.getClassLoader());
        }

        /**
         * getParcelableExtra in onCreate rebuilds the order through this CREATOR.
         */
        public static final Creator<Bean> CREATOR = new Creator<Bean>() {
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
