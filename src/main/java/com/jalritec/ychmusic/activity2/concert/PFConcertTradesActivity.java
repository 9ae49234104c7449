/*
 * Shows a user's concert orders and, for teachers, the concerts as well, as pull-to-refresh lists
 * loaded page by page from the platform server. The activity reads the teacher flag from its
 * intent and then builds one of two layouts: a two-tab pager over the entries of apis, or a single
 * trade-list fragment in a container. Each StudentFragment branches on its position: 0 pairs the
 * concert endpoint with mPage2, and 1 pairs the trade endpoint with mPage. Refresh callbacks build
 * a URL in loadContacts, onRequestSuccess parses the JSON into the matching page, and OrderAdapter
 * draws rows from that page, with handleStatus choosing each row's status badge.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DateUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.viewpagerindicator.TabPageIndicator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the header and either the tab pager or the single-fragment container; the header's left
 * button closes the screen and its right button is hidden.
 */
public class PFConcertTradesActivity extends BaseActivity implements PFHeader.PFHeaderListener{
    private static final String TAG = "PFGoodsOrderActivity";
    /**
     * Parcelable wrapper around a list of concert beans so the whole list can travel in an Intent
     * or Bundle. The two sides must stay symmetric: writeTypedList here is read back by
     * createTypedArrayList with the element type's CREATOR.
     */
    public static class Bean implements Parcelable {
        public ArrayList<PFConcertDetailActivity.Bean> concerts;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(concerts);
        }

        public Bean() {
        }

        protected Bean(Parcel in) {
            this.concerts = in.createTypedArrayList(PFConcertDetailActivity.Bean.CREATOR);
        }

