/*
 * Shows one concert ticket order: the launching Intent supplies either a whole order parcel or
 * just an order id, the screen renders whatever it already has, then fetches the order and page
 * options from the server and renders again. The fields `data` and `options` are shared state: the
 * network callback replaces them, and freshData, the gift list adapter, the header's right button
 * and the order-summary click listener all read them. Pull-to-refresh and startup both call
 * loadContacts, and RoboSpice results are posted to the UI thread before any view is touched. The
 * nested Parcelable classes mirror the JSON that Gson fills, so an order can also travel inside an
 * Intent.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.StaticListView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DateUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * Implements RoboSpiceInterface to receive the order request's result and
 * PFHeader.PFHeaderListener to handle the header's back and customer-service buttons.
 */
public class PFConcertTradeDetailsActivity extends BaseActivity implements RoboSpiceInterface, PFHeader.PFHeaderListener {

    /**
     * Each createActivity overload sets exactly one of these two extras; onCreate checks the
     * order-data key first, so a parcel wins if both are present.
     */
    private final static String INTENT_PARAM_CONCERT_ORDER_DATA = "CONCERT_ORDER_DATA";
    private final static String INTENT_PARAM_CONCERT_ORDER_ID = "CONCERT_ORDER_ID";
    private final static String TAG = PFConcertTradeDetailsActivity.class.getSimpleName();
    private PtrFrameLayout ptrFrameLayout;
    private ScrollView mScrollLayout;
    private PFHeader mHeaderLayout;
    /**
     * Reuses the row holder type from the trade list, so the order summary here binds the same set
     * of views as a list row.
     */
    private PFConcertTradesActivity.StudentFragment.OrderItemHolder concertHolder;
    private TextView orderID;
    private TextView quantity;
    private TextView childQuantity;
    private TextView phoneNo;
    private TextView sender;
    private ImageView qrPhoto;
    private TextView qrNo;
    private HtmlView orderTip;
    private StaticListView giftListView;
    /**
     * Null until it comes from the Intent parcel or from a successful fetch; each fetch that
     * returns a concertTrade object replaces it.
     */
    private Bean data;
    /**
     * Filled only from the network response, so the customer-service button and the tips block do
     * nothing until the first fetch succeeds.
     */
    private OptionsBean options;
    /**
     * Order id used to build the request URL; it keeps the int default 0 when neither extra is
     * present.
     */
    private int oid;


    /**
     * Opens the screen with only an id, so the order block stays empty until the fetch returns.
     */
    public static Intent createActivity(Context context, int concertId) {
        Intent intent = new Intent(context, PFConcertTradeDetailsActivity.class);
        intent.putExtra(INTENT_PARAM_CONCERT_ORDER_ID, concertId);
        return intent;
    }

    /**
     * Opens the screen with a full order, so it can render before the network answers; onCreate
     * parses order.id as an integer for the request.
     */
    public static Intent createActivity(Context context, Bean order) {
        Intent intent = new Intent(context, PFConcertTradeDetailsActivity.class);
        intent.putExtra(INTENT_PARAM_CONCERT_ORDER_DATA, order);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfconcert_trade_details);

        // The order id is taken from the parcel, e.g. id "1024" gives oid 1024, so both entry
        // paths end with oid set for loadContacts.
        if (getIntent().hasExtra(INTENT_PARAM_CONCERT_ORDER_DATA)) {
            data = getIntent().getParcelableExtra(INTENT_PARAM_CONCERT_ORDER_DATA);
            oid = Integer.valueOf(data.id);
        } else if (getIntent().hasExtra(INTENT_PARAM_CONCERT_ORDER_ID)) {
            oid = getIntent().getIntExtra(INTENT_PARAM_CONCERT_ORDER_ID, 0);
        }

