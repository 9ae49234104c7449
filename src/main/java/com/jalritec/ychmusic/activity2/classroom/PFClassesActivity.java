/*
 * Shows a paged list of classes fetched from a server endpoint in a RecyclerView that supports
 * swipe-to-refresh and load-more. After the views are built, a delayed automatic refresh starts
 * the first load, and each refresh or load-more goes through loadContacts, which builds the
 * request URL from the paging cursor in mPage. Responses with the "freshRequestTag" tag are
 * handled in onRequestSuccess. There Gson parses the items into mPage, the adapter is fed, and an
 * optional topic banner and screen title are applied. Item clicks open a detail screen, shifting
 * the position by one while the topic banner sits above the list.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.PFPage;
import com.jalritec.model.CoverTopicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

/**
 * Acts as the listener for the header buttons, adapter item clicks, pull-to-refresh callbacks and
 * network results, so every event routes back into this one activity and its shared mPage state.
 */
public class PFClassesActivity extends BaseActivity implements OnItemClickListener, PFHeader.PFHeaderListener, PullToRefreshBase.OnRefreshListener2, RoboSpiceInterface {
    private static final String TAG = "PFClassesActivity";
    /**
     * Holds the accumulated item list together with the paging cursor (page, size, time) that
     * loadContacts sends and onRequestSuccess advances.
     */
    private PFPage<PFClassDetailActivity.Bean> mPage;
    private PFHeader mHeaderLayout;
    private PullToRefreshListView mListView;
    private PtrFrameLayout ptrFrameLayout;
    private View mEmpty;// empty view

