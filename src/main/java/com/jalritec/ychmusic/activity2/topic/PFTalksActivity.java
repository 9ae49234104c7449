/*
 * Shows a paged feed of talks, either for one topic or, when the topic id is 0, with no topic
 * filter, and splices sponsored entries into the list at positions the server gives. Page loads
 * and like or unlike requests all go through RoboSpice and come back to onRequestSuccess, which
 * tells them apart by request tag and updates the shared mPage list that the recycler adapter
 * draws from. Each talk and ad is parsed by Gson into the Parcelable Bean type, and the talk list
 * is cached per topic so that it can fill the screen before the network replies. Four broadcast
 * receivers, registered in onCreate and removed in onDestroy, keep the list in step with login,
 * likes, comments and new posts made on other screens. The adIndex and adOffset counters carry ad
 * placement across pages, so the order in which pages arrive matters.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.PFPage;
import com.jalritec.common.StaticGridView;
import com.jalritec.config.AppConstants;
import com.jalritec.model.MusicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.activity.PhotoDetailsActivity;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

/**
 * Takes the header button callbacks, recycler item clicks, pull-to-refresh events and RoboSpice
 * results, so every network reply for this screen, whether a page load or a like toggle, arrives
 * at the same onRequestSuccess and is routed by the tag given when the request started.
 */
public class PFTalksActivity extends BaseActivity implements PFHeader.PFHeaderListener, OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2, RoboSpiceInterface {

    private final static String TAG = "PFTalksActivity";
    /**
     * These keys serve as intent extras, as saved-state keys and as the extras passed on to the
     * publish screen, so renaming one changes all three at once.
     */
    public static final String TOPIC_ID = "TOPIC_ID";
    public static final String TOPIC_NAME = "TOPIC_NAME";
    public static final String TOPIC_HOT = "TOPIC_HOT";

    /**
     * Set in initEvents and read only by the long-press copy dialog, so it is still null until
     * initEvents has run.
     */
    ClipboardManager myClipboard;

    private PFHeader mHeaderLayout;
    private PullToRefreshListView mListView;
    private View mEmpty;

    /**
     * Holds the loaded talks with ads already spliced in; the same list is handed to the adapter
     * through setData, so adapter positions, onItemClick positions and findTalkById all work on
     * this one list.
     */
    private PFPage<Bean> mPage;
    private AutoLoadMoreRecyclerView mRecyclerView;
    private BaseRecyclerAdapter<Bean> mDataAdapter;

    /**
     * Only its dataArray is used: the ads from the most recent response that carried a non-null
     * ads array, replaced as a whole and never appended.
     */
    private PFPage<Bean> adsPage;

    private LoginReceiver loginReceiver;
    private LikeReceiver likeReceiver;
    private CommentsReceiver commentsReceiver;
    private PublishReceiver publishReceiver;

    private AutoSwipeRefreshLayout swipeRefresh;

    private PtrFrameLayout ptrFrameLayout;

    /**
     * Like states reported by LikeReceiver, keyed by talk id; a true entry marks a row as liked
     * even when the talk's own visitor_like is null, and a successful unlike removes the entry.
     */
    private HashMap<String, Boolean> likedMap = new HashMap<String, Boolean>();

    /**
     * Zero means no topic filter: the header then shows the add button and a default title, and
     * PublishReceiver accepts new posts from any topic.
     */
    private int topicId = 0;
    private String topicName = "";
    /**
     * Passed straight through to topicTalksUrl and set only from the intent extra.
     */
    private int topicHot = 0;

    /**
     * adIndex is the next entry of adsPage.dataArray still waiting to be inserted; adOffset counts
     * the ads already placed in mPage.dataArray, so that size minus adOffset is the number of
     * talks. Both go back to 0 when a first page replaces the list.
     */
    private int adIndex = 0;
    private int adOffset = 0;

    /**
     * Opens the feed for a topic with a known name, which becomes the header title before the
     * server sends the topic object.
     */
    public static Intent createIntent(Context context, int topicId, String name) {
        Intent intent = new Intent();
        intent.setClass(context, PFTalksActivity.class);
        intent.putExtra(TOPIC_ID, topicId);
        intent.putExtra(TOPIC_NAME, name);
        return intent;
    }

    /**
     * Opens the feed with only an id; the title stays at the default until a response carries a
     * topic object.
     */
    public static Intent createIntent(Context context, int topicId) {
        Intent intent = new Intent();
        intent.setClass(context, PFTalksActivity.class);
        intent.putExtra(TOPIC_ID, topicId);
        return intent;
    }

    /**
     * Opens the feed with the hot value that loadContacts sends to the server, leaving the name
     * unset.
     */
    public static Intent createIntent(Context context, int topicId, int hot) {
        Intent intent = new Intent();
        intent.setClass(context, PFTalksActivity.class);
        intent.putExtra(TOPIC_ID, topicId);
        intent.putExtra(TOPIC_HOT, hot);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pftalks);
        // Saved state is applied first and intent extras then override it, so an extra that is
        // present always wins and a missing one keeps the restored or default value.
        if (savedInstanceState != null) {
            topicId = savedInstanceState.getInt(TOPIC_ID, 0);
            topicName = savedInstanceState.getString(TOPIC_NAME);
        }
        Intent intent = getIntent();
        if (intent.hasExtra(TOPIC_ID)) {
            topicId = intent.getIntExtra(TOPIC_ID, topicId);
        }
        if (intent.hasExtra(TOPIC_NAME)) {
            topicName = intent.getStringExtra(TOPIC_NAME);
        }
        if (intent.hasExtra(TOPIC_HOT)) {
            topicHot = intent.getIntExtra(TOPIC_HOT, topicHot);
        }
        // The cache key carries the topic id (topic 12 uses "PFTalksActivity12"), the same key
        // that saveCache writes, so every topic keeps its own cached list that can fill the screen
        // before the first reply.
        mPage = new PFPage<Bean>();
        mPage.loadCache(new TypeToken<ArrayList<Bean>>() {
        }.getType(), "PFTalksActivity" + this.topicId);

        adsPage = new PFPage<Bean>();

