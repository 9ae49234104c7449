/*
 * Shows a three-column grid of music items under a recommendation grid that sits in a full-width
 * header. MusicNewPresenter supplies the data through freshList, freshCommend, freshFailed and
 * noMore, and is asked for more through refresh and loadmore. The swipe layout triggers refresh,
 * and reaching the end of the list triggers loadmore with a footer row shown until noMore removes
 * it. An upload broadcast receiver is registered in initEvents and unregistered in onDetach, and
 * it refreshes the list whenever an upload completes. Taps on either grid open MusicActivity for
 * the tapped item.
 */
package com.jalritec.ychmusic.activity3.music;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.jalritec.common.StaticGridView;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseFragment;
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

public class MusicFragment extends BaseFragment<MusicNewPresenter> implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2, IMusicFragment, OnItemClickListener {
    private AutoSwipeRefreshLayout swipeRefresh;
    private AutoLoadMoreRecyclerView mRecyclerView;
    private BaseRecyclerAdapter<MusicBean> mAdapter;
    private View mEmpty;
    private View advertiseLayout;
    private StaticGridView recommendGrid;
    private MusicCommendAdapter cAdapter;
    private UploadReciever mReciever;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new, container, false);
        return rootView;
    }

    @Override
    protected void initViews() {
        swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        mEmpty = findViewById(R.id.chatlist_emptyview);
        // The header is inflated with the application context and no parent, so it has no layout
        // params. They are set explicitly below: match the parent's width and wrap the content's
        // height.
        advertiseLayout = LayoutInflater.from(MusicApplication.shareInstance()).inflate(R.layout.layout_recommend, null);
        recommendGrid = (StaticGridView) advertiseLayout.findViewById(R.id.recomment_grid);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        advertiseLayout.setLayoutParams(params);
    }

    @Override
    protected void initEvents() {
        // The adapter starts empty; freshList replaces its data with each result from the
        // presenter.
        mAdapter = new BaseRecyclerAdapter<MusicBean>(getActivity(), null) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.music_grid_item;
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, int position, MusicBean musicBean) {
                ImageView status = (ImageView) holder.findViewById(R.id.status);
                ImageView price = (ImageView) holder.findViewById(R.id.price);
                InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.findViewById(R.id.photo);
                // Any positive video value picks the video icon; zero or less picks the audio
                // icon.
                status.setImageResource(musicBean.video > 0 ? R.drawable.icon_shouye_shipin_2 : R.drawable.icon_shouye_yinpin_2);
                PFFrescoUtils.loadImageBannerWithAttachmentId(((musicBean.img) + ""), photo, MusicFragment.this.getContext());

                // w is the normal photo dimension converted to pixels, and it is used for both
                // sides of the size query parameter added below.
                int w = (int) MusicFragment.this.getContext().getResources().getDimension(R.dimen.photo_vactor_size_normal);
                if (!TextUtils.isEmpty(musicBean.img_url)) {
                    Uri uri = Uri.parse(musicBean.img_url);
                    // Appends the size only when the URL has at most one query parameter and no
                    // size yet. Writing the result back into the bean means a rebind sees the size
                    // and does not append again. For example, "a?x=1" becomes "a?x=1&size=120x120"
                    // when w is 120.
                    if (uri.getQueryParameterNames().size() <= 1 && uri.getQueryParameter("size") == null)
                        musicBean.img_url = musicBean.img_url + (uri.getQuery() == null ? "?" : "&") + String.format("size=%dx%d", w, w);

                    PFFrescoUtils.loadImageWithUrl(musicBean.img_url, photo);
                } else {
                    PFFrescoUtils.loadImageIconWithAttachmentId((musicBean.img) + "", photo, MusicFragment.this.getContext());
                }

                // The price badge appears only for a positive price.
                price.setVisibility(musicBean.price > 0 ? View.VISIBLE : View.GONE);
                ImageView icon = (ImageView) holder.findViewById(R.id.icon_vip);
                EmojiTextView textView = (EmojiTextView) holder.findViewById(R.id.name);
                textView.setText(musicBean.user.nickname);
                // is_teacher is a string: "1" gives the icon_v_2 badge, while an empty value or
                // any other number gives icon_v_1.
                if (!TextUtils.isEmpty(musicBean.user.is_teacher) && Integer.valueOf(musicBean.user.is_teacher).intValue() == 1)
                    icon.setImageResource(R.drawable.icon_v_2);
                else
                    icon.setImageResource(R.drawable.icon_v_1);
            }

        };
        mAdapter.showHeader(advertiseLayout);
        // There are three columns. The span lookup gives position 0 (when the header is shown) and
        // the last adapter position (when the footer is shown) the full span count of 3; every
        // other position gets 1, so items fill three to a row.
        final GridLayoutManager linearLayoutManager = new GridLayoutManager(getActivity(), 3);
        linearLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.isShowHeader() && position == 0 ? linearLayoutManager.getSpanCount() :
                        mAdapter.isShowFooter() && position == mAdapter.getItemCount() - 1 ? linearLayoutManager.getSpanCount() : 1;
            }
        });
        mRecyclerView.setAutoLayoutManager(linearLayoutManager)
                .setAutoHasFixedSize(true)
                .setAutoItemAnimator(new DefaultItemAnimator())
                .setAutoAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getContext()).colorResId(R.color.transparent).build());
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
        // The footer is shown first and the list is scrolled to it, so the loading row is visible
        // while the presenter fetches the next page.
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                mAdapter.showFooter();
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                presenter.loadmore();
            }
        });
        // The recommendation grid starts empty until freshCommend supplies items, and its taps go
        // to the AdapterView version of onItemClick.
        cAdapter = new MusicCommendAdapter(getContext(), null);
        recommendGrid.setAdapter(cAdapter);
        recommendGrid.setOnItemClickListener(this);
        // Paired with the unregister call in onDetach; a completed upload makes the presenter
        // refresh the list.
        mReciever = new UploadReciever();
        mReciever.register(getContext());
    }

    @Override
    public void onDetach() {
        mReciever.unregister(getContext());
        super.onDetach();
    }

    @Override
    protected void init() {
        // The listeners set up in initEvents call the presenter only when they fire, so they
        // depend on it being created here.
        presenter = new MusicNewPresenter(this);
        // Starts a refresh without a user swipe.
        swipeRefresh.autoRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Handles taps on the recommendation grid. An item with video > 0 opens MusicActivity with
        // false as the last argument, and any other item with true. The id string is parsed with
        // Integer.valueOf and img is passed as text.
        MusicBean bean = (MusicBean) parent.getItemAtPosition(position);
        if (bean.video > 0)
            startActivity(MusicActivity.createIntent(getContext(), "" + bean.img, Integer.valueOf(bean.id), false));
        else
            startActivity(MusicActivity.createIntent(getContext(), "" + bean.img, Integer.valueOf(bean.id), true));
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // A pull-up on a PullToRefreshBase view also asks for the next page, while pull-down does
        // nothing here.
        presenter.loadmore();
    }

    @Override
    public void freshList(List<MusicBean> datas) {
        // Replaces the whole data set with the presenter's list, stops the refresh spinner and
        // tells the recycler view that the pending load has finished.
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
        // The grid is hidden when the list is null or empty.
        recommendGrid.setVisibility(commends != null && commends.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void freshEmptyCommend(List<MusicBean> commends) {

    }

    @Override
    public void freshAttention() {

    }

    @Override
    public void freshFailed() {
        // A failed load only stops the spinner and leaves the existing items in place.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void noMore() {
        // The footer is hidden only if it is showing; then the recycler view is told that
        // everything has been loaded.
        if (mAdapter.isShowFooter()) {
            mAdapter.hideFooter();
        }
        mRecyclerView.notifyAllLoaded();
    }

    @Override
    public void onItemClick(View view, int position) {
        // The header occupies adapter position 0
        int index = mAdapter.isShowHeader() ? position - 1 : position;
        MusicBean bean = (MusicBean) mAdapter.getData().get(index);
        if (bean.video > 0)
            startActivity(MusicActivity.createIntent(getContext(), "" + bean.img, Integer.valueOf(bean.id), false));
        else
            startActivity(MusicActivity.createIntent(getContext(), "" + bean.img, Integer.valueOf(bean.id), true));
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * Only onCompleted adds behaviour, a list refresh; every other callback just delegates to the
     * library's receiver.
     */
    class UploadReciever extends UploadServiceBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }

        @Override
        public void onCompleted(String uploadId, int serverResponseCode, String serverResponseBody) {
            super.onCompleted(uploadId, serverResponseCode, serverResponseBody);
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
}
