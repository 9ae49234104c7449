/*
 * Shows a list of recommended albums below a header that holds an ad banner, a "continue learning"
 * line and a grid of recommended content, with pull-to-refresh and load-more paging. initViews
 * builds the views, both adapters and three broadcast receivers. It must run before initEvents,
 * because the listeners set there use the mAdapter it creates. init then creates the
 * AlbumCommendPresenter, which loads pages and calls back freshAds, freshProgress,
 * freshRecommendContent, freshAlbumList, noMore or freshFailed to update the views. instrumentId
 * is shared by the receivers, refresh and load-more: -1 means unfiltered loading, and once an
 * ALBUM_SELECTED broadcast stores an id, every later request is filtered by it.
 */
package com.jalritec.ychmusic.activity3.album;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.MusicBean;
import com.jalritec.model.ProgressBean;
import com.jalritec.model.SectionBean;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.RecommendContentUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.music.MusicActivity;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class AlbumCommendFragment extends BaseFragment<AlbumCommendPresenter> implements IAlbumCommendFragment, PFAdvertiseView.AdvertiseLoadListener {
    private AutoSwipeRefreshLayout swipeRefresh;

    private AutoLoadMoreRecyclerView mRecyclerView;
    private BaseRecyclerAdapter<AlbumBean> mAdapter;
    private BaseRecyclerAdapter<SectionBean.NearbyBean> recommendContentAdapter;

    private View headerAlbumCommend;
    private PFAdvertiseView avBanner;
    private TextView tvContinue;
    private LinearLayout llRecommendContent;
    private RecyclerView rvRecommendContent;

    private LoginReceiver mLoginReveiver;
    private LogoutReceiver mLogoutReveiver;
    private AlbumReceiver mAlbumReceiver;

    /**
     * Filter id passed to presenter.refresh and presenter.loadmore, which use the filtered URL for
     * any value above -1. It stays unfiltered until AlbumReceiver stores an id, which is 0 when
     * the broadcast carries no "id" extra.
     */
    private int instrumentId = -1;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album_commend, container, false);
    }

    @Override
    protected void initViews() {
        mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);

        // Inflated with a null parent because it is not placed in a layout here;
        // mAdapter.showHeader later hosts it as the list's first row, so it scrolls with the
        // albums.
        headerAlbumCommend = LayoutInflater.from(mContext).inflate(R.layout.header_album_commend, null);
        avBanner = (PFAdvertiseView) headerAlbumCommend.findViewById(R.id.av_banner);
        tvContinue = (TextView) headerAlbumCommend.findViewById(R.id.tv_continue);
        llRecommendContent = (LinearLayout) headerAlbumCommend.findViewById(R.id.ll_recommend_content);
        rvRecommendContent = (RecyclerView) headerAlbumCommend.findViewById(R.id.rv_recommend_content);

        // The banner reports its results back through onAdvertiseLoadSuccess and
        // onAdvertiseLoadFailed on this fragment.
        avBanner.setListener(this);
        avBanner.loadExploreCache();

        // The receivers are kept in fields so that onDestroy can unregister the same instances.
        // Login and logout only trigger a refresh; ALBUM_SELECTED switches the album filter.
        mLoginReveiver = new LoginReceiver();
        getActivity().registerReceiver(mLoginReveiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));

        mLogoutReveiver = new LogoutReceiver();
        getActivity().registerReceiver(mLogoutReveiver, new IntentFilter("NOTIFICATION_USER_LOG_OUT"));

        mAlbumReceiver = new AlbumReceiver();
        getActivity().registerReceiver(mAlbumReceiver, new IntentFilter("ALBUM_SELECTED"));

        // Must follow the header inflation above, because the list adapter installs
        // headerAlbumCommend as its header.
        initAlbumCommendList();

        initRecommendContent();
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this relies on initViews having run for this fragment.
        getActivity().unregisterReceiver(mLoginReveiver);
        getActivity().unregisterReceiver(mLogoutReveiver);
        getActivity().unregisterReceiver(mAlbumReceiver);
        super.onDestroy();
    }

    @Override
    protected void initEvents() {
        // Requests the page after the last loaded one with the current filter, then shows the
        // footer row and scrolls to it so the loading row is visible. noMore, freshFailed and
        // freshAlbumList(null) hide that footer again.
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                presenter.loadmore(instrumentId);
                mAdapter.showFooter();
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
            }
        });
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // the header occupies the first adapter position
                if (mAdapter.isShowHeader()) {
                    position--;
                }
                // With the header shown, a tap at adapter position 3 reads data item 2.
                AlbumBean bean = mAdapter.getData().get(position);
                startActivity(MusicActivity.createIntentWithAlbum(getContext(), bean.id));
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        // Pull-to-refresh goes through presenter.refresh, which resets paging and keeps the
        // current instrumentId filter.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.refresh(instrumentId);
            }
        });
        // Shows the footer and scrolls to it before asking the presenter for the next page with
        // the current filter.
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                mAdapter.showFooter();
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                presenter.loadmore(instrumentId);
            }
        });
    }

    /**
     * Sets up the header grid that freshRecommendContent fills. RecommendContentUtils supplies the
     * adapter, its click handling and a grid layout manager built from that adapter; the divider
     * is transparent, so it separates items without a visible line.
     */
    private void initRecommendContent() {
        recommendContentAdapter = RecommendContentUtils.getAdapter(mContext);
        recommendContentAdapter.setOnItemClickListener(RecommendContentUtils.getOnItemClickListener(mContext, recommendContentAdapter));

        rvRecommendContent.setLayoutManager(RecommendContentUtils.getGridLayoutManager(mContext, recommendContentAdapter));
        rvRecommendContent.setHasFixedSize(true);
        rvRecommendContent.setItemAnimator(new DefaultItemAnimator());
        rvRecommendContent.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mContext).colorResId(R.color.transparent).build());
        rvRecommendContent.setAdapter(recommendContentAdapter);
    }

    private void initAlbumCommendList() {

        // Starts with a null data list; freshAlbumList later hands it the presenter's accumulated
        // pages.
        mAdapter = new BaseRecyclerAdapter<AlbumBean>(getActivity(), null) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.list_item_album;
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, int position, AlbumBean musicBean) {
                ImageView view = holder.getView(R.id.status);
                TextView name_text = (TextView) holder.findViewById(R.id.title);
                TextView yuedou_text = (TextView) holder.findViewById(R.id.num_yuedou);
                TextView difficulty = holder.getTextView(R.id.difficulty);
                TextView joinNum = holder.getTextView(R.id.join_num);

                ProgressBar progress = holder.getView(R.id.progress_bar);

                // The difficulty row is shown only for a non-empty tag. The join count is set only
                // in this branch, so it appears together with the difficulty.
                if ((musicBean.difficulty_tag != null && musicBean.difficulty_tag.length() > 0)) {
                    holder.findViewById(R.id.difficulty_layout).setVisibility(View.VISIBLE);
                    difficulty.setText("难度: " + musicBean.difficulty_tag);
                    joinNum.setText(musicBean.join_num + "人参与学习");
                } else {
                    holder.findViewById(R.id.difficulty_layout).setVisibility(View.GONE);
                }
                // A negative progress hides the bar. Otherwise the value is multiplied by 100 and
                // truncated, e.g. 0.356 becomes 35.
                if (musicBean.progress < 0) {
                    holder.findViewById(R.id.progress_layout).setVisibility(View.GONE);
                } else {
                    holder.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
                    double progressf = musicBean.progress * 100;
                    progress.setProgress((int) progressf);
                }
                if (!TextUtils.isEmpty(musicBean.title))
                    name_text.setText(musicBean.title);
                else
                    name_text.setText("");
                yuedou_text.setText("￥" + musicBean.price);
                // The price is written with a ￥ prefix but is only visible when its value is above
                // zero, so albums priced at zero show no price.
                yuedou_text.setVisibility(Float.valueOf(musicBean.price) > 0 ? View.VISIBLE : View.GONE);


                InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.findViewById(R.id.photo);
                int width = (int) getContext().getResources().getDimension(R.dimen.photo_banner_size_normal);
                // Height keeps 16:9 of the banner dimension through integer division; both values
                // feed the size request below and the attachment-id load.
                int height = width * 9 / 16;
                if (musicBean.cover_url != null) {
                    Uri uri = Uri.parse(musicBean.cover_url);
                    // Appends the size, e.g. "&size=320x180" ("?" when there is no query), only
                    // while the query has at most one parameter and no size. The result is written
                    // back into the bean, so later binds pass the URL through unchanged.
                    if (uri.getQueryParameterNames().size() <= 1 && uri.getQueryParameter("size") == null)
                        musicBean.cover_url = musicBean.cover_url + (uri.getQuery() == null ? "?" : "&") + String.format("size=%dx%d", width, height);
                    PFFrescoUtils.loadImageWithUrl(musicBean.cover_url, photo);
                } else {
                    // Without a cover URL the numeric cover id is loaded as an attachment, using
                    // the same requested width and height.
                    PFFrescoUtils.loadImageIconWithAttachmentId("" + musicBean.cover, photo, getContext(), width, height);
                }
                // The displayed aspect ratio is fixed at 1.9, independent of the 16:9 size that
                // was requested.
                photo.setAspectRatio(1.9f);

                RecyclerView.LayoutParams pl = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                // An 8dp margin converted to pixels on the left, top and right and none at the
                // bottom, so stacked cards are spaced only by each one's top margin.
                int margin = DensityUtil.dip2px(getActivity(), 8);
                pl.setMargins(margin, margin, margin, 0);
                holder.itemView.setLayoutParams(pl);
            }
        };
        // The header goes in before the adapter is attached, so position 0 is the header row from
        // the first layout.
        mAdapter.showHeader(headerAlbumCommend);
        RecyclerView.LayoutManager llManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setAutoLayoutManager(llManager).setAutoHasFixedSize(true).setAutoItemAnimator(new DefaultItemAnimator())
                .setAutoAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getContext())
                .colorResId(R.color.transparent).build());
    }

    @Override
    protected void init() {
        presenter = new AlbumCommendPresenter(this);
        // Creates the presenter that the listeners from initEvents call into, then starts an
        // automatic refresh through the swipe layout.
        swipeRefresh.autoRefresh();
    }

    /**
     * No-op; AlbumCommendPresenter never calls this, and it is declared only to satisfy
     * IAlbumCommendFragment.
     */
    @Override
    public void freshList(List<MusicBean> datas) {

    }

    @Override
    public void freshRecommendContent(ArrayList<SectionBean> datas) {
        // A null or empty list hides the whole section. The presenter passes an empty list when
        // the response has no commend data.
        if (datas != null && datas.size() > 0) {
            llRecommendContent.setVisibility(View.VISIBLE);
            recommendContentAdapter.setData(RecommendContentUtils.parseData(mContext, datas));
        } else {
            llRecommendContent.setVisibility(View.GONE);
        }

    }

    @Override
    public void freshAlbumList(List<AlbumBean> datas) {
        // Null means the response had no "albums" key: the spinner stops, the list is marked fully
        // loaded and the footer is removed. Otherwise the presenter's full dataArray replaces the
        // adapter data and load-more is enabled again.
        if (datas == null) {
            swipeRefresh.setRefreshing(false);
            mRecyclerView.notifyAllLoaded();
            if (mAdapter.isShowFooter())
                mAdapter.hideFooter();
        } else {
            mAdapter.setData(datas);
            swipeRefresh.setRefreshing(false);
            mRecyclerView.notifyMoreLoaded();
        }
    }

    @Override
    public void freshAds(ArrayList<PFAdvertiseView.Bean> ads, float w_h) {
        // The presenter sends 0 when width or height was missing or not positive, so the banner
        // keeps its current ratio; a ratio equal to the current one is also left alone.
        if (w_h > 0 && w_h != avBanner.getW_h()) {
            avBanner.setW_h(w_h);
        }

        avBanner.filtMenu(ads);
        avBanner.loadPostAds(ads);
    }

    @Override
    public void freshCommend(List<MusicBean> commends) {

    }

    @Override
    public void freshEmptyCommend(List<MusicBean> commends) {

    }

    @Override
    public void freshAttention() {
    }

    @Override
    public void freshFailed() {
        // The view updates are posted to the UI thread. The spinner is cleared, any footer is
        // removed and notifyMoreLoaded lets load-more fire again, so the user can retry.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
                if (mAdapter.isShowFooter()) {
                    mAdapter.hideFooter();
                }
                mRecyclerView.notifyMoreLoaded();
            }
        });
    }

    @Override
    public void noMore() {
        // Called by the presenter after a short or empty page; the list then stops asking for
        // more.
        if (mAdapter.isShowFooter())
            mAdapter.hideFooter();
        mRecyclerView.notifyAllLoaded();
    }

    @Override
    public void onAdvertiseLoadSuccess(float w_h) {

    }

    @Override
    public void onAdvertiseLoadFailed() {

    }

    /**
     * Both login and logout start an automatic refresh that keeps the current filter.
     */
    class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefresh.autoRefresh();
        }
    }

    class LogoutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefresh.autoRefresh();
        }
    }

    /**
     * Shows the spinner and stores the selected id. It then clears presenter.mPage before
     * requesting, because the request URL is built from mPage.
     */
    class AlbumReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefresh.setRefreshing(true);
            instrumentId = intent.getIntExtra("id", 0);
            presenter.mPage.clear();
            presenter.loadContactsWithId(instrumentId);
        }
    }

    @Override
    public void freshProgress(final ProgressBean data) {
        // The continue line needs a progress record whose music has a non-empty title; otherwise
        // it is hidden. The click opens MusicActivity with the music id and album id, passing
        // false as the last argument when music.video is above 0 and true otherwise.
        if (data != null && data.music != null && !TextUtils.isEmpty(data.music.title)) {
            tvContinue.setText(String.format("上次学到 - %s", data.music.title));
            tvContinue.setVisibility(View.VISIBLE);
            tvContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != data.music) {
                        if (data.music.video > 0) {
                            startActivity(MusicActivity.createIntent(
                                    getContext(), "" + data.music.img, Integer.valueOf(data.music_id), Integer.valueOf(data.album_id), false));
                        } else {
                            startActivity(MusicActivity.createIntent(
                                    getContext(), "" + data.music.img, Integer.valueOf(data.music_id), Integer.valueOf(data.album_id), true));
                        }
                    }
                }
            });
        } else {
            tvContinue.setVisibility(View.GONE);
        }
    }
}
