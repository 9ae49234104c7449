/*
 * Shows a paged list that mixes concert and class entries, with pull-to-refresh, auto load-more
 * and an optional topic banner on top. onCreate restores cached page data into mPage, initViews
 * builds an adapter that picks a layout per entry type, and initEvents starts a refresh 300 ms
 * later. A refresh resets mPage and calls loadContacts, whose GET response arrives in
 * onRequestSuccess; that replaces or extends mPage.dataArray, advances the page, saves the cache
 * and rebinds. Once a topic header exists, every adapter position is one past its data index,
 * which both bindViewType and onItemClick correct for.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.PFPage;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.model.CoverTopicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DateUtils;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.classroom.PFClassDetailActivity;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

public class PFConcertsActivity extends BaseActivity implements OnItemClickListener, PFHeader.PFHeaderListener, RoboSpiceInterface {
    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    /**
     * Paging state shared by loadContacts, which builds the URL from page, size and time, and by
     * onRequestSuccess, which fills dataArray and advances it.
     */
    private PFPage<ActivityBean> mPage;

    // 头部
    private PFHeader mHeaderLayout;
    private PtrFrameLayout ptrFrameLayout;

    /**
     * Only used as the content view in the PtrFrameLayout pull-down check; the visible list is
     * mRecyclerView.
     */
    private ListView mListView;

    /**
     * Shown whenever the adapter reports zero items after a load, a failure or a pre-cached
     * response.
     */
    private View mEmpty;

    private static final String TAG = "PFConcertsActivity";

    private AutoLoadMoreRecyclerView mRecyclerView;
    private AutoSwipeRefreshLayout swipeRefresh;

    private BaseRecyclerAdapter<ActivityBean> mDataAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfconcerts);

        mPage = new PFPage<ActivityBean>();
        // Uses TAG as the cache key, the same key saveCache writes in onRequestSuccess, so the
        // last saved list is read back here.
        mPage.loadCache(new TypeToken<ArrayList<ActivityBean>>() {
        }.getType(), TAG);

        initViews();
        initEvents();
    }

    private class ConcertHolder {
        InstrumentedDraweeView photo;
        EmojiTextView title;
        TextView time;
        TextView viewerNum;
        TextView address;
        TextView price;
        TextView status;
        TextView distance;
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("", "");
        mListView = (ListView) findViewById(R.id.chatlist_listview);
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);
        // 使用自定义下拉刷新
        PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        mEmpty = findViewById(R.id.chatlist_emptyview);
        mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        // The adapter starts with no data; onRequestSuccess later calls setData with
        // mPage.dataArray.
        mDataAdapter = new BaseRecyclerAdapter<ActivityBean>(this, null) {
            final int TYPE_CLASS = 10;
            final int TYPE_CONCERT = 11;

            @Override
            protected int bindViewType(int position) {
                // With a topic header, position 0 is the header, so data index is position minus
                // one; position 3 reads entry 2.
                int index = position;
                if (topicLayout != null) {
                    index--;
                }
                ActivityBean info = getData().get(index);
                // Only a type of "concert" (any case) gets the concert layout; every other type,
                // including class entries, uses class_list.
                return info.type.equalsIgnoreCase("concert") ? TYPE_CONCERT : TYPE_CLASS;

            }

            @Override
            public int getItemLayoutId(int viewType) {
                return viewType == TYPE_CONCERT ? R.layout.layout_concert_list : R.layout.class_list;
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, int position, ActivityBean item) {
                if (item.type.equalsIgnoreCase("concert")) {
                    InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.findViewById(R.id.photo);
                    EmojiTextView title = (EmojiTextView) holder.findViewById(R.id.title);
                    TextView time = (TextView) holder.getTextView(R.id.time);
                    TextView viewerNum = (TextView) holder.getTextView(R.id.viewer);
                    TextView address = (TextView) holder.getTextView(R.id.address);
                    TextView price = (TextView) holder.getTextView(R.id.price);
                    TextView status = holder.getTextView(R.id.status);
                    TextView distance = holder.getTextView(R.id.distance);
                    // The image URL is requested at the photo view's current width and height.
                    String uri = PFInterface.imageAttachmentUrl(item.concert.icon, new PFInterface.Size(photo.getWidth(), photo.getHeight()));
                    ImageRequest request = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(uri))
                            .build();
                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                    DraweeController controller = builder
                            .setImageRequest(request)
                            .setOldController(photo.getController())
                            .setControllerListener(photo.getListener())
                            .setAutoPlayAnimations(true)
                            .build();
                    photo.setController(controller);
                    title.setText(item.concert.title);
                    time.setText(PFDateFormat.getMineTime(item.show_time));
                    if ((null != address) && !TextUtils.isEmpty(item.concert.location)) {
                        address.setText(item.concert.location);
                    }
                    if (distance != null) {
                        // Hidden first so a recycled row does not keep a stale distance when
                        // setDistanceWithPosition finds a coordinate missing and leaves the view
                        // unchanged.
                        distance.setVisibility(View.GONE);
                        setDistanceWithPosition(item.concert.lon, item.concert.lat, distance);
                    }
                    if (status != null) {
                        handleStatus(status, item.concert);
                    }
                    // Empty price hides the label; otherwise the string must parse as a number:
                    // "0" or "-5" shows the free label, "120" goes through PFNumberFormat.getPrice
                    // with a ¥ prefix.
                    if (TextUtils.isEmpty(item.concert.price)) {
                        price.setVisibility(View.GONE);
                    } else {
                        price.setVisibility(View.VISIBLE);
                        if (Float.valueOf(item.concert.price) <= 0) {
                            price.setText(Html.fromHtml(String.format("<font color='%s'>%s</font>",
                                    getResources().getColor(R.color.price),
                                    String.format("%s", "免费"))));
                        } else {
                            String priceTmp = PFNumberFormat.getPrice(Double.valueOf(item.concert.price));
                            price.setText(Html.fromHtml(String.format("<font color='%s'>%s</font>",
                                    getResources().getColor(R.color.price),
                                    String.format("¥%s", priceTmp))));
                        }

                    }
                } else {

                    // Class entries read from item.weike and never show a status badge.
                    TextView status = (TextView) holder.getTextView(R.id.status);
                    TextView name_text = (TextView) holder.getTextView(R.id.title);
                    TextView price = (TextView) holder.getTextView(R.id.price);
                    TextView name_time = (TextView) holder.getTextView(R.id.time);
                    InstrumentedDraweeView simpleDraweeView = (InstrumentedDraweeView) holder.findViewById(R.id.photo);
                    // The class cover is loaded by attachment id rather than through the sized URL
                    // used for concerts.
                    PFFrescoUtils.loadImageBannerWithAttachmentId(item.weike.icon, simpleDraweeView, PFConcertsActivity.this);
                    if (name_text != null)
                        name_text.setText(item.weike.title);
                    // 设置 time
                    if (name_time != null)
                        name_time.setText("开课时间:" + PFDateFormat.getMineTime(item.weike.show_time));
                    if (status != null) {
                        status.setVisibility(View.GONE);
                    }
                    if (TextUtils.isEmpty(item.weike.price)) {
                        price.setVisibility(View.GONE);
                    } else {
                        price.setVisibility(View.VISIBLE);
                        if (Float.valueOf(item.weike.price) <= 0) {
                            price.setText(Html.fromHtml(String.format("<font color='%s'>%s</font>",
                                    getResources().getColor(R.color.price),
                                    String.format("%s", "免费"))));
                        } else {
                            String priceTmp = PFNumberFormat.getPrice(Double.valueOf(item.weike.price));
                            price.setText(Html.fromHtml(String.format("<font color='%s'>%s</font>",
                                    getResources().getColor(R.color.price),
                                    String.format("¥%s", priceTmp))));
                        }

                    }

                }
            }
        };
        RecyclerView.LayoutManager rlLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // The setters chain, so layout manager, fixed size, animator and adapter are all set in
        // one call.
        mRecyclerView.setAutoLayoutManager(rlLayoutManager)
                .setAutoHasFixedSize(true)
                .setAutoItemAnimator(new DefaultItemAnimator())
                .setAutoAdapter(mDataAdapter);
        mDataAdapter.setOnItemClickListener(this);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the page before loading makes the next request ask for the first page
                // and makes onRequestSuccess replace the list rather than append.
                mPage.fresh();
                loadContacts();
            }
        });
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The footer is shown and scrolled into view before the request; mPage is not
                // reset, so the request asks for the next page and the footer is hidden again in
                // onRequestSuccess.
                mDataAdapter.showFooter();
                mRecyclerView.scrollToPosition(mDataAdapter.getItemCount() - 1);
                loadContacts();
            }
        });
    }

    /**
     * Picks the status badge from the concert timeline: before begin_time hidden, from begin_time
     * to end_time shown as signing up (or fundraising when is_financing is "1" and status is
     * FINANCING), from end_time to show_time hidden, after that "已结束" in gray only for FINISHED or
     * FAILED. A time that fails to parse stays 0, so that bound counts as the epoch.
     */
    private void handleStatus(TextView status, PFConcertDetailActivity.Bean concerconcert) {
        long begin = 0;
        try {
            begin = DateUtils.FORMAT_YMDHMS.parse(concerconcert.begin_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long end = 0;
        try {
            end = DateUtils.FORMAT_YMDHMS.parse(concerconcert.end_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long show = 0;
        try {
            show = DateUtils.FORMAT_YMDHMS.parse(concerconcert.show_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long cur = System.currentTimeMillis();
        // Example: begin 10:00, end 18:00, show 20:00 and now 12:00 falls in the second branch and
        // shows the blue badge.
        if (cur < begin) {
            status.setVisibility(View.GONE);
        } else if (cur >= begin && cur < end) {
            status.setVisibility(View.VISIBLE);
            if ("1".equals(concerconcert.is_financing)) {
                if ("FINANCING".equals(concerconcert.status)) {
                    // 筹资的
                    status.setText("筹资中");
                    status.setBackgroundResource(R.drawable.shape_status_blue_bg);
                } else {

                    status.setText("报名中");
                    status.setBackgroundResource(R.drawable.shape_status_blue_bg);
                }
            } else {
                // 报名
                status.setText("报名中");
                status.setBackgroundResource(R.drawable.shape_status_blue_bg);
            }

        } else if (cur >= end && cur < show) {
            status.setVisibility(View.GONE);
        } else if ("FINISHED".equals(concerconcert.status) || "FAILED".equals(concerconcert.status)) {
            status.setVisibility(View.VISIBLE);
            status.setText("已结束");
            status.setBackgroundResource(R.drawable.shape_status_gray_bg);
        } else {
            status.setVisibility(View.GONE);
        }

    }

    /**
     * topicBean holds the latest parsed topic; topicLayout is created once and its presence shifts
     * list positions by one.
     */
    private CoverTopicBean topicBean;
    private View topicLayout;

    private void freshTopic() {
        // Builds the header only the first time a topic arrives; later topics replace topicBean,
        // which the click listener reads when clicked, but do not refresh the title, subtitle or
        // cover already shown.
        if (null != topicBean && topicLayout == null) {
            topicLayout = LayoutInflater.from(this).inflate(R.layout.layout2lepiano_topic, null);
            AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, AbsListView.LayoutParams.WRAP_CONTENT));
            topicLayout.setLayoutParams(layoutParam);
            mDataAdapter.showHeader(topicLayout);
            mRecyclerView.scrollToPosition(0);
            topicLayout.setVisibility(View.VISIBLE);
            TextView show_name = (TextView) topicLayout.findViewById(R.id.text_show);
            TextView show_name_sub = (TextView) topicLayout.findViewById(R.id.text_show_sub);
            InstrumentedDraweeView cover_view = (InstrumentedDraweeView) topicLayout.findViewById(R.id.cover);
            cover_view.getLayoutParams().width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
            // Cover height keeps a 64:21 ratio to the screen width; a 1080 px width gives
            // (int)(1080 * 21 / 64f) = 354 px.
            cover_view.getLayoutParams().height = (int) (cover_view.getLayoutParams().width * 21 / 64f);

            show_name.setText(topicBean.getTitle());
            show_name_sub.setText(topicBean.getDetail());
            PFFrescoUtils.loadImageBannerWithAttachmentId(topicBean.getCover(), cover_view, this);

            cover_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads topicBean at click time and hands its link to DefaultRequestHandler.
                    DefaultRequestHandler.webViewUrlPressed(topicBean.getLink(), PFConcertsActivity.this);
                }
            });

        }
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh on the PtrFrameLayout is allowed only when mListView can be
                // pulled down, as judged by PtrDefaultHandler.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mPage.fresh();
                loadContacts();
            }
        });
        ptrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first load is started 300 ms after setup through the swipe layout's
                // automatic refresh.
                swipeRefresh.autoRefresh();
            }
        }, 300);
    }

    private void loadContacts() {
        double latitude = 0;
        double longitude = 0;

        if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().getDeviceLan())) {
            latitude = Double.valueOf(AccountInfoManager.sharedManager().getDeviceLan());
        }
        if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().getDeviceLon())) {
            longitude = Double.valueOf(AccountInfoManager.sharedManager().getDeviceLon());
        }
        if (AccountInfoManager.sharedManager().getUserSelectedLatitude() > 0) {
            latitude = AccountInfoManager.sharedManager().getUserSelectedLatitude();
        }
        if (AccountInfoManager.sharedManager().getUserSelectedLatitude() > 0) {
            longitude = AccountInfoManager.sharedManager().getUserSelectedLongitude();
        }

        // The server page is one past mPage.page, so after a reset (page 0) page 1 is requested;
        // time is the cursor stored by the last mPage.step.
        String url = PFInterface.exploreActivitiesUrl(mPage.page + 1, mPage.size, mPage.time);
        // The "freshRequestTag" tag is what onRequestSuccess matches to treat the response as list
        // data.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String response, String url) {
        Log.i(TAG, "size = " + url);
        Log.i(TAG, "size = " + response);

        try {
            JSONObject resp = new JSONObject(response);
            int errorCode = resp.optInt("errorCode");
            // A missing errorCode reads as 0 through optInt and is handled as success; any other
            // code only logs.
            if (errorCode == 0) {

                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();

                    if (!resp.isNull("title")) {
                        mHeaderLayout.setDefaultTitle(resp.getString("title"), "");
                    }
                    if (!resp.isNull("activities")) {
                        ArrayList<ActivityBean> customList = gson.fromJson(resp.optJSONArray("activities").toString(),
                                new TypeToken<List<ActivityBean>>() {
                                }.getType());
                        // Page 0 means a fresh load, so the list is replaced; later pages are
                        // appended to the existing array.
                        if (mPage.page == 0) {
                            mPage.dataArray = customList;
                        } else {
                            mPage.dataArray.addAll(customList);
                        }
                        // The page only advances on a non-empty result, so an empty page leaves
                        // the same page and time for the next request.
                        if (customList.size() > 0) {
                            mPage.step(resp.optLong("time"));
                        }

                    }

                    if (!resp.isNull("topic")) {
                        topicBean = gson.fromJson(resp.optJSONObject("topic").toString(), CoverTopicBean.class);
                        freshTopic();
                    }
                    // The cache is saved after every successful parse, including appended pages,
                    // so the cache holds the whole accumulated list.
                    mPage.saveCache(TAG);
                    mDataAdapter.notifyDataSetChanged();
                    // A pre-cached response updates only the empty view and returns early,
                    // skipping setData, the load-more state and the refresh and footer cleanup
                    // below.
                    if (request.isPreCache()) {
                        mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                        return;
                    }
                    mDataAdapter.setData(mPage.dataArray);
                    // A response without "activities" marks the list fully loaded; any present
                    // array, even empty, allows more loading.
                    if (resp.isNull("activities")) {
                        mRecyclerView.notifyAllLoaded();
                    } else {
                        mRecyclerView.notifyMoreLoaded();
                    }

                } else {
                    mRecyclerView.notifyAllLoaded();
                }
                mDataAdapter.notifyDataSetChanged();

            } else {
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after success, server error or JSON failure alike, so the refresh spinners and
        // load-more footer are always cleared here.
        ptrFrameLayout.refreshComplete();
        swipeRefresh.setRefreshing(false);
        if (mDataAdapter.isShowFooter()) {
            mDataAdapter.hideFooter();
        }
        mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance request, String url) {
        // View updates are posted to the UI thread; the page is not advanced, so a retry requests
        // the same page.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ptrFrameLayout.refreshComplete();
                swipeRefresh.setRefreshing(false);
                mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                showCustomToast("网络请求失败，请稍后重试");
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // Same header offset as bindViewType; the entry is read from mPage.dataArray, which the
        // adapter was given through setData.
        int index = position;
        if (topicLayout != null) {
            index--;
        }

        ActivityBean info = (ActivityBean) mPage.dataArray.get(index);
        if (info.type.equalsIgnoreCase("concert")) {
            // Concerts open the web detail screen with the concert bean; all other entries open
            // the class detail screen with the weike bean.
            startActivity(PFConcertDetailWebActivity.createActivity(PFConcertsActivity.this, info.concert));
        } else {
            startActivity(PFClassDetailActivity.createActivity(PFConcertsActivity.this, info.weike));
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * Computes straight-line distance with Baidu DistanceUtil between the entry and the current
     * location from BaiduLBSManager; if any of the four coordinate strings is empty the view is
     * left as the caller set it.
     */
    public void setDistanceWithPosition(String longi, String lati, TextView mDistance) {
        String localLongi = BaiduLBSManager.getInstance().getLongitude();
        String localLati = BaiduLBSManager.getInstance().getLatitude();
        if (TextUtils.isEmpty(localLati) || TextUtils.isEmpty(localLongi) || TextUtils.isEmpty(longi) || TextUtils.isEmpty(lati)) {

        } else {
            LatLng l1 = new LatLng(Double.valueOf(lati), Double.valueOf(longi));
            LatLng l2 = new LatLng(Double.valueOf(localLati), Double.valueOf(localLongi));
            double distance = DistanceUtil.getDistance(l1, l2);
            mDistance.setText(getDistance(distance));
            mDistance.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below 1000 m shows whole meters truncated (999.9 gives "999m"); below 99000 m shows one
     * decimal km (12345 gives "12.3km"); anything farther shows "大于99km".
     */
    private String getDistance(double m) {
        if (m < 1000) {
            return String.format("%dm", (int) m);
        } else if (m < 99000) {
            return String.format("%.1fkm", m / 1000.0f);
        } else {
            return "大于99km";
        }
    }

    /**
     * One list entry as parsed by Gson from the "activities" array; type decides whether concert
     * or weike is used.
     */
    public static class ActivityBean implements Parcelable {
        public String id;
        public String type;
        public String show_time;
        public PFConcertDetailActivity.Bean concert;
        public PFClassDetailActivity.Bean weike;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order must match the read order in the Parcel constructor, since Parcel fields
            // are read back by position.
            dest.writeString(this.id);
            dest.writeString(this.type);
            dest.writeString(this.show_time);
            dest.writeParcelable(this.concert, flags);
            dest.writeParcelable(this.weike, flags);
        }

        public ActivityBean() {
        }

        /**
         * Reads fields in exactly the order writeToParcel wrote them, using each bean class's
         * loader for the nested parcelables.
         */
        protected ActivityBean(Parcel in) {
            this.id = in.readString();
            this.type = in.readString();
            this.show_time = in.readString();
            this.concert = in.readParcelable(PFConcertDetailActivity.Bean.class.getClassLoader());
            this.weike = in.readParcelable(PFClassDetailActivity.Bean.class.getClassLoader());
        }

        public static final Parcelable.Creator<ActivityBean> CREATOR = new Parcelable.Creator<ActivityBean>() {
            @Override
            public ActivityBean createFromParcel(Parcel source) {
                return new ActivityBean(source);
            }

            @Override
            public ActivityBean[] newArray(int size) {
                return new ActivityBean[size];
            }
        };
    }
}
