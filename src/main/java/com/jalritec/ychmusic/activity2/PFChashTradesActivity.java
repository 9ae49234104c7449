/*
 * Shows the logged-in user's balance statement as a pull-to-refresh list that pages in both
 * directions. Shortly after setup, a delayed setRefreshing call starts the first load. A pull-down
 * calls mPage.fresh() and then requests a teacher summary and a page of cash trades; a pull-up
 * only requests the next page of trades. Responses tagged freshRequestTag are handled on the UI
 * thread in onRequestSuccess, where Gson turns the cashTrades array into Bean rows that either
 * replace or extend mPage.dataArray. HistoryAdapter reads that same mPage.dataArray directly, so
 * every change to the page is followed by notifyDataSetChanged and an update of the empty view.
 */
package com.jalritec.ychmusic.activity2;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own header listener, item click listener, refresh listener and network callback
 * for the cash-trade requests; the summary request uses its own anonymous callback instead.
 */
public class PFChashTradesActivity extends BaseActivity implements AdapterView.OnItemClickListener, PFHeader.PFHeaderListener,
                                                                    PullToRefreshBase.OnRefreshListener2, RoboSpiceInterface {

    private static final String TAG = "PFChashTradesActivity";

    private PFHeader mHeaderLayout;
    private PullToRefreshListView mListView;
    private View mEmpty;

    private HistoryAdapter mAdapter;

    /**
     * Holds the loaded rows plus the paging cursor (page, size, time) sent with each list request;
     * it is shared by the request code and HistoryAdapter.
     */
    private PFPage<Bean> mPage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfchash_trades);

        mPage = new PFPage<>();

        initViews();
        initEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws rows from mPage when the screen comes back; mAdapter is already set because
        // onCreate runs initEvents before this.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("余额账单", "");
        mHeaderLayout.setListener(this);

        mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
        // BOTH enables the pull-down callback (reload from the start) and the pull-up callback
        // (next page).
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        mEmpty = findViewById(R.id.chatlist_emptyview);
    }

    @Override
    protected void initEvents() {

        mAdapter = new HistoryAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);

        // Shows the refresh header after AppConstants.LIST_DELAY_LOAD_TIME instead of loading
        // directly, so the first load goes through onPullDownToRefresh like a manual pull.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    @Override
    public void onPullDownToRefresh(final PullToRefreshBase refreshView) {
        // fresh() runs before loadContacts so that the URL is built from the page state left by
        // fresh(), not from the previous cursor.
        mPage.fresh();
        loadTeahSumary();
        loadContacts();
    }

    @Override
    public void onPullUpToRefresh(final PullToRefreshBase refreshView) {
        // Uses mPage as left by the last accepted batch; if the last batch was empty, step was not
        // called, so the same page number is requested again.
        loadContacts();
    }

    private void loadTeahSumary(){
        String url = PFInterface.teacherSummary(AccountInfoManager.sharedManager().loginUserId());
        // The anonymous callback leaves mPage, the list and the refresh indicator untouched, so
        // the list state depends only on the freshRequestTag request.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74,
                "loadRequestTag", 0, new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance request, String result, String Url) {
                        try {
                            JSONObject json = new JSONObject(result);

                            int errorCode = json.optInt("errorCode");

                            if (0 == errorCode) {
                                json.isNull("teacher");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance request, String Url) {
                    }
                }));
    }

    private void loadContacts() {
        // Requests page mPage.page + 1 with the current page size and time; with page at 0 this
        // asks for page 1. The tag freshRequestTag is what onRequestSuccess checks before touching
        // the list.
        String url = PFInterface.cashTradeUrl(AccountInfoManager.sharedManager().loginUserId(), mPage.page + 1, mPage.size, mPage.time);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74,
                "freshRequestTag", 0, this));
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String result, final String Url) {
        // The body is posted to the UI thread because it changes mPage, the adapter and views,
        // whatever thread the callback arrives on.
        PFChashTradesActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "size = "+Url);
                Log.i(TAG, "size = "+result);
                try {
                    JSONObject json = new JSONObject(result);

                    int errorCode = json.optInt("errorCode");

                    if (0 == errorCode) {
                        if(request.getTag().equalsIgnoreCase("freshRequestTag")){
                            Gson gson = new Gson();
                            // A missing or null cashTrades value leaves mPage.dataArray as it was,
                            // but the adapter is still notified.
                            JSONArray contecsJson = json.isNull("cashTrades") ? null : json.optJSONArray("cashTrades");
                            ArrayList<Bean> contactsList = null;
                            if (contecsJson != null) {
                                String jsonarray = contecsJson.toString();
                                contactsList = gson.fromJson(jsonarray, new TypeToken<List<Bean>>() {}.getType());
                                // A pre-cached result is shown only while nothing is loaded yet,
                                // and it never moves the page cursor.
                                if (request.isPreCache()) {
                                    if (mPage.isEmpty()) {
                                        mPage.dataArray = contactsList;
                                    }
                                } else {
                                    // Page 0 means no batch has been accepted since the cursor was
                                    // reset, so this batch replaces the rows; any other page
                                    // appends to them.
                                    if (mPage.page == 0) {
                                        mPage.dataArray = contactsList;
                                    } else {
                                        mPage.dataArray.addAll(contactsList);
                                    }

                                    // The cursor steps only on a non-empty batch, taking the
                                    // server's time value, so an empty page does not advance
                                    // paging.
                                    if( contactsList.size() > 0 ){
                                        mPage.step(json.optLong("time"));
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

                // A pre-cached result leaves the pull indicator running; only a network result
                // completes it.
                if (!request.isPreCache()) {
                    mListView.onRefreshComplete();
                }

                // The empty view is recomputed after every response, including error codes and
                // JSON parse failures.
                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance request, String url) {
        PFChashTradesActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failure always completes the refresh, so the pull indicator does not stay
                // open.
                mListView.onRefreshComplete();
                Log.i(TAG, "errorDetail");

                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                }
                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    /**
     * Binds rows from mPage.dataArray by position. getItem and getItemId return fixed values, so
     * callers must read rows from mPage rather than through the adapter.
     */
    class HistoryAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public HistoryAdapter() {
            mInflater = LayoutInflater.from(PFChashTradesActivity.this.getApplicationContext());
        }

        @Override
        public int getCount() {
            // The count comes straight from mPage.dataArray, so when onRequestSuccess replaces
            // that list, the change shows on the next notifyDataSetChanged.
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
        public View getView(int i, View convertview, ViewGroup viewGroup) {
            Bean cbean = mPage.dataArray.get(i);
            SettingItemHolder viewHolder = null;
            // Reuses a recycled row only when it carries its holder tag; otherwise it inflates
            // list_item_trade and caches the row's TextViews in a new holder.
            if (convertview != null && convertview.getTag() != null) {
                viewHolder = (SettingItemHolder) convertview.getTag();
            } else {
                convertview = mInflater.inflate(R.layout.list_item_trade, null);
                viewHolder = new SettingItemHolder();
                convertview.setTag(viewHolder);

                viewHolder.title = (TextView) convertview.findViewById(R.id.title);
                viewHolder.time = (TextView) convertview.findViewById(R.id.apply_time);
                viewHolder.content = (TextView) convertview.findViewById(R.id.content);
                viewHolder.tips = (TextView) convertview.findViewById(R.id.tips);
                viewHolder.nickname = (TextView) convertview.findViewById(R.id.nickname);

            }

            viewHolder.title.setText(cbean.title);

        // 获取文本
            String price = PFNumberFormat.getMoney(Double.valueOf(cbean.rmb));
            viewHolder.content.setText(price);
            viewHolder.content.getPaint().setFakeBoldText(true);

            // The colour is chosen from the raw string's leading minus rather than the parsed
            // value: "-12.5" is drawn in black_deep, "12.5" in the price colour.
            if( cbean.rmb.startsWith("-") ) {
                viewHolder.content.setTextColor(getResources().getColor(R.color.black_deep));
            } else {
                viewHolder.content.setTextColor(getResources().getColor(R.color.price));
            }

            viewHolder.tips.setText(cbean.create_time);

        // 获取文本
            if(!TextUtils.isEmpty( cbean.detail )) {
                viewHolder.nickname.setText( cbean.detail );
            } else {
                viewHolder.nickname.setText("");
            }

            return convertview;
        }


        /**
         * Keeps the first 6 and last 2 characters with *** between them: "1234567890" gives len 2,
         * head "123456" and tail from index 8, "90", so the result is "123456***90". Strings of 8
         * or fewer characters are returned whole, and null or empty input gives "".
         */
        public String getHideAccount(String numberStr){
            String retStr = "";
            if( TextUtils.isEmpty(numberStr ))return retStr;
        //初始位数
            int startLen = 6;
            int endLen = 2;
            int len = numberStr.length() - startLen - endLen;
            if( len <= 0 ) {
                retStr = numberStr;
            } else {
                String visableS = numberStr.substring(0, startLen);
                String faceNumber = "***";
                String n = numberStr.substring(startLen + len, numberStr.length());
                retStr = String.format("%s%s%s", visableS, faceNumber, n);
            }

            return retStr;
        }

        /**
         * Returns the input unchanged, except that null becomes an empty string.
         */
        public String getCompleteAccount(String numberStr){
            String retStr = "";
            if( TextUtils.isEmpty(numberStr ))return retStr;
            retStr = numberStr;
            return retStr;
        }
    }

    /**
     * Cached TextViews of one list_item_trade row, kept in the row's tag so a reused row skips
     * findViewById.
     */
    class SettingItemHolder {
        TextView title;
        TextView time;
        TextView tips;
        TextView content;
        TextView nickname;
    }

    /**
     * Filled by Gson from each cashTrades element, so the field names must match the JSON keys,
     * for example create_time.
     */
    static class Bean {
        String id;
        String user_id;
        String title;
        String detail;
        String rmb;
        String create_time;
    }
}
