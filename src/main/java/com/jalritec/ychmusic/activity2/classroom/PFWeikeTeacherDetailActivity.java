/*
 * Shows one weike course. A list header holds the course image, title, start time and price, and
 * below it a pull-to-refresh list of trades, each one user's sign-up record. The course id comes
 * either inside a parcelled PFClassDetailActivity.Bean or as a bare int. Every refresh calls
 * loadUsers, which sends two requests. The trades page is answered by onRequestSuccess, which
 * merges it into mPage; the course detail is answered by an inline callback that rebuilds the
 * header through refreshConcert. SupportUsersAdapter reads rows straight from mPage.dataArray. A
 * tap opens either the course or the user who signed up.
 */
package com.jalritec.ychmusic.activity2.classroom;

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
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFWeikeTeacherDetailActivity extends BaseActivity
        implements RoboSpiceInterface,
        PFHeader.PFHeaderListener,
        PullToRefreshBase.OnRefreshListener2<ListView>,
        AdapterView.OnItemClickListener {

    /**
     * Serves both as the log tag and as the cache key given to mPage.saveCache.
     */
    private static final String TAG = "PFConcertTeacherDetailActivity";
    /**
     * Course id used in both request URLs. It stays 0 when the intent carries neither extra.
     */
    private int cid = 0;
    private PFHeader mHeaderLayout;
    private PullToRefreshListView mList = null;
    private SupportUsersAdapter mAdapter = null;
    /**
     * Course header, added to the list as a header view; that is why it sits at position 1 in
     * onItemClick.
     */
    private View headerView = null;
    /**
     * A raw PFPage whose dataArray holds Trades objects, which are read back with casts.
     */
    private PFPage mPage = null;
    /**
     * Null until a Bean is passed in or the weike reply is parsed. refreshConcert draws nothing
     * while it is null.
     */
    private PFClassDetailActivity.Bean concertData;

    /**
     * Passing the Bean lets the header draw at once, and onCreate takes the course id from its id
     * string.
     */
    public static Intent createIntent(Context context, PFClassDetailActivity.Bean concertData) {
        Intent intent = new Intent(context, PFWeikeTeacherDetailActivity.class);
        intent.putExtra("data", concertData);
        return intent;
    }

    /**
     * With only an id, the header stays as inflated until the weike detail request answers.
     */
    public static Intent createIntent(Context context, int concertId) {
        Intent intent = new Intent(context, PFWeikeTeacherDetailActivity.class);
        intent.putExtra("cid", concertId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // The Bean extra wins when both extras are present. Its id is a string parsed with
        // Integer.valueOf.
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

        mPage = new PFPage();

        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("订单详情", "");
        mHeaderLayout.setListener(this);

        mList = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
        mList.setOnRefreshListener(this);
        mAdapter = new SupportUsersAdapter();
        mList.setAdapter(mAdapter);
        // BOTH enables pull-up, which calls onPullUpToRefresh to load the next page.
        mList.setMode(PullToRefreshBase.Mode.BOTH);

        headerView = getLayoutInflater().inflate(R.layout.header_concert_teacher_detail, null);
        // Fills the header before it is attached, using the Bean from the intent if there was one.
        refreshConcert();
        mList.getRefreshableView().addHeaderView(headerView);
        mList.setOnItemClickListener(this);
    }

    @Override
    protected void initEvents() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mList.setRefreshing();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    @Override
    public void onLeftClicked() {
        this.finish();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        Log.i(TAG, "msg = " + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            int nErrorCode = jsonObject.optInt("errorCode");
            if (nErrorCode == 0) {

                Gson gson = new Gson();

                if (!jsonObject.isNull("trades")) {

                    ArrayList<Trades> arrayItem = gson.fromJson(jsonObject.optJSONArray("trades").toString(), new TypeToken<List<Trades>>() {
                    }.getType());
                    // A cached reply only fills an empty page. It returns early, skipping
                    // saveCache and onRefreshComplete.
                    if (request.isPreCache()) {//缓存数据不用插入到列表

                        if (mPage.isEmpty()) {
                            mPage.dataArray = arrayItem;
                            mAdapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    // Page 0 replaces the trades; any later page is appended.
                    if (mPage.page == 0) {
                        mPage.dataArray = arrayItem;
                    } else {
                        mPage.dataArray.addAll(arrayItem);
                    }
                    Trades trade = mPage.dataArray.isEmpty() ? null : (Trades) mPage.dataArray.get(0);
                    // Paging advances only on a non-empty reply, so an empty page is requested
                    // again on the next pull-up.
                    if (arrayItem.size() > 0) {
                        mPage.step(jsonObject.optLong("time"));
                    }
                }
                // Also runs when "trades" is null, re-saving the current page data.
                mPage.saveCache(TAG);
                // The adapter reads mPage.dataArray directly, so after the list is replaced or
                // extended, notifying it is enough to redraw the rows.
                mAdapter.notifyDataSetChanged();

            } else {
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mList.onRefreshComplete();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        mList.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        mPage.fresh();
        loadUsers();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadUsers();
    }

    /**
     * Draws the header from concertData. The icon is an attachment id parsed to int and requested
     * as a square image photoW pixels wide, taken from the photo_vactor_size_normal dimension.
     */
    private void refreshConcert() {
        if (concertData != null) {
            InstrumentedDraweeView draweeView = (InstrumentedDraweeView) headerView.findViewById(R.id.photo);
            int photoW = (int) this.getResources().getDimension(R.dimen.photo_vactor_size_normal);
            String imgUrl = PFInterface.imageAttachmentUrl(Integer.valueOf(concertData.icon), new PFInterface.Size(photoW, photoW));
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(imgUrl))
                    .build();
            // Passing the old controller lets Fresco reuse the view's current controller. The
            // view's own listener is kept on it, and animated images play automatically.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(draweeView.getController())
                    .setControllerListener(draweeView.getListener())
                    .setAutoPlayAnimations(true)
                    .build();

            draweeView.setController(controller);
            ((TextView) headerView.findViewById(R.id.name)).setText(concertData.title);
            ((TextView) headerView.findViewById(R.id.time)).setText("开课时间:" + PFDateFormat.getMineTime(concertData.show_time));
            ((TextView) headerView.findViewById(R.id.place)).setText(concertData.price + "元");
            // The status field is hidden in this header.
            headerView.findViewById(R.id.status).setVisibility(View.GONE);
        }
    }

    /**
     * Sends two requests on every refresh: a page of trades handled by this activity's
     * onRequestSuccess, then the course detail handled by the inline callback.
     */
    private void loadUsers() {
        // Requests the page after mPage.page, using the page's size and time values.
        String url = PFInterface.weikeTrades2Url(cid, mPage.page + 1, mPage.size, mPage.time);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74,
                "freshRequestTag", 0, this));
        // The course detail gets its own callback, so its reply never reaches the trades parser in
        // onRequestSuccess.
        url = PFInterface.weiketUrl(cid);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74,
                "freshRequestTag", 0, new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance request, final String msg, final String url) {
                        // The reply is handled on the UI thread because it changes header views.
                        PFWeikeTeacherDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "size = " + url);
                                Log.i(TAG, "size = " + msg);
                                dismissLoadingDialog();
                                try {
                                    JSONObject jsonObject = new JSONObject(msg);
                                    int nErrorCode = jsonObject.optInt("errorCode");
                                    if (nErrorCode == 0) {
                                        // Both requests use the tag "freshRequestTag", so the
                                        // course reply is handled here.
                                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                                            //refresh the course header
                                            Gson gson = new Gson();
                                            if (!jsonObject.isNull("weike")) {
                                                concertData = gson.fromJson(jsonObject.optJSONObject("weike").toString(), PFClassDetailActivity.Bean.class);
                                                refreshConcert();
                                                ((TextView) headerView.findViewById(R.id.support_num)).setText("报名的人(" + concertData.support_num + ")");
                                            }
                                        }
                                    } else {
                                        // This unqualified call resolves to this callback's own
                                        // onRequestFailed, whose body is empty, so the list's
                                        // refresh state is not touched.
                                        onRequestFailed(request, url);
                                        Log.i(TAG, "errorDetail");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance request, String url) {

                    }
                }));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "Item Click " + position);
        // Position 1 is the course header. Trade rows start at 2, so position 2 maps to dataArray
        // element 0.
        if (position == 1) {
            if (concertData != null) {
                startActivity(PFClassDetailActivity.createActivity(this, Integer.valueOf(concertData.id)));
            }
        } else if (position > 1) {
            Trades user = (Trades) mPage.dataArray.get(position - 2);
            // Rows whose trade has no nested user do nothing when tapped.
            if (user.user != null) {
                startActivity(PersonalInfoActivity.createActivity(this, Integer.valueOf(user.user_id), user.user.nickname));
            }
        }
    }

    /**
     * Gson target for one entry of "trades". Field names match the JSON keys, and numbers are kept
     * as strings.
     */
    class Trades {
        public String id;
        public String user_id;
        public String purchase_date;
        public String quantity;
        public String checkin;
        public String quantity_child;
        public User user;

        /**
         * "2" gives true, while "0" or an empty value gives false. Non-numeric text throws
         * NumberFormatException.
         */
        public boolean isChildEnable() {
            return !TextUtils.isEmpty(quantity_child) && Integer.valueOf(quantity_child) > 0;
        }
    }

    /**
     * The nested "user" object of a trade. Its nickname and portrait are shown in the rows.
     */
    class User {
        public String id;
        public String portrait;
        public String gender;
        public String nickname;
        public String is_teacher;
        public String birthday;
    }

    /**
     * Its row count and row data come from mPage.dataArray on every call, so it has no list of its
     * own to keep in step.
     */
    private class SupportUsersAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public SupportUsersAdapter() {
            // Inflates rows with the application context instead of the activity.
            mInflater = LayoutInflater.from(PFWeikeTeacherDetailActivity.this.getApplicationContext());
        }

        @Override
        public int getCount() {
            return mPage.dataArray.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            SupportUserHolder holder;
            // A recycled view without a holder tag is inflated afresh, like a null one.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.layout_support_user_item, null);
                holder = new SupportUserHolder();
                convertView.setTag(holder);
                holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.num = (TextView) convertView.findViewById(R.id.num);
                holder.numChild = (TextView) convertView.findViewById(R.id.num_child);
                // numChild and status are hidden only at inflation. Nothing shows them again, so
                // recycled rows stay hidden too.
                holder.numChild.setVisibility(View.GONE);
                holder.status = (TextView) convertView.findViewById(R.id.checkin);
                holder.status.setVisibility(View.GONE);
            } else {
                holder = (SupportUserHolder) convertView.getTag();
            }
            Trades user = (Trades) mPage.dataArray.get(i);
            // Name and portrait come from the trade's nested user object.
            holder.name.setText(user.user.nickname);
            // The sign-up time shown is the trade's purchase_date, formatted with
            // PFDateFormat.getMineTime.
            holder.num.setText("报名时间:" + PFDateFormat.getMineTime(user.purchase_date));
            InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.photo;
            PFFrescoUtils.loadImageIconWithAttachmentId(user.user.portrait, photo, PFWeikeTeacherDetailActivity.this);
            return convertView;
        }
    }

    /**
     * Row view references, stored in the row's tag so findViewById runs only once per inflated
     * view.
     */
    class SupportUserHolder {
        InstrumentedDraweeView photo;
        TextView name;
        TextView num;
        TextView numChild;
        TextView status;
    }
}
