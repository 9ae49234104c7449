/*
 * Shows a searchable list of questions and teachers. On open it loads a recommended set through
 * the presenter, and as the user types it debounces the query before asking the presenter to
 * search. Each text change stores the text in currentSearchTip and schedules a SearchTipThread on
 * the executor 500 ms later. That task posts message 1 to MyHandler only if the text is still
 * current, and the handler then calls presenter.search. The presenter answers through freshConf,
 * freshResult, freshFailed and noMore, which all fill one adapter whose row kinds are chosen by
 * bindViewType.
 */
package com.jalritec.ychmusic.activity3.question;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFDateFormat;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.model.question.QuestionConfBean;
import com.jalritec.model.question.QuestionSearchBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener;
import com.jalritec.ychmusic.presenter.QuestionSearchPresenter;
import com.niceapp.lib.tagview.widget.TagListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class QuestionSearchActivity extends BaseActivity<QuestionSearchPresenter> implements IQuestionSearchActivity, OnItemClickListener {
    private AutoLoadMoreRecyclerView mRecyclerView;
    private AutoSwipeRefreshLayout swipeRefresh;
    private BaseRecyclerAdapter<QuestionSearchBean> mAdapter;
    private SearchView searchView;
    /**
     * Delayed search-tip tasks run on this pool rather than on the main thread. onDestroy calls
     * shutdownNow, which drops tasks still waiting out their delay.
     */
    private ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(10);
    private InputMethodManager inputMethodManager;
    private MyHandler handler;
    /**
     * Holds the last non-empty query text. It is written on the main thread by onQueryTextChange
     * and read by SearchTipThread to tell whether a delayed task is stale.
     */
    private String currentSearchTip;

    /**
     * Receives the debounced query as message 1, with the text in obj. Other message codes are
     * ignored.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The handler is built in onCreate on the main thread, so its messages already
                    // arrive there, and runOnUiThread runs the search at once.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            presenter.search((String) msg.obj);
                        }

                    });
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_search);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        handler = new MyHandler();
        searchView = (android.support.v7.widget.SearchView) findViewById(R.id.search_view);
        // setIconifiedByDefault(true) followed by setIconified(false) opens the field expanded so
        // the user can type straight away. Together with SOFT_INPUT_STATE_VISIBLE below, the
        // keyboard shows on entry.
        searchView.setIconifiedByDefault(true);
        searchView.setIconified(false);
        searchView.setSubmitButtonEnabled(false);
        android.support.v7.widget.SearchView.SearchAutoComplete searchText = (android.support.v7.widget.SearchView.SearchAutoComplete) searchView
                .findViewById(android.support.v7.appcompat.R.id.search_src_text);
        searchText.setHintTextColor(getResources().getColor(R.color.black_light));
        searchText.setTextColor(getResources().getColor(R.color.black_deep));
        searchText.setTextSize(16f);
        View searchPlate = (View) searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
        searchPlate.setBackgroundResource(R.drawable.gray_corner);
        searchPlate.setPadding(0, 0, 0, 0);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            searchView.onActionViewExpanded();
        }
        // Returning true tells SearchView the close was handled, so its default of clearing the
        // text and collapsing does not run.
        searchView.setOnCloseListener(new android.support.v7.widget.SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return true;
            }
        });
        searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {

            // Submit only hides the keyboard. Searches are started by text changes, not by
            // pressing the search key.
            @Override
            public boolean onQueryTextSubmit(String query) {
                hideSoftInput();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty or cleared query leaves currentSearchTip and the list as they are, and
                // schedules nothing.
                if (newText == null || newText.length() <= 0) {
                    return true;
                }
                currentSearchTip = newText;
                showSearchTip(newText);
                return true;
            }
        });
        // ADJUST_RESIZE shrinks the window above the keyboard so the list stays scrollable while
        // typing.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        initViews();
        initEvents();
        this.overridePendingTransition(R.anim.abc_grow_fade_in_from_bottom, R.anim.hold);
    }

    @Override
    public void finish() {
        // The exit transition is set right after super.finish() so it replaces the default one,
        // matching the grow animation set in onCreate.
        super.finish();
        this.overridePendingTransition(R.anim.hold, R.anim.abc_shrink_fade_out_from_bottom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scheduledExecutor.shutdownNow();
    }

    @Override
    protected void initViews() {
        mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        // The adapter starts with no data; the presenter callbacks fill it through setData.
        mAdapter = new BaseRecyclerAdapter<QuestionSearchBean>(this, null) {
            // These are local row codes. A bean carrying neither a question nor a teacher uses its
            // type field, with 12 or 13, to ask for the empty card or the teacher tip row. That is
            // why freshConf and freshFailed build beans from those numbers.
            final int Type_No_Question = 10;
            final int Type_Teacher_Tip = 11;
            final int Type_Question = 12;
            final int Type_Teacher = 13;

            @Override
            protected int bindViewType(int position) {
                // Positions count the header when one is shown, so one is subtracted to index
                // getData(). For example, with a header, position 1 reads item 0.
                QuestionSearchBean data = getData().get(mShowHeader ? position - 1 : position);
                // A bean holding a question takes precedence over one holding a teacher. Only
                // beans with neither fall back to their type field, and anything else gets the
                // base adapter's type.
                if (data.question != null) {
                    return Type_Question;
                } else if (data.teacher != null) {
                    return Type_Teacher;
                } else if (data.teacher == null && data.question == null && data.type == Type_Question) {
                    return Type_No_Question;
                } else if (data.teacher == null && data.question == null && data.type == Type_Teacher) {
                    return Type_Teacher_Tip;
                } else {
                    return super.bindViewType(position);
                }
            }

            @Override
            public int getItemLayoutId(int viewType) {
                // Type_No_Question and any base type both fall through to question_empty, which
                // bindData leaves unbound.
                return viewType == Type_Question ? R.layout.question_list_card_3 : (viewType == Type_Teacher ? R.layout.question_teacher_card : (viewType == Type_Teacher_Tip ? R.layout.question_teacher_tips : R.layout.question_empty));
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, int position, QuestionSearchBean data) {
                // The row type is re-derived from the position, so it follows the same header
                // offset as bindViewType.
                final int type = bindViewType(position);
                if (type == Type_Question) {
                    TextView title = holder.getTextView(R.id.question_title);
                    RatingBar ratingBar = (RatingBar) holder.getView(R.id.teacher_rate);
                    TextView name = holder.getTextView(R.id.teacher_name);
                    TextView help_num = holder.getTextView(R.id.teacher_help_num);
                    TextView time = holder.getTextView(R.id.question_time);
                    title.getPaint().setFakeBoldText(true);
                    title.setText(data.question.title);
                    InstrumentedDraweeView teacher_avatar = (InstrumentedDraweeView) holder.findViewById(R.id.teacher_avatar);
                    InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.findViewById(R.id.photo);
                    ratingBar.setRating((float) data.question.star);
                    // The answerer line is built as HTML so the nickname and the fixed text get
                    // two colours in one TextView.
                    name.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.black_deep) + "'>" + data.question.to_user.nickname + "</font><font color='" + getResources().getColor(R.color.black_light) + "'>回答了问题</font>"));
                    // Shows question.purchased as a purchase count.
                    help_num.setText("· " + data.question.purchased + "人购买");
                    time.setText(PFDateFormat.getTime(data.question.create_time));
                    PFFrescoUtils.loadImageIconWithAttachmentId(data.question.to_user.portrait + "", teacher_avatar, QuestionSearchActivity.this);
                    teacher_avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(PersonalInfoActivity.createActivity(QuestionSearchActivity.this, data.question.to_user_id, data.question.to_user.nickname));
                        }
                    });
                    // The photo area is hidden on every question row in this list.
                    holder.findViewById(R.id.photo_layout).setVisibility(View.GONE);
                } else if (type == Type_Teacher) {
                    RatingBar ratingBar = (RatingBar) holder.getView(R.id.teacher_rate);
                    TextView name = holder.getTextView(R.id.teacher_name);
                    TextView help_num = holder.getTextView(R.id.teacher_help_num);
                    TextView desc = holder.getTextView(R.id.teacher_desc);
                    TagListView teach_tags = (TagListView) holder.findViewById(R.id.teacher_tag);
                    InstrumentedDraweeView teacher_avatar = (InstrumentedDraweeView) holder.findViewById(R.id.teacher_avatar);
                    if (data.teacher != null) {
                        name.setText(data.teacher.nickname);
                        ratingBar.setRating((float) data.teacher.star);
                        // The text is cleared rather than left alone because RecyclerView reuses
                        // holders. A reused card would otherwise keep the previous teacher's
                        // description.
                        if (!TextUtils.isEmpty(data.teacher.service)) {
                            desc.setText(data.teacher.service);
                        } else {
                            desc.setText("");
                        }
                        // The ask button opens the question form addressed to this teacher's
                        // user_id.
                        holder.findViewById(R.id.teacher_ask).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PFAskQuestionActivity.createActivity(QuestionSearchActivity.this, data.teacher.user_id));
                            }
                        });
                        help_num.setText("已帮助" + data.teacher.q_purchased + "人");
                        teach_tags.setTagViewLayoutRes(R.layout.common_tab_layout_teacher);
                        teach_tags.setTagViewBackgroundRes(R.drawable.token_background_teacher);
                        // teach_tags is one string, split on spaces into separate tags.
                        teach_tags.setString(data.teacher.teach_tags, " ");
                        PFFrescoUtils.loadImageIconWithAttachmentId(data.teacher.portrait + "", teacher_avatar, QuestionSearchActivity.this);
                        teacher_avatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PersonalInfoActivity.createActivity(QuestionSearchActivity.this, data.teacher.user_id, data.teacher.nickname));
                            }
                        });
                    }
                }
            }
        };
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setAutoLayoutManager(linearLayoutManager).setAutoHasFixedSize(true).setAutoItemAnimator(new DefaultItemAnimator()).setAutoAdapter(mAdapter);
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
                // Pull-to-refresh repeats the current keyword search, or reloads the recommended
                // set when no keyword is set.
                if (!TextUtils.isEmpty(presenter.keyword)) {
                    presenter.search();
                } else {
                    presenter.freshConf();
                }
            }
        });
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The footer is shown and scrolled to first, using the last adapter position, so
                // the loading row is visible while presenter.loadmore fetches the next page.
                mAdapter.showFooter();
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                presenter.loadmore();
            }
        });
    }

    @Override
    protected void initEvents() {
        // The presenter is created before autoRefresh because the refresh listener reads
        // presenter.keyword and calls into it. initViews must already have found swipeRefresh.
        presenter = new QuestionSearchPresenter(this);
        swipeRefresh.autoRefresh();
    }

    public void showSearchTip(String newText) {
        // The search runs only if the text is unchanged 500 ms later; SearchTipThread makes that
        // check.
        schedule(new SearchTipThread(newText), 500);
    }

    @Override
    public void noMore() {
        // The loading footer is removed before the list is marked fully loaded, so no spinner
        // stays at the end.
        if (mAdapter.isShowFooter()) {
            mAdapter.hideFooter();
        }
        mRecyclerView.notifyAllLoaded();
    }

    @Override
    public void freshFailed() {
        swipeRefresh.setRefreshing(false);
        // Only an empty list gets the empty card. A failed refresh of a list that already has rows
        // keeps those rows.
        if (mAdapter.getItemCount() == 0) {
            List<QuestionSearchBean> results = new ArrayList<>();
            results.add(new QuestionSearchBean(12));
            mAdapter.setData(results);
        }
    }

    @Override
    public void freshConf(QuestionConfBean confBean) {
        swipeRefresh.setRefreshing(false);
        // A null config, or one missing its search section, only stops the spinner; the list and
        // hint stay as they were.
        if (confBean != null && confBean.search != null) {
            if (confBean.search.commend != null) {
                // Builds the list in display order: recommended questions, or else one empty card
                // (12), then a teacher tip row (13) if there are teachers, then the teachers. For
                // example, 0 questions and 2 teachers give [empty, tip, teacher, teacher].
                ArrayList<QuestionSearchBean> result = new ArrayList<>();
                if (confBean.search.commend.questions != null) {
                    for (QuestionBean questionBean : confBean.search.commend.questions) {
                        result.add(new QuestionSearchBean(questionBean));
                    }
                }
                if (result.size() == 0) {
                    result.add(new QuestionSearchBean(12));
                }
                if (confBean.search.commend.teachers != null && confBean.search.commend.teachers.size() > 0) {
                    result.add(new QuestionSearchBean(13));
                }
                if (confBean.search.commend.teachers != null) {
                    for (QuestionBean.TeacherBean teacherBean : confBean.search.commend.teachers) {
                        result.add(new QuestionSearchBean(teacherBean));
                    }
                }
                mAdapter.setData(result);
                swipeRefresh.setRefreshing(false);
                mRecyclerView.notifyMoreLoaded();
            }
            // The server placeholder replaces the search hint only when it is non-empty.
            if (!TextUtils.isEmpty(confBean.search.placeholder)) {
                searchView.setQueryHint(confBean.search.placeholder);
            }
        }
    }

    @Override
    public void freshResult(ArrayList<QuestionSearchBean> results) {
        mAdapter.setData(results);
        swipeRefresh.setRefreshing(false);
        mRecyclerView.notifyMoreLoaded();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Uses the same header offset as bindViewType. Only question rows open a detail screen;
        // teacher, tip and empty rows ignore taps.
        QuestionSearchBean data = mAdapter.getData().get(mAdapter.isShowHeader() ? position - 1 : position);
        if (data.question != null) {
            startActivity(QuestionAnswerActivity.createIntent(this, data.question.id));
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * The delay is in milliseconds. The returned future could cancel the task, but showSearchTip
     * discards it.
     */
    public ScheduledFuture<?> schedule(Runnable command, long delayTimeMills) {
        return this.scheduledExecutor.schedule(command, delayTimeMills, TimeUnit.MILLISECONDS);
    }

    // Searches only if the query text has not changed while the delay elapsed.
    class SearchTipThread implements Runnable {
        String newText;

        public SearchTipThread(String newText) {
            this.newText = newText;
        }

        @Override
        public void run() {
            // Stale tasks drop silently. Typing "a" then "ab" within 500 ms makes the "a" task
            // find currentSearchTip equal to "ab" and do nothing, while the "ab" task searches.
            if (newText != null && newText.equals(currentSearchTip)) {
                // Posts message 1 with the text as obj; MyHandler runs presenter.search with it on
                // the main thread.
                handler.sendMessage(handler.obtainMessage(1, newText));

            }
        }

    }

    private void hideSoftInput() {
        // Acts only when a view has focus. Clearing the SearchView's focus keeps the keyboard from
        // returning to it.
        if (inputMethodManager != null) {
            View v = getCurrentFocus();
            if (v != null) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                searchView.clearFocus();
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler. It goes through onBackPressed rather than
     * calling finish() directly.
     */
    public void onCancel(View view) {
        onBackPressed();
    }
}
