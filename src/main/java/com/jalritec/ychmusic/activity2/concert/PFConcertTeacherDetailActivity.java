/*
 * Shows one concert's header card and a paged, pull-to-refresh list of its ticket orders, each row
 * with the buyer's name, ticket counts, check-in state and portrait. The concert arrives either as
 * a parcelled bean or as a bare id. onCreate reads it before initViews so that refreshConcert can
 * fill the header at once when a bean is present. Each refresh runs loadUsers, which fires two GET
 * requests: the order page, handled by this activity's onRequestSuccess into the shared mPage, and
 * the concert itself, whose anonymous callback replaces concertData and redraws the header.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DateUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFConcertTeacherDetailActivity extends BaseActivity implements
        RoboSpiceInterface, PFHeader.PFHeaderListener,
        PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
    /**
     * Used both as the log tag and as the cache key passed to mPage.saveCache.
     */
    private static final String TAG = "PFConcertTeacherDetailActivity";

    private PFHeader mHeaderLayout;


    /**
     * Opens the screen with a full concert bean, so the header can be drawn before any request
     * returns; the bean's id also becomes cid.
     */
    public static Intent createIntent(Context context, PFConcertDetailActivity.Bean bean) {
        Intent intent = new Intent(context, PFConcertTeacherDetailActivity.class);
        intent.putExtra("data", bean);
        return intent;
    }

    /**
     * Opens the screen with only the concert id; the header stays blank until the concert request
     * in loadUsers fills concertData.
     */
    public static Intent createIntent(Context context, int cid) {
        Intent intent = new Intent(context, PFConcertTeacherDetailActivity.class);
        intent.putExtra("cid", cid);
        return intent;
    }

    /**
     * Concert id sent with both requests in loadUsers; it stays 0 if the intent carries neither
     * extra.
     */
    private int cid = 0;
    /**
     * Null until set from the intent or from the concert reply; refreshConcert and the header
     * click both check it first.
     */
    private PFConcertDetailActivity.Bean concertData;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The bean is preferred over a bare id; its string id must parse as an integer or
        // Integer.valueOf throws.
        if (intent.hasExtra("data")) {
            concertData = intent.getParcelableExtra("data");
            cid = Integer.valueOf(concertData.id);
        } else if (intent.hasExtra("cid")) {
            cid = intent.getIntExtra("cid", 0);
        }
        setContentView(R.layout.activity_comcert_teacher_detail);

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        // mPage must exist before the adapter is attached, since getCount reads its dataArray.
        mPage = new PFPage<Trades>();

        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        // The right button is hidden, so onRightClicked has nothing to do.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("订单详情", "");
        mHeaderLayout.setListener(this);

        mList = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
        mList.setOnRefreshListener(this);
        mAdapter = new SupportUsersAdapter();
        mList.setAdapter(mAdapter);
        // BOTH enables pull-down, which resets the paging state, and pull-up, which loads the next
        // page.
        mList.setMode(PullToRefreshBase.Mode.BOTH);
        headerView = getLayoutInflater().inflate(R.layout.header_concert_teacher_detail, null);

        // Fills the header only when the intent carried a bean; it must run after headerView is
        // inflated.
        refreshConcert();

        // Adding the concert card as a list header shifts item positions, which onItemClick
        // accounts for.
        mList.getRefreshableView().addHeaderView(headerView);
        mList.setOnItemClickListener(this);
    }

    protected void initEvents() {
        Handler handler = new Handler();
        // Starts the first load after AppConstants.LIST_DELAY_LOAD_TIME by putting the list into
        // its refreshing state, which reaches loadUsers through the refresh listener rather than
        // by a direct call.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mList.setRefreshing();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    /**
     * Paging state and loaded orders, shared by onRequestSuccess, loadUsers, the adapter and
     * onItemClick.
     */
    private PFPage<Trades> mPage = null;

    /**
     * Handles the order-page reply: with errorCode 0 and a non-null trades array, Gson maps each
     * element's JSON keys onto Trades fields by name.
     */
    public void onRequestSuccess(RoboSpiceInstance request, String msg,
                                 String url) {
        Log.i(TAG, "msg = " + msg);
        try {
            JSONObject obj = new JSONObject(msg);
            int errCode = obj.optInt("errorCode");
            if (errCode == 0) {
                Trades trades = null;
                Gson gson = new Gson();
                if (!obj.isNull("trades")) {
                    ArrayList<Trades> arrayList = gson.fromJson(obj.optJSONArray("trades").toString(),
                            new TypeToken<List<Trades>>() {
                            }.getType());
                    // A pre-cached reply only seeds an empty list and returns before paging or
                    // saving, so it never overwrites rows that are already loaded.
                    if (request.isPreCache()) {
                        if (mPage.isEmpty()) {
                            mPage.dataArray = arrayList;
                            mAdapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    // Page 0 replaces the list; any later page is appended. For example, with 10
                    // rows shown and page not 0, a reply of 10 more gives 20 rows.
                    if (mPage.page == 0) {
                        mPage.dataArray = arrayList;
                    } else {
                        mPage.dataArray.addAll(arrayList);
                    }
                    if (mPage.dataArray.size() > 0) {
                        trades = mPage.dataArray.get(0);
                    }
                    // Only a non-empty reply advances mPage with the server's time value, so after
                    // an empty reply the next pull-up asks for the same page again.
                    if (arrayList.size() > 0) {
                        mPage.step(obj.optLong("time"));
                    }
                }
                // This also runs when trades is null, saving whatever the page already holds.
                mPage.saveCache(TAG);
                mAdapter.notifyDataSetChanged();
            } else {
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Stops the spinner alike after success, an error code or unparseable JSON.
        mList.onRefreshComplete();
    }

    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // Only stops the refresh spinner; the list keeps its current rows.
        mList.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Resets mPage before loading, so the request starts from the first page again.
        mPage.fresh();
        loadUsers();

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Leaves mPage as is, so loadUsers asks for the page after the current one.
        loadUsers();

    }

    private PullToRefreshListView mList = null;
    private SupportUsersAdapter mAdapter = null;

    private View headerView = null;

    /**
     * Draws the concert card from concertData: a square image sized from photo_vactor_size_normal,
     * the title, show time, place and the status badge.
     */
    private void refreshConcert() {
        if (concertData == null) {
            return;
        }

        InstrumentedDraweeView mPhoto = (InstrumentedDraweeView) headerView.findViewById(R.id.photo);
        int sidePx = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
        // The icon is an attachment id held as a string, which must parse as an integer here.
        String imageUrl = PFInterface.imageAttachmentUrl(Integer.valueOf(concertData.icon), new PFInterface.Size(sidePx, sidePx));
        ImageRequest giftImageRequest = (ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))).build();
        // Passing the old controller lets Fresco reuse it, and the view's own listener stays
        // attached to the new one.
        DraweeController controller = (Fresco.newDraweeControllerBuilder()).setImageRequest(giftImageRequest).setOldController(mPhoto.getController()).setControllerListener(mPhoto.getListener()).setAutoPlayAnimations(true).build();
        mPhoto.setController(controller);
        ((TextView) (headerView.findViewById(R.id.name))).setText(concertData.title);
        ((TextView) (headerView.findViewById(R.id.time))).setText(concertData.show_time);
        ((TextView) (headerView.findViewById(R.id.place))).setText(concertData.location);
        // The status view is a Button but is handled through its TextView supertype.
        handleStatus(((Button) (headerView.findViewById(R.id.status))), concertData);
    }

    /**
     * Chooses the badge by where the current time falls among the concert's begin, end and show
     * times, each parsed from FORMAT_YMDHMS text.
     */
    private void handleStatus(TextView btnSupport, PFConcertDetailActivity.Bean concert) {
        long begin_time = 0;
        // A time that fails to parse stays 0, so the current time always counts as after it in the
        // comparisons below.
        try {
            begin_time = DateUtils.FORMAT_YMDHMS.parse(concert.begin_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long end_time = 0;
        try {
            end_time = DateUtils.FORMAT_YMDHMS.parse(concert.end_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long show_time = 0;
        try {
            show_time = DateUtils.FORMAT_YMDHMS.parse(concert.show_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long curr_time = System.currentTimeMillis();

        // Example: begin 10:00, end 12:00, show 20:00. At 09:00 the badge is hidden; at 11:00 it
        // shows sign-up or financing; at 15:00 it is hidden again; at 21:00 it shows ended only
        // when status is FINISHED or FAILED, and is hidden otherwise.
        if (curr_time < begin_time) {
            btnSupport.setVisibility(View.GONE);
        } else if (curr_time >= begin_time && curr_time < end_time) {
            btnSupport.setVisibility(View.VISIBLE);
            // Only a financing concert whose status is FINANCING gets the financing label; every
            // other case in this window gets the sign-up label, all on the blue background.
            if ("1".equals(concert.is_financing)) {
                if ("FINANCING".equals(concert.status)) {
                    btnSupport.setText("筹资中");
                    btnSupport.setBackgroundResource(R.drawable.shape_status_blue_bg);
                } else {
                    btnSupport.setText("报名中");
                    btnSupport.setBackgroundResource(R.drawable.shape_status_blue_bg);
                }
            } else {
                btnSupport.setText("报名中");
                btnSupport.setBackgroundResource(R.drawable.shape_status_blue_bg);
            }
        } else if (curr_time >= end_time && curr_time < show_time) {
            btnSupport.setVisibility(View.GONE);
        } else if ("FINISHED".equals(concert.status) || "FAILED".equals(concert.status)) {
            btnSupport.setVisibility(View.VISIBLE);
            btnSupport.setText("已结束");
            btnSupport.setBackgroundResource(R.drawable.shape_status_gray_bg);
        } else {
            btnSupport.setVisibility(View.GONE);
        }
    }

    /**
     * Starts both requests for one refresh and registers each with putNetworkTask; the order
     * request asks for page mPage.page + 1 with mPage.size and mPage.time, so page 0 requests page
     * 1.
     */
    private void loadUsers() {
        String url = PFInterface.concertTrades2Url(cid, mPage.page + 1, mPage.size, mPage.time);
        RoboSpiceInstance requestInstance = RoboSpiceManager.getInstance().startGetRequest(this,
                url, 74, "freshRequestTag", 0, PFConcertTeacherDetailActivity.this);
        putNetworkTask(requestInstance);

        // The concert is reloaded on every refresh, pull-up included, which keeps the header and
        // its sign-up count current.
        url = PFInterface.concertUrl(cid);
        requestInstance = RoboSpiceManager.getInstance().startGetRequest(PFConcertTeacherDetailActivity.this,
                url, 74, "freshRequestTag", 0,
                new RoboSpiceInterface() {

                    @Override
                    public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
                        // Header views are updated on the UI thread, after the loading dialog is
                        // dismissed.
                        PFConcertTeacherDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDialog();
                                try {
                                    JSONObject obj = new JSONObject(msg);
                                    int errCode = obj.optInt("errorCode");
                                    if (errCode == 0) {
                                        // Both requests use freshRequestTag, so this check passes
                                        // for the concert reply.
                                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                                            Gson gson = new Gson();
                                            if (!obj.isNull("concert")) {
                                                concertData = gson.fromJson(obj.optJSONObject("concert").toString(), PFConcertDetailActivity.Bean.class);
                                                // The header is redrawn from the server's bean; the
                                                // sign-up count on the next line is set only here,
                                                // never in refreshConcert.
                                                refreshConcert();
                                                ((TextView) headerView.findViewById(R.id.support_num)).setText("报名的人(" + concertData.support_num + ")");
                                            }
                                        }
                                    } else {
                                        // Inside this anonymous class the call resolves to its own
                                        // empty onRequestFailed rather than the activity's, so the
                                        // list's refresh state is not touched here.
                                        onRequestFailed(request, url);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    // Concert request failures are ignored; the order request's callback is what
                    // ends the refresh.
                    @Override
                    public void onRequestFailed(RoboSpiceInstance request,
                                                String url) {

                    }
                });
        putNetworkTask(requestInstance);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 1 is the concert header; list items start at position 2.
        if (position == 1) {
            // This needs concertData, set either from the intent or from a finished concert
            // request; until then the tap does nothing.
            if (concertData != null)
                startActivity(PFConcertDetailWebActivity.createActivity(this, Integer.valueOf(concertData.id)));
        } else if (position > 1) {
            // Example: position 2 maps to dataArray index 0.
            Trades trades = mPage.dataArray.get(position - 2);
            // Orders without a user, such as gift orders, open nothing.
            if (trades.user != null)
                startActivity(PersonalInfoActivity.createActivity(this, Integer.valueOf(trades.user_id), trades.user.nickname));
        }
    }

    /**
     * One order from the trades array, filled by Gson by field name; numeric values are held as
     * strings.
     */
    class Trades {
        public String id;
        public String user_id;
        public String quantity;
        public String checkin;
        public String quantity_child;
        public User user;
        public PFConcertTradeDetailsActivity.GiftUser giftUser;

        /**
         * True only for a non-empty quantity_child above 0: "2" gives true, while "0" or "" give
         * false. A non-empty value must parse as an integer.
         */
        public boolean isChildEnable() {
            return !TextUtils.isEmpty(quantity_child) && Integer.valueOf(quantity_child) > 0;
        }
    }

    /**
     * Buyer profile nested in an order; its nickname and portrait feed the row, and the profile
     * link uses the nickname.
     */
    class User {
        public String id;
        public String nickname;
        public String portrait;
        public String is_teacher;
        public String gender;
        public String birthday;
    }

    /**
     * Rows index mPage.dataArray directly by position with no header offset, because the ListView
     * accounts for its header views itself.
     */
    private class SupportUsersAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * Holds the holder of the row built most recently; it is overwritten on every getView
         * call.
         */
        private SupportUserHolder holder;

        public SupportUsersAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {

            return mPage.dataArray.size();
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
        public View getView(int position, View contentView, ViewGroup group) {
            // A recycled row is reused only if it carries a holder tag; otherwise a new row is
            // inflated.
            if (null == contentView || null == contentView.getTag()) {
                contentView = mInflater.inflate(R.layout.layout_support_user_item, null);
                holder = new SupportUserHolder();
                contentView.setTag(holder);
            } else {
                holder = (SupportUserHolder) contentView.getTag();
            }

            // Views are looked up again on every call, even when the holder is reused.
            holder.photo = (InstrumentedDraweeView) contentView.findViewById(R.id.photo);
            holder.name = (TextView) contentView.findViewById(R.id.name);
            holder.num = (TextView) contentView.findViewById(R.id.num);
            holder.numChild = (TextView) contentView.findViewById(R.id.num_child);
            holder.status = (TextView) contentView.findViewById(R.id.checkin);

            Trades trades = mPage.dataArray.get(position);
            // Orders with no user fall back to giftUser for both name and portrait, so each order
            // needs one of the two.
            if (trades.user != null) {
                holder.name.setText(trades.user.nickname);
            } else {
                holder.name.setText(trades.giftUser.getName());
            }
            holder.num.setText("门票: " + trades.quantity);

            boolean enableChild = trades.isChildEnable();
            if (enableChild) {
                holder.numChild.setText("儿童票: " + trades.quantity_child);
            } else {
                holder.numChild.setText("");
            }
            // Any checkin value other than "0" counts as checked in and shows on green; "0" shows
            // as not checked in on gray.
            if (trades.checkin.equalsIgnoreCase("0")) {
                holder.status.setText("未签到");
                holder.status.setBackgroundResource(R.drawable.shape_status_gray_bg);
            } else {
                holder.status.setText("已签到");
                holder.status.setBackgroundResource(R.drawable.shape_status_green_bg);
            }

            InstrumentedDraweeView mPhoto = holder.photo;
            int sidePx = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
            String imageUrl;
            if (trades.user != null) {
                // Here the portrait string is passed as is, whereas the concert header parses its
                // icon to an integer first.
                imageUrl = PFInterface.imageAttachmentUrl(trades.user.portrait, new PFInterface.Size(sidePx, sidePx));
            } else {
                imageUrl = PFInterface.imageAttachmentUrl(trades.giftUser.getPortrait(), new PFInterface.Size(sidePx, sidePx));
            }
            ImageRequest giftImageRequest = (ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))).build();
            DraweeController controller = (Fresco.newDraweeControllerBuilder()).setImageRequest(giftImageRequest).setOldController(mPhoto.getController()).setControllerListener(mPhoto.getListener()).setAutoPlayAnimations(true).build();
            mPhoto.setController(controller);

            return contentView;
        }
    }

    /**
     * View references for one order row, stored as that row's tag.
     */
    class SupportUserHolder {
        InstrumentedDraweeView photo;
        TextView name;
        TextView numChild;
        TextView num;
        TextView status;
    }
}