    private AutoLoadMoreRecyclerView mRecyclerView;
    private BaseRecyclerAdapter<PFClassDetailActivity.Bean> mDataAdapter;
    private AutoSwipeRefreshLayout swipeRefresh;
    private CoverTopicBean topicBean;
    private View topicLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfclasses);
        mPage = new PFPage<>();
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
        // The old pull-to-refresh list stays hidden; items are shown by mRecyclerView inside
        // swipeRefresh instead.
        mListView.setVisibility(View.GONE);
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);
        PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        mEmpty = findViewById(R.id.chatlist_emptyview);

        mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        // Created with null data; rows appear only after onRequestSuccess passes mPage.dataArray
        // through setData.
        mDataAdapter = new BaseRecyclerAdapter<PFClassDetailActivity.Bean>(this, null) {
            public int getItemLayoutId(int viewType) {
                return R.layout.class_list;
            }

            @Override
            public void bindData(final BaseRecyclerViewHolder holder, int position, PFClassDetailActivity.Bean bean) {
                TextView status = holder.getTextView(R.id.status);
                TextView name_text = holder.getTextView(R.id.title);
                TextView price_text = holder.getTextView(R.id.price);
                TextView time_text = holder.getTextView(R.id.time);
                InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.findViewById(R.id.photo);
                PFFrescoUtils.loadImageBannerWithAttachmentId(bean.icon, photo, PFClassesActivity.this);
                name_text.setText(bean.title);
                time_text.setText("开课时间:" + PFDateFormat.getMineTime(bean.show_time));
                status.setVisibility(View.GONE);
                // split the formatted price into integer and fractional parts
                String[] prices = PFNumberFormat.getPrice(Double.valueOf(bean.price)).split("\\.");
                // split yields an empty array only when the formatted text is made up entirely of
                // dots; in that case the raw bean.price string is shown instead.
                String price = prices.length > 0 ? prices[0] : bean.price;
                price_text.setText(Html.fromHtml("<big><font color='" + getResources().getColor(R.color.price) + "'>" + String.format("%s", price) + "</font></big>元"));
                // With a fractional part, the text is rebuilt so only the integer part is
                // enlarged. For example, a formatted "128.50" gives ["128","50"] and renders a big
                // 128, then a normal-size .50, then 元, both parts in the price colour.
                if (prices.length > 1) {
                    price_text.setText(Html.fromHtml("<big><font color='" + getResources().getColor(R.color.price) + "'>" + prices[0] + "</font></big><font color='" + getResources().getColor(R.color.price) + "'>." + prices[1] + "</font>元"));
                }
            }

        };
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setAutoLayoutManager(linearLayoutManager).setAutoHasFixedSize(true).setAutoItemAnimator(new DefaultItemAnimator()).setAutoAdapter(mDataAdapter);
        mDataAdapter.setOnItemClickListener(this);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Calls the page's fresh step before loading so the request that follows is built
                // from its state.
                mPage.fresh();
                loadContacts();
            }
        });
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // Shows the footer and scrolls to the new last position so the footer is visible
                // while the next page loads.
                mDataAdapter.showFooter();
                mRecyclerView.scrollToPosition(mDataAdapter.getItemCount() - 1);
                loadContacts();
            }
        });
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setDefaultTitle("", "");
        mHeaderLayout.setListener(this);
        // Posted with a 300 ms delay, so the automatic refresh runs after onCreate has returned
        // rather than during setup.
        ptrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.autoRefresh();
            }
        }, 300);
    }

    /**
     * Builds the topic banner header only once; the topicLayout null check means a later topic
     * response replaces topicBean but does not rebuild or re-fill the header.
     */
    private void freshTopic() {
        if (topicBean != null && topicLayout == null) {
            topicLayout = LayoutInflater.from(this).inflate(R.layout.layout2lepiano_topic, null);
            final AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, AbsListView.LayoutParams.WRAP_CONTENT));
            topicLayout.setLayoutParams(params);
            mDataAdapter.showHeader(topicLayout);
            // Scrolls to the top so the newly inserted header is in view.
            mRecyclerView.scrollToPosition(0);
            topicLayout.setVisibility(View.VISIBLE);
            TextView name = (TextView) topicLayout.findViewById(R.id.text_show);

            TextView sub = (TextView) topicLayout.findViewById(R.id.text_show_sub);
            InstrumentedDraweeView cover = (InstrumentedDraweeView) topicLayout.findViewById(R.id.cover);
            cover.getLayoutParams().width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
            // Keeps the cover at a 64:21 width-to-height ratio; for a 1080 px wide display the
            // height is 1080 * 21 / 64 = 354.375, truncated to 354.
            cover.getLayoutParams().height = (int) (cover.getLayoutParams().width * 21 / 64f);
            name.setText(topicBean.getTitle());
            sub.setText(topicBean.getDetail());
            PFFrescoUtils.loadImageBannerWithAttachmentId(topicBean.getCover(), cover, this);
            cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the topicBean field at click time, so the link comes from the most
                    // recently parsed topic.
                    DefaultRequestHandler.webViewUrlPressed(topicBean.getLink(), PFClassesActivity.this);
                }
            });
        }
    }

    private void loadContacts() {
        // Asks for the page after the current one, together with the page size and the time cursor
        // from the last non-empty response.
        String url = PFInterface.exploreWeikesUrl(mPage.page + 1, mPage.size, mPage.time);
        // The "freshRequestTag" tag must match the check in onRequestSuccess, or the response is
        // ignored apart from the refresh-state cleanup.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        loadContacts();
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        try {
            JSONObject object = new JSONObject(msg);
            int errorCode = object.optInt("errorCode");
            if (errorCode == 0) {
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    if (!object.isNull("weikes")) {
                        List<PFClassDetailActivity.Bean> weekyList = gson.fromJson(object.optJSONArray("weikes").toString(), new TypeToken<List<PFClassDetailActivity.Bean>>() {
                        }.getType());
                        if (request.isPreCache()) {
                            // An empty then-branch keeps any data already loaded, so cached data
                            // never overwrites it.
                            if (!mPage.isEmpty())
                                ;
                            else
                                mPage.dataArray = (ArrayList) weekyList;
                        } else {
                            // Page 0 replaces the list. For example, a first response with 20
                            // items sets dataArray to those 20, and the next page's items are
                            // appended to them.
                            if (mPage.page == 0)
                                mPage.dataArray = (ArrayList) weekyList;
                            else
                                mPage.dataArray.addAll(weekyList);
                            // The cursor advances, using the response's "time" value, only when
                            // the batch is non-empty, so an empty page leaves the next request
                            // unchanged.
                            if (weekyList.size() > 0)
                                mPage.step(object.optLong("time"));
                        }
                        mDataAdapter.setData(mPage.dataArray);
                        mRecyclerView.notifyMoreLoaded();
                    } else {
                        // With no "weikes" key, the list is told that no further pages exist.
                        mRecyclerView.notifyAllLoaded();
                    }
                    if (!object.isNull("topic")) {
                        topicBean = gson.fromJson(object.optJSONObject("topic").toString(), CoverTopicBean.class);
                        freshTopic();
                    }
                    if (!object.isNull("title")) {
                        // getString throws JSONException when "title" is not a string; the catch
                        // below handles it, and the UI cleanup still runs.
                        mHeaderLayout.setDefaultTitle(object.getString("title"), "");
                    }
                    mDataAdapter.notifyDataSetChanged();
                }
            } else {
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        // Only live responses end the pull-to-refresh header; the swipe spinner and footer are
        // cleared in both cases.
        if (!request.isPreCache())
            ptrFrameLayout.refreshComplete();
        swipeRefresh.setRefreshing(false);
        if (mDataAdapter.isShowFooter())
            mDataAdapter.hideFooter();
        // The empty view appears only when the adapter has no items at all, header and footer
        // included.
        mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // Posted to the UI thread because each step below changes views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ptrFrameLayout.refreshComplete();
                swipeRefresh.setRefreshing(false);
                if (mDataAdapter.isShowFooter())
                    mDataAdapter.hideFooter();
                Log.i(TAG, "errorDetail");
                mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // The adapter position counts the topic header when it exists; with the banner shown,
        // tapping position 1 opens dataArray index 0.
        startActivity(PFClassDetailActivity.createActivity(this, mPage.dataArray.get(position - (topicLayout == null ? 0 : 1))));
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }
}