        /**
         * Required by the Parcelable contract; Android looks this field up by the name CREATOR
         * when rebuilding Bean values from a Parcel.
         */
        public static final Parcelable.Creator<Bean> CREATOR = new Parcelable.Creator<Bean>() {
            public Bean createFromParcel(Parcel source) {
                return new Bean(source);
            }

            public Bean[] newArray(int size) {
                return new Bean[size];
            }
        };
    }

    /**
     * Intent extra key for the teacher flag, written by createActivity and read in onCreate.
     */
    private static final String INTENT_PARAM_ISTEACHER = "INTENT_PARAM_ISTEACHER";
    private PFHeader mHeaderLayout;

    /**
     * Builds the launch intent for this screen. Passing true gives the two-tab layout; false shows
     * only the trade list.
     */
    public static Intent createActivity(Context context, boolean isTeacher) {
        Intent intent = new Intent(context, PFConcertTradesActivity.class);
        intent.putExtra(INTENT_PARAM_ISTEACHER, isTeacher);
        return intent;

    }

    private static int ORDER_CHANGED = 1;
    private static int ORDER_PAYED = 2;
    /**
     * Endpoint paths indexed by fragment position: index 0 lists concerts and index 1 lists
     * concert trades. Each ends with '?' because loadContacts appends the query string directly
     * after it. The array length also fixes the tab count and the size of mStudentFragment.
     */
    final String[] apis = new String[]{"/concert/records?", "/concert_trade/records?"};
    /**
     * Caches the pager's fragments by tab index so GoodsAdapter.getItem hands back the same
     * instance when asked again for a position.
     */
    private StudentFragment[] mStudentFragment = new StudentFragment[apis.length];
    private boolean isTeacher = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pfconcert_trades);
        final Intent intent = getIntent();
        // The flag must be read before initViews, which chooses the layout from it; without the
        // extra it stays false and the student layout is used.
        if (intent.hasExtra(INTENT_PARAM_ISTEACHER)) {
            isTeacher = intent.getBooleanExtra(INTENT_PARAM_ISTEACHER, false);
        }
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("活动订单", "");
        mHeaderLayout.setListener(this);

        // Teachers get both endpoints as swipeable tabs; the indicator takes its labels from
        // GoodsAdapter.getPageTitle.
        if (isTeacher) {
            FragmentPagerAdapter mAdapter = new GoodsAdapter(getSupportFragmentManager());

            ViewPager mPager = (ViewPager) findViewById(R.id.pager);
            mPager.setAdapter(mAdapter);

            TabPageIndicator mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
            mIndicator.setViewPager(mPager);
        } else {
            // Students see only the trade list. The pager and indicator are hidden, and a single
            // fragment for apis[1] at position 1 is added to the container, so its branches use
            // mPage and the trade row layout.
            findViewById(R.id.pager).setVisibility(View.GONE);
            findViewById(R.id.indicator).setVisibility(View.GONE);

            findViewById(R.id.container).setVisibility(View.VISIBLE);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, StudentFragment.newInstance(apis[1], 1))
                    .commit();
        }
    }

    @Override
    protected void initEvents() {
    }


    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    /**
     * Supplies the two tab fragments and their titles. The titles come from a string array
     * resource indexed by the same position, so that array needs at least apis.length entries.
     */
    class GoodsAdapter extends FragmentPagerAdapter {
        String[] titles;

        public GoodsAdapter(FragmentManager fm) {
            super(fm);
            titles = getResources().getStringArray(R.array.ordertitle);
        }

        @Override
        public Fragment getItem(int position) {
            String api = apis[position];
            // Creates the fragment only once per position and reuses the cached one afterwards.
            if (mStudentFragment[position] == null) {
                mStudentFragment[position] = StudentFragment.newInstance(api, position);
            }
            return mStudentFragment[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return apis.length;
        }
    }

    /**
     * One list of records for a single endpoint. The position argument selects everything that
     * differs between the two lists: which PFPage holds data, which row layout is inflated, which
     * JSON key is parsed and which detail screen opens on a tap. Only positions 0 and 1 are
     * handled.
     */
    public static class StudentFragment extends BaseFragment
            implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, RoboSpiceInterface {
        private static final String TAG = "StudentFragment";
        private int position;
        private String apiUrl;
        private OrderAdapter mAdapter;
        private PullToRefreshListView mListView;
        private View mEmpty;
        private boolean inited = false;
        /**
         * Paging state and rows for position 1, the concert trades.
         */
        private PFPage<PFConcertTradeDetailsActivity.Bean> mPage = new PFPage<>();
        /**
         * Paging state and rows for position 0, the concerts. Both pages exist in every fragment,
         * but only the one matching position is loaded and shown.
         */
        private PFPage<PFConcertDetailActivity.Bean> mPage2 = new PFPage<>();

        /**
         * Arguments go into a Bundle so they survive fragment re-creation; init reads them back.
         */
        public static StudentFragment newInstance(String apiUrl, int position) {
            StudentFragment fragment = new StudentFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            args.putString("apiUrl", apiUrl);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_pforder, container, false);
            return rootView;
        }

        @Override
        protected void initViews() {
            mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
            // BOTH enables pull-down, which reloads from the start, and pull-up, which loads the
            // next page.
            mListView.setMode(PullToRefreshBase.Mode.BOTH);
            mEmpty = findViewById(R.id.chatlist_emptyview);
        }

        @Override
        protected void initEvents() {
            mAdapter = new OrderAdapter();
            mListView.setAdapter(mAdapter);
            mListView.getRefreshableView().setOnItemClickListener(this);

            mListView.setOnRefreshListener(this);
            // Nothing else starts the first load. After AppConstants.LIST_DELAY_LOAD_TIME the list
            // is put into its refreshing state, which hands control to the refresh listener, so
            // the listener must be set before this runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.setRefreshing();
                }
            }, AppConstants.LIST_DELAY_LOAD_TIME);
            inited = true;
        }

        /**
         * Builds the GET URL for the next page of this fragment's list and submits it under the
         * tag freshRequestTag, which onRequestSuccess checks before using the result. It asks for
         * page + 1, so a page value of 0 requests page 1. For example, with user id 42, page 0,
         * size 20 and time 0, the trade list's query after the base URL is
         * /concert_trade/records?userId=42&page=1&size=20&time=0.
         */
        private void loadContacts() {
            String url = null;

            if (position == 0) {
                url = String.format("%s%suserId=%d&page=%d&size=%d&time=%d",
                        AppConstants.PLATFORM_SERVER_BASE_URL,
                        apiUrl,
                        AccountInfoManager.sharedManager().loginUserId(),
                        mPage2.page + 1,
                        mPage2.size,
                        mPage2.time);
                // The fragment itself is passed as the callback, so the outcome arrives in
                // onRequestSuccess or onRequestFailed.
                putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(
                        getActivity(),
                        url, 74, "freshRequestTag", 0, this));
            } else {
                url = String.format("%s%suserId=%d&page=%d&size=%d&time=%d",
                        AppConstants.PLATFORM_SERVER_BASE_URL,
                        apiUrl,
                        AccountInfoManager.sharedManager().loginUserId(),
                        mPage.page + 1,
                        mPage.size,
                        mPage.time);
                putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(
                        getActivity(),
                        url, 74, "freshRequestTag", 0, this));
            }
        }

        /**
         * Reads position and apiUrl before anything loads, since every later branch depends on
         * position. It also registers the order receiver on the activity; onDestroy must
         * unregister it from that same activity.
         */
        @Override
        protected void init() {

            if (getArguments() != null) {
                apiUrl = getArguments().getString("apiUrl");
                position = getArguments().getInt("position");
            }
            mOrderReceiver = new OrderReceiver();
            getActivity().registerReceiver(mOrderReceiver, new IntentFilter("NOTIFICATION_CONCERT_ORDER_ADD"));
        }

        @Override
        public void onDestroy() {
            getActivity().unregisterReceiver(mOrderReceiver);
            super.onDestroy();
        }

        /**
         * Draws rows from whichever page matches the fragment's position. getItem and getItemId
         * return null and 0; onItemClick resolves taps by index instead.
         */
        private class OrderAdapter extends BaseAdapter {
            LayoutInflater mInflater = LayoutInflater.from(getActivity().getApplicationContext());

            public OrderAdapter() {

            }

            @Override
            public int getCount() {
                // The row count follows the same position switch as getView, so the two must agree
                // on which page backs the list.
                return position == 1 ? mPage.dataArray.size() : mPage2.dataArray.size();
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
                // The outer position is named explicitly because this method's own position
                // parameter is the row index.
                if (StudentFragment.this.position == 1) {
                    OrderItemHolder holder;
                    // A view without a tag gets a fresh inflate and a new holder; otherwise the
                    // holder stored on it earlier is reused.
                    if (convertView == null || convertView.getTag() == null) {
                        convertView = mInflater.inflate(R.layout.list_item_concert_order, null);
                        holder = new OrderItemHolder();
                        convertView.setTag(holder);
                    } else {
                        holder = (OrderItemHolder) convertView.getTag();
                    }

                    holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.num = (TextView) convertView.findViewById(R.id.num);
                    holder.price = (TextView) convertView.findViewById(R.id.price);
                    holder.status = (TextView) convertView.findViewById(R.id.status);
                    // The status text's original colors are captured once per holder, from the
                    // freshly inflated view before any red is applied. This lets a recycled row
                    // that earlier showed PAID return to its normal color.
                    if (holder.statusColors == null) {
                        holder.statusColors = holder.status.getTextColors();
                    }
                    holder.button = (Button) convertView.findViewById(R.id.button);

                    Gson gson = new Gson();
                    PFConcertTradeDetailsActivity.Bean data = mPage.dataArray.get(position);
                    holder.name.setText(data.concert.title);
                    holder.num.setText("购买数量: " + data.quantity);
                    holder.price.setText("总价: " + data.total_fee);
                    // A PAID status replaces the default status text and turns it red. Other
                    // statuses get the row's original text color back.
                    holder.status.setText(PFGoodsOrderStatus.ValueOf(data.status).toString());
                    if (PFGoodsOrderStatus.ValueOf(data.status) == PFGoodsOrderStatus.PAID) {
                        holder.status.setText("已付款");
                        holder.status.setTextColor(getResources().getColor(R.color.state_red));
                    } else {
                        holder.status.setTextColor(holder.statusColors);
                    }

                    // The trade row's badge is drawn on its button and judged from the concert
                    // that the trade belongs to.
                    handleStatus(holder.button, data.concert);

                    InstrumentedDraweeView photoView = holder.photo;
                    int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    String url = PFInterface.imageAttachmentUrl(Integer.valueOf(data.concert.icon), new PFInterface.Size(size, size));

                    ImageRequest imageRequest = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(url))
                            .build();
                    // Passing the view's old controller lets Fresco reuse it when the row is
                    // recycled, and the view's own listener stays attached to every new request.
                    DraweeController controller =
                            Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(imageRequest).setOldController(photoView.getController())
                                    .setControllerListener(photoView.getListener())
                                    .setAutoPlayAnimations(true)
                                    .build();
                    photoView.setController(controller);
                } else {
                    // Position 0: concert rows with time, place and a status button.
                    OrderItemHolder2 holder;
                    if (convertView == null || convertView.getTag() == null) {
                        convertView = mInflater.inflate(R.layout.list_item_concert_order_teacher, null);
                        holder = new OrderItemHolder2();
                        convertView.setTag(holder);
                    } else {
                        holder = (OrderItemHolder2) convertView.getTag();
                    }

                    holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.time = (TextView) convertView.findViewById(R.id.time);
                    holder.place = (TextView) convertView.findViewById(R.id.place);
                    holder.status = (Button) convertView.findViewById(R.id.status);

                    Gson gson = new Gson();
                    PFConcertDetailActivity.Bean data = mPage2.dataArray.get(position);
                    holder.name.setText(data.title);
                    holder.time.setText(data.show_time);
                    holder.place.setText(data.location);

                    // Here the status button itself carries the badge from handleStatus.
                    StudentFragment.this.handleStatus(holder.status, data);

                    InstrumentedDraweeView photoView = holder.photo;
                    int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    String url = PFInterface.imageAttachmentUrl(Integer.valueOf(data.icon), new PFInterface.Size(size, size));

                    ImageRequest imageRequest = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(url))
                            .build();
                    DraweeController controller =
                            Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(imageRequest).setOldController(photoView.getController())
                                    .setControllerListener(photoView.getListener())
                                    .setAutoPlayAnimations(true)
                                    .build();
                    photoView.setController(controller);
                }

                return convertView;
            }
        }

        /**
         * Opens the detail screen for the tapped record with request code ORDER_CHANGED. Positions
         * from the refreshable list run one ahead of dataArray, so list position 1 reads index 0.
         * Trades open the trade details screen; concerts open the teacher's concert detail screen.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (this.position == 1) {
                PFConcertTradeDetailsActivity.Bean order = mPage.dataArray.get(position - 1);
                getActivity().startActivityFromFragment(this,
                        PFConcertTradeDetailsActivity.createActivity(getActivity(), order), ORDER_CHANGED);
            } else {
                PFConcertDetailActivity.Bean order = mPage2.dataArray.get(position - 1);
                getActivity().startActivityFromFragment(this,
                        PFConcertTeacherDetailActivity.createIntent(getActivity(), order), ORDER_CHANGED);
            }
        }

        /**
         * Calls fresh() on this fragment's page before loading and leaves the other page as it is.
         * A pull-up instead loads from the page's current state, which step has advanced after
         * each non-empty response.
         */
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            if (this.position == 1) {
                mPage.fresh();
            } else {
                mPage2.fresh();
            }
            loadContacts();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            loadContacts();
        }

        /**
         * Chooses the badge on a row from the concert's begin, end and show times and its status.
         * Each time string is parsed with DateUtils.FORMAT_YMDHMS, and a string that fails to
         * parse leaves that time at 0. The badge is visible only inside the begin-to-end window,
         * or for a FINISHED or FAILED concert that falls outside the earlier windows.
         */
        private void handleStatus(TextView mStatus, PFConcertDetailActivity.Bean concert) {
            long concertBeginTime = 0;
            try {
                concertBeginTime = DateUtils.FORMAT_YMDHMS.parse(concert.begin_time).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            long concertEndTime = 0;
            try {
                concertEndTime = DateUtils.FORMAT_YMDHMS.parse(concert.end_time).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            long showTime = 0;
            try {
                showTime = DateUtils.FORMAT_YMDHMS.parse(concert.show_time).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Example with begin 10:00, end 12:00 and show 20:00 on one day. At 09:00 the badge is
            // hidden. At 11:00 a blue label shows: the FINANCING text when is_financing is "1" and
            // status is FINANCING, otherwise the registration text. At 15:00 the badge is hidden
            // again. At 21:00 the gray ended label shows only when status is FINISHED or FAILED.
            long currentTime = System.currentTimeMillis();
            if (currentTime < concertBeginTime) {
                mStatus.setVisibility(View.GONE);
            } else if (currentTime >= concertBeginTime && currentTime < concertEndTime) { //报名中
                mStatus.setVisibility(View.VISIBLE);

                if ("1".equals(concert.is_financing)) {
                    if ("FINANCING".equals(concert.status)) {
                        mStatus.setText("筹资中");
                        mStatus.setBackgroundResource(R.drawable.shape_status_blue_bg);
                    } else {
                        mStatus.setText("报名中");
                        mStatus.setBackgroundResource(R.drawable.shape_status_blue_bg);
                    }
                } else {
                    mStatus.setText("报名中");
                    mStatus.setBackgroundResource(R.drawable.shape_status_blue_bg);
                }

            } else if (currentTime >= concertEndTime && currentTime < showTime) {
                mStatus.setVisibility(View.GONE);
            } else if ("FINISHED".equals(concert.status) || "FAILED".equals(concert.status)) { //已结束
                mStatus.setVisibility(View.VISIBLE);

                mStatus.setText("已结束");
                mStatus.setBackgroundResource(R.drawable.shape_status_gray_bg);

            } else {
                mStatus.setVisibility(View.GONE);
            }
        }

        /**
         * Parses a response for this fragment's list and uses it only when errorCode is 0 and the
         * tag is freshRequestTag. The list key is concertTrades for position 1 and concerts for
         * position 0; a null or missing key leaves the page unchanged. When request.isPreCache()
         * is true, the rows fill only an empty page and the method returns early, skipping
         * onRefreshComplete, so the list stays in its refreshing state until a later response.
         */
        @Override
        public void onRequestSuccess(RoboSpiceInstance request, String result, String hintDialog) {
            try {
                JSONObject jobj = new JSONObject(result);
                int errorCode = jobj.optInt("errorCode");
                if (errorCode == 0 && request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();

                    if (position == 1) {
                        if (!jobj.isNull("concertTrades")) {
                            ArrayList<PFConcertTradeDetailsActivity.Bean> dataArray = gson.fromJson(jobj.optJSONArray("concertTrades").toString(), new TypeToken<List<PFConcertTradeDetailsActivity.Bean>>() {
                            }.getType());
                            if (request.isPreCache()) {
                                if (mPage.isEmpty()) {
                                    mPage.dataArray = dataArray;
                                    mAdapter.notifyDataSetChanged();
                                    mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                                }
                                return;
                            }

                            // Page 0 means the first page, so the result replaces the rows; later
                            // pages are appended to the existing list.
                            if (mPage.page == 0) {
                                mPage.dataArray = dataArray;
                            } else {
                                mPage.dataArray.addAll(dataArray);
                            }
                            // The page advances, taking the server's time value, only when rows
                            // came back. An empty result leaves it where it was, so the next
                            // pull-up asks for the same page again.
                            if (dataArray.size() > 0) {
                                mPage.step(jobj.optLong("time"));
                            }
                        }
                    } else if (position == 0) {
                        if (!jobj.isNull("concerts")) {
                            ArrayList<PFConcertDetailActivity.Bean> dataArray = gson.fromJson(jobj.optJSONArray("concerts").toString(), new TypeToken<List<PFConcertDetailActivity.Bean>>() {
                            }.getType());

                            if (request.isPreCache()) {
                                if (mPage2.isEmpty()) {
                                    mPage2.dataArray = dataArray;
                                    mAdapter.notifyDataSetChanged();
                                    mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                                }
                                return;
                            }

                            if (mPage2.page == 0) {
                                mPage2.dataArray = dataArray;
                            } else {
                                mPage2.dataArray.addAll(dataArray);
                            }
                            if (dataArray.size() > 0) {
                                mPage2.step(jobj.optLong("time"));
                            }
                        }
                    }

                    // One notify covers both branches and runs for each successful non-cached
                    // result, even when the list key was absent.
                    mAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs after a JSON parse error too, so the refresh indicator stops for non-cached
            // responses, and the empty view follows the adapter's count.
            mListView.onRefreshComplete();
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * On failure the refresh indicator is stopped and the empty view is shown only if no rows
         * are held, so rows already loaded stay visible.
         */
        @Override
        public void onRequestFailed(RoboSpiceInstance request, String result) {
            mListView.onRefreshComplete();
            if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);

        }

        private boolean isTeacher() {
            return apiUrl.equalsIgnoreCase("/course_trade/records?teacherId=");
        }

        /**
         * View holder for trade rows; statusColors keeps the status text's original colors across
         * recycling.
         */
        public static class OrderItemHolder {
            public InstrumentedDraweeView photo;
            public TextView name, num, price, status;
            public ColorStateList statusColors;
            public Button button;
        }

        /**
         * View holder for concert rows, where the status is a button that handleStatus styles.
         */
        public static class OrderItemHolder2 {
            public InstrumentedDraweeView photo;
            public TextView name, time, place;
            public Button status;
        }

        private OrderReceiver mOrderReceiver;

        /**
         * Handles the NOTIFICATION_CONCERT_ORDER_ADD broadcast registered in init. It resets both
         * pages and reloads this fragment's list, so a new order shows up without a manual pull.
         */
        class OrderReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                mPage.fresh();
                mPage2.fresh();
                loadContacts();
            }
        }
    }
}
