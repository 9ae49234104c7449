/*
 * Shows a server-supplied catalogue of app categories, each with its own nested list of apps. A
 * cached copy of the categories is loaded into mPage first. A delayed auto-refresh then starts a
 * RoboSpice GET, and its JSON reply replaces mPage.dataArray, sets the page title and can swap the
 * list's header row for a topic banner. Every adapter reads mPage.dataArray directly. The outer
 * adapter draws one row per category. Each row builds a CoverAdapter that draws that category's
 * apps as wide covers or as icon rows, and opens the app, a download page or a web page on a tap.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.DividerItemDecoration;
import com.jalritec.common.FullyLinearLayoutManager;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.model.CoverTopicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFPackageUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.niceapp.lib.tagview.widget.TagListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

/**
 * Acts as its own header-button listener, network-result callback and advertise-load callback, so
 * every result and click comes back to methods of this activity.
 */
public class PFLexuqinMarketActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        RoboSpiceInterface, PFAdvertiseView.AdvertiseLoadListener {

    private PFHeader mHeaderLayout;
    private AutoLoadMoreRecyclerView mRecyclerView;
    private ListView mListView;
    private AutoSwipeRefreshLayout swipeRefresh;
    /**
     * Outer list adapter, one row per category. Its row data is read from mPage.dataArray, not
     * from what setData received, so both must hold the same list.
     */
    private BaseRecyclerAdapter<CateGoryBean> mDataAdapter;

    /**
     * Shared store of the category list. It is filled from cache in onCreate and replaced
     * wholesale by each successful fresh request, and both adapters index into its dataArray.
     */
    private PFPage<CateGoryBean> mPage;
    /**
     * Shown only when the outer adapter reports zero items after a request finishes or fails.
     */
    private View mEmpty;
    private static final String TAG = "PFLexuqinMarketActivity";

    private PianoRestartReceiver pianoRestartReceiver;

