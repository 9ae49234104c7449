/*
 * Shows newly published music works in a three-column grid, with a recommendation grid as its
 * first, full-width row, and fills both from MusicNewPresenter. onCreate builds the presenter,
 * then initViews and initEvents, and only then starts an automatic refresh. The presenter answers
 * through the IMusicFragment callbacks: freshList, freshCommend, freshFailed and noMore fill the
 * adapters and stop the refresh and load-more indicators. Scrolling to the end shows a footer and
 * asks for the next page, and a completed upload broadcast triggers a refresh. A tap in either
 * grid opens MusicActivity for the chosen work.
 */
package com.jalritec.ychmusic.activity3.music;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.common.PFHeader;
import com.jalritec.common.StaticGridView;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.MusicCommendAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener;
import com.jalritec.ychmusic.presenter.MusicNewPresenter;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

/**
 * 最新作品
 */
public class MusicFragmentActivity extends BaseActivity<MusicNewPresenter> implements
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2, IMusicFragment,
        OnItemClickListener, PFHeader.PFHeaderListener {


    private AutoLoadMoreRecyclerView mRecyclerView;
    private AutoSwipeRefreshLayout swipeRefresh;
    private View mEmpty;
    /**
     * Main grid adapter. Its data list holds only the works, so whenever the header is shown,
     * adapter positions are one ahead of data indices.
     */
    private BaseRecyclerAdapter<MusicBean> mAdapter;

    /**
     * Row placed at adapter position 0 by initEvents. It wraps recommendGrid, which freshCommend
     * fills.
     */
    private View advertiseLayout;
    private StaticGridView recommendGrid;
    private MusicCommendAdapter cAdapter;
    /**
     * Registered at the end of initEvents and unregistered in onDestroy.
     */
    private UploadReciever mReciever;

    private PFHeader mHeaderLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_new);

        // The presenter must exist before initEvents, because the listeners set there call it.
        // autoRefresh comes last, after the refresh listener is in place.
        presenter = new MusicNewPresenter(this);
        initViews();
        initEvents();
        swipeRefresh.autoRefresh();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.publish_work_header);
        mHeaderLayout.setDefaultTitle("最新作品","");
        mHeaderLayout.setListener(this);
        swipeRefresh =  (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        mRecyclerView =  (AutoLoadMoreRecyclerView)findViewById(R.id.rlist);
        mEmpty = findViewById(R.id.chatlist_emptyview);
        // Inflated with no parent, so the view has no layout params of its own. The lines below
        // give it full width and wrap-content height.
        advertiseLayout = LayoutInflater.from(MusicApplication.shareInstance()).inflate(R.layout.layout_recommend, null);
        recommendGrid = (StaticGridView) advertiseLayout.findViewById(R.id.recomment_grid);

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        advertiseLayout.setLayoutParams(params);
    }

    @Override
    protected void initEvents() {
        // Starts with no data; freshList supplies the list later.
        mAdapter = new BaseRecyclerAdapter<MusicBean>(this, null) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.music_grid_item;
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, int position, MusicBean musicBean) {
                ImageView status = (ImageView) holder.findViewById(R.id.status);
                ImageView price = (ImageView) holder.findViewById(R.id.price);
                InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.findViewById(R.id.photo);
                // A video value above 0 picks the video badge; 0 or below picks the audio badge.
                status.setImageResource(musicBean.video > 0 ? R.drawable.icon_shouye_shipin_2 : R.drawable.icon_shouye_yinpin_2);
                // A banner is first requested by attachment id. The branch below then requests
                // either the URL image or the icon image for the same view.
                PFFrescoUtils.loadImageBannerWithAttachmentId(musicBean.img + "", photo, MusicFragmentActivity.this);

                // Target edge in pixels, truncated to int. It feeds the size parameter below.
                int width = (int) MusicFragmentActivity.this.getResources().getDimension(R.dimen.photo_vactor_size_normal);
                if (!TextUtils.isEmpty(musicBean.img_url)) {
                    Uri uri = Uri.parse(musicBean.img_url);
                    // A URL with at most one query parameter and no size gets "size=WxW" appended
                    // after "?" (no query) or "&", with W the dimension in pixels, e.g.
                    // "&size=120x120". The result is written back into
                    // the bean, so a URL that had one parameter gains the size once and keeps it
                    // on later binds.
                    if (uri.getQueryParameterNames().size() <= 1 && !uri.getQueryParameterNames().contains("size")) {
                        musicBean.img_url = musicBean.img_url + (uri.getQuery() == null ? "?" : "&") + String.format("size=%dx%d", width, width);
                    }
                    PFFrescoUtils.loadImageWithUrl(musicBean.img_url, photo);
                } else {
                    PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.img + "", photo, MusicFragmentActivity.this);
                }
                // The price badge shows only for a price above 0, so a price of 0 hides it.
                price.setVisibility(musicBean.price > 0 ? View.VISIBLE : View.GONE);
                ImageView icon = (ImageView) holder.findViewById(R.id.icon_vip);
                EmojiTextView textView = (EmojiTextView) holder.findViewById(R.id.name);
                textView.setText(musicBean.user.nickname);
                // The teacher flag is a string. "1" gives icon_v_2, while an empty value or any
                // other number gives icon_v_1. A non-numeric value makes Integer.valueOf throw.
                if (!TextUtils.isEmpty(musicBean.user.is_teacher) && Integer.valueOf(musicBean.user.is_teacher) == 1) {
                    icon.setImageResource(R.drawable.icon_v_2);
                } else {
                    icon.setImageResource(R.drawable.icon_v_1);
                }
            }
        };
        // The recommendation row becomes adapter position 0 and pushes every work down by one.
        mAdapter.showHeader(advertiseLayout);
        final GridLayoutManager linearLayoutManager = new GridLayoutManager(MusicFragmentActivity.this, 3);

        // The header at position 0 and the footer at the last position each span all 3 columns;
        // every work spans 1. For example, with a header, 6 works and a footer, getItemCount is 8:
        // position 0 spans 3, positions 1–6 fill two rows, and position 7 spans 3.
        linearLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.isShowHeader() && position == 0 ? linearLayoutManager.getSpanCount() : (
                        mAdapter.isShowFooter() && position == mAdapter.getItemCount() - 1 ? linearLayoutManager.getSpanCount() : 1
                );
            }
        });
        mRecyclerView.setAutoLayoutManager(linearLayoutManager)
                .setAutoHasFixedSize(true)
                .setAutoItemAnimator(new DefaultItemAnimator())
                .setAutoAdapter(mAdapter);

        mRecyclerView.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(this)
                        .colorResId(R.color.transparent)
                        .build());

        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                presenter.loadmore();
                mAdapter.showFooter();
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
            }
        });
        mAdapter.setOnItemClickListener(this);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.refresh();
            }
        });
        // The footer is shown first, so getItemCount() - 1 is the footer row when the list scrolls
        // to it. The next page is requested after that.
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                mAdapter.showFooter();
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                presenter.loadmore();
            }
        });

        // Starts empty; freshCommend passes in the recommended works.
        cAdapter = new MusicCommendAdapter(this, null);
        recommendGrid.setAdapter(cAdapter);
        // The recommendation grid uses the AdapterView form of onItemClick. The main grid uses the
        // (View, int) form.
        recommendGrid.setOnItemClickListener(this);

        mReciever = new UploadReciever();
        mReciever.register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in initEvents before the base class tears down the
        // activity.
        mReciever.unregister(this);

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the bean from the recommendation adapter. A video value above 0 passes false as
        // the last argument to createIntent; otherwise it passes true.
        MusicBean bean = (MusicBean) parent.getItemAtPosition(position);
        if (bean.video > 0) {
            startActivity(MusicActivity.createIntent(this, bean.img + "", Integer.valueOf(bean.id), false));
        } else {
            startActivity(MusicActivity.createIntent(this, bean.img + "", Integer.valueOf(bean.id), true));
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Pull-up requests the next page; pull-down does nothing here.
        presenter.loadmore();
    }

    @Override
    public void freshList(List<MusicBean> datas) {
        // Replaces the whole list with the presenter's data rather than appending. It then stops
        // the swipe spinner and resets the recycler's load-more state.
        mAdapter.setData(datas);
        swipeRefresh.setRefreshing(false);
        mRecyclerView.notifyMoreLoaded();
    }

    @Override
    public void freshAds(ArrayList<PFAdvertiseView.Bean> ads, float w_h) {
    }

    @Override
    public void freshCommend(List<MusicBean> commends) {
        cAdapter.notifyDataSetChanged(commends);
        // The adapter receives the list even when it is null or empty. The grid is visible only
        // when the list has at least one work.
        recommendGrid.setVisibility((commends != null && commends.size() > 0) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void freshEmptyCommend(List<MusicBean> commends) {

    }

    @Override
    public void freshAttention() {

    }

    @Override
    public void freshFailed() {
        // A failed load only stops the spinner and leaves the current list on screen.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void noMore() {
        // The footer is hidden only if it is showing. The recycler is then marked as fully loaded.
        if (mAdapter.isShowFooter()) {
            mAdapter.hideFooter();
        }
        mRecyclerView.notifyAllLoaded();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Converts the adapter position to a data index. With the header shown, position 1 maps to
        // index 0.
        MusicBean bean = mAdapter.getData().get(mAdapter.isShowHeader() ? position - 1 : position);
        if (bean.video > 0) {
            startActivity(MusicActivity.createIntent(this, bean.img + "", Integer.valueOf(bean.id), false));
        } else {
            startActivity(MusicActivity.createIntent(this, bean.img + "", Integer.valueOf(bean.id), true));
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }


    class UploadReciever extends UploadServiceBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }

        @Override
        public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
            super.onCompleted(uploadId, serverResponseCode, serverResponseMessage);
            // A finished upload reloads the list from the first page. The other upload callbacks
            // only defer to the base receiver.
            presenter.refresh();
        }

        @Override
        public void onCancelled(String uploadId) {
            super.onCancelled(uploadId);
        }

        @Override
        public void onProgress(String uploadId, int progress) {
            super.onProgress(uploadId, progress);
        }


        @Override
        public void onError(String uploadId, Exception exception) {
            super.onError(uploadId, exception);
        }
    }

    @Override
    public void onLeftClicked() {
        // The header's left button closes the screen.
        finish();
    }

    @Override
    public void onRightClicked() {

    }
}
