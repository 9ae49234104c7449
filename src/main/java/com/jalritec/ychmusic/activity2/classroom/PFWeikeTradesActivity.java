/*
 * Lists weike records for the logged-in user in pull-to-refresh lists that load page by page from
 * the platform server. A teacher gets two tabs in a ViewPager, one per entry of apis. Each tab is
 * a StudentFragment whose position picks the endpoint, which of two page objects it fills and
 * which row layout it draws. Other users get one StudentFragment for the trade-records endpoint in
 * a plain container. Each fragment builds a GET URL from its page state, parses the JSON reply
 * into beans, then replaces or appends rows and redraws. A broadcast makes each live fragment call
 * fresh on its pages and reload, and tapping a row opens a detail screen for that bean.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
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
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFWeikeTradesActivity extends BaseActivity implements PFHeader.PFHeaderListener {
    private static final String TAG = "PFWeikeTradesActivity";
    /**
     * Endpoint paths indexed by tab position. Index 0 returns weike items, parsed as
     * PFClassDetailActivity.Bean into mPage2. Index 1 returns trade records, parsed into mPage.
     * Each path ends in '?' so loadContacts can append the query string directly. The array length
     * sets both the tab count in GoodsAdapter and the size of mStudentFragment.
     */
    final String[] apis = {"/weike/records?",
            "/weike_trade/records?"};
    /**
     * Request code passed when a tapped row opens a detail screen.
     */
    private static int ORDER_CHANGED = 1;
    private static int ORDER_PAYED = 2;
    private PFHeader mHeaderLayout;
    /**
     * Holds one fragment per tab, so GoodsAdapter returns the same instance each time the pager
     * asks for that index.
     */
    private StudentFragment[] mStudentFragment = new StudentFragment[apis.length];
    private static final String INTENT_PARAM_ISTEACHER = "INTENT_PARAM_ISTEACHER";
    private boolean isTeacher = false;

    /**
     * Builds the launch intent. The flag decides in initViews whether the tabbed teacher view or
     * the single-list view is shown.
     */
    public static Intent createActivity(Context context, boolean isTeacher) {
        Intent intent = new Intent(context, PFWeikeTradesActivity.class);
        intent.putExtra(INTENT_PARAM_ISTEACHER, isTeacher);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfweike_trades);
        Intent intent = getIntent();
        // Without the extra, isTeacher keeps its false default, so the single trade-records list
        // is shown.
        if (intent.hasExtra(INTENT_PARAM_ISTEACHER)) {
            isTeacher = intent.getBooleanExtra(INTENT_PARAM_ISTEACHER, false);
        }
        // initViews has to run after isTeacher is read, since it branches on that flag.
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
        // The right button is hidden, so onRightClicked has no work to do. The header's back
        // button reaches onLeftClicked through the listener set below.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("微课订单", "");
        mHeaderLayout.setListener(this);
        if (isTeacher) {
            FragmentPagerAdapter adapter = new GoodsAdapter(getSupportFragmentManager());

            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(adapter);

            // The indicator takes its tab labels from the adapter's getPageTitle, so it is
            // attached only after the pager has its adapter.
            TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
            indicator.setViewPager(pager);
        } else {
            // Students only see their own trade records, without tabs
            findViewById(R.id.pager).setVisibility(View.GONE);
            findViewById(R.id.indicator).setVisibility(View.GONE);
            findViewById(R.id.container).setVisibility(View.VISIBLE);
            // Position 1 makes this fragment fetch apis[1], parse weikeTrades into mPage and draw
            // the order row layout, the same setup as the teacher's second tab.
            getSupportFragmentManager().beginTransaction().add(R.id.container, StudentFragment.newInstance(apis[1], 1)).commit();
        }

    }

    @Override
    protected void initEvents() {
    }

    @Override
    public void onLeftClicked() {
        // The header's back button closes the screen.
        finish();
    }

    @Override
    public void onRightClicked() {
    }


    /**
     * One pull-to-refresh list, showing either trade records (position 1) or weike items (position
     * 0). Every instance holds both page objects, but only the one matching position is read or
     * written. getCount, getView, onItemClick, the refresh callbacks and the reply parsing all
     * branch on that same field, so they must change together.
     */
    public static class StudentFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, RoboSpiceInterface {
        private static final String TAG = "StudentFragment";
        private boolean inited = false;
        private PullToRefreshListView mListView;
        private View mEmpty;
        private OrderAdapter mAdapter;
        private String apiUrl;
        private int position;
        private PFPage<PFWeikeTradeDetailsActivity.Bean> mPage = new PFPage<>();
        private PFPage<PFClassDetailActivity.Bean> mPage2 = new PFPage<>();

        public StudentFragment() {
        }

        /**
         * The arguments go in a Bundle so they survive the system recreating the fragment; init
         * reads them back. position is expected to be 0 or 1, the two values the code branches on.
         */
        public static StudentFragment newInstance(String apiUrl, int position) {
            StudentFragment fragment = new StudentFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            bundle.putString("apiUrl", apiUrl);
            fragment.setArguments(bundle);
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
            // BOTH turns on pull-down, which calls fresh before loading, and pull-up, which loads
            // with the paging state left by the last reply.
            mListView.setMode(PullToRefreshBase.Mode.BOTH);
            mEmpty = findViewById(R.id.chatlist_emptyview);
        }

        @Override
        protected void initEvents() {
            mAdapter = new OrderAdapter();
            mListView.setAdapter(mAdapter);
            mListView.getRefreshableView().setOnItemClickListener(this);
            mListView.setOnRefreshListener(this);
            // Starts the first load after a short delay by putting the list into its refreshing
            // state. The pull-to-refresh library then calls onPullDownToRefresh, so the first load
            // takes the same path as a manual pull.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.setRefreshing();
                }
            }, AppConstants.LIST_DELAY_LOAD_TIME.intValue());
            inited = true;
        }

        /**
         * Builds the GET URL from the page object this tab uses. The request always asks for page
         * + 1. For example, with apiUrl "/weike_trade/records?" and page 0, the query becomes
         * userId=<login id>&page=1&size=<size>&time=<time>. The reply comes back through this
         * fragment, as the callback, in onRequestSuccess or onRequestFailed.
         */
        private void loadContacts() {
            if (position == 0) {
                String url = String.format("%s%suserId=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL, apiUrl, AccountInfoManager.sharedManager().loginUserId(), mPage2.page + 1, mPage2.size, mPage2.time);
                putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(), url, 74, "freshRequestTag", 0, this));
            } else {
                String url = String.format("%s%suserId=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL, apiUrl, AccountInfoManager.sharedManager().loginUserId(), mPage.page + 1, mPage.size, mPage.time);
                putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(), url, 74, "freshRequestTag", 0, this));
            }
        }

        @Override
        protected void init() {
            if (getArguments() != null) {
                apiUrl = getArguments().getString("apiUrl");
                position = getArguments().getInt("position");
            }
            // The receiver is registered on the host activity here and unregistered in onDestroy.
            // The two calls must stay paired, or Android reports a leaked receiver when the
            // activity is destroyed.
            mOrderReceiver = new OrderReceiver();
            getActivity().registerReceiver(mOrderReceiver, new IntentFilter("NOTIFICATION_WEIKE_ORDER_ADD"));
        }

        private OrderReceiver mOrderReceiver;

        @Override
        public void onDestroy() {
            getActivity().unregisterReceiver(mOrderReceiver);
            super.onDestroy();
        }

        /**
         * Any NOTIFICATION_WEIKE_ORDER_ADD broadcast calls fresh on both page objects, not just
         * the one this tab shows, and then reloads this tab's list.
         */
        class OrderReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                mPage.fresh();
                mPage2.fresh();
                loadContacts();
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The pull-to-refresh list has a header row, hence the offset
            if (this.position == 1) {
                // this.position picks the tab, because the parameter named position shadows the
                // field and holds the tapped row index. A tap on row 3 opens the bean at index 2.
                PFWeikeTradeDetailsActivity.Bean bean = mPage.dataArray.get(position - 1);
                getActivity().startActivityFromFragment(this, PFWeikeTradeDetailsActivity.createActivity(getActivity(), bean), ORDER_CHANGED);
            } else {
                PFClassDetailActivity.Bean bean = mPage2.dataArray.get(position - 1);
                getActivity().startActivityFromFragment(this, PFWeikeTeacherDetailActivity.createIntent(getActivity(), bean), ORDER_CHANGED);
            }
        }

        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            // Only this tab's page object gets fresh before the load. The other page object is
            // left as it is.
            if (position == 1) {
                mPage.fresh();
            } else {
                mPage2.fresh();
            }
            loadContacts();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            // Loads with the page state exactly as the last reply left it.
            loadContacts();
        }

        @Override
        public void onRequestSuccess(RoboSpiceInstance request, String requestResult, String requestUrl) {
            try {
                JSONObject result = new JSONObject(requestResult);
                int errorCode = result.optInt("errorCode");
                if (errorCode == 0) {
                    if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                        Gson gson = new Gson();
                        if (position == 1) {
                            if (!result.isNull("weikeTrades")) {
                                ArrayList<PFWeikeTradeDetailsActivity.Bean> data = gson.fromJson(result.optJSONArray("weikeTrades").toString(), new TypeToken<List<PFWeikeTradeDetailsActivity.Bean>>() {
                                }.getType());
                                // A pre-cached reply fills the list only while it is still empty,
                                // so cached rows never overwrite rows already shown. The early
                                // return also skips onRefreshComplete, so the refresh indicator
                                // stays until a later reply or a failure ends it.
                                if (request.isPreCache()) {
                                    if (mPage.isEmpty()) {
                                        mPage.dataArray = data;
                                        mAdapter.notifyDataSetChanged();
                                        mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                                    }
                                    return;
                                }
                                // Page 0 means this reply is the first page, so it replaces the
                                // list; later pages are appended. step runs only when items came
                                // back. An empty page therefore leaves page unchanged, and the
                                // next pull-up asks for the same page number again.
                                if (mPage.page == 0) {
                                    mPage.dataArray = data;
                                } else {
                                    mPage.dataArray.addAll(data);
                                }
                                if (data.size() > 0) {
                                    mPage.step(result.optLong("time"));
                                }
                            }
                        } else if (position == 0) {
                            // Uses the same pre-cache, replace-or-append and step rules as the
                            // trade branch, but applied to mPage2 and the weikes array.
                            if (!result.isNull("weikes")) {
                                ArrayList<PFClassDetailActivity.Bean> data = gson.fromJson(result.optJSONArray("weikes").toString(), new TypeToken<List<PFClassDetailActivity.Bean>>() {
                                }.getType());
                                if (request.isPreCache()) {
                                    if (mPage2.isEmpty()) {
                                        mPage2.dataArray = data;
                                        mAdapter.notifyDataSetChanged();
                                        mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                                    }
                                    return;
                                }
                                if (mPage2.page == 0) {
                                    mPage2.dataArray = data;
                                } else {
                                    mPage2.dataArray.addAll(data);
                                }
                                if (data.size() > 0) {
                                    mPage2.step(result.optLong("time"));
                                }
                            }
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    Log.i(TAG, "errorDetail");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs after every reply that is not pre-cached, whether it carried an error code, bad
            // JSON or data. This stops the spinner and makes the empty view match the row count.
            mListView.onRefreshComplete();
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onRequestFailed(RoboSpiceInstance request, String requestUrl) {
            // Stops the spinner and shows the empty view only when no rows are loaded. Rows
            // already on screen stay in place after a failed request.
            mListView.onRefreshComplete();
            if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Serves rows from whichever page object this tab uses. onItemClick reads its beans from
         * the page directly, not through getItem.
         */
        private class OrderAdapter extends BaseAdapter {
            /**
             * Built from the application context, so inflated rows take the app's theme rather
             * than the activity's.
             */
            LayoutInflater mInflater = LayoutInflater.from(getActivity().getApplicationContext());

            public OrderAdapter() {
            }

            @Override
            public int getCount() {
                return (position == 1) ? mPage.dataArray.size() : mPage2.dataArray.size();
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
                // StudentFragment.this.position is the tab, while the parameter position is the
                // row index into the page list.
                if (StudentFragment.this.position == 1) {
                    OrderItemHolder orderItemHolder;
                    // A view with no holder tag is inflated fresh. The status text's original
                    // colors are saved once, at inflation, so a recycled row that last showed PAID
                    // in red can be set back.
                    if (convertView == null || convertView.getTag() == null) {
                        convertView = mInflater.inflate(R.layout.list_item_concert_order, null);
                        orderItemHolder = new OrderItemHolder();
                        orderItemHolder.statusColors = ((TextView) convertView.findViewById(R.id.status)).getTextColors();
                        convertView.setTag(orderItemHolder);
                    } else {
                        orderItemHolder = (OrderItemHolder) convertView.getTag();
                    }
                    orderItemHolder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                    orderItemHolder.name = (TextView) convertView.findViewById(R.id.name);
                    orderItemHolder.num = (TextView) convertView.findViewById(R.id.num);
                    orderItemHolder.price = (TextView) convertView.findViewById(R.id.price);
                    orderItemHolder.status = (TextView) convertView.findViewById(R.id.status);
                    orderItemHolder.button = (Button) convertView.findViewById(R.id.button);

                    Gson gson = new Gson();
                    PFWeikeTradeDetailsActivity.Bean bean = mPage.dataArray.get(position);
                    orderItemHolder.name.setText(bean.weike.title);
                    orderItemHolder.num.setText("开课时间: " + PFDateFormat.getMineTime(bean.weike.show_time));
                    orderItemHolder.price.setText("总价: " + bean.total_fee + "元");
                    orderItemHolder.status.setText(PFGoodsOrderStatus.ValueOf(bean.status).toString());
                    // PAID replaces the enum's text with its own label and shows it in red. Every
                    // other status gets the colors saved from the layout.
                    if (PFGoodsOrderStatus.ValueOf(bean.status) == PFGoodsOrderStatus.PAID) {
                        orderItemHolder.status.setText("已付款");
                        orderItemHolder.status.setTextColor(getResources().getColor(R.color.state_red));
                    } else {
                        orderItemHolder.status.setTextColor(orderItemHolder.statusColors);
                    }
                    orderItemHolder.button.setVisibility(View.GONE);

                    InstrumentedDraweeView draweeView = orderItemHolder.photo;
                    // The image is requested square, at the normal photo dimension converted to
                    // pixels. The icon id is turned into an Integer for imageAttachmentUrl.
                    int px = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    String attachmentUrl = PFInterface.imageAttachmentUrl(Integer.valueOf(bean.weike.icon), new PFInterface.Size(px, px));
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(attachmentUrl)).build();
                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                    // setOldController lets Fresco reuse the recycled view's previous controller.
                    // The view's own listener stays attached, so its instrumentation receives the
                    // events of each new request.
                    DraweeController draweeController = builder.setImageRequest(request).setOldController(draweeView.getController()).setControllerListener(draweeView.getListener()).setAutoPlayAnimations(true).build();
                    draweeView.setController(draweeController);
                } else {
                    OrderItemHolder2 orderItemHolder2;
                    if (convertView == null || convertView.getTag() == null) {
                        // Weike rows use the teacher layout. The price goes into the place field
                        // and the status button is always hidden.
                        convertView = mInflater.inflate(R.layout.list_item_concert_order_teacher, null);
                        orderItemHolder2 = new OrderItemHolder2();
                        convertView.setTag(orderItemHolder2);
                    } else {
                        orderItemHolder2 = (OrderItemHolder2) convertView.getTag();
                    }
                    orderItemHolder2.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                    orderItemHolder2.name = (TextView) convertView.findViewById(R.id.name);
                    orderItemHolder2.time = (TextView) convertView.findViewById(R.id.time);
                    orderItemHolder2.place = (TextView) convertView.findViewById(R.id.place);
                    orderItemHolder2.status = (Button) convertView.findViewById(R.id.status);

                    Gson gson = new Gson();
                    PFClassDetailActivity.Bean bean = mPage2.dataArray.get(position);
                    orderItemHolder2.name.setText(bean.title);
                    orderItemHolder2.time.setText("开课时间: " + PFDateFormat.getMineTime(bean.show_time));
                    orderItemHolder2.place.setText(bean.price + "元");

                    orderItemHolder2.status.setVisibility(View.GONE);

                    InstrumentedDraweeView draweeView = orderItemHolder2.photo;
                    int px = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    String attachmentUrl = PFInterface.imageAttachmentUrl(Integer.valueOf(bean.icon), new PFInterface.Size(px, px));
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(attachmentUrl)).build();
                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                    DraweeController draweeController = builder.setImageRequest(request).setOldController(draweeView.getController()).setControllerListener(draweeView.getListener()).setAutoPlayAnimations(true).build();
                    draweeView.setController(draweeController);
                }
                return convertView;
            }
        }

        private boolean isTeacher() {
            boolean isTeacher = apiUrl.equalsIgnoreCase("/course_trade/records?teacherId=");
            return isTeacher;
        }

        /**
         * Holds the views of one trade row. statusColors keeps the layout's default status colors
         * so they can be restored.
         */
        public static class OrderItemHolder {
            public InstrumentedDraweeView photo;
            public TextView name;
            public TextView num;
            public TextView price;
            public TextView status;
            public Button button;
            public ColorStateList statusColors;
        }

        /**
         * Holds the views of one weike row. The status button is found but always hidden.
         */
        public static class OrderItemHolder2 {
            public InstrumentedDraweeView photo;
            public TextView name;
            public TextView time;
            public TextView place;
            public Button status;
        }
    }

    /**
     * Creates each tab's fragment the first time it is asked for and reuses it after that. titles
     * comes from a string-array resource indexed by position, so that array needs at least
     * apis.length entries.
     */
    class GoodsAdapter extends FragmentPagerAdapter {
        String[] titles = getResources().getStringArray(R.array.ordertitle);

        public GoodsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            String api = apis[position];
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
}
