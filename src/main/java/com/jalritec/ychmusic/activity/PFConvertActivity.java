/*
 * Shows a goods screen: a pull-to-refresh grid of virtual goods followed by physical (reality)
 * goods, under a header that lists recommendation rows. onCreate fills both PFPage lists from
 * cache. A delayed setRefreshing then reaches onRefresh, whose network replies come back through
 * onRequestSuccess, are routed by request tag into the pages and mCommends, and trigger adapter
 * notifications. ContactsAdapter reads both pages as one sequence, virtual first, while
 * CateGoryAdapter builds one row per Commend, each a grid whose CoverAdapter indexes back into
 * mCommends. Taps open the detail screen for goods or a link for recommendations.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.extras.HeaderGridView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DividerItemDecoration;
import com.jalritec.common.FullyGridLayoutManager;
import com.jalritec.common.FullyLinearLayoutManager;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.PFPage;
import com.jalritec.common.StaticListView;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFGoodsDetailActivity;
import com.jalritec.ychmusic.activity2.PFGoodsOrderActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

/**
 * Acts as its own header, item-click, network, pull-to-refresh and advertisement listener, so
 * every callback below reads and writes the same page fields directly.
 */
public class PFConvertActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface,
        com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<HeaderGridView>,
        PFAdvertiseView.AdvertiseLoadListener{

    private static final String TAG = "PFContactsActivity";
    /**
     * Cache keys passed to PFPage.loadCache and saveCache; each list uses its own key, so the
     * virtual and reality caches do not overwrite each other.
     */
    private static final String TAG_VIRTUAL = "TAG_VIRTUAL";
    private static final String TAG_REALITY = "TAG_REALITY";
    /**
     * Created and registered in onResume only while still null, so one activity instance registers
     * at most one receiver.
     */
    public PropertyReveiver mReveiver;
    /**
     * Header view added above the grid in initViews; it holds the recommendation list shown by
     * headListView.
     */
    protected View advertiseLayout;
    /**
     * Physical goods, shown after all virtual goods; each otherRequestTag reply replaces this list
     * outright instead of appending to it.
     */
    private PFPage<Bean> mRealityPage;
    /**
     * Virtual goods, paged: page, size and time feed the next request URL, and replies at a page
     * above 0 are appended to dataArray.
     */
    protected PFPage<Bean> mVirtualPage;
    private CateGoryAdapter cateGoryAdapter;
    /**
     * Recommendation rows taken from the commends array of a virtual-goods reply; stays null until
     * a reply carries a non-empty array, which is why CateGoryAdapter.getCount checks for null.
     */
    private ArrayList<Commend> mCommends;


    private PFHeader mHeaderLayout;
    private ContactsAdapter mAdapter;
    private PullToRefreshGridView mListView;
    private TextView num;
    private StaticListView headListView;

    /**
     * Optional extra query text from the launching intent, appended to every virtual-goods URL.
     */
    private String urlAttach = null;


    /**
     * Builds the launch intent; attach may be null, in which case loadVirtualInfo leaves the URL
     * unchanged.
     */
    public static Intent createIntent(Context context, String attach) {
        Intent intent = new Intent(context, PFConvertActivity.class);
        intent.putExtra("attach", attach);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insertcoin);

        urlAttach = getIntent().getStringExtra("attach");

        //load cache
        mVirtualPage = new PFPage<>();
        // The cached lists are loaded before the views exist, so the grid can show stored goods
        // before the first network reply; the anonymous TypeToken keeps the full ArrayList<Bean>
        // type that erasure would otherwise drop.
        mVirtualPage.loadCache(new TypeToken<ArrayList<Bean>>() {
        }.getType(), TAG_VIRTUAL);

        mRealityPage = new PFPage<>();
        mRealityPage.loadCache(new TypeToken<ArrayList<Bean>>() {
        }.getType(), TAG_REALITY);

        // initViews must run first, because initEvents attaches adapters and listeners to the
        // views found there.
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        // Inflated without a parent, so it has no layout params; they are set below before it is
        // added as a grid header.
        advertiseLayout = LayoutInflater.from(PFConvertActivity.this).
                inflate(R.layout.common_convert_listhead_layout, null);
        headListView = (StaticListView) advertiseLayout
                .findViewById(R.id.headList);
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
        mHeaderLayout.getmRightBtn().setText("我的订单");
        mHeaderLayout.setDefaultTitle("商店", "");
        mHeaderLayout.setListener(this);
        mListView = (PullToRefreshGridView) findViewById(R.id.chatlist_listview);
        getWindow().getWindowManager().getDefaultDisplay().getWidth();
        // The header sits inside an AbsListView-based grid, so it needs AbsListView.LayoutParams:
        // full width, with height sized to its content.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        advertiseLayout.setLayoutParams(params);
        mListView.getRefreshableView().addHeaderView(advertiseLayout);
    }


    @Override
    protected void initEvents() {

        mAdapter = new ContactsAdapter();
        mListView.setAdapter(mAdapter);
        // Item clicks are taken from the inner grid, and onItemClick subtracts a fixed offset of 2
        // from each position before mapping it to goods.
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        // BOTH allows a pull from the start, which reloads everything, and a pull from the end,
        // which loads the next virtual page; onRefresh tells them apart by the current mode.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setAnimation(null);

        cateGoryAdapter = new CateGoryAdapter();
        headListView.setAdapter(cateGoryAdapter);

        Handler handler = new Handler();

        // After AppConstants.LIST_DELAY_LOAD_TIME the grid enters refreshing state, which calls
        // onRefresh and starts the first network load.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);

    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        // Without a logged-in account the orders screen is not opened; a toast is shown and the
        // phone login screen is started instead.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            showCustomToast("请先登录");
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }
        startActivity(new Intent(this, PFGoodsOrderActivity.class));
    }

    protected void loadVirtualInfo() {
        // Requests page + 1 with the page size and the time kept by the last step, so while page
        // is 0 the request asks for page 1.
        String url = PFInterface.itemHotUrl(mVirtualPage.page + 1, mVirtualPage.size, (int) mVirtualPage.time);
        if (urlAttach != null) {
            // With an attach value of "a=1", the URL becomes the base URL followed by "&a=1".
            url = String.format("%s&%s", url, urlAttach);
        }

        // The tag freshRequestTag is how onRequestSuccess recognises the reply to this request.
        this.putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74,
                "freshRequestTag", 0, this));
    }

    private void loadRealityInfo() {
        // Always fetches page 1 with 50 items and fixed arguments, so the reality list is not
        // paged; its reply is tagged otherRequestTag.
        String url = PFInterface.itemRealityUrl(1, 50, 0, "coin");
        this.putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74,
                "otherRequestTag", 0, this));
    }

    protected void loadCategory() {
        String url = PFInterface.itemCategoryUrl();
        // Replies with fourthRequestTag are matched in onRequestSuccess but change no data; they
        // only reach the shared refresh completion.
        this.putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74,
                "fourthRequestTag", 0, this));
    }

    @Override
    public void onAdvertiseLoadSuccess(float w_h) {
        Log.i(TAG, "onAdvertiseLoadSuccess");
        // runOnUiThread runs the update on the main thread whichever thread delivers the callback;
        // notifying and re-laying out lets the grid resize around the header once the
        // advertisement has loaded.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                mListView.requestLayout();
            }
        });
    }

    @Override
    public void onAdvertiseLoadFailed() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i("Conver", "clickat:" + position);

        // Positions are shifted by 2 and then mapped onto the virtual list first and the reality
        // list second. With 10 virtual goods, position 2 opens virtual item 0, position 11 opens
        // virtual item 9, and position 12 falls through to reality item 0; positions below 2 match
        // neither range and do nothing.
        int vIndex = position - 2;
        if (vIndex >= 0 && vIndex < mVirtualPage.dataArray.size()) {
            startActivity(PFGoodsDetailActivity.createActivity(this, mVirtualPage.dataArray.get(vIndex)));
        } else {    //reality
            int rIndex = position - mVirtualPage.dataArray.size() - 2;
            if (rIndex >= 0 && rIndex < mRealityPage.dataArray.size()) {
                Log.d(TAG, "跳转到实物详情页面" + rIndex);
                // The type is overwritten before the bean is passed on, so isReality() returns
                // true for it in the detail screen; the change stays on the bean held in
                // mRealityPage.
                mRealityPage.dataArray.get(rIndex).type = "reality";
                startActivity(PFGoodsDetailActivity.createActivity(this, mRealityPage.dataArray.get(rIndex)));
            }
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        // Replies are routed by request tag, and a non-zero errorCode leaves all data untouched; a
        // reply without errorCode reads as 0 through optInt and is handled as success.
        try {
            JSONObject object = new JSONObject(msg);
            Log.i(TAG, "size = " + msg);
            int errorCode = object.optInt("errorCode");
            if (errorCode == 0) {
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    if (!object.isNull("items")) {
                        ArrayList<Bean> list;
                        Gson gson = new Gson();
                        // Gson turns the items array into beans. The commends array is optional
                        // and replaces mCommends only when present and non-empty, so an empty
                        // array keeps the previous recommendation rows.
                        list = gson.fromJson(object.optJSONArray("items").toString(), new TypeToken<List<Bean>>() {
                        }.getType());
                        if (!object.isNull("commends")) {
                            ArrayList<Commend> commendArrayList = gson.fromJson(object.optJSONArray("commends").toString(), new TypeToken<List<Commend>>() {
                            }.getType());
                            if (commendArrayList != null && commendArrayList.size() > 0) {
                                mCommends = commendArrayList;
                            }
                        }

                        // A pre-cache reply fills the page only when isEmpty() reports it empty,
                        // and it never calls step, so it does not advance the paging.
                        if (request.isPreCache()) {
                            if (mVirtualPage.isEmpty()) {
                                mVirtualPage.dataArray = list;
                            }
                        } else {
                            // At page 0 the list is replaced; at any later page the reply is
                            // appended. An empty reply skips step, so the next pull from the end
                            // requests the same page again.
                            if (mVirtualPage.page == 0) {
                                mVirtualPage.dataArray = list;
                            } else {
                                mVirtualPage.dataArray.addAll(list);
                            }

                            if (list.size() > 0) {
                                // step receives the server time from the reply; a reply without a
                                // time field passes 0 through optLong.
                                mVirtualPage.step(object.optLong("time"));
                            }
                        }

                        mAdapter.notifyDataSetChanged();
                        cateGoryAdapter.notifyDataSetChanged();
                        // Pre-cache replies return here, before onRefreshComplete, so they never
                        // end the refresh indicator.
                        if (request.isPreCache()) {
                            return;
                        }
                    }
                } else if (request.getTag().equalsIgnoreCase("otherRequestTag")) {
                    Gson g = new Gson();
                    if (!object.isNull("items")) {
                        Gson gson = new Gson();
                        ArrayList<Bean> list = gson.fromJson(object.optJSONArray("items").toString(), new TypeToken<List<Bean>>() {
                        }.getType());

                        // The reality list is replaced outright and saved under TAG_REALITY, so
                        // the cache holds the most recent list; step(0) passes no server time.
                        mRealityPage.dataArray = list;
                        mRealityPage.step(0);
                        mRealityPage.saveCache(TAG_REALITY);

                        mAdapter.notifyDataSetChanged();
                        if (request.isPreCache()) {
                            return;
                        }
                    }
                } else if (request.getTag().equalsIgnoreCase("fourthRequestTag")) {

                }
            } else {
                // Error replies still fall through to the shared completion below, so the refresh
                // indicator stops.
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged; the code below still runs and ends the refresh.
            e.printStackTrace();
        }

        // Reached by every reply except the pre-cache early returns, so each completed request
        // stops the indicator. A full reload sends two requests, and the first reply to arrive
        // already stops it.
        mAdapter.notifyDataSetChanged();
        mListView.onRefreshComplete();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // A failure only stops the refresh indicator; both page lists keep their current content.
        mListView.onRefreshComplete();
    }

    @Override
    public void onRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
        // A pull from the end loads only the next virtual page. Any other pull resets the virtual
        // page with fresh(), reloads both lists and asks the account manager to reload the user's
        // property.
        if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
            loadVirtualInfo();
            return;
        }
        mVirtualPage.fresh();
        loadVirtualInfo();
        loadRealityInfo();
        AccountInfoManager.sharedManager().reloadUserProperty();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // register once; onDestroy unregisters it
        if (mReveiver == null) {
            mReveiver = new PropertyReveiver();
            registerReceiver(mReveiver, new IntentFilter("NOTIFICATION_PROPERTY_SUC"));
        }
    }

    class PropertyReveiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A property broadcast only redraws the grid; no goods are reloaded.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReveiver);
        super.onDestroy();
    }

    /**
     * One holder type serves both virtual and reality cells, since both inflate list_item_vip.
     */
    class ContactsItemHolder {
        TextView name, price;
        InstrumentedDraweeView photo;
        Button price_tail;
    }

    class LabelItemHolder {
        TextView content;
        ImageView icon;
        TextView score;
    }

    /**
     * Presents the two page lists as one sequence: positions 0 to virtual size minus 1 are virtual
     * goods and the rest are reality goods.
     */
    class ContactsAdapter extends BaseAdapter {
        final int TYPE_VIRTUAL = 0;
        final int TYPE_REALITY = 1;
        final int typeCount = 2;

        LayoutInflater mInflater;

        public ContactsAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            // With 10 virtual and 4 reality goods the grid has 14 cells.
            return mVirtualPage.dataArray.size() + mRealityPage.dataArray.size();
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
        public int getItemViewType(int position) {
            // Any position past the end of the virtual list counts as reality, so the type follows
            // the current sizes of both lists.
            if (position >= 0 && position < mVirtualPage.dataArray.size()) {
                return TYPE_VIRTUAL;
            } else {
                return TYPE_REALITY;
            }
        }

        @Override
        public int getViewTypeCount() {
            return typeCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ContactsItemHolder virtualItemHolder = null;
            ContactsItemHolder realityItemHolder = null;


            int type = getItemViewType(position);

            // A recycled view carries its holder as its tag; otherwise the shared layout is
            // inflated and a new holder attached. Because getViewTypeCount is 2, the grid hands
            // back only a view of the same type.
            if (convertView != null && convertView.getTag() != null) {
                switch (type) {
                    case TYPE_VIRTUAL:
                        virtualItemHolder = (ContactsItemHolder) convertView.getTag();
                        break;
                    case TYPE_REALITY:
                        realityItemHolder = (ContactsItemHolder) convertView.getTag();
                        break;
                }
            } else {
                switch (type) {
                    case TYPE_VIRTUAL:
                        convertView = mInflater.inflate(R.layout.list_item_vip, null);
                        virtualItemHolder = new ContactsItemHolder();
                        convertView.setTag(virtualItemHolder);
                        break;
                    case TYPE_REALITY:
                        convertView = mInflater.inflate(R.layout.list_item_vip, null);
                        realityItemHolder = new ContactsItemHolder();
                        convertView.setTag(realityItemHolder);
                        break;
                }
            }

            switch (type) {
                case TYPE_VIRTUAL:
                    // The holder's views are looked up again on every bind, so the holder saves
                    // only the object allocation, not the findViewById calls.
                    virtualItemHolder.name = (TextView) convertView.findViewById(R.id.name);
                    virtualItemHolder.price = (TextView) convertView.findViewById(R.id.price);
                    virtualItemHolder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                    virtualItemHolder.price_tail = (Button) convertView.findViewById(R.id.price_tail);


                    // Position indexes the virtual list directly because virtual goods come first;
                    // the guard skips binding when the list is empty.
                    if (mVirtualPage.dataArray != null && mVirtualPage.dataArray.size() > 0) {
                        final Bean data = mVirtualPage.dataArray.get(position);
                        virtualItemHolder.name.setText(data.title);
                        // Double.valueOf throws for a null or non-numeric rmb. The formatted price
                        // is split at the dot: for "12.50" the part "12" is drawn large and ".50"
                        // at normal size, then the unit character; without a dot the whole string
                        // is drawn large.
                        String price = PFNumberFormat.getPrice(Double.valueOf(data.rmb));
                        String[] prices = price.split("\\.");
                        String priceStr = prices.length > 0 ? prices[0] : data.rmb;
                        virtualItemHolder.price.setText(Html.fromHtml("<big><font color='" + getResources().getColor(R.color.price) + "' size='18'>" + String.format("%s", priceStr) + "</font></big>" + "元"));
                        if (prices.length > 1) {
                            virtualItemHolder.price.setText(Html.fromHtml("<big><font color='" + getResources().getColor(R.color.price) + "'>" + prices[0] + "</font></big>" +
                                    "<font color='" + getResources().getColor(R.color.price) + "'>." + prices[1] + "</font>" + "元"));
                        }
                        // The badge shows only when the VIP rmb price is strictly between 0 and 1
                        // times the normal price; with rmb "100" and rmb_vip "80" the ratio is
                        // 0.8, and getOnsale receives 8.0.
                        virtualItemHolder.price_tail.setVisibility(data.isOnsaleFit() ? View.VISIBLE : View.GONE);
                        virtualItemHolder.price_tail.setText(String.format("会员%s折", PFNumberFormat.getOnsale(data.onsaleValeuFit() * 10)));

                        // Measured widths come from the last layout pass of this view, so they are
                        // 0 in a freshly inflated cell and the weight stays 0 there. With price
                        // 120, tail 60 and layout 170 pixels, 180 is at least 170, so the price
                        // gets weight 1.
                        int price_width = convertView.findViewById(R.id.price).getMeasuredWidth();
                        int tail_width = convertView.findViewById(R.id.price_tail_layout).getMeasuredWidth();
                        int layout_width = convertView.findViewById(R.id.price_layout).getMeasuredWidth();

                        Log.d(TAG, "tail_right:" + price_width);
                        Log.d(TAG, "tail_right:" + tail_width);
                        Log.d(TAG, "tail_right:" + layout_width);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) convertView.findViewById(R.id.price).getLayoutParams();
                        params.weight = 0;
                        if (price_width > 0 && tail_width > 0 && (price_width + tail_width >= layout_width)) {
                            params.weight = 1.0f;
                        }

                        InstrumentedDraweeView view = virtualItemHolder.photo;
                        // The image is requested square at the cell's current width, which is 0
                        // before the cell has been laid out.
                        int photoW = convertView.getWidth();
                        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(
                                Uri.parse(PFInterface.imageAttachmentUrl(data.icon, new PFInterface.Size(photoW, photoW))))
                                .build();
                        // Passing the old controller lets Fresco reuse it when the view is
                        // rebound, and the view's own listener stays attached to the new
                        // controller.
                        DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(imageRequest)
                                .setOldController(view.getController())
                                .setControllerListener(view.getListener())
                                .setAutoPlayAnimations(true)
                                .build();
                        view.setController(draweeController);
                    }
                    break;
                case TYPE_REALITY:
                    realityItemHolder.name = (TextView) convertView.findViewById(R.id.name);
                    realityItemHolder.price = (TextView) convertView.findViewById(R.id.price);
                    realityItemHolder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                    realityItemHolder.price_tail = (Button) convertView.findViewById(R.id.price_tail);

                    if (mRealityPage.dataArray != null && mRealityPage.dataArray.size() > 0) {
                        // Reality goods start after the virtual ones: with 10 virtual goods,
                        // position 13 shows reality item 3. The guard checks only that the reality
                        // list is non-empty.
                        final Bean data = mRealityPage.dataArray.get(position - mVirtualPage.dataArray.size());
                        realityItemHolder.name.setText(data.title);
                        String price = PFNumberFormat.getPrice(Double.valueOf(data.rmb));
                        String[] prices = price.split("\\.");
                        String priceStr = prices.length > 0 ? prices[0] : data.rmb;
                        realityItemHolder.price.setText(Html.fromHtml("<big><font color='" + getResources().getColor(R.color.price) + "'>" + String.format("%s", priceStr) + "</font></big>" + "元"));
                        if (prices.length > 1) {
                            realityItemHolder.price.setText(Html.fromHtml("<big><font color='" + getResources().getColor(R.color.price) + "'>" + prices[0] + "</font></big>" +
                                    "<font color='" + getResources().getColor(R.color.price) + "'>." + prices[1] + "</font>" + "元"));
                        }
                        realityItemHolder.price_tail.setVisibility(data.isOnsaleFit() ? View.VISIBLE : View.GONE);
                        realityItemHolder.price_tail.setText(String.format("会员%s折", PFNumberFormat.getOnsale(data.onsaleValeuFit() * 10)));

                        int price_width = convertView.findViewById(R.id.price).getMeasuredWidth();
                        int tail_width = convertView.findViewById(R.id.price_tail_layout).getMeasuredWidth();
                        int layout_width = convertView.findViewById(R.id.price_layout).getMeasuredWidth();

                        Log.d(TAG, "tail_right:" + price_width);
                        Log.d(TAG, "tail_right:" + tail_width);
                        Log.d(TAG, "tail_right:" + layout_width);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) convertView.findViewById(R.id.price).getLayoutParams();
                        params.weight = 0;
                        if (price_width > 0 && tail_width > 0 && (price_width + tail_width >= layout_width)) {
                            params.weight = 1.0f;
                        }


                        InstrumentedDraweeView view = realityItemHolder.photo;
                        int photoW = convertView.getWidth();
                        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(
                                Uri.parse(PFInterface.imageAttachmentUrl(data.icon, new PFInterface.Size(photoW, photoW))))
                                .build();
                        DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(imageRequest)
                                .setOldController(view.getController())
                                .setControllerListener(view.getListener())
                                .setAutoPlayAnimations(true)
                                .build();
                        view.setController(draweeController);
                    }
                    break;
            }

            return convertView;
        }
    }


    /**
     * Goods record filled by Gson from the items arrays and handed to the detail screen as a
     * Parcelable; all prices are strings and become numbers only when a discount ratio is
     * computed.
     */
    public static class Bean implements Parcelable {

        public String id;
        public String title;
        public String icon;
        public String imgs;
        public String type;
        public String details;
        public String quantity;

        public String rmb;
        public String rmb_vip;

        public String coin;
        public String coin_vip;
        public String coin_redeem;

        public String point;
        public String point_vip;
        public String point_redeem;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in Bean(Parcel) field for field; otherwise
            // values land in the wrong fields.
            dest.writeString(this.id);
            dest.writeString(this.title);
            dest.writeString(this.icon);
            dest.writeString(this.imgs);
            dest.writeString(this.type);
            dest.writeString(this.details);
            dest.writeString(this.quantity);
            dest.writeString(this.rmb);
            dest.writeString(this.rmb_vip);
            dest.writeString(this.coin);
            dest.writeString(this.coin_vip);
            dest.writeString(this.coin_redeem);
            dest.writeString(this.point);
            dest.writeString(this.point_vip);
            dest.writeString(this.point_redeem);
        }

        public Bean() {
        }

        protected Bean(Parcel in) {
            this.id = in.readString();
            this.title = in.readString();
            this.icon = in.readString();
            this.imgs = in.readString();
            this.type = in.readString();
            this.details = in.readString();
            this.quantity = in.readString();
            this.rmb = in.readString();
            this.rmb_vip = in.readString();
            this.coin = in.readString();
            this.coin_vip = in.readString();
            this.coin_redeem = in.readString();
            this.point = in.readString();
            this.point_vip = in.readString();
            this.point_redeem = in.readString();
        }

        /**
         * Required by Parcelable: rebuilds a Bean from a parcel and creates typed arrays.
         */
        public static final Creator<Bean> CREATOR = new Creator<Bean>() {
            public Bean createFromParcel(Parcel source) {
                return new Bean(source);
            }

            public Bean[] newArray(int size) {
                return new Bean[size];
            }
        };


        /**
         * A discount exists only for a ratio strictly between 0 and 1, so a VIP price equal to or
         * above the normal price, or a zero ratio, gives none.
         */
        public boolean isOnsaleRmb() {
            float saleValue = onsaleValeuRmb();
            return saleValue > 0 && saleValue < 1;
        }

        public boolean isOnsaleCoin() {
            float saleValue = onsaleValueCoin();
            return saleValue > 0 && saleValue < 1;
        }

        public boolean isOnsale() {
            return isOnsaleCoin() || isOnsaleRmb();
        }

        /**
         * Returns rmb_vip divided by rmb, or 0 when rmb is the string "0"; "80" over "100" gives
         * 0.8. A null rmb throws at the comparison, and a non-numeric price throws
         * NumberFormatException. A value like "0.00" passes the check, and the division yields
         * infinity or NaN, which the range checks reject.
         */
        public float onsaleValeuRmb() {
            float saleValue = 0.00f;
            if (!rmb.equalsIgnoreCase("0")) {
                saleValue = Float.valueOf(rmb_vip) / Float.valueOf(rmb);
            }
            return saleValue;
        }

        /**
         * The grid shows the rmb price, so the displayed discount comes from the rmb ratio only;
         * coin prices do not affect the badge.
         */
        public float onsaleValeuFit() {
            float saleValue = 0.00f;
            saleValue = onsaleValeuRmb();
            return saleValue;
        }


        public boolean isOnsaleFit() {
            boolean onsale = false;
            onsale = isOnsaleRmb();
            return onsale;
        }

        /**
         * The same ratio for coin prices: coin_vip over coin, or 0 when coin is the string "0".
         */
        public float onsaleValueCoin() {
            float saleValue = 0.00f;
            if (!coin.equalsIgnoreCase("0")) {
                saleValue = Float.valueOf(coin_vip) / Float.valueOf(coin);
            }
            return saleValue;
        }

        /**
         * True only for type "reality" in any letter case; onItemClick sets that type on reality
         * goods before opening the detail screen.
         */
        public boolean isReality() {
            return !TextUtils.isEmpty(type) && type.equalsIgnoreCase("reality");
        }
    }

    /**
     * One recommendation entry. CoverAdapter passes cover, an int, to imageAttachmentUrl for cover
     * cells and icon_profile, a string, for the others, and opens link when an entry is tapped.
     */
    public static class CommendBean {
        String title;
        String icon_profile;
        int icon;
        String link;
        int cover;
        int id;
    }

    /**
     * One recommendation row: col sets the column count of its grid, and style "icon_cover"
     * selects cover cells.
     */
    public static class Commend {
        int row;
        int col;

        String style;
        ArrayList<CommendBean> datas;
    }


    /**
     * Binds the entries of the Commend at index into one row's RecyclerView. The index is fixed at
     * construction and mCommends is read live, so the list must still hold that index whenever the
     * adapter is queried.
     */
    private class CoverAdapter extends RecyclerView.Adapter<AppHolder> {
        final int TypeDefault = 0;
        final int TypeCover = 1;

        private int index = 0;

        public CoverAdapter(int index) {
            this.index = index;
        }


        /**
         * The type depends only on the row's style, never on position, so all cells of one row
         * share a type.
         */
        @Override
        public int getItemViewType(int position) {
            Commend data = mCommends.get(index);
            new FullyLinearLayoutManager(PFConvertActivity.this);
            return!TextUtils.isEmpty(data.style) ? (data.style.equalsIgnoreCase("icon_cover")? TypeCover:TypeDefault) : TypeDefault;
        }

        @Override
        public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            AppHolder viewHolder = null;
            // Cover cells have only an image, while default cells add a name; name stays null in
            // cover holders, and onBindViewHolder reads it only for default cells.
            if (viewType == TypeCover) {
                View view = LayoutInflater.from(PFConvertActivity.this).inflate(R.layout.layout_convert_item_cover, parent, false);
                viewHolder = new AppHolder(view);
                viewHolder.photo = (InstrumentedDraweeView) view.findViewById(R.id.app_cover);
            } else {
                View view = LayoutInflater.from(PFConvertActivity.this).inflate(R.layout.layout_convert_item, parent, false);
                viewHolder = new AppHolder(view);
                viewHolder.name = (TextView) view.findViewById(R.id.appName);
                viewHolder.photo = (InstrumentedDraweeView) view.findViewById(R.id.app_icon);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final AppHolder holder, int position) {
            final CommendBean bean = mCommends.get(index).datas.get(position);

            // Every cell opens its entry's link through DefaultRequestHandler.webViewUrlPressed.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DefaultRequestHandler.webViewUrlPressed(bean.link, PFConvertActivity.this);
                }
            };

            int type = getItemViewType(position);
            if (type == TypeCover) {
                // The requested size is the view's current width and height, which are 0 until the
                // view has been laid out.
                String uri = PFInterface.imageAttachmentUrl(bean.cover, new PFInterface.Size(holder.photo.getWidth(), holder.photo.getHeight()));
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(
                        Uri.parse(uri))
                        .build();

                DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(holder.photo.getController())
                        .setControllerListener(holder.photo.getListener())
                        .setAutoPlayAnimations(true)
                        .build();
                holder.photo.setController(draweeController);

                holder.photo.setOnClickListener(onClickListener);
            } else {
                holder.name.setText(bean.title);
                String uri = PFInterface.imageAttachmentUrl(bean.icon_profile, new PFInterface.Size(holder.photo.getWidth(), holder.photo.getHeight()));
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(
                        Uri.parse(uri))
                        .build();

                DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(holder.photo.getController())
                        .setControllerListener(holder.photo.getListener())
                        .setAutoPlayAnimations(true)
                        .build();
                holder.photo.setController(draweeController);
                holder.name.setOnClickListener(onClickListener);
                holder.photo.setOnClickListener(onClickListener);
            }
        }


        /**
         * The count is the size of the row's datas list; a null datas throws here.
         */
        @Override
        public int getItemCount() {
            return mCommends.get(index).datas.size();
        }

    }


    private static class AppHolder extends RecyclerView.ViewHolder {
        TextView name;
        InstrumentedDraweeView photo;

        public AppHolder(View itemView) {
            super(itemView);

        }
    }


    private static class CateGoryHolder {
        TextView name;
        RecyclerView recyclerView;

    }


    /**
     * Lists the recommendation rows in the header. Each getView builds a new CoverAdapter and grid
     * layout manager, so a recycled row never keeps the previous row's adapter.
     */
    private class CateGoryAdapter extends BaseAdapter {
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * One divider instance is shared by all cover rows, and divideradded counts how many times
         * a cover row has been bound.
         */
        RecyclerView.ItemDecoration decor = null;
        int divideradded = 0;

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            CateGoryHolder holder;
            if (convertView == null || convertView.getTag() == null) {
                holder = new CateGoryHolder();
                convertView = LayoutInflater.from(PFConvertActivity.this).inflate(R.layout.layout_convert_category_list, null);
                holder.name = (TextView) convertView.findViewById(R.id.cateGoryName);
                // The title view is hidden for every row.
                holder.name.setVisibility(View.GONE);
                holder.recyclerView = (RecyclerView) convertView.findViewById(R.id.recyclerView);
                convertView.setTag(holder);
            } else {
                holder = (CateGoryHolder) convertView.getTag();
            }


            Commend data = mCommends.get(position);
            // FullyGridLayoutManager with data.col columns, so a row with col 4 lays its entries
            // out four per line.
            GridLayoutManager layout = new FullyGridLayoutManager(PFConvertActivity.this, data.col);

            if (!TextUtils.isEmpty(data.style) && data.style.equalsIgnoreCase("icon_cover")) {
                if (decor == null) {
                    decor = new DividerItemDecoration(PFConvertActivity.this, 0);
                }
                RecyclerView.Adapter adapter = new CoverAdapter(position);
                holder.recyclerView.setAdapter(adapter);
                // The decoration is added only on the first two cover-row bindings. The counter
                // grows on every cover-row binding, so later ones, including rebinding a recycled
                // view, add nothing; index 0 places it before any other decorations.
                if (divideradded++ < 2) {
                    holder.recyclerView.addItemDecoration(decor, 0);
                }
            } else {
                RecyclerView.Adapter adapter = new CoverAdapter(position);
                holder.recyclerView.setAdapter(adapter);
            }

            // The layout manager is replaced after the adapter on every bind, along with a new
            // item animator.
            holder.recyclerView.setLayoutManager(layout);
            holder.recyclerView.setItemAnimator(new DefaultItemAnimator());

            return convertView;
        }

        public CateGoryAdapter() {

        }


        @Override
        public int getCount() {
            // Zero until a reply supplies recommendation rows, so the header list stays empty
            // before then.
            return mCommends != null ? mCommends.size() : 0;
        }
    }

}
