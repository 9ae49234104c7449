/*
 * Lists the logged-in user's tasks and lets the user share a link to complete one. loadList
 * requests the task list tagged "freshRequestTag", and onRequestSuccess stores the parsed tasks in
 * taskPage for SettingAdapter. The share button on a row creates PFTaskShare on demand, records
 * the task id and step, and shares through a channel picked by row position. A Weibo reply reaches
 * onNewIntent, which passes it to onResponse; on success that calls doTask with the stored id and
 * step. PFTaskShare's success callback then schedules the same delayed refresh as onResume. mShare
 * is shared state across the click handler, onResponse, onNewIntent and onDestroy.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFShare;
import com.jalritec.util.PFTaskShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFTaskActivity extends BaseActivity implements PFHeader.PFHeaderListener,PullToRefreshBase.OnRefreshListener,RoboSpiceInterface,PFTaskShare.TaskShareListener, IWeiboHandler.Response {

    private static final String TAG = "PFTaskActivity";
    private PFHeader mHeaderLayout;
    private PullToRefreshListView mListView;
    private SettingAdapter mAdapter;
    /**
     * Its dataArray backs SettingAdapter: getCount and getView both read it, and a successful
     * refresh replaces it.
     */
    private PFPage<Task> taskPage;
    private PFPage<Record> recordPage;
    public PropertyReveiver mReveiver;
    /**
     * Created on the first share click and reused afterwards. onResponse and onNewIntent read it,
     * and onDestroy drops it.
     */
    private PFTaskShare mShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pages must exist before initEvents, which attaches the adapter and starts the first
        // load.
        taskPage = new PFPage<Task>();
        recordPage = new PFPage<Record>();
        setContentView(R.layout.activity_personalcenter);
        initViews();
        initEvents();
        mReveiver = new PropertyReveiver();
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(mReveiver,new IntentFilter("NOTIFICATION_PROPERTY_SUC"));
        Intent intent = getIntent();
        // A launch carrying the Weibo SDK request action still sets up the screen, then closes it
        // at once.
        if(intent.getAction() != null && intent.getAction().contains("com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY")) {
            finish();
        }
    }
    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader)findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("去做任务", "");
        mHeaderLayout.setListener(this);

        mListView = (PullToRefreshListView)findViewById(R.id.chatlist_listview);
        mListView.setOnRefreshListener(this);

    }
    @Override
    protected void initEvents() {
        mAdapter = new SettingAdapter();
        mListView.setAdapter(mAdapter);
        loadList();
    }
    @Override
    protected void onResume() {
        super.onResume();
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReveiver);
        mShare = null;
        super.onDestroy();
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        loadList();
    }
    /**
     * The "freshRequestTag" tag is what both callbacks check before touching the list. The
     * constants 68 and 3600 and a null context go to startGetRequest unchanged.
     */
    private void loadList(){
        String url = PFInterface.taskListUrl(AccountInfoManager.sharedManager().loginUserId());
        RoboSpiceInstance firstRequest = RoboSpiceManager.getInstance().startGetRequest(null, url, 68, "freshRequestTag", 3600, PFTaskActivity.this);
        this.putNetworkTask(firstRequest);
    }
    @Override
    public void onRequestSuccess(final RoboSpiceInstance requestInstance, final String result, final String url) {
        // All handling runs on the UI thread because it updates the adapter and the refresh
        // indicator.
        runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "size = " + url);
                Log.i(TAG, "size = " + result);
                try {
                    JSONObject response = new JSONObject(result);
                    int errorId = response.optInt("errorCode");

                    if (errorId == 0) {
                        if (requestInstance.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Gson gson = new Gson();
                            // A missing or null "tasks" keeps the current data, but the adapter is
                            // still notified.
                            if (!response.isNull("tasks")) {
                                ArrayList<Task> retMakefriends = gson.fromJson(response.optJSONArray("tasks").toString(), new TypeToken<List<Task>>() {
                                }.getType());
                                taskPage.dataArray = retMakefriends;
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // onRequestFailed reacts to "freshRequestTag". For this list the
                        // indicator is also stopped by the call at the end of this block.
                        onRequestFailed(requestInstance, url);
                        Log.i(TAG, "errorDetail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached on every path, including JSON parse errors, so the refresh indicator
                // always stops.
                mListView.onRefreshComplete();
            }

        });
    }
    @Override
    public void onRequestFailed(RoboSpiceInstance requestInstance, String url) {
        // Only responses to the list request stop the refresh indicator; other tags are ignored.
        if (requestInstance.getTag().equals("freshRequestTag")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mListView.onRefreshComplete();
                    Log.i(TAG, "errorDetail");
                }
            });
        }
    }
    class PropertyReveiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Gson fills these by JSON field name. id and step must be decimal integer strings, because
     * the share handler parses them with Integer.valueOf.
     */
    class Task {
        String title;
        String coin;
        String user_id;
        String task_step;
        String icon;
        String id;
        String step;
    }
    class Record {

    }
    @Override
    public void OnSeccess() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    @Override
    public void Onfailed() {

    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // errCode 0 reports the task using the id and step stored when sharing began. Any other
        // code goes to the share listener's Onfailed, when one is set.
        switch (baseResp.errCode) {
            case 0:
                mShare.doTask(mShare.getTaskId(),mShare.getTaskStep());
                break;
            default:
                if(mShare.getListener() != null)
                    mShare.getListener().Onfailed();
                break;
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }
    class SettingAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public SettingAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }
        @Override
        public int getCount() {
            // The row count comes straight from the current task page.
            return taskPage.dataArray.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ContactsItemHolder holder = null;
            if (convertView != null) {
                Object tag = convertView.getTag();
                if (tag != null)
                    holder = (ContactsItemHolder) tag;
                else {
                    convertView = mInflater.inflate(R.layout.list_item_task, null);
                    holder = new ContactsItemHolder();
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.price = (Button) convertView.findViewById(R.id.price);
                    holder.coin = (TextView) convertView.findViewById(R.id.about);
                    holder.icon = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                    convertView.setTag(holder);
                }
            } else {
                convertView = mInflater.inflate(R.layout.list_item_task, null);
                holder = new ContactsItemHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.price = (Button) convertView.findViewById(R.id.price);
                holder.coin = (TextView) convertView.findViewById(R.id.about);
                holder.icon = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                convertView.setTag(holder);
            }
            final Task data = taskPage.dataArray.get(position);
            holder.name.setText(data.title);
            // The label wraps the raw coin string from the server between fixed text.
            holder.coin.setText("获得" + data.coin + "约豆");

            // An empty or null task_step means the task is open and gets an enabled share button.
            // Any other value shows a disabled completed label.
            if(TextUtils.isEmpty(data.task_step)) {
                holder.price.setText("分享");
                holder.price.setEnabled(true);
               holder.price.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // checkPhone comes from BaseActivity; when it returns false the share is
                        // abandoned before any state changes.
                        boolean isReg = checkPhone("任务奖励需要您先绑定手机");
                        if(!isReg)
                            return;

                        if(mShare == null){
                           mShare = new PFTaskShare(PFTaskActivity.this);
                           mShare.setListener(PFTaskActivity.this);
                        }
                        PFShare.ShareType type = PFShare.ShareType.Type_Null;
                        // Stored on mShare so onResponse can report this task after the Weibo
                        // reply arrives.
                        mShare.setTaskId(Integer.valueOf(data.id));
                        mShare.setTaskStep(Integer.valueOf(data.step));
                        // the row position selects the share channel
                        switch (position){
                            case 0:
                                type = PFShare.ShareType.Type_WeiBo;
                                break;
                            case 1:
                                type = PFShare.ShareType.Type_WeChat_TIMELINE;
                                break;
                            case 2:
                                type = PFShare.ShareType.TYPE_WeChat_TALK;
                                break;
                            default:
                                break;
                        }
                        mShare.shareLinkUrl(PFInterface.musicAppUrl("1"), type);
                    }
                });
            }else {
                holder.price.setText("已经完成");
                holder.price.setEnabled(false);
            }

            InstrumentedDraweeView draweeView = holder.icon;
            // The image URL asks for a size equal to the view's layout width and height.
            String fullUrl = PFInterface.imageAttachmentUrl(data.icon, new PFInterface.Size(draweeView.getLayoutParams().width, draweeView.getLayoutParams().height));

            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(fullUrl))
                    .build();
            // Passing the old controller lets Fresco reuse it when a recycled row is rebound; the
            // view's own listener stays attached.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(draweeView.getController())
                    .setControllerListener(draweeView.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            draweeView.setController(controller);
            return convertView;
        }
    }

    class ContactsItemHolder {
        TextView name;
        Button price;
        InstrumentedDraweeView icon;
        TextView coin;
    }
    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        if(mShare != null && mShare.weiboApi != null)
        {
            mShare.weiboApi.handleWeiboResponse(intent, this);

        }
    }
}
