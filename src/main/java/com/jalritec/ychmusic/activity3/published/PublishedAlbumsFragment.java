/*
 * Lists the albums a given user has published, in a recycler view that fetches more pages as it
 * scrolls. newInstance stores the user id in the arguments, onCreate reads it back, and init
 * builds the presenter with that id and starts a refresh. The presenter answers by calling
 * freshList with the whole accumulated list, or noMore. freshList and noMore use mAdapter and
 * mRecyclerView, so initViews and initEvents must have run before the first result arrives.
 * Tapping a row opens that album, and each row's edit button opens the lesson editor for it.
 */
package com.jalritec.ychmusic.activity3.published;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.PFHeader;
import com.jalritec.model.AlbumBean;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.lessons.PublishLessonsActivity;
import com.jalritec.ychmusic.activity3.music.MusicActivity;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.List;

public class PublishedAlbumsFragment extends BaseFragment<PublishedAlbumsPresenter> implements PFHeader.PFHeaderListener, IPublishedAlbums, OnItemClickListener {
    private final static String INTENT_PARAM_USERID = "INTENT_PARAM_USERID";

    /**
     * Stays 0 when the fragment has no arguments bundle.
     */
    private int userId;

    private AutoLoadMoreRecyclerView mRecyclerView;
    private View mEmpty;

    private BaseRecyclerAdapter<AlbumBean> mAdapter;

    public static PublishedAlbumsFragment newInstance(int uid) {
        PublishedAlbumsFragment fragment = new PublishedAlbumsFragment();
        Bundle args = new Bundle();
        args.putInt(INTENT_PARAM_USERID, uid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments userId keeps its default of 0, and that value is what the presenter
        // requests.
        if (getArguments() != null) {
            userId = getArguments().getInt(INTENT_PARAM_USERID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_published_albums, container, false);
        return rootView;
    }

    @Override
    protected void initViews() {
        mRecyclerView = (AutoLoadMoreRecyclerView)findViewById(R.id.chatlist_listview);
        mEmpty = findViewById(R.id.chatlist_emptyview);
    }

    @Override
    protected void initEvents() {
        mAdapter = new BaseRecyclerAdapter<AlbumBean>(getActivity(), null) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.list_item_published_album;
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, int position, final AlbumBean data) {
                TextView name_text = (TextView)holder.findViewById(R.id.title);
                TextView yuedou_text = (TextView)holder.findViewById(R.id.num_yuedou);
                TextView difficulty = holder.getTextView(R.id.difficulty);
                TextView joinNum = holder.getTextView(R.id.join_num);
                Button editButton = (Button)holder.getView(R.id.edit_button);

                // The difficulty row is hidden when the tag is null or empty, and the join count
                // is only set when the row is shown.
                if(data.difficulty_tag==null || data.difficulty_tag.length()<=0)
                    holder.findViewById(R.id.difficulty_layout).setVisibility(View.GONE);
                else {
                    holder.findViewById(R.id.difficulty_layout).setVisibility(View.VISIBLE);
                    difficulty.setText("难度: " + data.difficulty_tag);
                    joinNum.setText(data.join_num+"人参与学习");
                }
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the lesson editor in modify mode for this row's album id, separate
                        // from the row click that opens the album itself.
                        getActivity().startActivity(PublishLessonsActivity.createIntentForModify(getActivity(), data.id));
                    }
                });

                if(!TextUtils.isEmpty(data.title)) {
                    name_text.setText(data.title);
                }
                else {
                    name_text.setText("");
                }

                yuedou_text.setText("￥" + data.price);
                // The price label shows only when the price is above zero, so a price of 0 hides
                // it and 12.5 shows "￥12.5".
                yuedou_text.setVisibility(Float.valueOf(data.price)>0 ? View.VISIBLE : View.GONE);