    /**
     * Topic parsed from the last reply that carried one. It stays null until onRequestSuccess sees
     * a "topic" key.
     */
    private CoverTopicBean topicBean;
    /**
     * Non-null once the banner has been built, which keeps freshTopic from building it a second
     * time.
     */
    private View topicLayout;
    /**
     * Being non-null makes every index into dataArray subtract one for the header row. It is never
     * cleared, so the offset also holds after the topic banner replaces it as the adapter header.
     */
    private View lePianoLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pflexuqin_market);
        mPage = new PFPage<>();
        // The cache is loaded before initViews so that rows bound on the first layout pass already
        // have data. The key string must match the one used by saveCache in onRequestSuccess.
        mPage.loadCache(new TypeToken<ArrayList<CateGoryBean>>(){}.getType(), "PFLexuqinMarketActivity");
        initViews();
        initEvents();
        pianoRestartReceiver = new PianoRestartReceiver();
        // Registered here and unregistered in onDestroy. The two must stay paired, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(pianoRestartReceiver, new IntentFilter("NOTIFICATION_PIANO_START"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(pianoRestartReceiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mHeaderLayout=(PFHeader)findViewById(R.id.activity_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("","");
        mListView = (ListView) findViewById(R.id.chatlist_listview);
        mEmpty =  findViewById(R.id.chatlist_emptyview);
        // At this point topicBean is still null, since only a network reply sets it, so the guard
        // in freshTopic skips all its work before mDataAdapter exists.
        freshTopic();
        ListView.LayoutParams dividerLayoutParams = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, ListView.LayoutParams.WRAP_CONTENT));
        lePianoLayout = LayoutInflater.from(this).inflate(R.layout.layout2piano, null);
        lePianoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Inflating with a null parent drops the layout's own root layout_* sizes, so the height
        // is set here by hand. 62 dp becomes 186 px on a 3.0 density screen.
        ListView.LayoutParams lepianoLayoutParams = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 62));
        lePianoLayout.setLayoutParams(lepianoLayoutParams);
        mListView.addHeaderView(lePianoLayout);

        mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        swipeRefresh=(AutoSwipeRefreshLayout)findViewById(R.id.swipRefresh);
        // Anonymous outer adapter. The single divider decoration and the count of nested lists it
        // was added to live on this instance, so they are shared across all bound rows.
        mDataAdapter = new BaseRecyclerAdapter<CateGoryBean>(this, null) {
            RecyclerView.ItemDecoration decor = null;

            // Counts vertical-style binds. Only the first two binds call addItemDecoration, so the
            // third vertical category bound, or any later rebind, gets no new call.
            int divideradded = 0;
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.layout_category_list;
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, int position, CateGoryBean classroom) {

                TextView name = (TextView) holder.findViewById(R.id.cateGoryName);
                RecyclerView recyclerView = (RecyclerView) holder.findViewById(R.id.recyclerView);

                // Adapter positions count the header row. With the header present, position 1 maps
                // to dataArray[0] and position 3 maps to dataArray[2].
                CateGoryBean data = mPage.dataArray.get(position-(lePianoLayout!=null?1:0));
                name.setText(data.getName());

                LinearLayoutManager layout = new FullyLinearLayoutManager(PFLexuqinMarketActivity.this);
                // The style test ignores case, so "LANDSCAPE_COVER" also gives the horizontal
                // cover strip. A null or empty style falls to the vertical branch.
                if(!TextUtils.isEmpty(data.getStyle()) && data.getStyle().equalsIgnoreCase("landscape_cover")) {
                    // 设置横向滚动
                    layout.setOrientation(LinearLayoutManager.HORIZONTAL);

                    // Passes the raw adapter position, not the data index. CoverAdapter applies
                    // the same one-row header offset itself on every lookup.
                    CoverAdapter adapter = new CoverAdapter(position);
                    recyclerView.setAdapter(adapter);
                }
                else {
                    layout.setOrientation(LinearLayoutManager.VERTICAL);
                    // Built lazily on the first vertical row and then reused for every vertical
                    // nested list.
                    if(decor == null) {
                        decor = new DividerItemDecoration(PFLexuqinMarketActivity.this, 1);
                    }
                    CoverAdapter adapter = new CoverAdapter(position);

                    recyclerView.setAdapter(adapter);
                    if(divideradded++<2)
                        recyclerView.addItemDecoration(decor);
                }

                // A fresh FullyLinearLayoutManager is attached on each bind, which also applies
                // the orientation chosen above to recycled rows.
                recyclerView.setLayoutManager(layout);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
            }
        };

        // the piano row is the list's first row until a topic banner takes its place
        mDataAdapter.showHeader(lePianoLayout);
        // Outer list scrolls vertically and is set up through the custom view's chained setters,
        // ending with the adapter.
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setAutoLayoutManager(linearLayoutManager)
                .setAutoHasFixedSize(true)
                .setAutoItemAnimator(new DefaultItemAnimator())
                .setAutoAdapter(mDataAdapter);

        // Pulling down resets mPage with fresh() and only then issues the request. The reply's
        // "freshRequestTag" tag routes it into the parsing branch of onRequestSuccess.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mPage.fresh();
                loadContacts();
            }
        });
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {


            }
        });

    }

    /**
     * Runs at most once with effect per activity instance: only when a topic has arrived and no
     * banner exists yet. Later replies with a new topic update topicBean but not the banner's text
     * or image.
     */
    private void freshTopic() {
        // populate the header
        if(this.topicBean != null && topicLayout== null) {
            mListView.removeHeaderView(lePianoLayout);

            topicLayout = LayoutInflater.from(this).inflate(R.layout.layout2lepiano_topic, null);
            ListView.LayoutParams dividerLayoutParams = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, ListView.LayoutParams.WRAP_CONTENT));
            // The banner replaces the piano row as the recycler header, so the header count stays
            // one and the index offsets used elsewhere still hold. Scrolling to 0 brings it into
            // view.
            mDataAdapter.showHeader(topicLayout);
            mRecyclerView.scrollToPosition(0);

            TextView name = (TextView)topicLayout.findViewById(R.id.text_show);
            TextView sub = (TextView)topicLayout.findViewById(R.id.text_show_sub);
            InstrumentedDraweeView cover = (InstrumentedDraweeView)topicLayout.findViewById(R.id.cover);

            // The cover spans the full display width, and its height keeps a 64:21 ratio. For
            // example, a 1080 px wide display gives 1080 * 21 / 64.0 = 354.375, cast to 354 px.
            cover.getLayoutParams().width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
            cover.getLayoutParams().height = (int)(cover.getLayoutParams().width * 21 / 64.0f);

            name.setText(topicBean.getTitle());
            sub.setText(topicBean.getDetail());
            // The cover is fetched by attachment id, not by a full URL.
            PFFrescoUtils.loadImageBannerWithAttachmentId(topicBean.getCover(), cover, this);

            cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads topicBean at tap time, so it opens the link of the most recently
                    // parsed topic.
                    DefaultRequestHandler.webViewUrlPressed(topicBean.getLink(), PFLexuqinMarketActivity.this);
                }
            });
            mListView.addHeaderView(lePianoLayout);
        }
    }

    private class CateGoryAdapter extends BaseAdapter {

        RecyclerView.ItemDecoration decor = null;

        int divideradded = 0;

        @Override
        public int getCount() {
            return mPage.dataArray!=null?mPage.dataArray.size():0;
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
            CateGoryHolder cateGoryHolder = null;//包含名称TextView和RecyclerView引用
            if(convertView==null || convertView.getTag()==null){//没有可复用的convertView，新建cateGoryHolder
                cateGoryHolder = new CateGoryHolder();
                //View inflate it
                convertView = LayoutInflater.from(PFLexuqinMarketActivity.this)
                        .inflate(R.layout.layout_category_list, null);
                cateGoryHolder.name = (TextView)convertView.findViewById(R.id.cateGoryName);
                cateGoryHolder.recyclerView  = (RecyclerView)convertView.findViewById(R.id.recyclerView);
                convertView.setTag(cateGoryHolder);//调用setTag()将CategoryHolder缓存

            }else{//直接通过convertView的getTag()获取到CategoryHolder就可以
                cateGoryHolder = (CateGoryHolder)convertView.getTag();
            }

            CateGoryBean data = mPage.dataArray.get(i);
            cateGoryHolder.name.setText(data.getName());

            LinearLayoutManager layout = new FullyLinearLayoutManager(PFLexuqinMarketActivity.this);
            if(!TextUtils.isEmpty(data.getStyle()) && data.getStyle().equalsIgnoreCase("landscape_cover")) {
                // 设置横向滚动
                layout.setOrientation(LinearLayoutManager.HORIZONTAL);

                CoverAdapter adapter = new CoverAdapter(i);
                cateGoryHolder.recyclerView.setAdapter(adapter);
            } else {
                layout.setOrientation(LinearLayoutManager.VERTICAL);
                if(decor == null) {
                    decor = new DividerItemDecoration(PFLexuqinMarketActivity.this, 1);
                }
                CoverAdapter adapter = new CoverAdapter(i);

                cateGoryHolder.recyclerView.setAdapter(adapter);
                if(divideradded++<2) {
                    cateGoryHolder.recyclerView.addItemDecoration(decor);
                }
            }

            cateGoryHolder.recyclerView.setLayoutManager(layout);
            cateGoryHolder.recyclerView.setItemAnimator(new DefaultItemAnimator());
            return convertView;
        }
    }

    private static class CateGoryHolder{
        TextView name;
        RecyclerView recyclerView;
    }
    /**
     * Nested adapter for one category's apps. It keeps only the outer row position, not the
     * category, so each call re-reads mPage.dataArray and sees whatever list is there at that
     * moment.
     */
    private class CoverAdapter
            extends RecyclerView.Adapter<AppHolder> {
        private int index = 0;
        /**
         * View-type codes that choose between the cover item layout and the icon-row layout.
         */
        final int TypeDefault = 0;
        final int TypeCover = 1;

        public CoverAdapter(int categoryPosition) {
            index = categoryPosition;
        }

        /**
         * The result depends only on the category's style, so every item in one nested list has
         * the same type. Style "landscape_cover" in any case gives TypeCover, and anything else,
         * including null or empty, gives TypeDefault.
         */
        @Override
        public int getItemViewType(int position) {
            CateGoryBean data = mPage.dataArray.get(index-(lePianoLayout!=null?1:0 ));
            LinearLayoutManager layout = new FullyLinearLayoutManager(PFLexuqinMarketActivity.this);
            if(TextUtils.isEmpty(data.getStyle()) || !data.getStyle().equalsIgnoreCase("landscape_cover"))
                return TypeDefault;

            return TypeCover;
        }

        @Override
        public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            AppHolder viewHolder = null;
            // Cover holders bind only photo and button, and leave name, description and tag null.
            // onBindViewHolder therefore touches those fields only in its TypeDefault branch.
            if(viewType == TypeCover) {
                view = LayoutInflater.from(PFLexuqinMarketActivity.this)
                        .inflate(R.layout.layout_app_item_cover, parent, false);
                viewHolder = new AppHolder(view);
                viewHolder.photo = (InstrumentedDraweeView) view.findViewById(R.id.app_cover);
                viewHolder.button =  (TextView)view.findViewById(R.id.appButton);
            }
            else {
                view = LayoutInflater.from(PFLexuqinMarketActivity.this)
                        .inflate(R.layout.layout_app_item, parent, false);
                viewHolder = new AppHolder(view);
                viewHolder.name = (TextView) view.findViewById(R.id.appName);
                viewHolder.photo = (InstrumentedDraweeView) view.findViewById(R.id.app_icon);
                viewHolder.button = (TextView) view.findViewById(R.id.appButton);
                viewHolder.description = (TextView) view.findViewById(R.id.appDescription);
                viewHolder.tag = (TagListView) view.findViewById(R.id.appTag);
            }


            return viewHolder;
        }

        @Override
        public void onBindViewHolder(AppHolder holder, int position) {
            // Uses the same header offset as the outer adapter. The category's apps list must be
            // non-null here and in getItemCount.
            final AppBean bean = mPage.dataArray.get(index-(lePianoLayout!=null?1:0)).getApps().get(position);
            // A "native" app treats url as a package name. If that package is installed it is
            // opened; otherwise download_url opens in WebViewActivity. Any other type opens url in
            // WebViewActivity. An empty target string makes the tap do nothing, and getType() is
            // dereferenced, so every app needs a type.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(bean.getType().equals("native")){
                        boolean installed =  PFPackageUtils.isPkgInstalled(PFLexuqinMarketActivity.this, bean.getUrl());
                        if(installed) {
                            if(!TextUtils.isEmpty(bean.getUrl())) {
                                PFPackageUtils.openPackage(PFLexuqinMarketActivity.this, bean.getUrl());
                            }
                        }
                        else {
                            if(!TextUtils.isEmpty(bean.getDownload_url())) {
                                startActivity(WebViewActivity.createActivity(PFLexuqinMarketActivity.this,bean.getDownload_url()));
                            }
                        }
                    }else{
                        if(!TextUtils.isEmpty(bean.getUrl())) {
                            startActivity(WebViewActivity.createActivity(PFLexuqinMarketActivity.this, bean.getUrl()));
                        }
                    }
                }
            };
            // Recomputed here rather than read from the holder, and it gives the same answer as
            // the viewType used to create the holder.
            int viewtype = getItemViewType(position);
            if(viewtype == TypeCover) {
                // Passes the photo view's width and height as they are at bind time as the
                // requested image size.
                String url = PFInterface.imageAttachmentUrl(bean.getCover(), new PFInterface.Size(holder.photo.getWidth(), holder.photo.getHeight()));
                ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(url))
                        .build();

                // Passing the old controller lets Fresco reuse it when a recycled holder is
                // rebound, and auto-play starts animated images once loaded.
                DraweeController draweeController =
                        Fresco.newDraweeControllerBuilder()

                                .setImageRequest(imageRequest)
                                .setOldController(holder.photo.getController())
                                .setControllerListener(holder.photo.getListener())
                                .setAutoPlayAnimations(true)
                                .build();



                holder.photo.setController(draweeController);
                // In the cover layout the image itself is the tap target. In the icon layout the
                // button takes the same listener instead.
                holder.photo.setOnClickListener(onClickListener);
            }
            else {
                holder.name.setText(bean.getName());
                String url = PFInterface.imageAttachmentUrl(bean.getIcon(), new PFInterface.Size(holder.photo.getWidth(), holder.photo.getHeight()));
                ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(url))
                        .build();

                DraweeController draweeController =
                        Fresco.newDraweeControllerBuilder()

                                .setImageRequest(imageRequest)
                                .setOldController(holder.photo.getController())
                                .setControllerListener(holder.photo.getListener())
                                .setAutoPlayAnimations(true)
                                .build();

                holder.photo.setController(draweeController);

                if(!TextUtils.isEmpty(bean.getTag())) {
                }

                // An empty description leaves the TextView as it was, including text from an
                // earlier bind of a recycled holder.
                if(!TextUtils.isEmpty(bean.getDescription())) {
                    holder.description.setText(bean.getDescription());
                }
                holder.button.setOnClickListener(onClickListener);
                // Button state follows the same type rule as the click handler. Installed native
                // apps and all web apps get the enter label with the jinru background, and native
                // apps that are not installed get the download label and the plain background.
                if(bean.getType().equals("native")){
                    boolean installed = PFPackageUtils.isPkgInstalled(PFLexuqinMarketActivity.this, bean.getUrl());
                    if(installed) {
                        holder.button.setText("马上进入");
                        holder.button.setBackgroundResource(R.drawable.app_button_jinru_bg);
                    }
                    else {
                        holder.button.setText("立即下载");
                        holder.button.setBackgroundResource(R.drawable.app_button_bg);
                    }
                }else{
                    holder.button.setText("马上进入");
                    holder.button.setBackgroundResource(R.drawable.app_button_jinru_bg);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Item count is the size of this category's apps list, so an empty list draws nothing.
            return mPage.dataArray.get(index-(lePianoLayout!=null?1:0)).getApps().size();
        }

    }

    /**
     * Holder shared by both item layouts. Which fields are set depends on the view type chosen in
     * onCreateViewHolder.
     */
    private static class AppHolder extends RecyclerView.ViewHolder {
        public AppHolder(View itemView) {
            super(itemView);
        }

        InstrumentedDraweeView photo;
        TextView name;
        TextView button;
        TextView description;
        TagListView tag;
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        // The first fetch is delayed by LIST_DELAY_LOAD_TIME and goes through the swipe layout's
        // autoRefresh, not through a direct loadContacts call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.autoRefresh();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);

    }

    /**
     * 获取应用分类列表
     */
    private void loadContacts() {
        // The tag "freshRequestTag" passed here is the string onRequestSuccess compares, ignoring
        // case, before it parses categories, topic and title.
        String getUrl= PFInterface.lxqtUrl("android");
        putNetworkTask(RoboSpiceManager
                .getInstance()
                .startGetRequest(this, getUrl, 74, "freshRequestTag", 0, this));
    }



    @Override
    public void onLeftClicked() {
        // Left header button behaves exactly like the system back key.
        PFLexuqinMarketActivity.this.onBackPressed();
    }

    @Override
    public void onRightClicked() {
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result, String resultMapString) {
        Log.i(TAG, "size = "+resultMapString);
        Log.i(TAG, "size = "+result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            // optInt returns 0 when "errorCode" is absent, so a reply without that key is handled
            // as a success.
            int errorCode = jsonObject.optInt("errorCode");
            if(errorCode == 0) {
                if(request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();

                    // isNull is true both for a missing key and for JSON null, so either case
                    // keeps the current categories.
                    if(!jsonObject.isNull("categories")) {
                        ArrayList<CateGoryBean> array = gson.fromJson(jsonObject.optJSONArray("categories").toString(), new TypeToken<List<CateGoryBean>>(){}.getType());
                        // Replaces the whole list rather than appending to it. An empty JSON array
                        // gives an empty list, so the empty view can appear after the cleanup
                        // below.
                        this.mPage.dataArray = array;
                        mDataAdapter.setData(mPage.dataArray);
                    }

                    if(!jsonObject.isNull("topic")) {
                        topicBean = gson.fromJson(jsonObject.optJSONObject("topic").toString(), CoverTopicBean.class);
                        freshTopic();
                    }

                    // Saved after categories and topic are applied, using the same key loadCache
                    // read in onCreate.
                    mPage.saveCache("PFLexuqinMarketActivity");
                    if(!jsonObject.isNull("title")) {
                        mHeaderLayout.setDefaultTitle(jsonObject.optString("title"), "");
                    }
                    mDataAdapter.notifyDataSetChanged();

                    // A pre-cached result returns here and skips the loaded, refreshing, footer
                    // and empty-view updates below. Error codes, other tags and JSON parse errors
                    // all fall through to that cleanup.
                    if(request.isPreCache())
                        return;


                }
            } else {
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        mRecyclerView.notifyAllLoaded();
        swipeRefresh.setRefreshing(false);
        if(mDataAdapter.isShowFooter()) {
            mDataAdapter.hideFooter();
        }

        // Evaluated after any new data is applied, so it reflects the list the user now sees.
        mEmpty.setVisibility(mDataAdapter.getItemCount()==0?View.VISIBLE:View.GONE);

    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String result) {
        // The rest of the work is posted to the UI thread. The list is left as it was, so cached
        // or earlier results stay visible while the toast reports the failed request.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                swipeRefresh.setRefreshing(false);
                mEmpty.setVisibility(mDataAdapter.getItemCount()==0?View.VISIBLE:View.GONE);
                showCustomToast("网络请求失败，请稍后重试");
            }
        });
    }

    @Override
    public void onAdvertiseLoadSuccess(float w_h) {
        // The width-to-height ratio is not used. The list is only redrawn and relaid out on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDataAdapter.notifyDataSetChanged();
                mListView.requestLayout();
            }
        });
    }

    @Override
    public void onAdvertiseLoadFailed() {

    }

    /**
     * Gson fills these fields by their names from each entry of the "categories" array. The same
     * type is also used with PFPage's cache through the token in onCreate. A style of
     * "landscape_cover" selects the cover layout.
     */
    public static class CateGoryBean {
        private String id;
        private String name;
        private String style;
        private ArrayList<AppBean> apps;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStyle() {
            return style;
        }

        public void setStyle(String style) {
            this.style = style;
        }

        public ArrayList<AppBean> getApps() {
            return apps;
        }

        public void setApps(ArrayList<AppBean> apps) {
            this.apps = apps;
        }
    }
    /**
     * One app entry filled by Gson. For "native" apps, url holds a package name used for the
     * install check and launch, and download_url is the page opened when that package is missing.
     */
    public static class AppBean {
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        private String id;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        private String name;
        private String icon;
        private String cover;
        private String description;
        private String type;

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getCover() {
            return cover;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTag() {
            return "NEW 音乐";
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        private String tag;
        private String url;

        private String download_url;

        public String getDownload_url() {
            return download_url;
        }

        public void setDownload_url(String download_url) {
            this.download_url = download_url;
        }
    }
    /**
     * Inner, non-static receiver registered in onCreate for "NOTIFICATION_PIANO_START". Its
     * Handler is created when the receiver is constructed there, on the activity's thread.
     */
    class PianoRestartReceiver extends BroadcastReceiver {

        Handler handler = new Handler();

        public PianoRestartReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 1000);


        }
    }
}