        // Each receiver listens on one plain action string; all four must stay registered here and
        // unregistered in onDestroy as matching pairs.
        loginReceiver = new LoginReceiver();
        registerReceiver(loginReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));
        likeReceiver = new LikeReceiver();
        registerReceiver(likeReceiver, new IntentFilter("NOTIFICATION_TALK_LIKE_ACTION"));
        commentsReceiver = new CommentsReceiver();
        registerReceiver(commentsReceiver, new IntentFilter("NOTIFICATION_TALK_COMMENT_ADD"));
        publishReceiver = new PublishReceiver();
        registerReceiver(publishReceiver, new IntentFilter("NOTIFICATION_TALK_ADD"));
        // initViews must run first because initEvents sets up mHeaderLayout and calls
        // swipeRefresh, both of which initViews looks up.
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        // Mirrors the four registrations in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two lists must stay in step.
        unregisterReceiver(loginReceiver);
        unregisterReceiver(likeReceiver);
        unregisterReceiver(commentsReceiver);
        unregisterReceiver(publishReceiver);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TOPIC_ID, this.topicId);
        outState.putString(TOPIC_NAME, this.topicName);
        outState.putInt(TOPIC_HOT, topicHot);
    }

    /**
     * Finds the views, builds the recycler adapter that draws both talks and ads, and wires
     * refresh and load-more to loadContacts.
     */
    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);
        // The header is set both as the frame's header view and as a UI handler so that it
        // receives pull progress and can update its own display.
        PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        // add emptyview
        mEmpty = findViewById(R.id.chatlist_emptyview);

        mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);

        // Starts with no data; onRequestSuccess later supplies mPage.dataArray through setData.
        // Every row uses the talk_item layout, and bindData chooses between ad and talk content by
        // whether ad_id is empty.
        mDataAdapter = new BaseRecyclerAdapter<Bean>(this, null) {

            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.talk_item;
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, final int position, final Bean bean) {
                LinearLayout topic_layout = (LinearLayout) holder.findViewById(R.id.layout_topic);
                TextView topic_text = (TextView) holder.findViewById(R.id.text_topic);
                TextView name_text = (TextView) holder.findViewById(R.id.talk_common_name);
                TextView time_text = (TextView) holder.findViewById(R.id.talk_common_time);
                TextView gender_icon = (TextView) holder.findViewById(R.id.talk_common_sex);
                InstrumentedDraweeView user_avactor = (InstrumentedDraweeView) holder
                        .findViewById(R.id.talk_common_photo);

                TextView content_text = (TextView) holder.findViewById(R.id.talk_content_text);
                // Body text is cut to three lines with an ellipsis; the full text opens in the
                // detail screen.
                content_text.setMaxLines(3);
                content_text.setEllipsize(TextUtils.TruncateAt.END);
                StaticGridView gridView = (StaticGridView) holder.findViewById(R.id.talk_content_grid);

                TextView liulan_text = (TextView) holder.findViewById(R.id.text_liulan);
                TextView like_text = (TextView) holder.findViewById(R.id.text_like);
                TextView comment_text = (TextView) holder.findViewById(R.id.text_comment);
                ImageButton icon_like = (ImageButton) holder.findViewById(R.id.icon_like);
                ImageButton icon_comment = (ImageButton) holder.findViewById(R.id.icon_comment);
                ImageView icon_liulan = (ImageView) holder.findViewById(R.id.icon_liulan);

                // Ad rows: a non-empty ad_id marks the Bean as an ad, whose title, description and
                // banners fill the slots that talks use for nickname, content and images, and
                // whose taps open bean.link.
                if (!TextUtils.isEmpty(bean.ad_id)) {
                    boolean showTopic = bean.topic != null;
                    topic_layout.setVisibility(showTopic ? View.VISIBLE : View.GONE);
                    if (showTopic) {
                        // The topic label has a leading "# ", so a topic named Rock shows as "#
                        // Rock".
                        topic_text.setText("# " + bean.topic.name);
                        topic_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (bean.link != null) {
                                    DefaultRequestHandler.webViewUrlPressed(bean.link,
                                            PFTalksActivity.this);
                                }
                            }
                        });
                    }
                    if (!TextUtils.isEmpty(bean.title)) {
                        name_text.setText(bean.title);
                        name_text.setVisibility(View.VISIBLE);
                    } else {
                        name_text.setText("");
                        name_text.setVisibility(View.GONE);
                    }

                    // The tag holds a label and a colour part separated by ':', for example
                    // "New:255,128,0,1" gives the label "New" and the colour part "255,128,0,1".
                    // The colour part must hold at least four comma-separated numbers, the first
                    // three integers, or the parsing calls throw.
                    String[] tags = bean.tagArray();
                    if (tags != null && tags.length > 1) {
                        String tag = tags[0];
                        time_text.setText(tag);
                        time_text.setTextColor(Color.WHITE);
                        String bg = tags[1];
                        String[] rgba = bg.split(",");
                        int r = Integer.valueOf(rgba[0]);
                        int g = Integer.valueOf(rgba[1]);
                        int b = Integer.valueOf(rgba[2]);
                        int a = Float.valueOf(rgba[3]).intValue() * 255;

                        String color = "#" + String.format("%02x", r) + String.format("%02x", g)
                                + String.format("%02x", b);
                        // The badge gets the ad background drawable, and the talk branch later
                        // repaints this same view with a transparent background.
                        time_text.setBackgroundResource(R.drawable.textview_ad_style);
                    } else {
                        // With no tag, or a tag without ':', the badge is hidden; the talk branch
                        // sets it visible again when this recycled row is rebound to a talk.
                        time_text.setVisibility(View.GONE);
                    }

                    // Ads show no gender and age badge.
                    gender_icon.setVisibility(View.GONE);

                    // Reads bean.user.portrait, so an ad Bean needs a user object here just as a
                    // talk does.
                    PFFrescoUtils.loadImageIconWithAttachmentId(bean.user.portrait, user_avactor,
                            PFTalksActivity.this);

                    user_avactor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (bean.link != null) {
                                DefaultRequestHandler.webViewUrlPressed(bean.link,
                                        PFTalksActivity.this);
                            }
                        }
                    });

                    if (!TextUtils.isEmpty(bean.description)) {
                        content_text.setText(bean.description);
                        content_text.setVisibility(View.VISIBLE);
                    } else {
                        content_text.setText("");
                        content_text.setVisibility(View.GONE);
                    }

                    // Widths and heights of 0 are passed because ads carry no image size;
                    // AlbumAdapter shows banners in place of imgs whenever banners is set.
                    if (!TextUtils.isEmpty(bean.banners) && bean.bannerArray().length > 0) {
                        gridView.setVisibility(View.VISIBLE);
                        int count = bean.bannerArray().length;
                        int w = 0, h = 0;
                        gridView.setAutoFitColumes(PFTalksActivity.this, count, w, h);
                        gridView.setAdapter(new AlbumAdapter(PFTalksActivity.this, bean));
                        // Any banner cell opens the ad link, whichever cell was tapped.
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                                    long l) {
                                DefaultRequestHandler.webViewUrlPressed(bean.link,
                                        PFTalksActivity.this);
                            }
                        });

                        // Keeps the grid from taking focus, so it does not compete with the row
                        // for it.
                        gridView.setFocusable(false);
                    } else {
                        gridView.setVisibility(View.GONE);
                    }
                    // Ads hide all counters and action icons; the talk branch turns each of them
                    // on again because rows are recycled between the two kinds.
                    liulan_text.setVisibility(View.GONE);
                    like_text.setVisibility(View.GONE);
                    icon_like.setVisibility(View.GONE);
                    comment_text.setVisibility(View.GONE);
                    icon_comment.setVisibility(View.GONE);
                    icon_liulan.setVisibility(View.GONE);

                } else {
                    // Talk rows: nickname, time, gender and age, portrait, text, images and the
                    // view, like and comment counters.
                    boolean showTopic = bean.topic != null;
                    topic_layout.setVisibility(showTopic ? View.VISIBLE : View.GONE);
                    if (showTopic) {
                        topic_text.setText("# " + bean.topic.name);
                        topic_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // topic_id is a string in the JSON and is parsed here, so it must
                                // be numeric.
                                startActivity(PFTalksActivity.createIntent(PFTalksActivity.this,
                                        Integer.valueOf(bean.topic_id), bean.topic.name));
                            }
                        });
                    }
                    name_text.setText(bean.user.nickname);
                    name_text.setVisibility(View.VISIBLE);
                    time_text.setVisibility(View.VISIBLE);

                    // Resets the colour and background left by the ad branch, since this holder
                    // may last have drawn an ad.
                    time_text.setTextColor(getResources().getColor(R.color.black_light));
                    time_text.setText(PFDateFormat.getTime(bean.create_time));
                    time_text.setBackgroundResource(R.drawable.textview_ad_style);
                    time_text.setBackgroundColor(getResources().getColor(R.color.transparent));
                    // A gender of "0" selects the girl drawable and any other value the boy
                    // drawable; a null gender throws here.
                    boolean boy = bean.user.gender.equalsIgnoreCase("0") ? false : true;
                    gender_icon
                            .setBackgroundResource(boy ? R.drawable.pic_boy_hd_scale : R.drawable.pic_girl_hd_scale);
                    // An age of 0 or below, for example when the birthday cannot be read, hides
                    // the badge.
                    int age2 = PFDateFormat.getAge(bean.user.birthday);
                    gender_icon.setText(age2 + "");
                    if (age2 <= 0) {
                        gender_icon.setVisibility(View.GONE);
                    } else {
                        gender_icon.setVisibility(View.VISIBLE);
                    }

                    PFFrescoUtils.loadImageIconWithAttachmentId(bean.user.portrait, user_avactor,
                            PFTalksActivity.this);

                    user_avactor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // user_id is parsed as an integer to open that user's profile.
                            startActivity(PersonalInfoActivity.createActivity(PFTalksActivity.this,
                                    Integer.valueOf(bean.user_id), bean.user.nickname));
                        }
                    });

                    if (!TextUtils.isEmpty(bean.content)) {
                        content_text.setText(bean.content);
                        content_text.setVisibility(View.VISIBLE);
                    } else {
                        content_text.setText("");
                        content_text.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(bean.imgs) && bean.imgArray().length > 0) {
                        gridView.setVisibility(View.VISIBLE);
                        int count = bean.imgArray().length;
                        int w = 0, h = 0;
                        // Empty img_w or img_h leaves the size at 0, which AlbumAdapter also
                        // treats as unknown when only one image is shown.
                        if (!TextUtils.isEmpty(bean.img_w)) {
                            w = Integer.valueOf(bean.img_w);
                        }
                        if (!TextUtils.isEmpty(bean.img_h)) {
                            h = Integer.valueOf(bean.img_h);
                        }
                        gridView.setAutoFitColumes(PFTalksActivity.this, count, w, h);
                        gridView.setAdapter(new AlbumAdapter(PFTalksActivity.this, bean));
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                                    long l) {
                                // Opens the photo viewer over the whole image list, starting at
                                // the tapped cell index i.
                                startActivity(PhotoDetailsActivity.createIntent(PFTalksActivity.this,
                                        bean.imgArray(), i));
                            }
                        });

                        gridView.setFocusable(false);

                    } else {
                        gridView.setVisibility(View.GONE);
                    }

                    // A row counts as liked when the server marked it (visitor_like non-null) or
                    // when a like broadcast stored true for this id in likedMap.
                    boolean liked = (bean.visitor_like != null
                            || (likedMap.get(bean.id) != null && likedMap.get(bean.id)));
                    icon_like
                            .setImageResource(liked ? R.drawable.icon_zaned_selector : R.drawable.icon_zan_selector);
                    icon_like.setFocusable(false);
                    icon_comment.setFocusable(false);

                    // view_num and like_num must be numeric strings; getShorNumber turns the
                    // parsed counts into short display text.
                    int viewNum = Integer.valueOf(bean.view_num);
                    liulan_text.setText(PFNumberFormat.getShorNumber(viewNum));
                    final String talkId = bean.id;
                    final int likeposition = position;
                    int likeNum2 = Integer.valueOf(bean.like_num);
                    like_text.setText(PFNumberFormat.getShorNumber(likeNum2));
                    // The listener keeps the like state as it was when the row was bound; each
                    // like or unlike reply calls notifyDataSetChanged, which rebinds the row and
                    // refreshes this snapshot before the next tap.
                    final boolean liked2 = liked;

                    icon_like.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (liked2) {
                                unlikeAction(talkId, likeposition);
                            } else {
                                likeAction(talkId, likeposition);
                            }
                        }
                    });

                    // comment_num must also be a numeric string.
                    comment_text.setText(PFNumberFormat.getShorNumber(Integer.valueOf(bean.comment_num)));
                    icon_comment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The comment icon opens the detail screen with the extra boolean
                            // argument set to true, while a plain row tap uses the two-argument
                            // createIntent.
                            startActivity(PFTalkActivity.createIntent(PFTalksActivity.this, bean, true));
                        }
                    });

                    // Turns back on every view that the ad branch hides.
                    liulan_text.setVisibility(View.VISIBLE);
                    like_text.setVisibility(View.VISIBLE);
                    icon_like.setVisibility(View.VISIBLE);
                    comment_text.setVisibility(View.VISIBLE);
                    icon_comment.setVisibility(View.VISIBLE);
                    icon_liulan.setVisibility(View.VISIBLE);
                }
            }


        };

        // Vertical, non-reversed layout; the chained setters return the recycler view, so the
        // adapter is attached last.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, OrientationHelper.VERTICAL, false);
        mRecyclerView.setAutoLayoutManager(linearLayoutManager).setAutoHasFixedSize(true).setAutoItemAnimator(new
                DefaultItemAnimator()).setAutoAdapter(mDataAdapter);
        // Row taps and long presses go to onItemClick and onItemLongClick below.
        mDataAdapter.setOnItemClickListener(this);

        // Calls mPage.fresh() before loadContacts so that the request URL is built from the
        // refreshed paging state instead of going on from the last page.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                mPage.fresh();
                loadContacts();
            }
        });

        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {

            @Override
            public void loadMore() {
                // Shows the footer and scrolls to the last adapter position so that it is visible
                // while the next page loads.
                mDataAdapter.showFooter();
                mRecyclerView.scrollToPosition(mDataAdapter.getItemCount() - 1);
                loadContacts();
            }
        });

    }

    /**
     * Sets up the clipboard, the header title and buttons, and starts the first load after a
     * delay.
     */
    @Override
    protected void initEvents() {
        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        mHeaderLayout.setDefaultTitle("话题圈", "");
        // Topic 0 gets the add button and the default title; a real topic gets the reply button
        // and "#name#" when a name is known. Either way the title may change later when a reply
        // carries a topic object.
        if (topicId == 0) {
            mHeaderLayout.setRightButtonSrc(R.drawable.btn_tianjia_0);
        } else {
            if (!TextUtils.isEmpty(topicName)) {
                mHeaderLayout.setDefaultTitle("#" + topicName + "#", "");
            }
            mHeaderLayout.setRightButtonSrc(R.drawable.btn_huifu_0);
        }

        mHeaderLayout.setListener(this);
        // The first network load starts only after LIST_DELAY_LOAD_TIME, through autoRefresh,
        // which goes through the same refresh listener as a manual pull.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.autoRefresh();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    /**
     * Asks for page number mPage.page + 1 with the page size, the paging time and the logged-in
     * user id; the "freshRequestTag" tag routes the reply to the list branch of onRequestSuccess.
     */
    private void loadContacts() {
        String url = PFInterface.topicTalksUrl(topicId, topicHot, mPage.page + 1, mPage.size, mPage.time,
                AccountInfoManager.sharedManager().loginUserId());
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(PFTalksActivity.this, url, 0x4a, "freshRequestTag",
                0, this));
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "size = " + url);
                Log.i(TAG, "size = " + msg);
                try {
                    JSONObject backObj = new JSONObject(msg);
                    // optInt gives 0 when errorCode is missing, so a reply without it is treated
                    // as success.
                    int errcode = backObj.optInt("errorCode");
                    if (errcode == 0) {

                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Gson gson = new Gson();
                            // A missing or null talks field skips the list update but still lets
                            // the topic and ads sections run.
                            if (!backObj.isNull("talks")) {
                                ArrayList<Bean> pageArray = gson.fromJson(backObj.optJSONArray("talks").toString(),
                                        new TypeToken<List<Bean>>() {
                                        }.getType());

                                // A pre-cache reply fills the list only when it is empty; it never
                                // steps the paging state or resets the ad counters, and further
                                // down it leaves the refresh spinner running.
                                if (request.isPreCache()) {
                                    if (mPage.isEmpty()) {
                                        mPage.dataArray = pageArray;
                                    }
                                } else {
                                    // When mPage.page is 0 the reply replaces the list, and the ad
                                    // counters go back to 0 so ads are spliced into the new list
                                    // from the first one.
                                    if (mPage.page == 0) {
                                        mPage.dataArray = pageArray;
                                        adIndex = 0;
                                        adOffset = 0;
                                    } else {
                                        mPage.dataArray.addAll(pageArray);
                                    }
                                    // The paging state moves on, using the server's time value,
                                    // only after a page that returned items.
                                    if (pageArray.size() > 0) {
                                        mPage.step(backObj.optLong("time"));
                                    }
                                }

                                // At this point the list holds the new talks plus any ads spliced
                                // in by earlier replies; ads from this reply are inserted after
                                // the save.
                                mPage.saveCache("PFTalksActivity" + topicId);
                            }

                            // A topic object in the reply sets topicName and the header title,
                            // which is how an intent without a name gets its title.
                            if (!backObj.isNull("topic")) {
                                JSONObject tobj = backObj.optJSONObject("topic");
                                TopicBean topicBean = gson.fromJson(tobj.toString(), TopicBean.class);
                                topicName = topicBean.name;
                                mHeaderLayout.setDefaultTitle("#" + topicName + "#", "");
                            }

                            // Ads are replaced only when the reply has a non-null ads array;
                            // otherwise the earlier ads stay and adIndex continues through them.
                            if (backObj.has("ads")) {
                                if (!backObj.isNull("ads")) {
                                    ArrayList<Bean> pageArray = gson.fromJson(backObj.optJSONArray("ads").toString(),
                                            new TypeToken<List<Bean>>() {
                                            }.getType());
                                    adsPage.dataArray = pageArray;
                                }
                            }

                            // Each ad's index counts the talks that come before it. Example: ads
                            // at 3 and 8 with 5 talks loaded: 5 - 0 ≥ 3 puts the first ad at
                            // position 3 (adOffset 1), then 6 - 1 = 5 < 8 stops the loop. After 5
                            // more talks, 11 - 1 = 10 ≥ 8 puts the second ad at 1 + 8 = 9.
                            if (adsPage.dataArray.size() > 0 && mPage.dataArray.size() > 0) {
                                while (adIndex < adsPage.dataArray.size()) {
                                    Bean bean = adsPage.dataArray.get(adIndex);
                                    int index = Integer.valueOf(bean.index);
                                    if (mPage.dataArray.size() - adOffset < index) {
                                        break;
                                    }
                                    mPage.dataArray.add(adOffset + index, bean);
                                    adOffset++;
                                    adIndex++;
                                }
                            }

                            // The adapter gets the same list object, then load-more is told this
                            // load finished before the full redraw.
                            mDataAdapter.setData(mPage.dataArray);
                            mRecyclerView.notifyMoreLoaded();
                            mDataAdapter.notifyDataSetChanged();

                            // Only a missing or null talks field marks the end of the feed; an
                            // empty array does not, so it leaves load-more enabled.
                            if (backObj.isNull("talks")) {
                                //加载到没有更多数据，调用此方法
                                mRecyclerView.notifyAllLoaded();

                                if (mDataAdapter.isShowFooter()) {
                                    mDataAdapter.hideFooter();
                                }
                            }
                        } else if (request.getTag().startsWith("likeAction")) {
                            // Cuts off the 10-character "likeAction" prefix, so the tag
                            // "likeAction57" gives the talk id "57".
                            Bean bean = findTalkById(request.getTag().substring(10));
                            // The null check applies a like only once, even if replies repeat. The
                            // count comes from the reply's likeNum and falls back to "0" when that
                            // is missing.
                            if (bean != null && bean.visitor_like == null) {
                                bean.visitor_like = "1";
                                bean.like_num = backObj.optString("likeNum");
                                if (TextUtils.isEmpty(bean.like_num)) {
                                    bean.like_num = "0";
                                }
                            }
                            mDataAdapter.notifyDataSetChanged();

                        } else if (request.getTag().startsWith("unlikeAction")) {
                            // Cuts off the 12-character "unlikeAction" prefix. Dropping the
                            // likedMap entry is needed, because otherwise that entry would keep
                            // the row drawn as liked.
                            String unlikeId = request.getTag().substring(12);
                            likedMap.remove(unlikeId);
                            Bean bean = findTalkById(unlikeId);
                            if (bean != null && bean.visitor_like != null) {
                                bean.visitor_like = null;
                                // The unlike reply carries no count, so the local count is lowered
                                // by one; like_num must be numeric.
                                bean.like_num = (Integer.valueOf(bean.like_num) - 1) + "";
                            }
                            mDataAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // A non-zero errorCode changes no data; the spinner and empty-view steps
                        // below still run.
                        Log.i(TAG, "errorDetail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only real network replies stop the spinner; a pre-cache reply leaves it spinning
                // until the network answer comes.
                if (!request.isPreCache()) {
                    swipeRefresh.setRefreshing(false);
                }
                // The empty view follows the adapter's item count after every reply, successful or
                // not.
                mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });

    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
                Log.i(TAG, "errorDetail");
                mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });

    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {
        Intent intent = new Intent(this, PFTalkPublishActivity.class);
        intent.putExtra(TOPIC_ID, topicId);
        intent.putExtra(TOPIC_NAME, topicName);
        this.startActivity(intent);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        loadContacts();
    }

    @Override
    public void onItemClick(View v, int position) {
        Log.i(TAG, "click at" + position);
        Bean bean = mPage.dataArray.get(position);
        if (!TextUtils.isEmpty(bean.ad_id)) {
            if (!TextUtils.isEmpty(bean.link)) {
                if (!DefaultRequestHandler.isInternalwebViewUrl(bean.link, this, true)) {
                    DefaultRequestHandler.webViewUrlPressed(bean.link, this);
                }
            }
        } else {
            Intent intent = PFTalkActivity.createIntent(this, bean);
            startActivity(intent);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        final Bean data = mPage.dataArray.get(position);
        if (!TextUtils.isEmpty(data.content)) {
            CharSequence[] charSequences = new CharSequence[1];
            charSequences[0] = "复制文本";

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(charSequences, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = data.content;

                    // Puts the content on the clipboard as plain text labelled "text", then shows
                    // a confirmation toast.
                    ClipData myClip = ClipData.newPlainText("text", text);
                    myClipboard.setPrimaryClip(myClip);
                    showCustomToast("已复制到剪贴板");
                }
            }).show();
        }
    }

    /**
     * A logged-out user is sent to phone login and no request is made. Otherwise a JSON body with
     * userId and talkId is posted, tagged "likeAction" plus the talk id so the reply can find the
     * talk.
     */
    private void likeAction(String talkId, int position) {
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            Intent intent = new Intent(this, PFPhoneLoginActivity.class);
            startActivity(intent);
        } else {
            String url = PFInterface.topicLikeUrl();

            String postJsonString = "";
            try {
                JSONObject postObject = new JSONObject();
                postObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
                postObject.put("talkId", talkId);
                postJsonString = postObject.toString();
            } catch (JSONException e1) {

            }

            // The body stays empty only when building the JSON failed, and then nothing is sent.
            if (!postJsonString.equals("")) {
                putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, postJsonString,
                        "likeAction" + talkId, this));
            }
        }
    }

    /**
     * Same flow as likeAction against the unlike endpoint, tagged "unlikeAction" plus the talk id;
     * the position argument is not used for routing.
     */
    private void unlikeAction(String talkId, int position) {
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            Intent intent = new Intent(this, PFPhoneLoginActivity.class);
            startActivity(intent);
        } else {
            String url = PFInterface.topicUnLikeUrl();

            String postJsonString = "";
            try {
                JSONObject postObject = new JSONObject();
                postObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
                postObject.put("talkId", talkId);
                postJsonString = postObject.toString();
            } catch (JSONException e1) {

            }

            if (!postJsonString.equals("")) {
                putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, postJsonString,
                        "unlikeAction" + talkId, this));
            }
        }
    }

    /**
     * Linear scan that returns the first Bean whose id equals the given one, or null when none
     * does; rows with a null id, such as ads without one, never match. The argument must not be
     * null.
     */
    private Bean findTalkById(String id) {
        for (Bean bean : mPage.dataArray) {
            if (id.equals(bean.id)) {
                return bean;
            }
        }
        return null;
    }

    /**
     * Records the state in likedMap before searching, so a talk that is not loaded yet still shows
     * the right state once a later page brings it. Only the first matching row is updated and
     * redrawn.
     */
    private void likeTalkWithId(String id, boolean liked, String num) {
        likedMap.put(id, liked);

        for (int ii = 0; ii < mPage.dataArray.size(); ii++) {
            if (mPage.dataArray.get(ii).id.equalsIgnoreCase(id)) {
                mPage.dataArray.get(ii).like_num = num;
                mPage.dataArray.get(ii).visitor_like = liked ? "1" : null;
                mDataAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Sets the comment count from a broadcast on the first matching row and redraws; no match
     * leaves everything unchanged.
     */
    private void commentTalkWithid(String id, String num) {
        for (int ii = 0; ii < mPage.dataArray.size(); ii++) {
            if (mPage.dataArray.get(ii).id.equalsIgnoreCase(id)) {
                mPage.dataArray.get(ii).comment_num = num;
                mDataAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * One type for both talks and ads, filled by Gson from JSON field names; a non-empty ad_id
     * marks an ad. Counts and sizes arrive as strings and are parsed where they are shown.
     */
    public static class Bean implements Parcelable {
        String id;
        String topic_id;
        String user_id;
        String visitor;
        String content;
        String imgs;
        String img_w;
        String img_h;
        String comment_num;
        String like_num;
        String view_num;
        String create_time;
        TopicBean topic;
        UserBean user;
        String visitor_like;
        String link;

        /**
         * Ad-only fields; index is the number of talks that come before the ad, and it must be
         * numeric.
         */
        public String ad_id;
        public String index;
        public String title;
        public String description;
        public String banners;
        public String ratio;
        public String btn;
        public String tag;

        /**
         * Splits the comma-separated attachment ids, so "a,b,c" gives three entries; empty or null
         * gives null instead of an empty array.
         */
        public String[] imgArray() {
            return !TextUtils.isEmpty(imgs) ? imgs.split(",") : null;
        }

        public String[] bannerArray() {
            return !TextUtils.isEmpty(banners) ? banners.split(",") : null;
        }

        /**
         * Splits label and colour on ':', returning null when tag is empty.
         */
        public String[] tagArray() {
            return !TextUtils.isEmpty(tag) ? tag.split(":") : null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.topic_id);
            dest.writeString(this.user_id);
            dest.writeString(this.visitor);
            dest.writeString(this.content);
            dest.writeString(this.imgs);
            dest.writeString(this.img_w);
            dest.writeString(this.img_h);
            dest.writeString(this.comment_num);
            dest.writeString(this.like_num);
            dest.writeString(this.view_num);
            dest.writeString(this.create_time);
            dest.writeParcelable(this.topic, flags);
            dest.writeParcelable(this.user, flags);
            dest.writeString(this.visitor_like);
            dest.writeString(this.link);

            dest.writeString(this.ad_id);
            dest.writeString(this.index);
            dest.writeString(this.title);
            dest.writeString(this.description);
            dest.writeString(this.banners);
            dest.writeString(this.ratio);
            dest.writeString(this.btn);
            dest.writeString(this.tag);
        }

        public Bean() {
        }

        /**
         * Reads in the same order as writeToParcel; the nested types use their own class loaders
         * so readParcelable can find their creators.
         */
        protected Bean(Parcel in) {
            this.id = in.readString();
            this.topic_id = in.readString();
            this.user_id = in.readString();
            this.visitor = in.readString();
            this.content = in.readString();
            this.imgs = in.readString();
            this.img_w = in.readString();
            this.img_h = in.readString();
            this.comment_num = in.readString();
            this.like_num = in.readString();
            this.view_num = in.readString();
            this.create_time = in.readString();
            this.topic = in.readParcelable(TopicBean.class.getClassLoader());
            this.user = in.readParcelable(UserBean.class.getClassLoader());
            this.visitor_like = in.readString();
            this.link = in.readString();

            this.ad_id = in.readString();
            this.index = in.readString();
            this.title = in.readString();
            this.description = in.readString();
            this.banners = in.readString();
            this.ratio = in.readString();
            this.btn = in.readString();
            this.tag = in.readString();
        }

        /**
         * Needed by getParcelableExtra in PublishReceiver and by any Parcel that carries a Bean.
         */
        public static final Creator<Bean> CREATOR = new Creator<Bean>() {
            @Override
            public Bean createFromParcel(Parcel source) {
                return new Bean(source);
            }

            @Override
            public Bean[] newArray(int size) {
                return new Bean[size];
            }
        };
    }

    /**
     * Topic name and metadata from the topic object in replies or nested in a talk; clone is
     * Object's shallow copy, which is enough here since every field is a String.
     */
    public static class TopicBean implements Parcelable, Cloneable {
        public String id;
        public String name;
        public String icon;
        public String description;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.name);
            dest.writeString(this.icon);
            dest.writeString(this.description);
        }

        public TopicBean() {
        }

        protected TopicBean(Parcel in) {
            this.id = in.readString();
            this.name = in.readString();
            this.icon = in.readString();
            this.description = in.readString();
        }

        public static final Creator<TopicBean> CREATOR = new Creator<TopicBean>() {
            @Override
            public TopicBean createFromParcel(Parcel source) {
                return new TopicBean(source);
            }

            @Override
            public TopicBean[] newArray(int size) {
                return new TopicBean[size];
            }
        };
    }

    /**
     * Author data shown on a talk row; gender and birthday give the badge, portrait the avatar.
     */
    public static class UserBean implements Parcelable {
        String nickname;
        String gender;
        String portrait;
        String birthday;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.portrait);
            dest.writeString(this.birthday);
        }

        public UserBean() {
        }

        protected UserBean(Parcel in) {
            this.nickname = in.readString();
            this.gender = in.readString();
            this.portrait = in.readString();
            this.birthday = in.readString();
        }

        public static final Creator<UserBean> CREATOR = new Creator<UserBean>() {
            @Override
            public UserBean createFromParcel(Parcel source) {
                return new UserBean(source);
            }

            @Override
            public UserBean[] newArray(int size) {
                return new UserBean[size];
            }
        };
    }

    /**
     * Ad fields like those on Bean plus a MusicBean.User, with the same rule that parcel write and
     * read orders must match.
     */
    public static class AdBean implements Parcelable {
        public String ad_id;
        public String index;
        public String title;
        public String description;
        public String banners;
        public String ratio;
        public String link;
        public String btn;
        public String tag;

        public MusicBean.User user;


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.ad_id);
            dest.writeString(this.index);
            dest.writeString(this.title);
            dest.writeString(this.description);
            dest.writeString(this.banners);
            dest.writeString(this.ratio);
            dest.writeString(this.link);
            dest.writeString(this.btn);
            dest.writeString(this.tag);
            dest.writeParcelable(this.user, flags);
        }

        public AdBean() {
        }

        protected AdBean(Parcel in) {
            this.ad_id = in.readString();
            this.index = in.readString();
            this.title = in.readString();
            this.description = in.readString();
            this.banners = in.readString();
            this.ratio = in.readString();
            this.link = in.readString();
            this.btn = in.readString();
            this.tag = in.readString();
            this.user = in.readParcelable(MusicBean.User.class.getClassLoader());
        }

        public static final Creator<AdBean> CREATOR = new Creator<AdBean>() {
            @Override
            public AdBean createFromParcel(Parcel source) {
                return new AdBean(source);
            }

            @Override
            public AdBean[] newArray(int size) {
                return new AdBean[size];
            }
        };
    }

    /**
     * ListView adapter over mPage.dataArray with the same row drawing as the recycler adapter;
     * getItem returns null and getItemId 0, so callers must index mPage.dataArray themselves.
     */
    public class TalksAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPage.dataArray.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position % 10 == 0) {
                return 1;
            } else {
                return 1;
            }
        }

        /**
         * A row is inflated when there is no convertView or no tag on it; otherwise the cached
         * holder is taken from the tag.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            TextHolder holder = null;
            PictureHolder pictureHolder = null;
            DetailsHolder detailsHolder = null;

            int type = getItemViewType(i);
            if (convertView == null || convertView.getTag() == null) {
                switch (type) {
                    case 0:
                        convertView = LayoutInflater.from(PFTalksActivity.this).inflate(R.layout.talk_item, null);
                        holder = new TextHolder();
                        convertView.setTag(holder);
                        break;
                    case 1:
                        // Every child view is looked up once and kept in the holder, so later
                        // binds of a recycled row skip findViewById.
                        convertView = LayoutInflater.from(PFTalksActivity.this).inflate(R.layout.talk_item, null);
                        pictureHolder = new PictureHolder();
                        pictureHolder.topic_layout = convertView.findViewById(R.id.layout_topic);
                        pictureHolder.topic_text = (TextView) convertView.findViewById(R.id.text_topic);

                        pictureHolder.name_text = (TextView) convertView.findViewById(R.id.talk_common_name);
                        pictureHolder.time_text = (TextView) convertView.findViewById(R.id.talk_common_time);
                        pictureHolder.gender_icon = (TextView) convertView.findViewById(R.id.talk_common_sex);
                        pictureHolder.user_avactor = (InstrumentedDraweeView) convertView
                                .findViewById(R.id.talk_common_photo);

                        pictureHolder.content_text = (TextView) convertView.findViewById(R.id.talk_content_text);
                        pictureHolder.content_text.setMaxLines(3);
                        pictureHolder.content_text.setEllipsize(TextUtils.TruncateAt.END);
                        pictureHolder.gridView = (StaticGridView) convertView.findViewById(R.id.talk_content_grid);

                        pictureHolder.liulan_text = (TextView) convertView.findViewById(R.id.text_liulan);
                        pictureHolder.like_text = (TextView) convertView.findViewById(R.id.text_like);
                        pictureHolder.comment_text = (TextView) convertView.findViewById(R.id.text_comment);
                        pictureHolder.icon_like = (ImageButton) convertView.findViewById(R.id.icon_like);
                        pictureHolder.icon_comment = (ImageButton) convertView.findViewById(R.id.icon_comment);
                        pictureHolder.icon_liulan = (ImageView) convertView.findViewById(R.id.icon_liulan);

                        convertView.setTag(pictureHolder);
                        break;
                    case 2:
                        break;
                }

            } else {
                switch (type) {
                    case 0:
                        holder = (TextHolder) convertView.getTag();
                        break;
                    case 1:
                        pictureHolder = (PictureHolder) convertView.getTag();
                        break;
                    case 2:
                        detailsHolder = (DetailsHolder) convertView.getTag();
                        break;
                }
            }

            // The bind below follows the recycler bindData, ad branch first, drawing into the
            // cached holder views.
            Bean bean = mPage.dataArray.get(i);
            switch (type) {
                case 0:
                    break;
                case 1:
                    if (!TextUtils.isEmpty(bean.ad_id)) {
                        boolean showTopic = bean.topic != null;
                        pictureHolder.topic_layout.setVisibility(showTopic ? View.VISIBLE : View.GONE);
                        if (showTopic) {
                            pictureHolder.topic_text.setText("# " + bean.topic.name);
                            pictureHolder.topic_layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (bean.link != null) {
                                        DefaultRequestHandler.webViewUrlPressed(bean.link,
                                                PFTalksActivity.this);
                                    }
                                }
                            });
                        }

                        if (!TextUtils.isEmpty(bean.title)) {
                            pictureHolder.name_text.setText(bean.title);
                            pictureHolder.name_text.setVisibility(View.VISIBLE);
                        } else {
                            pictureHolder.name_text.setText("");
                            pictureHolder.name_text.setVisibility(View.GONE);
                        }
                        // Same tag format as in bindData: a label, then ':' and at least four
                        // comma-separated colour numbers.
                        String[] tags = bean.tagArray();
                        if (tags != null && tags.length > 1) {
                            String tag = tags[0];
                            pictureHolder.time_text.setText(tag);
                            pictureHolder.time_text.setTextColor(Color.WHITE);
                            String bg = tags[1];
                            String[] rgba = bg.split(",");
                            int r = Integer.valueOf(rgba[0]);
                            int g = Integer.valueOf(rgba[1]);
                            int b = Integer.valueOf(rgba[2]);
                            int a = Float.valueOf(rgba[3]).intValue() * 255;

                            String color = "#" + String.format("%02x", r) + String.format("%02x", g)
                                    + String.format("%02x", b);
                            pictureHolder.time_text.setBackgroundResource(R.drawable.textview_ad_style);
                        } else {
                            pictureHolder.time_text.setVisibility(View.GONE);
                        }

                        pictureHolder.gender_icon.setVisibility(View.GONE);

                        PFFrescoUtils.loadImageIconWithAttachmentId(bean.user.portrait, pictureHolder.user_avactor,
                                PFTalksActivity.this);

                        pictureHolder.user_avactor.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (bean.link != null) {
                                    DefaultRequestHandler.webViewUrlPressed(bean.link,
                                            PFTalksActivity.this);
                                }
                            }
                        });

                        if (!TextUtils.isEmpty(bean.description)) {
                            pictureHolder.content_text.setText(bean.description);
                            pictureHolder.content_text.setVisibility(View.VISIBLE);
                        } else {
                            pictureHolder.content_text.setText("");
                            pictureHolder.content_text.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(bean.banners) && bean.bannerArray().length > 0) {
                            pictureHolder.gridView.setVisibility(View.VISIBLE);
                            int count = bean.bannerArray().length;
                            int w = 0, h = 0;
                            pictureHolder.gridView.setAutoFitColumes(PFTalksActivity.this, count, w, h);
                            pictureHolder.gridView.setAdapter(new AlbumAdapter(PFTalksActivity.this, bean));
                            pictureHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    DefaultRequestHandler.webViewUrlPressed(bean.link,
                                            PFTalksActivity.this);
                                }
                            });
                            pictureHolder.gridView.setFocusable(false);
                        } else {
                            pictureHolder.gridView.setVisibility(View.GONE);
                        }
                        pictureHolder.liulan_text.setVisibility(View.GONE);
                        pictureHolder.like_text.setVisibility(View.GONE);
                        pictureHolder.icon_like.setVisibility(View.GONE);
                        pictureHolder.comment_text.setVisibility(View.GONE);
                        pictureHolder.icon_comment.setVisibility(View.GONE);
                        pictureHolder.icon_liulan.setVisibility(View.GONE);
                    } else {
                        boolean showTopic = bean.topic != null;
                        pictureHolder.topic_layout.setVisibility(showTopic ? View.VISIBLE : View.GONE);
                        if (showTopic) {
                            pictureHolder.topic_text.setText("# " + bean.topic.name);
                            pictureHolder.topic_layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startActivity(PFTalksActivity.createIntent(PFTalksActivity.this,
                                            Integer.valueOf(bean.topic_id), bean.topic.name));
                                }
                            });
                        }

                        // Unlike bindData, this path does not switch name_text and time_text
                        // visible again, so it relies on their visibility from the layout.
                        pictureHolder.name_text.setText(bean.user.nickname);

                        pictureHolder.time_text.setTextColor(getResources().getColor(R.color.black_light));
                        pictureHolder.time_text.setText(PFDateFormat.getTime(bean.create_time));
                        pictureHolder.time_text.setBackgroundResource(R.drawable.textview_ad_style);
                        pictureHolder.time_text.setBackgroundColor(getResources().getColor(R.color.transparent));
                        boolean boy = bean.user.gender.equalsIgnoreCase("0") ? false : true;
                        pictureHolder.gender_icon
                                .setBackgroundResource(boy ? R.drawable.pic_boy_hd_scale : R.drawable.pic_girl_hd_scale);
                        // The age text is set from the birthday without a zero check; the badge is
                        // made visible near the end of this branch.
                        pictureHolder.gender_icon.setText(PFDateFormat.getAge(bean.user.birthday) + "");

                        PFFrescoUtils.loadImageIconWithAttachmentId(bean.user.portrait, pictureHolder.user_avactor,
                                PFTalksActivity.this);

                        pictureHolder.user_avactor.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(PersonalInfoActivity.createActivity(PFTalksActivity.this,
                                        Integer.valueOf(bean.user_id), bean.user.nickname));
                            }
                        });

                        if (!TextUtils.isEmpty(bean.content)) {
                            pictureHolder.content_text.setText(bean.content);
                            pictureHolder.content_text.setVisibility(View.VISIBLE);
                        } else {
                            pictureHolder.content_text.setText("");
                            pictureHolder.content_text.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(bean.imgs) && bean.imgArray().length > 0) {
                            pictureHolder.gridView.setVisibility(View.VISIBLE);
                            int count = bean.imgArray().length;
                            int w = 0, h = 0;
                            if (!TextUtils.isEmpty(bean.img_w)) {
                                w = Integer.valueOf(bean.img_w);
                            }
                            if (!TextUtils.isEmpty(bean.img_h)) {
                                h = Integer.valueOf(bean.img_h);
                            }
                            pictureHolder.gridView.setAutoFitColumes(PFTalksActivity.this, count, w, h);
                            pictureHolder.gridView.setAdapter(new AlbumAdapter(PFTalksActivity.this, bean));
                            pictureHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    startActivity(PhotoDetailsActivity.createIntent(PFTalksActivity.this,
                                            bean.imgArray(), i));
                                }
                            });
                            pictureHolder.gridView.setFocusable(false);
                        } else {
                            pictureHolder.gridView.setVisibility(View.GONE);
                        }

                        // Same liked rule as bindData, but the icon is drawn through
                        // PictureHolder.setLiked with its own drawables.
                        boolean liked = bean.visitor_like != null || (likedMap.get(bean.id)!=null&&likedMap.get(bean.id));
                        pictureHolder.setLiked(liked);
                        pictureHolder.icon_like.setFocusable(false);
                        pictureHolder.icon_comment.setFocusable(false);

                        int viewNum = Integer.valueOf(bean.view_num);
                        pictureHolder.liulan_text.setText(PFNumberFormat.getShorNumber(viewNum));
                        final String talkId = bean.id;
                        final int likeposition = i;
                        int likeNum2 = Integer.valueOf(bean.like_num);
                        pictureHolder.like_text.setText(PFNumberFormat.getShorNumber(likeNum2));
                        final boolean liked2 = liked;

                        // comment_num is parsed before the listeners are set, so it must be
                        // numeric as well.
                        int commentNum = Integer.valueOf(bean.comment_num);
                        pictureHolder.icon_like.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (liked2) {
                                    unlikeAction(talkId, likeposition);
                                } else {
                                    likeAction(talkId, likeposition);
                                }
                            }
                        });

                        pictureHolder.comment_text.setText(PFNumberFormat.getShorNumber(commentNum));
                        pictureHolder.icon_comment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(PFTalkActivity.createIntent(PFTalksActivity.this, bean, true));
                            }
                        });

                        pictureHolder.liulan_text.setVisibility(View.VISIBLE);
                        pictureHolder.like_text.setVisibility(View.VISIBLE);
                        pictureHolder.icon_like.setVisibility(View.VISIBLE);
                        pictureHolder.comment_text.setVisibility(View.VISIBLE);
                        pictureHolder.icon_comment.setVisibility(View.VISIBLE);
                        pictureHolder.icon_liulan.setVisibility(View.VISIBLE);
                        pictureHolder.gender_icon.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    break;
            }
            return convertView;
        }

    }

    /**
     * Caches the child views of one talk row; setLiked picks the filled or empty like icon and
     * does nothing when no like button was found.
     */
    public static class TextHolder {
        View topic_layout;
        TextView topic_text;

        TextView name_text;
        TextView time_text;
        TextView gender_icon;
        InstrumentedDraweeView user_avactor;

        TextView content_text;

        TextView liulan_text;
        TextView like_text;
        TextView comment_text;
        ImageView icon_liulan;
        ImageButton icon_like;
        ImageButton icon_comment;

        public void setLiked(boolean liked) {
            if (icon_like != null) {
                icon_like.setImageResource(liked ? R.drawable.icon_zan_1 : R.drawable.icon_zan_0);
            }
        }
    }

    /**
     * Adds the image grid to the text row's views.
     */
    public static class PictureHolder extends TextHolder {
        StaticGridView gridView;
    }

    /**
     * Adds comment and liked-by sections on top of the picture row views.
     */
    public static class DetailsHolder extends PictureHolder {
        View comment_layout;
        View likeuser_layout;
    }

    /**
     * Shows up to nine images or banners of one Bean in a grid, sizing cells by their count and,
     * for a single image, by its recorded size.
     */
    public static class AlbumAdapter extends BaseAdapter {
        Activity activity;
        String[] imgs;
        Bean bean;

        /**
         * Banners, when present, take priority over imgs. At least one of them must be non-empty,
         * since getCount reads imgs.length; the bind code creates this adapter only in that case.
         */
        public AlbumAdapter(Activity activity, Bean bean) {
            this.activity = activity;
            this.imgs = bean.imgArray();
            if (bean.bannerArray() != null) {
                imgs = bean.bannerArray();
            }
            this.bean = bean;
        }

        @Override
        public int getCount() {
            // Caps the grid at nine cells, so a talk with twelve images shows the first nine.
            return imgs.length <= 9 ? imgs.length : 9;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            PhotoHolder photoHolder;
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.talk_photo_item, null);
                photoHolder = new PhotoHolder();

                photoHolder.imageView = (InstrumentedDraweeView) convertView.findViewById(R.id.photo_talk);
                photoHolder.imageView.setFocusable(false);
                convertView.setTag(photoHolder);
            } else {
                photoHolder = (PhotoHolder) convertView.getTag();
            }
            // One image gives one column, two or four give two, and every other count gives three.
            int column = 3;
            int c = getCount();
            if (c == 1) {
                column = 1;
            } else if (c == 2 || c == 4) {
                column = 2;
            }

            GenericDraweeHierarchy hier = photoHolder.imageView.getHierarchy();
            hier.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            // The default cell is a third of the screen width after 30dp is taken off: on a 1080px
            // screen at density 3 that is (1080 - 90) / 3 = 330px, square.
            int w = (activity.getWindowManager().getDefaultDisplay().getWidth() - DensityUtil.dip2px(activity, 30)) / 3;
            int h = w;
            if (column == 1) {
                hier.setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
                // With no size, or a size of "0", the single image is a square half the screen
                // width, 540px on a 1080px screen.
                if (TextUtils.isEmpty(bean.img_w) || TextUtils.isEmpty(bean.img_h) || bean.img_w.equals("0") || bean.img_h.equals("0")) {
                    w = h = activity.getWindowManager().getDefaultDisplay().getWidth() / 2;

                } else {
                    int mw = Integer.valueOf(bean.img_w);
                    int mh = Integer.valueOf(bean.img_h);
                    // Portrait example on a 1080px screen: 600x900 has ratio 0.67 > 0.33, so h =
                    // 540 and w = 360; 200x800 has ratio 0.25, which gives a 540px square with
                    // FIT_START.
                    if (mw < mh) {
                        float whwave = mw * (1 / (mh * 1f));
                        if (whwave > 0.33f) {
                            h = activity.getWindowManager().getDefaultDisplay().getWidth() / 2;
                            w = (int) (h * (mw / (mh * 1f)));
                        } else {
                            w = activity.getWindowManager().getDefaultDisplay().getWidth() / 2;
                            h = w;
                            hier.setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);
                        }
                    } else {
                        // Landscape example: 900x600 has ratio 0.67 ≥ 0.33, so w = 540 and h =
                        // 360; 1000x200 has ratio 0.2, which gives a 540px square with FIT_START.
                        // Equal sides take this branch with ratio 1.
                        float whwave = mh * (1 / (mw * 1f));
                        if (whwave < 0.33f) {
                            h = activity.getWindowManager().getDefaultDisplay().getWidth() / 2;
                            w = h;
                            hier.setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);
                        } else {
                            w = activity.getWindowManager().getDefaultDisplay().getWidth() / 2;
                            h = (int) (w * (mh / (mw * 1f)));
                        }
                    }
                }
                photoHolder.imageView.getLayoutParams().height = h;
                photoHolder.imageView.getLayoutParams().width = w;
            } else {
                // Multi-image grids use the same third-width square cell whether they have two or
                // three columns.
                w = (activity.getWindowManager().getDefaultDisplay().getWidth() - DensityUtil.dip2px(activity, 30)) / 3;
                h = w;
                photoHolder.imageView.getLayoutParams().height = h;
                photoHolder.imageView.getLayoutParams().width = w;
            }

            // The cell size goes into the URL, so the server is asked for an image sized to the
            // cell.
            PFInterface.Size size = new PFInterface.Size(w, h);

            String imageUrl = PFInterface.imageAttachmentUrl(imgs[i], size);

            // Progressive rendering lets large images appear while they load; passing the old
            // controller lets Fresco reuse it when the cell is recycled.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                    .setProgressiveRenderingEnabled(true).build();
            DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
                    .setOldController(photoHolder.imageView.getController()).setControllerListener(photoHolder.imageView
                            .getListener()).setAutoPlayAnimations(true).build();
            photoHolder.imageView.setController(controller);
            return convertView;
        }
    }

    /**
     * Caches the one image view of a grid cell.
     */
    static class PhotoHolder {
        InstrumentedDraweeView imageView;
    }

    /**
     * On login the list is refreshed from the first page, since replies depend on the logged-in
     * user id, for example the like marks.
     */
    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPage.fresh();
            loadContacts();
        }
    }

    /**
     * Expects the extras id, liked and num; a missing liked extra counts as false.
     */
    class LikeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onActivityResult onReceive");
            String id = intent.getStringExtra("id");
            boolean like = intent.getBooleanExtra("liked", false);
            String num = intent.getStringExtra("num");
            likeTalkWithId(id, like, num);
        }
    }

    /**
     * Expects the extras id and num and copies the new count onto the matching row.
     */
    class CommentsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("id");
            String num = intent.getStringExtra("num");
            commentTalkWithid(id, num);
        }
    }

    /**
     * Reacts when the post's topic matches this feed or this feed has no topic filter. A Bean in
     * the topic extra is put at the top without a request or a cache save; with no Bean the list
     * refreshes from the server.
     */
    class PublishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int topicid = intent.getIntExtra("topicId", 0);
            if (topicid == topicId || topicId == 0) {
                Bean data = intent.getParcelableExtra("topic");
                if (data == null) {
                    mPage.fresh();
                    loadContacts();
                } else {
                    mPage.dataArray.add(0, data);
                    mDataAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