                InstrumentedDraweeView photo = (InstrumentedDraweeView)holder.findViewById(R.id.photo);
                // The cover is requested at 16:9: a 320 px width gives 320 * 9 / 16 = 180 px
                // height, matching the 1.778 aspect ratio set below.
                int width = (int) getContext().getResources().getDimension(R.dimen.photo_banner_size_normal);
                int height = width * 9 / 16;
                if(data.cover_url != null) {
                    Uri uri = Uri.parse(data.cover_url);
                    // Writing the result back into data.cover_url means the size is appended only
                    // once. After that the URL carries the size ("?" starts it when there is no
                    // query), so rebinding the same item skips this step.
                    if(uri.getQueryParameterNames().size() <= 1 && uri.getQueryParameter("size") == null) {//不超过1个参数，尚未添加尺寸参数
                        data.cover_url = data.cover_url + (uri.getQuery() == null ? "?" : "&") + String.format("size=%dx%d", width, height);
                    }
                    PFFrescoUtils.loadImageWithUrl(data.cover_url, photo);
                }
                else {
                    // With no cover URL the image is loaded by the cover attachment id, turned
                    // into a string, at the same target width and height.
                    PFFrescoUtils.loadImageIconWithAttachmentId((data.cover) + "", photo, getContext(), width, height);
                }
                photo.setAspectRatio(1.778f);

                // 列表项间隔
                RecyclerView.LayoutParams pl = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                // An 8 dp gap, converted to pixels, is applied on the left, top and right of each
                // row, with none at the bottom, so rows are spaced by their top margins.
                int margin = DensityUtil.dip2px(getActivity(),8);
                pl.setMargins(margin, margin, margin, 0);
                holder.itemView.setLayoutParams(pl);
            }
        };

        RecyclerView.LayoutManager linearLayoutManager= new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setAutoLayoutManager(linearLayoutManager)
                .setAutoHasFixedSize(true)
                .setAutoItemAnimator(new DefaultItemAnimator())
                .setAutoAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getContext())
                .colorResId(R.color.transparent)
                .build());

        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                presenter.loadmore();//refreshing...
                mAdapter.showFooter();
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
            }
        });
        mAdapter.setOnItemClickListener(this);

        // The footer is shown and the list is scrolled to the last adapter position before the
        // request starts, so the loading footer is in view while the next page loads.
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                mAdapter.showFooter();
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);//显示footer后移动到最后一项
                presenter.loadmore();//refreshing...
            }
        });
    }

    @Override
    protected void init() {
        // The presenter is created here, after onCreate has read userId, and refresh starts the
        // first page request.
        presenter = new PublishedAlbumsPresenter(this, userId);

        //开始刷新
        presenter.refresh();
    }

    @Override
    public void onLeftClicked() {

    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void freshList(List<AlbumBean> datas) {
        // The presenter always passes its whole accumulated list, so new data is detected by size:
        // if the adapter holds 20 and 30 arrive, the data is replaced and more loading stays
        // enabled; if 20 arrive again, noMore ends paging.
        if(datas.size() > mAdapter.getData().size()) {
            mAdapter.setData(datas);
            mRecyclerView.notifyMoreLoaded();
        }
        else {
            noMore();
        }
        // Checked on both branches, so an empty first page shows the empty view and also ends
        // paging.
        if (datas == null || datas.size() == 0) {
            mEmpty.setVisibility(View.VISIBLE);
        } else {
            mEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public void freshFailed() {
    }

    @Override
    public void noMore() {
        // The footer is hidden only when it is showing, and then the recycler view is marked as
        // fully loaded.
        if(mAdapter.isShowFooter()) {
            mAdapter.hideFooter();
        }
        mRecyclerView.notifyAllLoaded();
    }

    @Override
    public void onItemClick(View view, int position) {
        // When a header row is shown, positions are offset by one, so a tap at position 3 reads
        // data index 2.
        final int dataIndex = mAdapter.isShowHeader()?position-1:position;
        AlbumBean bean = (AlbumBean)mAdapter.getData().get(dataIndex);

        getActivity().startActivity(MusicActivity.createIntentWithAlbum(getActivity(), bean.id));
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }
}
