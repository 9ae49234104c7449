/*
 * Shows a pull-to-refresh, auto-loading list of music cards whose first row is a header holding a
 * recommendation grid. MusicAttentionPresenter fetches the data and reports back through the
 * fresh* and noMore methods. Swipe refresh, load-more scrolling, follow/friend/login/logout
 * broadcasts and finished uploads all lead to presenter.refresh or presenter.loadmore. musicSize
 * is the shared state: freshList sets it, and swipe refresh and upload completion reset it to -1.
 * Only while it is 0 or below does freshEmptyCommend fill the list with recommendations and do
 * cards show their follow button. Both receivers registered in initEvents are released in
 * onDetach.
 */
package com.jalritec.ychmusic.activity3.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.StaticGridView;
import com.jalritec.model.MusicBean;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.BaseSpacesItemDecoration;
import com.jalritec.ychmusic.adapter.MusicCommendAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener;
import com.jalritec.ychmusic.presenter.MusicAttentionPresenter;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

public class MusicAttentionFragment extends BaseFragment<MusicAttentionPresenter> implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2, IMusicFragment, OnItemClickListener {


    /**
     * Header row of the recycler list. It carries the recommendation grid and is built on its own
     * so it can be handed to showHeader.
     */
    private View advertiseLayout;
    private StaticGridView recommendGrid;
    private MusicCommendAdapter cAdapter;
    private AutoSwipeRefreshLayout swipeRefresh;
    private AutoLoadMoreRecyclerView mRecyclerView;
    private BaseRecyclerAdapter<MusicBean> mAdapter;
    private LoginLogoutAttentionReceiver attentionReceiver;

    /**
     * -1 until the presenter delivers recommendations; freshCommend then stores their count, or 0
     * when given null.
     */
    private int recommendSize = -1;
    /**
     * Size of the last list from freshList; -1 means none since the last reset. While it is 0 or
     * -1, freshEmptyCommend may replace the list with recommendations, and each bound card shows
     * its follow button.
     */
    private int musicSize = -1;

