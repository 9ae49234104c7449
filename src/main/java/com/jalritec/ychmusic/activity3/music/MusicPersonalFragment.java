/*
 * Lists one user's works in a two-column grid. The user id travels through the fragment arguments
 * set by newInstance and is read back in onCreate. init builds MusicPersonalPresenter with that id
 * and requests the first page. The presenter answers through IMusicFragment; only freshList and
 * noMore act here, and freshList treats a list no longer than the current one as the end of the
 * data. Scrolling to the end shows a footer and requests more, and tapping a work opens
 * MusicActivity.
 */
package com.jalritec.ychmusic.activity3.music;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener;
import com.jalritec.ychmusic.presenter.MusicPersonalPresenter;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户个人作品列表
 */
public class MusicPersonalFragment extends BaseFragment<MusicPersonalPresenter> implements IMusicFragment, OnItemClickListener {


    private AutoLoadMoreRecyclerView mRecyclerView;
    private View mEmpty;
    private BaseRecyclerAdapter<MusicBean> mAdapter;
    /**
     * Stays 0 when the fragment has no arguments.
     */
    private int userId;
    /**
     * Key used both to write the id in newInstance and to read it in onCreate.
     */
    private static final String INTENT_PARAM_USERID = "INTENT_PARAM_USERID";

    public static MusicPersonalFragment newInstance(int uid) {
        MusicPersonalFragment fragment = new MusicPersonalFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(INTENT_PARAM_USERID, uid);
        // Passing the id as arguments lets the framework restore it when it recreates the
        // fragment.
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userId = getArguments().getInt(INTENT_PARAM_USERID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container supplies layout params but is not attached to, as the fragment framework
        // adds the view itself.
        View rootView = inflater.inflate(R.layout.fragment_personal, container, false);
        return rootView;
    }



    @Override
    protected void initViews() {
        mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.chatlist_listview);
        mEmpty = findViewById(R.id.chatlist_emptyview);
    }

    @Override
    protected void initEvents() {

        // Built with no data; freshList supplies the list.
        mAdapter = new BaseRecyclerAdapter<MusicBean>(this.getActivity(), null) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.music_grid_item;
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, int position, MusicBean musicBean) {
                ImageView status = (ImageView) holder.findViewById(R.id.status);
                ImageView price = (ImageView) holder.findViewById(R.id.price);
                InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.findViewById(R.id.photo);
                // Video badge when video is above 0, audio badge otherwise.
                status.setImageResource(musicBean.video > 0 ? R.drawable.icon_shouye_shipin_2 : R.drawable.icon_shouye_yinpin_2);
                PFFrescoUtils.loadImageBannerWithAttachmentId(musicBean.img + "", photo, MusicPersonalFragment.this.getContext());

                int width = (int) MusicPersonalFragment.this.getContext().getResources().getDimension(R.dimen.photo_vactor_size_normal);
                if (!TextUtils.isEmpty(musicBean.img_url)) {
                    Uri uri = Uri.parse(musicBean.img_url);
                    // A URL with at most one query parameter gets "size=WxW" appended, e.g.
                    // "size=120x120" for a 120-pixel dimension, after "?" when it has no query and
                    // "&" otherwise. The bean's URL is left as it is, so every bind starts from it.
                    String url = musicBean.img_url;
                    if (uri.getQueryParameterNames().size() <= 1) {
                        url = url + (uri.getQuery() == null ? "?" : "&") + String.format("size=%dx%d", width, width);
                    }
                    PFFrescoUtils.loadImageWithUrl(url, photo);
                } else {
                    PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.img + "", photo, MusicPersonalFragment.this.getContext());
                }
                // The price badge shows only for a price above 0.
                price.setVisibility(musicBean.price > 0 ? View.VISIBLE : View.GONE);
                ImageView icon = (ImageView) holder.findViewById(R.id.icon_vip);
                EmojiTextView textView = (EmojiTextView) holder.findViewById(R.id.name);
                textView.setText(musicBean.user.nickname);
                // "1" selects icon_v_2, while an empty value or other number selects icon_v_1. A
                // non-numeric string makes Integer.valueOf throw.
                if (!TextUtils.isEmpty(musicBean.user.is_teacher) && Integer.valueOf(musicBean.user.is_teacher) == 1) {
                    icon.setImageResource(R.drawable.icon_v_2);
                } else {
                    icon.setImageResource(R.drawable.icon_v_1);
                }
            }
        };
        // Two columns. The header and the footer span both; each work spans one. With 4 works and
        // the footer shown, getItemCount is 5 and position 4 spans 2.
        final GridLayoutManager linearLayoutManager = new GridLayoutManager(this.getActivity(), 2);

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
                new HorizontalDividerItemDecoration.Builder(this.getContext())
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

        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The footer is shown before scrolling, so the last position is the footer row.
                // The next page is requested afterwards.
                mAdapter.showFooter();
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                presenter.loadmore();
            }
        });
    }

    @Override
    protected void init() {
        // The presenter is created here rather than in onCreate so it gets the userId read there.
        // The first page is requested at once.
        presenter = new MusicPersonalPresenter(this, userId);
        presenter.refresh();
    }

    @Override
    public void freshList(List<MusicBean> datas) {
        // The list is replaced only when the presenter returns more works than are shown. For
        // example, 20 shown and 40 returned replaces the list, but 20 returned again calls noMore,
        // which hides the footer and stops further loads.
        if (datas.size() > mAdapter.getData().size()) {
            mAdapter.setData(datas);
            mRecyclerView.notifyMoreLoaded();
        } else {
            noMore();
        }

        // The empty view shows when the returned list has no works, including a first page of 0.
        if (datas == null || datas.size() == 0) {
            mEmpty.setVisibility(View.VISIBLE);
        } else {
            mEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public void freshAds(ArrayList<PFAdvertiseView.Bean> ads, float w_h) {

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

    /**
     * A failed load changes nothing on screen here.
     */
    @Override
    public void freshFailed() {
    }

    @Override
    public void noMore() {
        // The footer is hidden only when it is showing, and then the recycler is marked as fully
        // loaded.
        if (mAdapter.isShowFooter()) {
            mAdapter.hideFooter();
        }
        mRecyclerView.notifyAllLoaded();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Removes the header offset when a header is shown; otherwise the adapter position is the
        // data index.
        MusicBean bean = mAdapter.getData().get(mAdapter.isShowHeader() ? position - 1 : position);
        if (bean.video > 0) {
            // Video works pass false as the last createIntent argument; other works pass true.
            startActivity(MusicActivity.createIntent(this.getContext(), bean.img + "", Integer.valueOf(bean.id), false));
        } else {
            startActivity(MusicActivity.createIntent(this.getContext(), bean.img + "", Integer.valueOf(bean.id), true));
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }
}
