/*
 * Shows a paged list of classroom posts loaded from the server, with swipe-to-refresh, automatic
 * load-more and an optional topic banner above the list. onCreate asks mPage to load its cache,
 * then builds the views. It then calls initEvents, which starts an automatic refresh after a
 * delay. Each refresh or load-more calls loadClassroomInfo, and the RoboSpice callbacks parse the
 * JSON reply, replace or extend mPage.dataArray and update the adapter. mPage is shared by
 * loading, the response handler and item clicks. Tapping a row opens the detail screen for a
 * result, and an OK result sets this screen's result to OK and reloads the list.
 */
package com.jalritec.ychmusic.activity2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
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
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

public class PFClassroomActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        RoboSpiceInterface, OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String TAG = "PFClassroomActivity";
    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult.
     */
    private static int REQUEST_CLASSROOM = 1;
    private PFHeader mHeaderLayout;
    private PullToRefreshListView mListView;
    /**
     * Holds the paging state (page, size, time cursor) and the loaded rows. Loading, the response
     * handler and item clicks all read it.
     */
    private PFPage<Classroom> mPage;
    private BaseRecyclerAdapter<Classroom> mDataAdapter;

    private AutoLoadMoreRecyclerView mRecyclerView;
    private AutoSwipeRefreshLayout swipeRefresh;
    /**
     * Stays null until the topic header has been inserted into the adapter. onItemClick uses it to
     * decide whether positions are shifted by one.
     */
    private View topicLayout;
    private CoverTopicBean topicBean;


    /**
     * The logged-in user's id, sent as the visitor parameter of every list request.
     */
    private int mVisitor = 0;
    /**
     * Extra query text appended to each request URL. When it is null the URL is used unchanged.
     */
    private String urlAttach = null;

    public static Intent createIntent(Context context, String attach) {
        Intent intent = new Intent(context, PFClassroomActivity.class);
        // Stored under "attach", the same key onCreate reads back into urlAttach.
        intent.putExtra("attach",attach);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom);
        urlAttach = getIntent().getStringExtra("attach");

        mPage = new PFPage<>();
        // The TypeToken keeps the generic element type so the cached list can be rebuilt as
        // Classroom objects. The key matches the one used by saveCache.
        mPage.loadCache(new TypeToken<ArrayList<Classroom>>() {}.getType(), "PFClassroomActivity");

        mVisitor = AccountInfoManager.sharedManager().loginUserId();

        // initViews must run first, because initEvents later calls autoRefresh on swipeRefresh,
        // which initViews creates.
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("", "");
        mHeaderLayout.setListener(this);

        mListView = (PullToRefreshListView) findViewById(R.id.classroom_list);
        // The pull-to-refresh ListView is hidden, and rows are shown by mRecyclerView instead.
        mListView.setVisibility(View.GONE);


        mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        // The adapter starts with no data. onRequestSuccess supplies the rows through setData.
        mDataAdapter = new BaseRecyclerAdapter<Classroom>(this, null) {

            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.layout_classroom_list;
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, int position, Classroom comment) {
                InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.findViewById(R.id.photo);
                EmojiTextView title = (EmojiTextView) holder.findViewById(R.id.title);
                TextView time = (TextView) holder.findViewById(R.id.time);
                ImageView like_icon = (ImageView) holder.findViewById(R.id.like_icon);
                TextView like_num = (TextView) holder.findViewById(R.id.like_num);
                TextView comment_num = (TextView) holder.findViewById(R.id.comment_num);

                // The attachment URL is sized from the photo view's current width and height.
                // Before layout, Android reports both as 0.
                String path = PFInterface.imageAttachmentUrl(comment.cover, new PFInterface.Size(photo.getWidth(), photo.getHeight()));
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(path)).build();
                DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(photo.getController()).setControllerListener(photo.getListener()).setAutoPlayAnimations(true).build();
                photo.setController(controller);
                // Stores the adapter position on the view, keyed by the view's own id.
                photo.setTag(photo.getId(), position);

                title.setText(comment.title);
                time.setText(PFDateFormat.getTime(comment.create_time));
                // Both counts are String fields, so they are displayed as text rather than looked
                // up as resource ids.
                like_num.setText(comment.like_num);
                comment_num.setText(comment.comment_num);
            }
        };
        LinearLayoutManager skLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        //防止调整大小
        mRecyclerView.setAutoLayoutManager(skLayoutManager).setAutoHasFixedSize(true).setAutoItemAnimator(new DefaultItemAnimator()).setAutoAdapter(mDataAdapter);

        mDataAdapter.setOnItemClickListener(this);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // onRequestSuccess replaces the list instead of appending only when mPage.page is
                // 0 after this reset.
                mPage.fresh();//下拉刷新
                loadClassroomInfo();
            }
        });
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The footer is hidden again in every success, JSON-error and failure path.
                mDataAdapter.showFooter();
                mRecyclerView.scrollToPosition(mDataAdapter.getItemCount()-1);
                loadClassroomInfo();
            }
        });
    }

    /**
     * Inserts the banner header only once. Once topicLayout is set, later topic replies update
     * topicBean but do not rebuild or rebind the header.
     */
    private void freshTopic(){
        if(topicBean!=null&&topicLayout==null) {
            topicLayout = LayoutInflater.from(this).inflate(R.layout.layout2lepiano_topic, null);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(PFClassroomActivity.this, AbsListView.LayoutParams.WRAP_CONTENT));
            mDataAdapter.showHeader(topicLayout);
            mRecyclerView.scrollToPosition(0);
            TextView mBigText = (TextView) topicLayout.findViewById(R.id.text_show);
            TextView mSmallText = (TextView) topicLayout.findViewById(R.id.text_show_sub);
            InstrumentedDraweeView topicImage = (InstrumentedDraweeView) topicLayout.findViewById(R.id.cover);
            topicImage.getLayoutParams().width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
            // Keeps a 64:21 aspect ratio, e.g. a 1080 px wide display gives a height of 1080*21/64
            // = 354.375, truncated to 354.
            topicImage.getLayoutParams().height = (int) (topicImage.getLayoutParams().width * 21 / 64f);

            mBigText.setText(topicBean.getTitle());
            mSmallText.setText(topicBean.getDetail());
            PFFrescoUtils.loadImageBannerWithAttachmentId(topicBean.getCover(), topicImage, this);
            topicImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the topic's link through the HTML view request handler.
                    DefaultRequestHandler.webViewUrlPressed(topicBean.getLink(), PFClassroomActivity.this);
                }
            });
        }
    }
    @Override
    protected void initEvents() {
        // The Handler is bound to the main looper here, so autoRefresh runs on the UI thread after
        // AppConstants.LIST_DELAY_LOAD_TIME ms. onActivityResult also calls this to reload.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                swipeRefresh.autoRefresh();
            }

        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    private void loadClassroomInfo(){
        // Always asks for the page after the current one, e.g. mPage.page 0 requests page 1,
        // together with the page size and the time cursor from the last step.
        String url = PFInterface.classroomCommendUrl(mPage.page + 1, mPage.size, mPage.time, mVisitor);
        if (urlAttach!=null){
            // For example, url "…?p=1" with attach "k=v" becomes "…?p=1&k=v".
            url = String.format("%s&%s",url,urlAttach);
        }
        // Passing this as the listener routes the reply to onRequestSuccess or onRequestFailed.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "", 0, this));
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String seq) {
        Log.i(TAG,"msg = "+ msg);
        try {

            JSONObject obj = new JSONObject(msg);
            // optInt returns 0 when errorCode is absent, so a reply without it is treated as
            // success.
            int errorcode = obj.optInt("errorCode");
            if (errorcode == 0) {
                Gson gson = new Gson();

                //有活动标题
                if (!obj.isNull("title")) {
                    mHeaderLayout.setDefaultTitle(obj.getString("title"),"");
                }

                if (!obj.isNull("posts")) {
                    List<Classroom> list = gson.fromJson(obj.optJSONArray("posts").toString(), new TypeToken<List<Classroom>>(){}.getType());
                    // A pre-cached reply only fills an empty list and then returns early. It skips
                    // the paging step, the cache save, the topic, the footer hide and stopping the
                    // refresh spinner.
                    if (request.isPreCache()){
                        if(mPage.isEmpty()) {
                            // Gson builds an ArrayList for a List type, so this cast holds.
                            mPage.dataArray = (ArrayList<Classroom>) list;
                            mDataAdapter.setData(mPage.dataArray);
                            mDataAdapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    if (mPage.page == 0) {
                        mPage.dataArray = (ArrayList<Classroom>) list;
                    } else {
                        mPage.dataArray.addAll(list);
                    }
                    //设置下一页其实位置
                    if (list.size() > 0) {
                        mPage.step(obj.optLong("time"));
                    }

                    // Persists the merged list under the same key loadCache reads at startup.
                    mPage.saveCache("PFClassroomActivity");

                        //有图片置顶
                        if(!obj.isNull("topic")) {
                            // Replaces topicBean on every reply that carries a topic.
                            topicBean = gson.fromJson(obj.optJSONObject("topic").toString(), CoverTopicBean.class);
                            freshTopic();
                        }

                    mDataAdapter.setData(mPage.dataArray);
                    mDataAdapter.notifyDataSetChanged();
                    mRecyclerView.notifyMoreLoaded();
                }else{
                    // A reply with no "posts" tells the recycler view that nothing more can be
                    // loaded.
                    mRecyclerView.notifyAllLoaded();
                }

            }
            // The footer is hidden and the spinner stopped even when errorCode is non-zero.
            if (mDataAdapter.isShowFooter()){
                mDataAdapter.hideFooter();
            }
            swipeRefresh.setRefreshing(false);

        } catch (JSONException e) {
            // Malformed JSON gets the same cleanup as a normal reply, so the footer and spinner do
            // not stay visible.
            e.printStackTrace();
            if (mDataAdapter.isShowFooter()){
                mDataAdapter.hideFooter();
            }
            swipeRefresh.setRefreshing(false);
        }
    }


    @Override
    public void onRequestFailed(RoboSpiceInstance request, String seq) {
        // Also completes the hidden ListView's refresh state before the same footer and spinner
        // cleanup.
        mListView.onRefreshComplete();
        if (mDataAdapter.isShowFooter()){
            mDataAdapter.hideFooter();
        }
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Mirrors the swipe-refresh path: reset paging, then load.
        mPage.fresh();//下拉刷新
        loadClassroomInfo();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Mirrors the load-more path without showing the footer.
        loadClassroomInfo();
    }

    class User {
        public String portrait;
        public String nickname;
        public String gender;
    }
    /**
     * Gson fills these fields by matching names with each entry of the "posts" array. The counts
     * and times arrive as strings.
     */
    class Classroom {
        public String id;
        public String cover;
        public String title;
        public String description;
        public String like_num;
        public String comment_num;
        public User user;
        public String user_id;
        public String create_time;
        public String visitor;
    }

    @Override
    public void onItemClick(View view, int position) {
        Log.i(TAG,"Classroom clicked ->" + position);
        // Adapter positions include the banner once it is shown, e.g. with the banner present,
        // position 3 maps to dataArray index 2.
        int realPosition = position - (topicLayout == null?0:1);
        Classroom comment = mPage.dataArray.get(realPosition);
        startActivityForResult(PFClassroomDetailActivity.createIntent(this, comment.id),REQUEST_CLASSROOM);
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CLASSROOM) {
            // Marks this screen's result as OK for its own caller, then reloads the list through
            // the delayed auto-refresh.
            setResult(Activity.RESULT_OK);
            initEvents();
        }
    }
}
