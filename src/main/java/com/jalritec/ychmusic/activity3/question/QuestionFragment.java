/*
 * Shows a paged list of questions in a recycler view with swipe-to-refresh and load-more. The
 * position argument picks which of two page states feeds the adapter and whether each row shows
 * the question's to_user or user, while apiUrl supplies the start of the request path and query.
 * Refresh, pull, load-more and the order broadcast all go through loadContacts, which sends a GET
 * tagged freshRequestTag. onRequestSuccess parses the questions array with Gson, replaces or
 * appends the page's rows and resets the adapter, while a pre-cached response only fills a page
 * that is still empty. Outside the pre-cache path, each response and each failure ends by showing
 * the empty view only when the adapter holds no items.
 */
package com.jalritec.ychmusic.activity3.question;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionFragment extends BaseFragment implements OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, RoboSpiceInterface {

    private static final String TAG = "StudentFragment";
    private AutoLoadMoreRecyclerView mRecyclerView;
    private BaseRecyclerAdapter<QuestionBean> mDataAdapter;

    private String apiUrl;

    private AutoSwipeRefreshLayout swipeRefresh;
    private View mEmpty;
    /**
     * Paging state and loaded rows for position 1; loadContacts reads its page, size and time, and
     * onRequestSuccess fills its dataArray.
     */
    private PFPage<QuestionBean> mPage = new PFPage<>();
    /**
     * Paging state and rows for position 0, kept apart from mPage so the two lists do not mix.
     */
    private PFPage<QuestionBean> mPage2 = new PFPage<>();
    private OrderReceiver mOrderReceiver;
    /**
     * Selects the list variant; it is read from the arguments in init and tested by each branch
     * that picks between mPage and mPage2.
     */
    private int position;

    /**
     * Packs apiUrl and position into the arguments bundle under the keys init reads back, so they
     * return with the fragment's arguments when it is recreated.
     */
    public static QuestionFragment newInstance(String apiUrl, int position) {
        QuestionFragment studentFragment = new QuestionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putString("apiUrl", apiUrl);
        studentFragment.setArguments(bundle);
        return studentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_question, container, false);
        return rootView;
    }

    @Override
    protected void initViews() {
        mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);

        // The adapter starts with null data, and rows appear only after onRequestSuccess calls
        // setData with a page's dataArray. Every row uses the same layout whatever its view type.
        mDataAdapter = new BaseRecyclerAdapter<QuestionBean>(getActivity(), null) {
            final int Type_No_Question = 10;
            final int Type_Teacher_Tip = 11;
            final int Type_Question = 12;
            final int Type_Teacher = 13;

            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.list_item_question;
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, int position, QuestionBean item) {
                // Position 1 rows fill the views from item.to_user; the else branch fills the same
                // views from item.user.
                if (QuestionFragment.this.position == 1) {
                    InstrumentedDraweeView portrait = (InstrumentedDraweeView) holder.findViewById(R.id.portrait);
                    TextView question_state = holder.getTextView(R.id.question_state);
                    TextView question_time = holder.getTextView(R.id.question_time);
                    TextView question_title = holder.getTextView(R.id.question_title);
                    TextView teacher_name = holder.getTextView(R.id.teacher_name);
                    question_title.setText(item.title);
                    teacher_name.setText(item.to_user.nickname);
                    question_time.setText(PFDateFormat.getTime(item.create_time));
                    question_state.setText(PFQuestionStatus.valueOf(item.status).toString());
                    if (!item.status.equalsIgnoreCase("") && item.status.equalsIgnoreCase("")) {
                    }
                    //Set photo
                    int portraitSize = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    // The dimension resource comes back in pixels as a float and the cast
                    // truncates it, so 48.75 becomes 48. The same value is passed as both sides of
                    // the Size.
                    PFInterface.Size portraitSize2 = new PFInterface.Size(portraitSize, portraitSize);
                    String imageAttachmentURL = PFInterface.imageAttachmentUrl(Integer.valueOf(item.to_user.portrait), portraitSize2);
                    Uri uri = Uri.parse(imageAttachmentURL);
                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).build();

                    // Passing the view's current controller lets Fresco reuse it when the holder
                    // is rebound to another item, and the view's own listener stays attached to
                    // the new controller.
                    DraweeController mDraweeController = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setOldController(portrait.getController())
                            .setControllerListener(portrait.getListener())
                            .setAutoPlayAnimations(true) // if instance of Animatable
                            .build();
                    portrait.setController(mDraweeController);

                } else {
                    InstrumentedDraweeView portrait = (InstrumentedDraweeView) holder.findViewById(R.id.portrait);
                    TextView question_state = holder.getTextView(R.id.question_state);
                    TextView question_time = holder.getTextView(R.id.question_time);
                    TextView question_title = holder.getTextView(R.id.question_title);
                    TextView teacher_name = holder.getTextView(R.id.teacher_name);
                    question_title.setText(item.title);
                    // Same binding as the position 1 branch, but the name and portrait come from
                    // item.user.
                    teacher_name.setText(item.user.nickname);
                    question_time.setText(PFDateFormat.getTime(item.create_time));
                    question_state.setText(PFQuestionStatus.valueOf(item.status).toString());
                    //Set photo
                    int portraitSize = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    PFInterface.Size portraitSize2 = new PFInterface.Size(portraitSize, portraitSize);
                    String imageAttachmentURL = PFInterface.imageAttachmentUrl(Integer.valueOf(item.user.portrait), portraitSize2);
                    Uri uri = Uri.parse(imageAttachmentURL);
                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).build();

                    DraweeController mDraweeController = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setOldController(portrait.getController())
                            .setControllerListener(portrait.getListener())
                            .setAutoPlayAnimations(true) // if instance of Animatable
                            .build();
                    portrait.setController(mDraweeController);
                }
            }
        };
    }

    @Override
    protected void initEvents() {
        mDataAdapter.setOnItemClickListener(this);

        RecyclerView.LayoutManager llManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setAutoLayoutManager(llManager)
                .setAutoHasFixedSize(true)
                .setAutoItemAnimator(new DefaultItemAnimator())
                .setAutoAdapter(mDataAdapter);

        //set the load more listener
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The footer is shown and the list scrolled to the last adapter position before
                // the request, so the footer is on screen while the next page loads.
                mDataAdapter.showFooter();
                mRecyclerView.scrollToPosition(mDataAdapter.getItemCount() - 1);
                loadContacts();
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // fresh() runs on the current position's page before the reload, so loadContacts
                // builds its URL from the values fresh() leaves.
                if (position == 1)
                    mPage.fresh();
                else
                    mPage2.fresh();
                loadContacts();
            }
        });
        // The first load is not called directly: after AppConstants.LIST_DELAY_LOAD_TIME
        // milliseconds the refresh layout's autoRefresh runs on the handler's thread.
        new Handler().postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          swipeRefresh.autoRefresh();
                                      }
                                  },
                AppConstants.LIST_DELAY_LOAD_TIME
        );
    }

    /**
     * Builds the list URL from the current position's page state and starts a GET tagged
     * freshRequestTag with this fragment as the callback; onRequestSuccess checks that tag before
     * using a response. Because the format puts userId= right after apiUrl, apiUrl must already
     * end with its query separator. Example: with page 0, size 10, time 0 and user id 7, the query
     * ends in userId=7&page=1&size=10&time=0, since page + 1 is sent.
     */
    private void loadContacts() {
        if (position == 0) {
            String url = String.format("%s%suserId=%d&page=%d&size=%d&time=%d",
                    AppConstants.PLATFORM_SERVER_BASE_URL, apiUrl, AccountInfoManager
                            .sharedManager().loginUserId(),
                    mPage2.page + 1, mPage2.size, mPage2.time);
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(),
                    url,
                    74,
                    "freshRequestTag",
                    0,
                    this));
        } else {
            String url = String.format("%s%suserId=%d&page=%d&size=%d&time=%d",
                    AppConstants.PLATFORM_SERVER_BASE_URL, apiUrl, AccountInfoManager
                            .sharedManager().loginUserId(),
                    mPage.page + 1, mPage.size, mPage.time);
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(),
                    url,
                    74,
                    "freshRequestTag",
                    0,
                    this));
        }
    }

    @Override
    protected void init() {
        // Without arguments, apiUrl stays null and position stays 0, so the fragment takes the
        // position 0 paths.
        if (getArguments() != null) {
            apiUrl = getArguments().getString("apiUrl");
            position = getArguments().getInt("position");
        }
        mOrderReceiver = new OrderReceiver();
        // Registered on the activity here and unregistered in onDestroy; each broadcast with this
        // action reloads the list through OrderReceiver.
        getActivity().registerReceiver(mOrderReceiver, new IntentFilter("NOTIFICATION_CONCERT_ORDER_ADD"));
        mEmpty = findViewById(R.id.empty_layout);
        // Position 0 swaps in the teacher empty layout, so the jump button below is looked up in
        // whichever layout applies.
        if (position == 0) {
            mEmpty = findViewById(R.id.empty_layout_teacher);
        }
        Button mJump = (Button) mEmpty.findViewById(R.id.jump_btn);
        // The chosen empty layout may have no jump button, hence the null check.
        if (mJump != null) {
            mJump.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnQuestion(view);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in init, so the activity stops delivering the order
        // broadcast to this fragment.
        getActivity().unregisterReceiver(mOrderReceiver);
        super.onDestroy();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Same as the swipe refresh: fresh() on the current position's page, then a reload.
        if (position == 1)
            mPage.fresh();
        else
            mPage2.fresh();
        loadContacts();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Loads the next page without touching the paging state.
        loadContacts();
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String response, String url) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // optInt returns 0 when errorCode is missing, so a body without it counts as success.
            // A response with another tag skips all parsing and reaches only the shared tail
            // below.
            int errorCode = jsonObject.optInt("errorCode");
            if (errorCode == 0 && request.getTag().equalsIgnoreCase("freshRequestTag")) {
                Gson gson = new Gson();
                if (position == 1) {
                    if (!jsonObject.isNull("questions")) {
                        // Gson turns the questions array into a list of QuestionBean through the
                        // TypeToken's generic type.
                        ArrayList<QuestionBean> list = gson.fromJson(jsonObject.optJSONArray("questions").toString(), new TypeToken<List<QuestionBean>>() {
                        }.getType());
                        // A pre-cached response only fills a page that holds no data yet, and only
                        // when it brings rows. It returns before the shared tail, so it never
                        // steps the paging state or stops the refresh indicator.
                        if (request.isPreCache()) {
                            if (mPage.isEmpty() && list != null && list.size() > 0) {
                                mPage.dataArray = list;
                                mDataAdapter.setData(mPage.dataArray);
                                mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                            }
                            return;
                        }
                        // Page 0 means the first page was requested, so the list replaces the
                        // rows; later pages are appended. Example: with page at 1, 10 rows held
                        // and 10 received, dataArray ends with 20 rows.
                        if (mPage.page == 0) {
                            mPage.dataArray = list;
                        } else {
                            mPage.dataArray.addAll(list);
                        }
                        // step only runs when rows arrived, so an empty result leaves the paging
                        // values as they were and the next load sends the same page and time.
                        if (list.size() > 0) {
                            mPage.step(jsonObject.optLong("time"));
                        }
                        mDataAdapter.setData(mPage.dataArray);
                        mRecyclerView.notifyMoreLoaded();
                    } else {
                        // A missing or null questions field is treated as the end of the list: the
                        // recycler is told all rows are loaded and the footer is removed if shown.
                        swipeRefresh.setRefreshing(false);
                        mRecyclerView.notifyAllLoaded();
                        if (mDataAdapter.isShowFooter()) {
                            mDataAdapter.hideFooter();
                        }
                    }
                } else if (position == 0) {
                    // Same handling as the position 1 branch, applied to mPage2.
                    if (!jsonObject.isNull("questions")) {
                        ArrayList<QuestionBean> list = gson.fromJson(jsonObject.optJSONArray("questions").toString(), new TypeToken<List<QuestionBean>>() {
                        }.getType());
                        if (request.isPreCache()) {
                            if (mPage2.isEmpty() && list != null && list.size() > 0) {
                                mPage2.dataArray = list;
                                mDataAdapter.setData(mPage2.dataArray);
                                mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                            }
                            return;
                        }
                        if (mPage2.page == 0) {
                            mPage2.dataArray = list;
                        } else {
                            mPage2.dataArray.addAll(list);
                        }
                        if (list.size() > 0) {
                            mPage2.step(jsonObject.optLong("time"));
                        }
                        mDataAdapter.setData(mPage2.dataArray);
                        mRecyclerView.notifyMoreLoaded();
                    } else {
                        swipeRefresh.setRefreshing(false);
                        mRecyclerView.notifyAllLoaded();
                        if (mDataAdapter.isShowFooter()) {
                            mDataAdapter.hideFooter();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shared tail, also reached after a JSONException: it stops the refresh indicator and
        // shows the empty view only when the adapter has no items.
        swipeRefresh.setRefreshing(false);
        mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance request, String url) {
        // The view updates are posted to the UI thread through the activity.
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                        }
                        mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                });
    }

    @Override
    public void onItemClick(View view, int position) {
        QuestionBean conBean = null;
        // The clicked adapter position indexes the dataArray of the current position's page, the
        // list last passed to setData. The question's id is then handed to QuestionAnswerActivity.
        if (this.position == 1) {
            conBean = mPage.dataArray.get(position);
        } else
            conBean = mPage2.dataArray.get(position);
        if (conBean != null) {
            Intent intent = QuestionAnswerActivity.createIntent(getActivity(), conBean.id);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * Calls fresh() on both pages, not just the current one, then reloads the list for the current
     * position.
     */
    class OrderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPage.fresh();
            mPage2.fresh();
            loadContacts();
        }
    }

    /**
     * Bound to the empty view's jump button in init; it sets the static
     * MainActivity.jumpToQuestions flag before finishing the host activity.
     */
    public void OnQuestion(final View view) {
        MainActivity.jumpToQuestions = true;
        getActivity().finish();
    }

}