    private boolean logined = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_follow, container, false);
        return rootView;
    }


    @Override
    protected void initViews() {
        swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        // Inflated with no parent, so the root's XML layout params are not applied; explicit
        // MATCH_PARENT by WRAP_CONTENT params are set below so the header spans the list width.
        advertiseLayout = LayoutInflater.from(MusicApplication.shareInstance()).inflate(R.layout.layout_recommend, null);
        advertiseLayout.findViewById(R.id.recommend_title).setVisibility(View.GONE);
        recommendGrid = (StaticGridView) advertiseLayout.findViewById(R.id.recomment_grid);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        advertiseLayout.setLayoutParams(params);
    }

    @Override
    protected void initEvents() {
        // Both adapters start with null data. Rows appear only after the presenter calls
        // freshCommend, freshList or freshEmptyCommend.
        cAdapter = new MusicCommendAdapter(getContext(), null);
        recommendGrid.setAdapter(cAdapter);
        recommendGrid.setOnItemClickListener(this);

        // Every data row uses the same card layout; the header row comes from showHeader below,
        // not from getItemLayoutId.
        mAdapter = new BaseRecyclerAdapter<MusicBean>(getActivity(), null) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.music_list_card_head;
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, int position, final MusicBean musicBean) {

                ImageView status = holder.getView(R.id.status);

                TextView name_text = (TextView) holder.findViewById(R.id.title);

                TextView view_text = (TextView) holder.findViewById(R.id.num_view);
                TextView yuedou_text = (TextView) holder.findViewById(R.id.num_yuedou);

                status.setImageResource(musicBean.video > 0 ? R.drawable.icon_shouye_shipin_1 : R.drawable.icon_shouye_yinpin_1);

                if (!TextUtils.isEmpty(musicBean.title))
                    name_text.setText(musicBean.title);
                else
                    name_text.setText("");

                // The label text is price_rmb, but its visibility follows price, so a zero price
                // hides it whatever price_rmb holds.
                yuedou_text.setText("￥" + musicBean.price_rmb);
                yuedou_text.setVisibility(musicBean.price > 0 ? View.VISIBLE : View.GONE);

                view_text.setText(PFNumberFormat.getShorNumber(musicBean.play_num) + "播放");


                InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.findViewById(R.id.photo);
                // A direct image URL wins; otherwise the img attachment id is turned into a string
                // and loaded.
                if (musicBean.img_url != null)
                    PFFrescoUtils.loadBannerImageWithUrl(musicBean.img_url, photo, getContext());
                else
                    PFFrescoUtils.loadImageIconWithAttachmentId("" + musicBean.img, photo, getContext());

                // Ratio is width/height with a floor of 0.67, so tall images are cropped: 400x800
                // gives 0.5, raised to 0.67, while 1200x800 stays 1.5. A missing or zero size
                // falls back to square.
                if (musicBean.img_width > 0 && musicBean.img_height > 0)
                    photo.setAspectRatio(Math.max(1.f * musicBean.img_width / musicBean.img_height, .67f));

                else
                    photo.setAspectRatio(1f);

                InstrumentedDraweeView avatar = (InstrumentedDraweeView) holder.findViewById(R.id.avatar);
                TextView author = (TextView) holder.findViewById(R.id.topic_name);
                TextView createTime = (TextView) holder.findViewById(R.id.topic_sub);
                TextView attention = (TextView) holder.findViewById(R.id.pay_attention);
                // Shown only while musicSize is 0 or -1, which is when freshEmptyCommend may have
                // filled the list with recommendations rather than freshList results.
                attention.setVisibility(musicSize <= 0 ? View.VISIBLE : View.GONE);
                // A new listener is set on every bind, so a recycled card always follows the bean
                // it currently shows.
                attention.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPatatteion(musicBean.user_id);
                    }
                });
                ImageView icon = (ImageView) holder.findViewById(R.id.user_icon);

                // musicBean.user must be non-null here, as its fields are read without a check.
                author.setText(musicBean.user.nickname);
                createTime.setText(PFDateFormat.getTime(musicBean.create_time));

                PFFrescoUtils.loadImageIconWithAttachmentId("" + musicBean.user.portrait, avatar, getContext());

                // is_teacher is a string; only a value that parses to 1 shows the badge, and a
                // non-empty non-numeric value would throw NumberFormatException.
                if (!TextUtils.isEmpty(musicBean.user.is_teacher) && Integer.valueOf(musicBean.user.is_teacher) == 1) {
                    icon.setVisibility(View.VISIBLE);
                } else
                    icon.setVisibility(View.GONE);
            }
        };


        // The header takes adapter position 0, which onItemClick(View, int) subtracts back out.
        mAdapter.showHeader(advertiseLayout);

        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        // 8dp spacing between cards, converted to pixels for the current display.
        mRecyclerView
                .setAutoLayoutManager(linearLayoutManager)
                .setAutoHasFixedSize(true)
                .addAutoItemDecoration(new BaseSpacesItemDecoration(DensityUtil.dip2px(getActivity(), 8f)))
                .setAutoItemAnimator(new DefaultItemAnimator())
                .setAutoAdapter(mAdapter);

        mRecyclerView.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(getContext())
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
                // Resetting musicSize lets freshEmptyCommend take over again if the refreshed list
                // comes back empty.
                musicSize = -1;
                presenter.refresh();
            }
        });
        // Shows the footer and scrolls to the last position, the footer itself, before asking the
        // presenter for the next page; noMore later hides the footer.
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                mAdapter.showFooter();
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                presenter.loadmore();
            }
        });

        // Any follow, friend, login or logout broadcast triggers a full refresh. freshAttention
        // sends one of these actions itself.
        attentionReceiver = new LoginLogoutAttentionReceiver();
        IntentFilter intentFilter = new IntentFilter("NOTIFICATION_FOLLOW_ADD");
        intentFilter.addAction("NOTIFICATION_FOLLOW_DELETE");
        intentFilter.addAction("NOTIFICATION_FRIEND_ADD");
        intentFilter.addAction("NOTIFICATION_USER_LOG_IN");
        intentFilter.addAction("NOTIFICATION_USER_LOG_OUT");

        getActivity().registerReceiver(attentionReceiver, intentFilter);
        // Upload events are observed so that a finished upload refreshes the list.
        mReciever = new UploadReciever();
        mReciever.register(getContext());
    }

    class LoginLogoutAttentionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The spinner is turned on by hand, since this refresh is not started by a swipe.
            // musicSize is left unchanged on this path.
            swipeRefresh.setRefreshing(true);
            presenter.refresh();
        }
    }


    private UploadReciever mReciever;

    @Override
    public void onDetach() {
        // Both receivers are registered in initEvents and released together here, before the
        // fragment leaves its activity.
        mReciever.unregister(getContext());
        getActivity().unregisterReceiver(attentionReceiver);
        super.onDetach();
    }

    @Override
    protected void init() {
        // The presenter must exist before autoRefresh fires onRefresh, which calls
        // presenter.refresh. swipeRefresh must already have been set by initViews.
        presenter = new MusicAttentionPresenter(this);
        swipeRefresh.autoRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grid items come from cAdapter through getItemAtPosition. Video items open MusicActivity
        // with the last flag false, all others with true.
        MusicBean bean = (MusicBean) parent.getItemAtPosition(position);
        if (bean.video > 0) {
            startActivity(MusicActivity.createIntent(getContext(), "" + bean.img, Integer.valueOf(bean.id), false));
        } else
            startActivity(MusicActivity.createIntent(getContext(), "" + bean.img, Integer.valueOf(bean.id), true));

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // A pull-up from the PullToRefreshBase listener pages the same way as the recycler's
        // load-more.
        presenter.loadmore();
    }

    @Override
    public void freshList(List<MusicBean> datas) {
        // Replaces the rows, stops the spinner and tells the recycler this load finished. datas
        // must be non-null, as its size is read. An empty result stores 0, so a later
        // freshEmptyCommend still fills the list.
        mAdapter.setData(datas);

        swipeRefresh.setRefreshing(false);
        mRecyclerView.notifyMoreLoaded();
        musicSize = datas.size();
    }

    @Override
    public void freshAds(ArrayList<PFAdvertiseView.Bean> ads, float w_h) {
    }

    @Override
    public void freshCommend(List<MusicBean> commends) {
        // A null list counts as empty: the grid is cleared and recommendSize becomes 0.
        if (commends != null) {
            cAdapter.notifyDataSetChanged(commends);
            recommendSize = commends.size();
        } else {
            recommendSize = 0;
            cAdapter.notifyDataSetChanged(null);
        }
    }

    @Override
    public void freshEmptyCommend(List<MusicBean> commends) {
        // Acts only when the last list was empty or not yet loaded. Recommendations then replace
        // the rows, and the recycler is told everything is loaded, so no paging follows.
        if (musicSize <= 0) {
            mAdapter.setData(commends);
            swipeRefresh.setRefreshing(false);
            mRecyclerView.notifyAllLoaded();
        }
    }

    @Override
    public void freshAttention() {
        // This fragment's own receiver also catches the broadcast and refreshes, so the follow
        // buttons and list contents update.
        Intent intent = new Intent("NOTIFICATION_FOLLOW_ADD");
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void freshFailed() {
        // Only stops the spinner; the current rows stay in place.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void noMore() {
        // The footer is hidden only if it is shown, then paging is marked finished.
        if (mAdapter.isShowFooter())
            mAdapter.hideFooter();
        mRecyclerView.notifyAllLoaded();
    }

    // 关注
    public void onPatatteion(int userId) {
        // Without a login, the phone login screen opens instead. Otherwise a loading dialog shows
        // while the presenter follows userId.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(PFPhoneLoginActivity.class);
        } else {

            showLoadingDialog("");
            presenter.payAttention(userId);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Adapter positions count the header row, so with the header shown, position 3 maps to
        // data index 2.
        int finalPosition = mAdapter.isShowHeader()
                ? position - 1
                : position;

        MusicBean bean = mAdapter.getData().get(finalPosition);
        if (bean.video > 0) {
            startActivity(MusicActivity.createIntent(getContext(), "" + bean.img, Integer.valueOf(bean.id), false));
        } else
            startActivity(MusicActivity.createIntent(getContext(), "" + bean.img, Integer.valueOf(bean.id), true));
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
            // A finished upload resets musicSize and reloads, so new items appear. Cancel,
            // progress and error only defer to the base class.
            musicSize = -1;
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
