/*
 * Shows a pageable list of recommended topics fetched from the server, first filled from a local
 * cache, and opens a topic's talks when a row is tapped. onCreate reads an optional "attach" query
 * fragment, builds the PFPage and loads cached Beans, then initViews wires the publish-buttons
 * overlay and initEvents attaches the adapter and listeners and schedules an automatic refresh.
 * Pull-down on the frame calls mPage.fresh() and loadContacts, while pull-up on the list calls
 * loadContacts alone. Both reach onRequestSuccess, which replaces or appends to mPage.dataArray on
 * the UI thread and saves the cache. The adapter reads mPage.dataArray directly, so each change to
 * it is followed by notifyDataSetChanged.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFRecordStaveActivity;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFTopicCommendActivity extends BaseActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2, RoboSpiceInterface, PFHeader.PFHeaderListener {


    /**
     * One topic row as parsed by Gson from the response's "topics" array; field names must match
     * the JSON keys, and every value is held as a String.
     */
    class Bean {
        String name;
        String icon;
        String id;
        String description;
        String order_num;
        String user_id;
        String commend;
        String create_time;
        String destroyed;
        String modify_time;
        String talk_num;
    }

    /**
     * Reads mPage.dataArray live on each call; rows are looked up by position in onItemClick
     * rather than through getItem.
     */
    class TopicAdapter extends BaseAdapter {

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
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // A recycled view is reused only when it already carries an ItemHolder tag; otherwise
            // a new row is inflated and tagged.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ItemHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(PFTopicCommendActivity.this).inflate(R.layout.item_topic_item, null);
                holder = new ItemHolder();
                holder.name = (TextView) convertView.findViewById(R.id.topic_name);
                holder.sub_name = (TextView) convertView.findViewById(R.id.topic_sub);
                holder.order_num = (TextView) convertView.findViewById(R.id.order_num);
                holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                convertView.setTag(holder);
            }

            Bean bean = mPage.dataArray.get(position);
            holder.name.setText(bean.name);
            // An empty or null description hides the subtitle instead of leaving a blank line.
            if (!TextUtils.isEmpty(bean.description)) {
                holder.sub_name.setVisibility(View.VISIBLE);
                holder.sub_name.setText(bean.description);
            } else
                holder.sub_name.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(bean.talk_num)) {
                holder.order_num.setVisibility(View.VISIBLE);
                // The count is shown with a suffix, so talk_num "12" displays as "12个话题".
                holder.order_num.setText(bean.talk_num + "个话题");
            } else {
                holder.order_num.setVisibility(View.GONE);
            }
            // icon holds an attachment id, which the Fresco helper loads into the drawee.
            PFFrescoUtils.loadImageIconWithAttachmentId(bean.icon, holder.photo, PFTopicCommendActivity.this);
            return convertView;
        }
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row.
     */
    static class ItemHolder {
        TextView name, sub_name, order_num;
        InstrumentedDraweeView photo;
    }

    private static final String TAG = "PFTopicCommendActivity";

    /**
     * Holds the page counter, page size, time cursor and dataArray; shared by the adapter, the
     * request builder and the response handler.
     */
    private PFPage<Bean> mPage;
    private PullToRefreshListView mListView;
    private TopicAdapter mAdapter;
    private PFHeader mHeaderLayout;
    private PtrFrameLayout ptrFrameLayout;

    /**
     * value is an extra query fragment that loadContacts joins onto the request URL.
     */
    public static Intent createIntent(Context context, String value) {
        Intent intent = new Intent(context, PFTopicCommendActivity.class);
        intent.putExtra("attach", value);
        return intent;
    }

    private String mUrlAttach = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the extra is absent, in which case the URL is sent unchanged.
        mUrlAttach = getIntent().getStringExtra("attach");

        setContentView(R.layout.activity_pftopic_commend);
        mPage = new PFPage<Bean>();
        // Loads the list cached under TAG, the same key saveCache writes, so earlier data can show
        // before the network answers.
        mPage.loadCache(new TypeToken<ArrayList<Bean>>() {
        }.getType(), TAG);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);
        PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);

        // Overlay of publish buttons; tapping the layout itself, outside a button, hides it.
        headerButtonsLayout = (LinearLayout) findViewById(R.id.header_button_layout2);
        headerButtonsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });

        headerButtonsLayout.findViewById(R.id.record_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PFRecordStaveActivity.class);
                startActivity(intent);
                headerButtonsLayout.setVisibility(View.GONE);
            }
        });

        headerButtonsLayout.findViewById(R.id.record_video_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, com.yixia.camera.demo.ui.record.MediaRecorderActivity.class);
                startActivity(intent);
                headerButtonsLayout.setVisibility(View.GONE);
            }
        });

        headerButtonsLayout.findViewById(R.id.talk_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PFTalkPublishActivity.class);
                startActivity(intent);
                headerButtonsLayout.setVisibility(View.GONE);
            }
        });

        headerButtonsLayout.findViewById(R.id.lesson_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-teachers only get a message, and the overlay stays visible.
                if (!AccountInfoManager.sharedManager().isTeacher()) {
                    showLoadingDialog("只有老师才能发布课程");
                } else {
                    Intent intent = new Intent(context, com.jalritec.ychmusic.activity3.lessons.MakeLessonsActivity.class);
                    intent.putExtra("isEdit", false);
                    startActivity(intent);
                    headerButtonsLayout.setVisibility(View.GONE);
                }
            }
        });
        // Kept for showAddLayout, which rearranges its children.
        gridLayout = (GridLayout) headerButtonsLayout.findViewById(R.id.grid_layout);

    }

    @Override
    protected void initEvents() {
        // The title stays empty until a response carries a non-null "title".
        mHeaderLayout.setDefaultTitle("", "");
        mHeaderLayout.setRightButtonSrc(R.drawable.selector_tools_button);

        mAdapter = new TopicAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        mHeaderLayout.setListener(this);

        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull-down is allowed only when the inner list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView.getRefreshableView(), header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mPage.fresh();
                loadContacts();
            }
        });
        // After 300 ms autoRefresh triggers onRefreshBegin, which fetches the first page.
        ptrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrFrameLayout.autoRefresh(true);
            }
        }, 300);
    }


    private void loadContacts() {
        // Requests mPage.page + 1 with the stored time cursor; onRequestSuccess replaces the list
        // while page is 0 and appends otherwise.
        String url = PFInterface.topicCommendUrl(mPage.page + 1, mPage.size, mPage.time);
        if (mUrlAttach != null) {
            // For example, a base URL ending "size=20" and attach "cat=3" give "...size=20&cat=3".
            url = String.format("%s&%s", url, mUrlAttach);
        }
        // The "freshRequestTag" tag is what onRequestSuccess checks before handling the body.
        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(this, url,
                74, "freshRequestTag", 0, this);
        putNetworkTask(instance);
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance instance, final String value, String errorMsg) {
        // The response is parsed and the list data changed inside runOnUiThread, so the adapter
        // only sees updates on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    // optInt returns 0 when the key is missing, so a body without errorCode is
                    // handled as a success.
                    int errorCode = jsonObject.optInt("errorCode");
                    if (errorCode == 0) {
                        if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Gson gson = new Gson();
                            if (!jsonObject.isNull("title"))
                                mHeaderLayout.setDefaultTitle(jsonObject.optString("title"), "");
                            if (!jsonObject.isNull("topics")) {
                                ArrayList<Bean> array = (ArrayList<Bean>) gson.fromJson(jsonObject.optJSONArray("topics").toString(),
                                        new TypeToken<List<Bean>>() {
                                        }.getType());
                                // A pre-cached response fills the list only while it is empty; the
                                // early return also skips the refreshComplete calls at the end of
                                // run().
                                if (instance.isPreCache()) {
                                    if (mPage.isEmpty()) {
                                        mPage.dataArray = array;
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    return;
                                }

                                // Page 0 means a fresh load, so the list is replaced; later pages
                                // are appended.
                                if (mPage.page == 0) {
                                    mPage.dataArray = array;
                                } else {
                                    mPage.dataArray.addAll(array);
                                }

                                // The page advances only when topics arrived, so an empty result
                                // leaves the cursor where it was and the next pull-up asks for the
                                // same page again.
                                if (array.size() > 0) {
                                    mPage.step(jsonObject.optLong("time"));
                                }
                                // The cache is rewritten after every network page, covering all
                                // rows loaded so far.
                                mPage.saveCache(TAG);
                            }
                            // Also runs when "topics" is absent, after a possible title change.
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Both refresh indicators are stopped, including after a non-zero errorCode or a
                // JSONException.
                mListView.onRefreshComplete();
                ptrFrameLayout.refreshComplete();
            }
        });

    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String errorMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failed request leaves the data untouched and only ends the refresh animations.
                ptrFrameLayout.refreshComplete();
                mListView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onLeftClicked() {
        // Reports RESULT_CANCELED to the caller before leaving.
        setResult(Activity.RESULT_CANCELED);
        onBackPressed();
    }

    private LinearLayout headerButtonsLayout;
    private GridLayout gridLayout;

    @Override
    public void onRightClicked() {
        showAddLayout();
    }

    private void showAddLayout() {
        // Each child gets new params with a 20dp margin on every side, which also drops any row or
        // column spec from the layout; the grid is then forced into one row of four and the lesson
        // button's layout is hidden.
        int count = gridLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = gridLayout.getChildAt(i);
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            int edge = (int) getResources().getDimension(R.dimen.dp_20);
            layoutParams.setMargins(edge, edge, edge, edge);
            view.setLayoutParams(layoutParams);
        }
        gridLayout.setColumnCount(4);
        gridLayout.setRowCount(1);
        headerButtonsLayout.findViewById(R.id.lesson_button_layout).setVisibility(View.GONE);
        headerButtonsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is offset by one for the list header
        Intent intent = PFNewTalksActivity.createIntent(this, Integer.valueOf(mPage.dataArray.get(position - 1).id),
                2);
        // Integer.valueOf throws NumberFormatException if the topic id is not numeric.
        startActivity(intent);
    }

    /**
     * Left empty because pull-down refresh is handled by the PtrFrameLayout handler.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Loads the next page without calling fresh(), so the result is appended to the list.
        loadContacts();
    }

}
