/*
 * Shows a pull-to-refresh, paged list of answered questions below a header that holds a search
 * entry and a grid of recommended content. User gestures (pull refresh, scrolling to the end,
 * tapping a card) go to QuestionsPresenter. The presenter answers through the IQuestionsFragment
 * callbacks (freshList, freshFailed, noMore, freshConf, freshRecommendContent), which update the
 * adapter, the loading footer and the refresh spinner. The header is a separately inflated view
 * shown as the adapter's first row, so card positions are offset by one while it is shown. Tapping
 * a card opens its answer screen, and tapping the avatar opens the answering user's profile.
 */
package com.jalritec.ychmusic.activity3.question;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.model.SectionBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.model.question.QuestionConfBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.RecommendContentUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener;
import com.jalritec.ychmusic.presenter.QuestionsPresenter;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

public class QuestionsFragment extends BaseFragment<QuestionsPresenter> implements IQuestionsFragment, PFHeader.PFHeaderListener, View.OnClickListener {

    private View mEmpty;
    private AutoLoadMoreRecyclerView mRecyclerView;
    private AutoSwipeRefreshLayout swipeRefresh;
    /**
     * Adapter for the question cards; while its header is shown, adapter position 0 is the header
     * view and data rows start at position 1.
     */
    private BaseRecyclerAdapter<QuestionBean> mAdapter;
    /**
     * Header row handed to mAdapter as its first item; it holds the search entry, the tips text
     * and the recommended-content block.
     */
    private View headerQuestions;
    private LinearLayout llSearch;
    private TextView tvTips;
    private LinearLayout llRecommendContent;
    private RecyclerView rvRecommendContent;
    private BaseRecyclerAdapter<SectionBean.NearbyBean> recommendContentAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_question_hot, container, false);
    }


    @Override
    protected void initViews() {
        mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        mEmpty = findViewById(R.id.chatlist_emptyview);

        // Inflated without a parent because mAdapter, not a layout, attaches it to the list as its
        // header.
        headerQuestions = LayoutInflater.from(mContext).inflate(R.layout.header_questions, null);
        llSearch = (LinearLayout) headerQuestions.findViewById(R.id.ll_search);
        tvTips = (TextView) headerQuestions.findViewById(R.id.tv_tips);
        llRecommendContent = (LinearLayout) headerQuestions.findViewById(R.id.ll_recommend_content);
        rvRecommendContent = (RecyclerView) headerQuestions.findViewById(R.id.rv_recommend_content);
        // mAdapter must exist before initEvents registers its click listener on it.
        initQuestionList();
        initRecommendContent();
    }

    @Override
    protected void initEvents() {
        llSearch.setOnClickListener(this);
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                presenter.loadmore();
                mAdapter.showFooter();
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
            }
        });
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Converts the adapter position to a data index: with the header shown, tapping
                // adapter position 3 reads data item 2.
                int i = mAdapter.isShowHeader() ? position - 1 : position;
                QuestionBean bean = mAdapter.getData().get(i);
                Intent intent = QuestionAnswerActivity.createIntent(getActivity(), bean.id);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh reloads the question list and also the config that supplies the
                // search placeholder text.
                presenter.refresh();
                presenter.freshConf();
            }
        });
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The footer is shown and the list is scrolled to the last adapter position, which
                // is that footer row, so the loading row stays visible while the presenter fetches
                // the next page.
                mAdapter.showFooter();
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                presenter.loadmore();
            }
        });
    }

    @Override
    protected void init() {
        // The presenter is created here, and onRefresh and loadMore call it directly.
        presenter = new QuestionsPresenter(this);
        swipeRefresh.autoRefresh();
    }

    /**
     * Presenter callback with loaded questions: hands them to the adapter, stops the pull spinner
     * and marks the current load-more request as finished.
     */
    @Override
    public void freshList(ArrayList<QuestionBean> datas) {
        mAdapter.setData(datas);
        swipeRefresh.setRefreshing(false);
        mRecyclerView.notifyMoreLoaded();
    }

    /**
     * Failure path shared by refresh and load-more: it stops the spinner, removes a loading footer
     * if one is shown and marks the load-more request as finished.
     */
    @Override
    public void freshFailed() {
        swipeRefresh.setRefreshing(false);
        if (mAdapter.isShowFooter()) {
            mAdapter.hideFooter();
        }
        mRecyclerView.notifyMoreLoaded();
    }

    /**
     * A null or empty section list hides the whole recommended block in the header; otherwise
     * RecommendContentUtils turns the sections into items for the grid adapter.
     */
    @Override
    public void freshRecommendContent(ArrayList<SectionBean> datas) {
        if (datas != null && datas.size() > 0) {
            llRecommendContent.setVisibility(View.VISIBLE);
            recommendContentAdapter.setData(RecommendContentUtils.parseData(mContext, datas));
        } else {
            llRecommendContent.setVisibility(View.GONE);
        }
    }

    /**
     * Called when no further page exists; it removes the footer and marks the list as fully loaded
     * instead of only the current page.
     */
    @Override
    public void noMore() {
        if (mAdapter.isShowFooter()) {
            mAdapter.hideFooter();
        }
        mRecyclerView.notifyAllLoaded();
    }

    /**
     * The tips text changes only when the config, its search part and a non-empty placeholder are
     * all present; otherwise the current text is kept.
     */
    @Override
    public void freshConf(QuestionConfBean confBean) {
        if (confBean != null
                && confBean.search != null
                && !TextUtils.isEmpty(confBean.search.placeholder)) {
            tvTips.setText(confBean.search.placeholder);
        }
    }


    private void initQuestionList() {
        mAdapter = new BaseRecyclerAdapter<QuestionBean>(getActivity(), null) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.question_list_card_3;
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, int position, final QuestionBean data) {
                TextView title = holder.getTextView(R.id.question_title);
                RatingBar ratingBar = (RatingBar) holder.getView(R.id.teacher_rate);
                TextView name = holder.getTextView(R.id.teacher_name);
                TextView help_num = holder.getTextView(R.id.teacher_help_num);
                TextView time = holder.getTextView(R.id.question_time);
                TextView price = holder.getTextView(R.id.price);
                TextView duration = holder.getTextView(R.id.duration);
                InstrumentedDraweeView teacher_avatar = (InstrumentedDraweeView) holder.findViewById(R.id.teacher_avatar);
                InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.findViewById(R.id.photo);

                // Bolds the title by simulating it through the text paint instead of through a
                // typeface.
                title.getPaint().setFakeBoldText(true);
                title.setText(data.title);
                ratingBar.setRating(data.star);

                // The nickname is HTML-encoded before it goes into the markup, so characters such
                // as < or & in a name show literally instead of being parsed; the name uses the
                // deep color and the fixed suffix uses the light color.
                name.setText(Html
                        .fromHtml("<font color='"
                                + getResources().getColor(R.color.black_deep) + "'>"
                                + TextUtils.htmlEncode(data.to_user.nickname)
                                + "</font><font color='"
                                + getResources().getColor(R.color.black_light)
                                + "'>回答了问题</font>"));

                help_num.setText("· " + data.purchased + "人购买");

                time.setText(PFDateFormat.getTime(data.create_time));
                // The portrait value is concatenated onto an empty string and then loaded as an
                // attachment id.
                PFFrescoUtils.loadImageIconWithAttachmentId("" + data.to_user.portrait,
                        teacher_avatar, getActivity());

                teacher_avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the profile of the user who answered, using the answer's user id
                        // and nickname.
                        startActivity(PersonalInfoActivity.createActivity(getActivity(), data.to_user_id, data.to_user.nickname));
                    }
                });
                // The photo appears only when the question has an answer.
                if (data.answer != null) {
                    photo.setVisibility(View.VISIBLE);
                    // Square and portrait images get a 1.0 box, and wider ones use width divided
                    // by height capped at 1.778: 1920x1080 gives about 1.778, 3000x1000 gives 3.0,
                    // which is capped to 1.778, and 1080x1920 gives 1.0.
                    if (data.answer.height >= data.answer.width) {
                        photo.setAspectRatio(1f);
                    } else {
                        photo.setAspectRatio(Math.min((float) data.answer.width / data.answer.height, 1.778f));
                    }
                    PFFrescoUtils.loadImageWithUrl(data.answer.img_url, photo);

                } else {
                    photo.setVisibility(View.GONE);
                }

                // The price label is shown only for prices above zero and is hidden otherwise.
                if (data.price > 0) {
                    price.setVisibility(View.VISIBLE);
                    price.setText("￥" + data.price);
                } else {
                    price.setVisibility(View.GONE);
                }

                // Duration is shown only when an answer exists, its duration string is non-null
                // and that string parses to a value above zero.
                if (data.answer != null
                        && data.answer.duration != null
                        && Double.valueOf(data.answer.duration) > 0) {
                    duration.setVisibility(View.VISIBLE);
                    duration.setText(PFDateFormat.formatTimeSeconds(Double.valueOf(data.answer.duration)));
                } else {
                    duration.setVisibility(View.GONE);
                }

            }
        };

        // Registers the header as the adapter's first row, which is why onItemClick subtracts one
        // from positions.
        mAdapter.showHeader(headerQuestions);
        RecyclerView.LayoutManager llManager = new LinearLayoutManager(
                getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setAutoLayoutManager(llManager).setAutoHasFixedSize(true)
                .setAutoItemAnimator(new DefaultItemAnimator())
                .setAutoAdapter(mAdapter);

    }

    private void initRecommendContent() {
        // The adapter, its click handling and the grid layout manager all come from
        // RecommendContentUtils; the layout manager takes the adapter, so the adapter is built
        // first.
        recommendContentAdapter = RecommendContentUtils.getAdapter(mContext);
        recommendContentAdapter.setOnItemClickListener(RecommendContentUtils.getOnItemClickListener(mContext, recommendContentAdapter));
        rvRecommendContent.setLayoutManager(RecommendContentUtils.getGridLayoutManager(mContext, recommendContentAdapter));
        rvRecommendContent.setHasFixedSize(true);
        rvRecommendContent.setItemAnimator(new DefaultItemAnimator());
        // The dividers use a transparent color, so rows are spaced without a visible line.
        rvRecommendContent.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mContext)
                .colorResId(R.color.transparent).build());
        rvRecommendContent.setAdapter(recommendContentAdapter);
    }

    @Override
    public void onLeftClicked() {

    }

    @Override
    public void onRightClicked() {
        // Users who are not logged in go to phone login with request code 10; users who are logged
        // in open their own questions, and that screen is told whether the user is a teacher.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            Intent intent = new Intent(getActivity(), PFPhoneLoginActivity.class);
            startActivityForResult(intent, 10);
        } else {
            startActivity(PFMyQuestionsActivity.createActivity(getActivity(), AccountInfoManager.sharedManager().isTeacher()));
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the header's search row is routed here, and it opens the question search screen.
        if (viewId == R.id.ll_search) {
            startActivity(QuestionSearchActivity.class);
        }
    }
}
