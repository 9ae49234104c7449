/*
 * Shows a paged list of answered question records for one user that loads more as it scrolls, with
 * an optional header holding the user's service text. onCreate reads the arguments that
 * newInstance stored. initViews wires the adapter, layout and load-more listener, and initEvents
 * resets the paging state and sends the first request. Every response goes to onRequestSuccess,
 * which parses the questions array and either replaces or extends mPage.dataArray; that same list
 * is what the adapter shows and what onItemClick reads from. The empty view is shown or hidden
 * after responses according to the adapter's item count.
 */
package com.jalritec.ychmusic.activity3.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.question.QuestionAnswerActivity;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.BaseSpacesItemDecoration;
import com.jalritec.ychmusic.adapter.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionPersonalFragment extends BaseFragment implements RoboSpiceInterface ,OnItemClickListener{
    private static final String TAG = "StudentFragment";
    private BaseRecyclerAdapter<QuestionBean> mDataAdapter;
    private AutoLoadMoreRecyclerView mRecyclerView;
    private int userId;
    /**
     * Query prefix ending in an ampersand so loadContacts can append userId and the paging
     * parameters directly.
     */
    private String apiUrl = "/question/records?answer=1&";
    private View emptyLayout, mEmpty;
    private boolean inited = false;
    /**
     * Paging state shared by loadContacts, onRequestSuccess and onItemClick; its dataArray is the
     * list handed to the adapter.
     */
    private PFPage<QuestionBean> mPage = new PFPage<>();
    /**
     * Text shown as the list header by setDescription; with null or empty text no header is added.
     */
    private String service;

    /**
     * Stores the user id and service text in the arguments, which onCreate reads back.
     */
    public static QuestionPersonalFragment newInstance(String service, int uid) {
        QuestionPersonalFragment studentFragment = new QuestionPersonalFragment();
        Bundle args = new Bundle();
        args.putInt("userId", uid);
        args.putString("service", service);
        studentFragment.setArguments(args);
        return studentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_question_personal, container, false);
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments userId stays 0 and service stays null, so the list has no header.
        if (getArguments() != null) {
            userId = getArguments().getInt("userId");
            service = getArguments().getString("service");
        }
    }

    @Override
    protected void initViews() {

        mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);

        // The adapter starts with no data; onRequestSuccess supplies the list through setData.
        mDataAdapter = new BaseRecyclerAdapter<QuestionBean>(getActivity(), null){

            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.list_item_qiujiao;
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, int position, QuestionBean data) {
                InstrumentedDraweeView portrait = (InstrumentedDraweeView) holder.findViewById(R.id.portrait);
                RatingBar ratingBar = (RatingBar) holder.getView(R.id.teacher_rate);
                TextView question_time = holder.getTextView(R.id.question_time);
                TextView question_title = holder.getTextView(R.id.question_title);
                TextView teacher_name = holder.getTextView(R.id.teacher_name);

                question_title.setText(data.title);
                // The teacher name and portrait views are filled from the record's user object,
                // not from a separate teacher field.
                teacher_name.setText(data.user.nickname);
                question_time.setText(PFDateFormat.getTime(data.create_time));
                ratingBar.setRating(data.star);
                PFFrescoUtils.loadImageIconWithAttachmentId("" + data.user.portrait, portrait, QuestionPersonalFragment.this.getActivity());
            }
        };

        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setAutoLayoutManager(linearLayoutManager)
                .setAutoHasFixedSize(true)
                .addAutoItemDecoration(new BaseSpacesItemDecoration(DensityUtil.dip2px(getActivity(), 1.0F)))
                .setAutoItemAnimator(new DefaultItemAnimator())
                .setAutoAdapter(mDataAdapter);

        mDataAdapter.setOnItemClickListener(this);

        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // Shows the footer and scrolls to it before asking for the next page;
                // onRequestSuccess hides the footer only when a response carries no questions key.
                mDataAdapter.showFooter();
                mRecyclerView.scrollToPosition(mDataAdapter.getItemCount()-1);
                loadContacts();
            }
        });

        setDescription(service);
    }

    private void setDescription(String text) {
        if(!TextUtils.isEmpty(text)) {
            LinearLayout layout1 = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ask_about, null);
            EmojiTextView textView = (EmojiTextView) layout1.findViewById(R.id.about);
            textView.setText(text);

            // Explicit RecyclerView layout params are set because the header was inflated with a
            // null parent and so gets none from its XML.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            layout1.setLayoutParams(params);
            mDataAdapter.showHeader(layout1);
        }
    }

    @Override
    protected void initEvents() {
        // mEmpty must be found before loadContacts, since the response handlers set its
        // visibility.
        mEmpty = findViewById(R.id.empty_layout);

        mPage.fresh();
        loadContacts();

        inited = true;
    }

    private void loadContacts() {
        // Asks for page mPage.page + 1, so a counter of 0 requests page 1; for userId 7, size 10
        // and time 0 the query reads ?answer=1&userId=7&page=1&size=10&time=0.
        String url = String.format("%s%suserId=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL, apiUrl, userId, mPage.page + 1, mPage.size, mPage.time);
        // Every request carries the tag freshRequestTag, which both callbacks check before
        // handling the response.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(), url, 74, "freshRequestTag", 0, QuestionPersonalFragment.this));
    }

    @Override
    protected void init() {

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        try {
            JSONObject object = new JSONObject(msg);
            // A missing errorCode reads as 0 through optInt and is handled as success.
            int errorCode = object.optInt("errorCode");
            if (errorCode == 0) {
                if(request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    // A null or absent questions key is handled as the end of the list: load-more
                    // is marked finished and the footer is hidden.
                    if(!(object.isNull("questions"))) {
                        ArrayList<QuestionBean> list = gson.fromJson(object.optJSONArray("questions").toString(), new TypeToken<List<QuestionBean>>(){}.getType());
                        // A pre-cache response fills only an empty page and returns before any
                        // paging step, so it never replaces or duplicates data already shown.
                        if (request.isPreCache()) {
                            if (mPage.isEmpty()) {
                                mPage.dataArray = list;
                                mDataAdapter.setData(mPage.dataArray);
                                mDataAdapter.notifyDataSetChanged();
                                mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                            }
                            return;
                        }
                        // A page counter of 0 means the first page, whose list replaces the data;
                        // later pages are appended to it.
                        if(mPage.page == 0 ){
                            mPage.dataArray = list;
                        }
                        else{
                            mPage.dataArray.addAll(list);
                        }

                        // Only a non-empty result calls step, passing the response's time value;
                        // optLong gives 0 when time is missing.
                        if(list.size() > 0){
                            mPage.step(object.optLong("time"));
                        }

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
            }
            else {
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after every response that is not pre-cache, including error codes and JSON parse
        // failures, so the empty view follows the adapter's item count.
        mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // Items already loaded stay on screen after a failed request; the empty view appears only
        // when the adapter holds none.
        if(request.getTag().equalsIgnoreCase("freshRequestTag")) {
            mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
        mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The header takes adapter position 0, so positions shift down by one to index dataArray;
        // tapping position 3 with a header opens dataArray item 2.
        if(mDataAdapter.isShowHeader()){
            position -= 1;
        }
        QuestionBean data = mPage.dataArray.get(position);
        // Opens the answer screen for the tapped record's id.
        Intent intent = QuestionAnswerActivity.createIntent(getActivity(), data.id);
        getActivity().startActivity(intent);
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }
}