        // initViews must run first, because initEvents uses mHeaderLayout and ptrFrameLayout,
        // which are assigned there.
        initViews();
        initEvents();
    }


    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        LinearLayout rightBtnlayout = (LinearLayout) mHeaderLayout.findViewById(R.id.header_layout_right);
        // Lets the right header area size itself to the button text plus icon instead of a fixed
        // width.
        rightBtnlayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mHeaderLayout.getmRightBtn().setText("联系客服");
        Drawable drawable = getResources().getDrawable(R.drawable.icon_kefu);
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // here from its minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        mHeaderLayout.getmRightBtn().setCompoundDrawables(drawable, null, null, null);
        mHeaderLayout.setDefaultTitle("订单详情", "");
        // initEvents registers the same listener again; the second call leaves it unchanged.
        mHeaderLayout.setListener(this);

        mScrollLayout = (ScrollView) findViewById(R.id.scroll);

        concertHolder = new PFConcertTradesActivity.StudentFragment.OrderItemHolder();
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
        qrPhoto = (ImageView) findViewById(R.id.concert_qr_photo);
        qrNo = (TextView) findViewById(R.id.concert_qr_id);
        orderTip = (HtmlView) findViewById(R.id.common_tips);
        giftListView = (StaticListView) findViewById(R.id.concert_gift_lists);
        giftListView.setAdapter(new GiftAdapter());
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);
        // Horizontal drags are not treated as the start of a pull-to-refresh.
        ptrFrameLayout.disableWhenHorizontalMove(true);
        PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
        // The header is both shown and registered as a UI handler, so it gets the pull and refresh
        // progress it animates.
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        // Tapping the order summary opens the concert page: it prefers the full concert object,
        // falls back to concert_id parsed as an int, and does nothing if neither is available.
        findViewById(R.id.order_layout).setClickable(true);
        findViewById(R.id.order_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data != null && data.concert != null) {
                    startActivity(PFConcertDetailWebActivity.createActivity(PFConcertTradeDetailsActivity.this, data.concert));
                } else if (data != null && !TextUtils.isEmpty(data.concert_id)) {
                    startActivity(PFConcertDetailWebActivity.createActivity(PFConcertTradeDetailsActivity.this, Integer.valueOf(data.concert_id)));
                }
            }
        });

        // Renders the parcel data right away; when only an id was passed, data and options are
        // both null and nothing is drawn yet.
        freshData();
    }

    /**
     * 初始化消息
     */
    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);

        // Refresh state comes only from this handler, whose two callbacks decide when a pull may
        // start and what it does.
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Tests mScrollLayout rather than the given content view, so a pull starts only
                // when the scroll view is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mScrollLayout, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadContacts();
            }
        });
        // After 300 ms the layout refreshes by itself, which shows the header and calls
        // onRefreshBegin, and so loadContacts.
        ptrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrFrameLayout.autoRefresh(true);
            }
        }, 300);

        // Starts a fetch at once as well, so a second request follows when the delayed auto
        // refresh fires.
        loadContacts();
    }


    public void onBuy(View view) {

    }


    /**
     * Redraws two independent parts: the order block only when data and its concert exist, and the
     * tips block only when options has non-empty tradeTips.
     */
    private void freshData() {
        if (data != null && data.concert != null) {
            concertHolder.name.setText(data.concert.title);
            concertHolder.num.setText(PFDateFormat.getMineTime(data.concert.show_time));
            concertHolder.price.setText(data.concert.location);
            // The status label first shows the status name and is overwritten for PAID or FINISHED
            // with the paid amount, e.g. total_fee "120" gives "实际付款:120元" in red.
            concertHolder.status.setText(PFGoodsOrderStatus.ValueOf(data.status).toString());
            if (PFGoodsOrderStatus.ValueOf(data.status) == PFGoodsOrderStatus.PAID
                    || PFGoodsOrderStatus.ValueOf(data.status) == PFGoodsOrderStatus.FINISHED) {
                concertHolder.status.setText("实际付款:" + data.total_fee + "元");
                concertHolder.status.setTextColor(getResources().getColor(R.color.state_red));
            }
            // The concert's time window decides whether the small status button shows and what it
            // says.
            handleStatus(concertHolder.button, data.concert);
            InstrumentedDraweeView draweeView = concertHolder.photo;
            // Requests a square thumbnail whose side is the dimension in pixels, and parses icon
            // as an integer attachment id.
            int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
            String uri = PFInterface.imageAttachmentUrl(Integer.valueOf(data.concert.icon),
                    new PFInterface.Size(photoW, photoW));
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri))
                    .build();
            // setOldController lets Fresco reuse the view's current controller, and the view's own
            // listener is kept on the new one.
            DraweeController ctl = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(draweeView.getController())
                    .setControllerListener(draweeView.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            draweeView.setController(ctl);


            orderID.setText(data.trade_id);
            quantity.setText(data.quantity + "张");
            // isChildEnable is true only when quantity_child parses above 0, e.g. "2" shows the
            // row with "2张" and "0" leaves it as it was.
            if (data.isChildEnable()) {
                childQuantity.setVisibility(View.VISIBLE);
                findViewById(R.id.layout_child).setVisibility(View.VISIBLE);
                childQuantity.setText(data.quantity_child + "张");
            }
            // The sender row is shown when there is a parent trade, and it displays that trade's
            // user nickname.
            if (data.isSenderEnable()) {
                findViewById(R.id.layout_parent_user).setVisibility(View.VISIBLE);
                sender.setVisibility(View.VISIBLE);
                sender.setText(data.parentTrade.getUser().nickname);
            }
            // Shows or hides the whole QR section depending on whether a link is present.
            createQRImage(data.qrcode_link);
            qrNo.setText("识别码: " + data.code);
            // The gift section is shown only when there is at least one sub trade; a null or empty
            // list hides it.
            if (data.subTrades != null && data.subTrades.size() != 0)
                findViewById(R.id.gift_layout).setVisibility(View.VISIBLE);
            else findViewById(R.id.gift_layout).setVisibility(View.GONE);
        }
        if (options != null && !TextUtils.isEmpty(options.tradeTips)) {
            // Unescapes HTML entities so that escaped markup such as &lt;b&gt; renders as <b>,
            // then wraps the result in a div for HtmlView; this local name hides the field.
            String data = StringEscapeUtils.unescapeHtml4(options.tradeTips).toString();
            orderTip.loadHtml("<div>" + data + "</div>");
        }

    }

    /**
     * 处理演出的按钮状态和显示
     *
     * @param button
     * @param concert
     */
    private void handleStatus(TextView button, PFConcertDetailActivity.Bean concert) {
        // Each of the three times is parsed separately; a time that fails to parse stays 0 and
        // only a stack trace is printed.
        long baoMing = 0;
        try {
            baoMing = DateUtils.FORMAT_YMDHMS.parse(concert.begin_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long baoMingjieshu = 0;
        try {
            baoMingjieshu = DateUtils.FORMAT_YMDHMS.parse(concert.end_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long showTime = 0;
        try {
            showTime = DateUtils.FORMAT_YMDHMS.parse(concert.show_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Chooses the button by where now falls: before begin_time it is hidden, from begin_time
        // up to end_time it is shown blue, and from end_time up to show_time it is hidden.
        // Example: begin 10:00, end 12:00, show 20:00, now 11:00 gives a visible blue button.
        long hahha = System.currentTimeMillis();
        if (hahha < baoMing) {
            button.setVisibility(View.GONE);
        } else if (hahha >= baoMing && hahha < baoMingjieshu) {
            button.setVisibility(View.VISIBLE);
            // Only a concert with is_financing "1" and status FINANCING shows "筹资中"; every other
            // case in this window shows "报名中".
            if ("1".equals(concert.is_financing)) {
                if ("FINANCING".equals(concert.status)) {
                    button.setText("筹资中");
                    button.setBackgroundResource(R.drawable.shape_status_blue_bg);
                } else {
                    button.setText("报名中");
                    button.setBackgroundResource(R.drawable.shape_status_blue_bg);
                }
            } else {
                button.setText("报名中");
                button.setBackgroundResource(R.drawable.shape_status_blue_bg);
            }
        } else if (hahha >= baoMingjieshu && hahha < showTime) {
            button.setVisibility(View.GONE);
        } else if ("FINISHED".equals(concert.status) || "FAILED".equals(concert.status)) {
            button.setVisibility(View.VISIBLE);
            button.setText("已结束");
            button.setBackgroundResource(R.drawable.shape_status_gray_bg);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the QR code for url into qrPhoto; a null or empty url hides the QR layout and returns
     * before any encoding.
     */
    private void createQRImage(String url) {
        try {
            if (url == null || "".equals(url) || url.length() < 1) {
                findViewById(R.id.qr_layout).setVisibility(View.GONE);
                return;
            } else {
                findViewById(R.id.qr_layout).setVisibility(View.VISIBLE);
            }
            QRCodeWriter writer = new QRCodeWriter();
            // 把输入的文本转为二维码
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // UTF-8 is set so non-ASCII characters in the link are encoded correctly.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

            // The bitmap size is taken from the view's layout params, so those must hold explicit
            // pixel sizes in the layout.
            int QR_WIDTH = qrPhoto.getLayoutParams().width;
            int QR_HEIGHT = qrPhoto.getLayoutParams().height;
            BitMatrix bitMatrix = writer.encode(url,
                    BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
            // The buffer is row-major, with pixel (x, y) at y*width + x; with width 200, (5, 2) is
            // index 405.
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Set modules become opaque black and unset ones opaque white.
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }
            // 生成二维码图片的格式，使用ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
            // The stride equals the width because rows are packed with no padding.
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            qrPhoto.setImageBitmap(bitmap);

        } catch (WriterException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the order URL from oid and tags the request "freshRequestTag", which is the tag
     * onRequestSuccess looks for before parsing.
     */
    private void loadContacts() {
        String url = PFInterface.concertTradeUrl(oid);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, PFConcertTradeDetailsActivity.this));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String string, String url) {
        // The result is handled on the UI thread because every step below touches views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                try {
                    JSONObject obj = new JSONObject(string);
                    // optInt gives 0 when errorCode is missing, so a response without it is
                    // handled as success.
                    int errorCode = obj.optInt("errorCode");
                    if (errorCode == 0) {
                        // The tag is compared ignoring case; responses with any other tag skip
                        // parsing but still redraw below.
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Gson gson = new Gson();

                            // isNull is true for an absent key or a JSON null, so in those cases
                            // the current order is kept.
                            if (!obj.isNull("concertTrade")) {
                                data = gson.fromJson(obj.optJSONObject("concertTrade").toString(), Bean.class);
                                ((BaseAdapter) giftListView.getAdapter()).notifyDataSetChanged();
                            }
                            if (!obj.isNull("options")) {
                                options = gson.fromJson(obj.optJSONObject("options").toString(), OptionsBean.class);
                            }

                        }
                    } else {
                        // A non-zero errorCode shows the failure alert; the code below then still
                        // redraws and ends the refresh.
                        onRequestFailed(request, url);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after success, server errors and JSON parse failures alike, redrawing from
                // whatever data and options now hold.
                freshData();
                // Pre-cache responses leave the refresh animation running; only a live response
                // ends it.
                if (!request.isPreCache()) {
                    ptrFrameLayout.refreshComplete();
                }
            }
        });
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
        if (options != null) {
            String url = !TextUtils.isEmpty(options.serviceLink) ? options.serviceLink
                    : PFInterface.concertTradeServiceUrl();
            startActivity(WebViewActivity.createActivity(this, url));
        }
    }

    /**
     * Row views for one gift recipient, stored as the row view's tag.
     */
    static class GiftUserHolder {
        TextView name;
        TextView phone;
        TextView num;
        TextView numChild;
        TextView status;

    }

    /**
     * Reads the activity's data field on every call, so after notifyDataSetChanged the list
     * follows the latest order.
     */
    private class GiftAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 while there is no order or no sub-trade list, so getView is not called
            // then.
            return data != null && data.subTrades != null ? data.subTrades.size() : 0;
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
            GiftUserHolder holder;
            // A new row is inflated when there is no recycled view or it carries no holder tag.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(PFConcertTradeDetailsActivity.this)
                        .inflate(R.layout.layout_concert_gift_user_item, null);
                holder = new GiftUserHolder();
                convertView.setTag(holder);
            } else holder = (GiftUserHolder) convertView.getTag();
            // The child views are looked up on every call, for recycled rows too.
            holder.phone = (TextView) convertView.findViewById(R.id.phone);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.num = (TextView) convertView.findViewById(R.id.num);
            holder.numChild = (TextView) convertView.findViewById(R.id.num_child);
            holder.status = (TextView) convertView.findViewById(R.id.checkin);

            // This local name hides the activity field; it is the sub trade at this position.
            final SubTrade data = PFConcertTradeDetailsActivity.this.data.subTrades.get(position);
            // A gift recipient's name and phone take precedence; otherwise the claiming user's
            // nickname is shown with an empty phone.
            if (data.getGiftUser() != null) {
                holder.name.setText(data.getGiftUser().getName());
                holder.phone.setText(data.getGiftUser().getPhone());
            } else if (data.getUser() != null) {
                holder.name.setText(data.getUser().nickname);
                holder.phone.setText("");
            }
            holder.num.setText("门票: " + data.quantity);
            boolean hasChild = data.isChildEnable();
            if (hasChild) {
                // The child-ticket line shows only when quantity_child is above 0 and is cleared
                // otherwise, so a recycled row keeps no old count.
                holder.numChild.setText("儿童票: " + data.quantity_child);
            } else holder.numChild.setText("");
            // Claim state depends only on whether a user is attached: no user shows "未领取" in red,
            // a user shows "已领取" in green.
            if (data.getUser() == null) {
                holder.status.setText("未领取");
                holder.status.setTextColor(getResources().getColor(R.color.state_red));
            } else {
                holder.status.setText("已领取");
                holder.status.setTextColor(getResources().getColor(R.color.state_green));
            }
            return convertView;
        }
    }

    /**
     * Filled by Gson from the response's "options" object; it is not Parcelable, so it never
     * travels in an Intent.
     */
    class OptionsBean {
        public String serviceLink;
        public String tradeTips;
    }

    /**
     * One share of the order given to someone else; Gson fills it from JSON, and the gift list
     * reads its recipient, user and ticket counts.
     */
    public static class SubTrade implements Parcelable {
        private String id;
        private String parent_id;
        private String user_id;
        private String quantity;
        private String quantity_child;
        private String checkin;
        private GiftUser giftUser;
        private PFConcertDetailActivity.UserBean user;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getParent_id() {
            return parent_id;
        }

        public void setParent_id(String parent_id) {
            this.parent_id = parent_id;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getQuantity() {
            return quantity;
        }

        public void setQuantity(String quantity) {
            this.quantity = quantity;
        }

        public String getQuantity_child() {
            return quantity_child;
        }

        public void setQuantity_child(String quantity_child) {
            this.quantity_child = quantity_child;
        }

        public String getCheckin() {
            return checkin;
        }

        public void setCheckin(String checkin) {
            this.checkin = checkin;
        }

        public GiftUser getGiftUser() {
            return giftUser;
        }

        public void setGiftUser(GiftUser giftUser) {
            this.giftUser = giftUser;
        }

        public PFConcertDetailActivity.UserBean getUser() {
            return user;
        }

        public void setUser(PFConcertDetailActivity.UserBean user) {
            this.user = user;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the Parcel constructor field for field, or values shift into
         * the wrong fields.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.parent_id);
            dest.writeString(this.user_id);
            dest.writeString(this.quantity);
            dest.writeString(this.quantity_child);
            dest.writeString(this.checkin);
            // The nested objects are written with flag 0 and read back with their own class
            // loaders.
            dest.writeParcelable(this.giftUser, 0);
            dest.writeParcelable(this.user, 0);
        }

        public SubTrade() {
        }

        protected SubTrade(Parcel in) {
            this.id = in.readString();
            this.parent_id = in.readString();
            this.user_id = in.readString();
            this.quantity = in.readString();
            this.quantity_child = in.readString();
            this.checkin = in.readString();
            this.giftUser = in.readParcelable(GiftUser.class.getClassLoader());
            this.user = in.readParcelable(PFConcertDetailActivity.UserBean.class.getClassLoader());
        }

        /**
         * Rebuilds a SubTrade through the Parcel constructor, so a list of them can travel inside
         * a Bean.
         */
        public static final Creator<SubTrade> CREATOR = new Creator<SubTrade>() {
            @Override
            public SubTrade createFromParcel(Parcel source) {
                return new SubTrade(source);
            }

            @Override
            public SubTrade[] newArray(int size) {
                return new SubTrade[size];
            }
        };

        /**
         * False for null or empty quantity_child; any other value must be a decimal integer and
         * counts only above 0, e.g. "3" gives true.
         */
        public boolean isChildEnable() {
            return !TextUtils.isEmpty(quantity_child) && Integer.valueOf(quantity_child) > 0;
        }
    }

    /**
     * Contact data of a gift recipient; the adapter shows name and phone, and portrait is carried
     * but not displayed here.
     */
    public static class GiftUser implements Parcelable {
        private String name;
        private String portrait;
        private String phone;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPortrait() {
            return portrait;
        }

        public void setPortrait(String portrait) {
            this.portrait = portrait;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeString(this.portrait);
            dest.writeString(this.phone);
        }

        public GiftUser() {
        }

        /**
         * Reads name, portrait and phone in the order writeToParcel writes them.
         */
        protected GiftUser(Parcel in) {
            this.name = in.readString();
            this.portrait = in.readString();
            this.phone = in.readString();
        }

        public static final Parcelable.Creator<GiftUser> CREATOR = new Parcelable.Creator<GiftUser>() {
            @Override
            public GiftUser createFromParcel(Parcel source) {
                return new GiftUser(source);
            }

            @Override
            public GiftUser[] newArray(int size) {
                return new GiftUser[size];
            }
        };
    }


    /**
     * The order this one was passed on from; freshData shows its user's nickname as the sender.
     */
    public static class ParentTrade implements Parcelable {
        private String id;
        private String trade_id;
        private String concert_id;
        private String user_id;
        private PFConcertDetailActivity.UserBean user;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTrade_id() {
            return trade_id;
        }

        public void setTrade_id(String trade_id) {
            this.trade_id = trade_id;
        }

        public String getConcert_id() {
            return concert_id;
        }

        public void setConcert_id(String concert_id) {
            this.concert_id = concert_id;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public PFConcertDetailActivity.UserBean getUser() {
            return user;
        }

        public void setUser(PFConcertDetailActivity.UserBean user) {
            this.user = user;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The fields are written in the same order the Parcel constructor reads them back.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.trade_id);
            dest.writeString(this.concert_id);
            dest.writeString(this.user_id);
            dest.writeParcelable(this.user, 0);
        }

        public ParentTrade() {
        }

        protected ParentTrade(Parcel in) {
            this.id = in.readString();
            this.trade_id = in.readString();
            this.concert_id = in.readString();
            this.user_id = in.readString();
            this.user = in.readParcelable(PFConcertDetailActivity.UserBean.class.getClassLoader());
        }

        public static final Creator<ParentTrade> CREATOR = new Creator<ParentTrade>() {
            @Override
            public ParentTrade createFromParcel(Parcel source) {
                return new ParentTrade(source);
            }

            @Override
            public ParentTrade[] newArray(int size) {
                return new ParentTrade[size];
            }
        };
    }


    /**
     * One concert order as Gson builds it from "concertTrade", also passed whole through
     * createActivity as a Parcelable.
     */
    public static class Bean implements Parcelable {
        public String id;
        public String trade_id;
        public String concert_id;
        public String user_id;
        public String quantity;
        public String quantity_child;
        public String price;
        public String total_fee;
        public String expire;
        public String code;
        public String status;
        public String create_time;
        public String qrcode_link;
        public PFConcertDetailActivity.Bean concert;
        public ArrayList<PFConcertTradeDetailsActivity.SubTrade> subTrades;
        public PFConcertTradeDetailsActivity.ParentTrade parentTrade;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must mirror the Parcel constructor; subTrades uses writeTypedList, which
         * pairs with createTypedArrayList there.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.trade_id);
            dest.writeString(this.concert_id);
            dest.writeString(this.user_id);
            dest.writeString(this.quantity);
            dest.writeString(this.quantity_child);
            dest.writeString(this.price);
            dest.writeString(this.total_fee);
            dest.writeString(this.expire);
            dest.writeString(this.code);
            dest.writeString(this.status);
            dest.writeString(this.create_time);
            dest.writeString(this.qrcode_link);
            dest.writeParcelable(this.concert, flags);
            dest.writeTypedList(subTrades);
            dest.writeParcelable(this.parentTrade, flags);
        }

        public Bean() {
        }

        /**
         * Same rule as SubTrade.isChildEnable: true only when quantity_child parses to a number
         * above 0.
         */
        public boolean isChildEnable() {
            return !TextUtils.isEmpty(quantity_child) && Integer.valueOf(quantity_child) > 0;
        }

        /**
         * Only the presence of a parent trade decides whether the sender row is shown.
         */
        public boolean isSenderEnable() {
            return parentTrade != null;
        }

        protected Bean(Parcel in) {
            this.id = in.readString();
            this.trade_id = in.readString();
            this.concert_id = in.readString();
            this.user_id = in.readString();
            this.quantity = in.readString();
            this.quantity_child = in.readString();
            this.price = in.readString();
            this.total_fee = in.readString();
            this.expire = in.readString();
            this.code = in.readString();
            this.status = in.readString();
            this.create_time = in.readString();
            this.qrcode_link = in.readString();
            this.concert = in.readParcelable(PFConcertDetailActivity.Bean.class.getClassLoader());
            this.subTrades = in.createTypedArrayList(PFConcertTradeDetailsActivity.SubTrade.CREATOR);
            this.parentTrade = in.readParcelable(PFConcertTradeDetailsActivity.ParentTrade.class.getClassLoader());
        }

        /**
         * Recreates a Bean from an Intent extra through the Parcel constructor, which onCreate
         * relies on via getParcelableExtra.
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
