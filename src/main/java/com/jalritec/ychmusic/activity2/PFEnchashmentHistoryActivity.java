/*
 * Lists the logged-in user's withdrawal applications in pages on a pull-to-refresh list. All list
 * state lives in one PFPage: pulling down calls fresh and then loads, while pulling up loads from
 * the current paging values. onRequestSuccess either replaces the rows (for a cached reply into an
 * empty list, or for page 0) or appends them, and it steps the page only when rows arrived. The
 * first load starts by itself after AppConstants.LIST_DELAY_LOAD_TIME. RecordAdapter reads
 * mPage.dataArray directly, so each change to it is followed by notifyDataSetChanged.
 */
package com.jalritec.ychmusic.activity2;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFEncashStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 提现记录: the user's withdrawal applications (/cash/records), newest first, each with its amount,
 * Alipay account and state (PFEncashStatus; a rejected one shows the reason). Opened once an
 * application is made (PFEnchashmentActivity). Pulling down reloads, pulling up loads the next page.
 */
public class PFEnchashmentHistoryActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        PullToRefreshBase.OnRefreshListener2, RoboSpiceInterface {

    private PFHeader mHeaderLayout;
    private PullToRefreshListView mListView;
    private View mEmpty;
    private RecordAdapter mAdapter;
    /**
     * Paging state and the rows the adapter reads. It is created in onCreate before the adapter
     * exists, so the adapter can read it.
     */
    private PFPage<Bean> mPage;

    /** One application, as Gson fills it from "cashRecords". */
    static class Bean {
        String id;
        String alipay_name;
        String alipay_account;
        String rmb;
        String status;
        String remark;
        String create_time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfchash_trades);
        mPage = new PFPage<Bean>();
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("提现记录", "");
        mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
        // BOTH enables pull-down for a reload and pull-up for the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mEmpty = findViewById(R.id.chatlist_emptyview);
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mAdapter = new RecordAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnRefreshListener(this);
        // After the delay, setRefreshing puts the list into its refreshing state, which calls
        // onPullDownToRefresh for the first load.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // fresh runs before loadRecords so the request is built from the reset paging values.
        mPage.fresh();
        loadRecords();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // No reset here: the request uses the page and time left by the last step.
        loadRecords();
    }

    private void loadRecords() {
        // The page sent is one past mPage.page. For example, with mPage.page at 0 this asks for
        // page 1 with mPage.size rows, and the reply replaces the list.
        String url = PFInterface.cashRecordsUrl(AccountInfoManager.sharedManager().loginUserId(),
                mPage.page + 1, mPage.size, mPage.time);
        // Only one kind of request exists on this screen, so replies are not checked by tag.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74,
                "freshRequestTag", 0, this));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        try {
            JSONObject json = new JSONObject(msg);
            // A non-zero errorCode or a missing "cashRecords" leaves the rows as they were, but
            // the refresh still ends below.
            if (json.optInt("errorCode") == 0 && !json.isNull("cashRecords")) {
                List<Bean> list = new Gson().fromJson(json.optJSONArray("cashRecords").toString(),
                        new TypeToken<List<Bean>>() {
                        }.getType());
                // A cached reply only fills an empty list and never moves the paging state.
                if (request.isPreCache()) {
                    if (mPage.isEmpty()) {
                        mPage.dataArray = new ArrayList<Bean>(list);
                    }
                } else {
                    // Page 0 means a fresh load, so the rows are replaced rather than appended.
                    if (mPage.page == 0) {
                        mPage.dataArray = new ArrayList<Bean>(list);
                    } else {
                        mPage.dataArray.addAll(list);
                    }
                    // An empty page leaves page and time unchanged, so the next pull-up asks for
                    // the same page again.
                    if (list.size() > 0) {
                        // The reply's "time" goes to step along with the new page; a missing value
                        // reads as 0.
                        mPage.step(json.optLong("time"));
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only a non-cached reply ends the refreshing state.
        if (!request.isPreCache()) {
            mListView.onRefreshComplete();
        }
        // The empty view follows the adapter count after every reply, including one whose JSON
        // failed to parse.
        mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // A failure ends refreshing and keeps the rows already shown.
        mListView.onRefreshComplete();
        mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPage.dataArray.size();
        }

        @Override
        public Object getItem(int position) {
            return mPage.dataArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, because rows have no stable id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecordHolder holder;
            // A recycled row without a holder tag is inflated again instead of being cast.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(PFEnchashmentHistoryActivity.this).inflate(R.layout.list_item_trade, parent, false);
                holder = new RecordHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.time = (TextView) convertView.findViewById(R.id.apply_time);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.tips = (TextView) convertView.findViewById(R.id.tips);
                holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                convertView.setTag(holder);
            } else {
                holder = (RecordHolder) convertView.getTag();
            }
            Bean bean = mPage.dataArray.get(position);
            // A null status is looked up as the empty string.
            PFEncashStatus status = PFEncashStatus.ValueOf(bean.status == null ? "" : bean.status);
            holder.title.setText("提现到支付宝");
            holder.nickname.setText(String.format("%s %s", bean.alipay_name, bean.alipay_account));
            // The amount is formatted by PFNumberFormat.getMoney. A null rmb throws
            // NullPointerException here, and a non-numeric one throws NumberFormatException.
            holder.content.setText(PFNumberFormat.getMoney(Double.valueOf(bean.rmb)));
            holder.time.setText(bean.create_time);
            // a rejected application shows the reason it was given
            holder.tips.setText(status.isRemarkable() && !TextUtils.isEmpty(bean.remark) ? bean.remark : status.toString());
            return convertView;
        }
    }

    /**
     * Holds the views of one row, cached in the row's tag so getView can reuse them without
     * calling findViewById again.
     */
    class RecordHolder {
        TextView title;
        TextView time;
        TextView content;
        TextView tips;
        TextView nickname;
    }
}
