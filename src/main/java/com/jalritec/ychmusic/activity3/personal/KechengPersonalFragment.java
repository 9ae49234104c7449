/*
 * Lists one user's course albums in a paged RecyclerView that loads the next page as the user
 * scrolls. initEvents reads the target user id, resets the page cursor and sends the first GET
 * request. Each response reaches onRequestSuccess, which replaces the list on the first page,
 * appends on later pages and advances the cursor. When the response has no album array, the list
 * is marked fully loaded. Load-more shows a footer and requests the next page, and tapping an item
 * opens the music player for that album's id.
 */
package com.jalritec.ychmusic.activity3.personal;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.model.AlbumBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.music.MusicActivity;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.BaseSpacesItemDecoration;
import com.jalritec.ychmusic.adapter.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KechengPersonalFragment extends BaseFragment implements RoboSpiceInterface, OnItemClickListener {

    private static final String TAG = "StudentFragment";
    /**
     * Ends with "?" so that loadContacts can append query parameters directly.
     */
    private String apiUrl = "/personal/albums?";

    /**
     * 列表控件
     */
    private BaseRecyclerAdapter<AlbumBean> mDataAdapter;
    private AutoLoadMoreRecyclerView mRecyclerView;
    /**
     * Holds the loaded albums together with the page index, page size and time cursor that are
     * sent with each request.
     */
    private PFPage<AlbumBean> mPage = new PFPage<>();

    /**
     * 查看目标用户的uid
     */
    private int userId;

    /**
     * 状态
     */
    private boolean inited = false;
    private View emptyLayout;
    private View mEmpty;

    public static KechengPersonalFragment newInstance(int uid) {
        Bundle args = new Bundle();
        KechengPersonalFragment fragment = new KechengPersonalFragment();
        args.putInt("userId", uid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_kecheng_personal, container, false);
        return rootView;
    }

    /**
     * Step2 加载外观
     */
    @Override
    protected void initViews() {
        mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        // 设置adapter
        mDataAdapter = new BaseRecyclerAdapter<AlbumBean>(getActivity(), null) {

            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.list_item_kecheng;
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, int position, final AlbumBean data) {
                InstrumentedDraweeView portrait = (InstrumentedDraweeView) (holder.findViewById(R.id.cover));
                TextView question_title = holder.getTextView(R.id.lesson_name);
                TextView difficulty = holder.getTextView(R.id.lesson_difficulty);
                TextView views = holder.getTextView(R.id.lesson_views);
                // Empty tags use INVISIBLE rather than GONE, so the row keeps its layout space.
                if (!TextUtils.isEmpty(data.difficulty_tag)) {
                    difficulty.setText("难度: " + data.difficulty_tag);
                    difficulty.setVisibility(View.VISIBLE);
                } else {
                    difficulty.setVisibility(View.INVISIBLE);
                }

                if (!TextUtils.isEmpty(data.join_num)) {
                    views.setText(data.join_num + "人参与学习");
                    views.setVisibility(View.VISIBLE);
                } else {
                    views.setVisibility(View.INVISIBLE);
                }
                question_title.setText(data.title);
                // A direct URL is preferred; without one, the image is loaded by attachment id,
                // and a null cover becomes the string "null".
                if (data.cover_url != null) {
                    PFFrescoUtils.loadImageWithUrl(data.cover_url, portrait);
                } else {
                    PFFrescoUtils.loadImageIconWithAttachmentId("" + data.cover, portrait, getActivity());
                }
            }
        };
        // 设置为线性管理器
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setAutoLayoutManager(linearLayoutManager).setAutoHasFixedSize(true)
                .addAutoItemDecoration(new BaseSpacesItemDecoration(DensityUtil.dip2px(getActivity(), 1)))
                .setAutoItemAnimator(new DefaultItemAnimator())
                .setAutoAdapter(mDataAdapter);
        mDataAdapter.setOnItemClickListener(this);
        // Shows the footer and scrolls to the last position so the footer is visible while the
        // next page loads.
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                mDataAdapter.showFooter();
                mRecyclerView.scrollToPosition(mDataAdapter.getItemCount() - 1);
                loadContacts();
            }
        });
    }

    /**
     * 加载数据
     */
    @Override
    protected void initEvents() {
        if (getArguments() != null) {
            userId = getArguments().getInt("userId");
        }
        mEmpty = findViewById(R.id.empty_layout);
        mPage.fresh();
        loadContacts();
        inited = true;
    }


    /**
     * fresh 加载
     */
    private void loadContacts() {
        // Requests the page after the current one with the last time cursor. Right after fresh()
        // this would ask for page page+1, so with page 0 it sends page=1.
        String flag = String.format("%s%sid=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL, apiUrl, userId, mPage.page + 1, mPage.size, mPage.time);
        // The tag "freshRequestTag" is the only tag the response handlers act on, and initial
        // loads and load-more both use it.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(),
                flag,
                74,
                "freshRequestTag",
                0,
                this));
    }


    @Override
    protected void init() {
    }

    /**
     * Step4 解析框架获得的数据
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        try {
            JSONObject object = new JSONObject(msg);
            // optInt returns 0 when the key is absent, so a response with no errorCode is handled
            // as a success.
            int errorCode = object.optInt("errorCode");
            if (errorCode == 0) {
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    ArrayList<AlbumBean> list;
                    Gson gson = new Gson();
                    // A missing or null album array means no more data. The list is marked fully
                    // loaded and any load-more footer is hidden.
                    if (!object.isNull("albums")) {
                        list = gson.fromJson(object.optJSONArray("albums").toString(), new TypeToken<List<AlbumBean>>() {
                        }.getType());
                        // Cached data only fills a list that is still empty and never advances the
                        // page. The early return skips the final empty-view update, so that update
                        // is done here.
                        if (request.isPreCache()) {
                            if (mPage.isEmpty()) {
                                mPage.dataArray = list;
                                mDataAdapter.setData(mPage.dataArray);
                                mDataAdapter.notifyDataSetChanged();
                                mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                            }
                            return;
                        }
                        // Page 0 replaces the data; later pages append to the existing list.
                        if (mPage.page == 0) {
                            mPage.dataArray = list;
                        } else {
                            mPage.dataArray.addAll(list);
                        }
                        // The cursor moves only when the page had items, so an empty page leaves
                        // page and time unchanged and the next load requests the same page again.
                        if (list.size() > 0) {
                            mPage.step(object.optLong("time"));
                        }
                        // The adapter is given the same list object as mPage.dataArray, so the
                        // click positions used in onItemClick line up with this list.
                        mDataAdapter.setData(mPage.dataArray);
                        mDataAdapter.notifyDataSetChanged();
                        mRecyclerView.notifyMoreLoaded();
                    } else {
                        mRecyclerView.notifyAllLoaded();
                        if (mDataAdapter.isShowFooter()) {
                            mDataAdapter.hideFooter();
                        }
                    }
                }
            } else {
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shows the empty view whenever the adapter holds no items after any handled response,
        // including error codes and parse failures.
        mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // A failed request adds no data; it only refreshes the empty view from the current item
        // count.
        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
            mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
        mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes mPage.dataArray directly, which is the list the adapter displays.
        AlbumBean data1 = mPage.dataArray.get(position);
        startActivity(MusicActivity.createIntentWithAlbum(getContext(), data1.id));
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }
}
