/*
 * Shows one user's profile page as a single scrolling list. The list header holds the avatar,
 * name, follow and fan counts, teacher rating and price, and topic tags; each row below it is one
 * of the user's feed items, laid out by its origin and given a date timeline.
 * PersonalInfoPresenter does the loading and calls back into onUserInfo, onTeacher,
 * caculateFriendShip, updatePersonalTopic, updatePageBean and updatePersonalTopics, which fill the
 * header and the adapter. A scroll listener swaps in a floating tab bar once the estimated scroll
 * passes 180dp. Likes and pin or unpin actions are sent straight through RoboSpiceManager and
 * patch the adapter items or topHashMap in place. A login broadcast re-runs initDataSet.
 */
package com.jalritec.ychmusic.activity3.personal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.drawee.view.DraweeView;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.StaticGridView;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.model.DynamicTopicBean;
import com.jalritec.model.PageBean;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.FrescoUtils;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PhotoDetailsActivity;
import com.jalritec.ychmusic.activity2.topic.PFNewTalksActivity;
import com.jalritec.ychmusic.activity2.topic.PFTalkActivity;
import com.jalritec.ychmusic.activity2.topic.PFTalksActivity;
import com.jalritec.ychmusic.activity3.music.MusicActivity;
import com.jalritec.ychmusic.activity3.music.MusicHotFragment;
import com.jalritec.ychmusic.activity3.question.PFAskQuestionActivity;
import com.jalritec.ychmusic.activity3.question.QuestionAnswerActivity;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener;
import com.jalritec.ychmusic.presenter.PersonalInfoPresenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

/**
 * 用户主页
 */
public class PersonalInfoActivity extends BaseActivity<PersonalInfoPresenter> implements IPersonalInfoActivity, View.OnClickListener {
    /**
     * Intent extra keys read in onCreate. The name is only read when the id key is present, so a
     * caller must put the id for either value to be used.
     */
    public final static String INTENT_PARAM_USERID = "userId";
    public final static String INTENT_PARAM_USERNAME = "nickname";

    /**
     * Pull-to-refresh container; its listener resets paging and asks the presenter for the first
     * page again.
     */
    private AutoSwipeRefreshLayout srlContent;
    private AutoLoadMoreRecyclerView rvContent;
    /**
     * Floating title bar container; its background switches between transparent and grey as the
     * scroll crosses userInfoHeight.
     */
    private LinearLayout llSuspension;
    /**
     * Floating copy of the tab row, found in the activity layout; it stays hidden until the header
     * has scrolled past userInfoHeight.
     */
    private LinearLayout llHomepageNavigationSuspension;
    private TextView tvQuestionSuspension;
    private TextView tvLessonSuspension;
    private TextView tvMusicSuspension;
    private TextView tvInfoSuspension;

    private TextView tvLeft;
    private TextView tvTitle;
    private TextView tvRight;
    private View vBG;

    /**
     * Header view inflated separately and handed to the adapter, so every view below it is looked
     * up on this header rather than on the activity.
     */
    private View headerHomepage;
    private DraweeView dvAvatar;
    private TextView tvName;
    private ImageView ivGender;
    private ImageView ivVIP;
    private TextView tvFollow;
    private TextView tvFans;
    private LinearLayout llTeacherInfo;
    private LinearLayout llStar;
    private RatingBar rbStar;
    private TextView tvStar;
    private LinearLayout llPrice;
    private TextView tvPrice;
    private LinearLayout llHomepageNavigation;
    private TextView tvInfo;
    private TextView tvQuestion;
    private TextView tvLesson;
    private TextView tvMusic;
    private LinearLayout llAction;
    private LinearLayout llFollow;
    private LinearLayout llCancelFollow;
    private LinearLayout llQuestion;
    private LinearLayout llChat;
    private LinearLayout llTag;
    private HorizontalScrollView hsvTag;
    private LinearLayout llTagContent;
    private TextView tvRecommendTips;
    private TextView tvEmpty;

    /**
     * Adapter for the feed rows; position 0 is the header whenever it is shown, so data indexes
     * are adapter positions minus one.
     */
    private BaseRecyclerAdapter<DynamicTopicBean> mAdapter;

    private String userName; //用户名
    private int userId; //用户id
    /**
     * Set to 180dp in pixels in initViews and compared with getScrollY on every scroll event.
     */
    private int userInfoHeight = 0; //用户信息的高度，滑动超过该高度时显示悬浮导航
    /**
     * True when the shown userId equals the logged-in user's id; chat, follow, unfollow and ask
     * clicks are ignored in that case.
     */
    private boolean isSelf; //是否是自己的主页
    /**
     * Profile from onUserInfo; passed to the tab screen and read by onTeacher for gender and VIP
     * state.
     */
    private UserBean data; //用户信息
    /**
     * Paging state from updatePageBean; its url is used for the next page, and it is set to null
     * on pull-to-refresh so loadMore stops requesting until a new page arrives.
     */
    private PageBean mPageBean; //分页信息
    private boolean isTeacher; //是否是老师
    private UserBean.Teacher teacher; // 老师信息
    private LoginReceiver mLoginReveiver;
    /**
     * Ids of items pinned during this screen's life, set by addTopTopic and cleared by
     * removeTopTopic; selfMusicAction treats an id found here as pinned even if the item's own
     * top_user flag is not "1".
     */
    private HashMap<String, String> topHashMap = new HashMap<>();
    private LinearLayoutManager llManager;
    private PFShare mShare;

    /**
     * Copies of the items whose top_user is "1"; rebuilt on each updatePersonalTopic and only its
     * size is used, to show or hide the recommend tip.
     */
    private ArrayList<DynamicTopicBean> topicArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_homepage);
        Intent intent = getIntent();
        // Without the id extra, userId keeps its default of 0 and userName stays null, and the
        // presenter is still built with that 0.
        if (intent.hasExtra(INTENT_PARAM_USERID)) {
            userId = intent.getIntExtra(INTENT_PARAM_USERID, 0);
            userName = intent.getStringExtra(INTENT_PARAM_USERNAME);
        }

        // The map is created again here, replacing the instance made by the field initializer, so
        // it starts empty for each creation.
        topHashMap = new HashMap<>();
        mLoginReveiver = new LoginReceiver();
        // Registered here and unregistered in onDestroy; the two must stay paired or the receiver
        // leaks or the unregister call fails.
        registerReceiver(mLoginReveiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));

        // Order matters: initViews builds the presenter, which initAdapter's listeners and
        // initDataSet both use, and initEvents needs the views that initViews looked up.
        initViews();
        initAdapter();
        initEvents();
        initDataSet();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from another screen (e.g. the profile editor): the profile is read again.
        presenter.loadProfile();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate; this runs before super.onDestroy while the
        // receiver is still known to the activity.
        unregisterReceiver(mLoginReveiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        srlContent = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
        rvContent = (AutoLoadMoreRecyclerView) findViewById(R.id.rv_content);
        llAction = (LinearLayout) findViewById(R.id.ll_action);
        llFollow = (LinearLayout) findViewById(R.id.ll_follow);
        llCancelFollow = (LinearLayout) findViewById(R.id.ll_cancel_follow);
        llQuestion = (LinearLayout) findViewById(R.id.ll_question);
        llChat = (LinearLayout) findViewById(R.id.ll_chat);
        llSuspension = (LinearLayout) findViewById(R.id.ll_suspension);
        tvLeft = (TextView) findViewById(R.id.tv_left);
        tvRight = (TextView) findViewById(R.id.tv_right);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        vBG = (View) findViewById(R.id.v_bg);
        // The header is not attached yet when these lookups run, so these ids resolve to the
        // activity layout's floating copies, not to the header's tab views found further down.
        llHomepageNavigationSuspension = (LinearLayout) findViewById(R.id.ll_homepage_navigation);
        tvInfoSuspension = (TextView) findViewById(R.id.tv_info);
        tvQuestionSuspension = (TextView) findViewById(R.id.tv_question);
        tvLessonSuspension = (TextView) findViewById(R.id.tv_lesson);
        tvMusicSuspension = (TextView) findViewById(R.id.tv_music);
        // Inflated with no parent so the adapter can attach it later as its header; until then its
        // views are reached only through headerHomepage.
        headerHomepage = LayoutInflater.from(context).inflate(R.layout.header_homepage, null);
        dvAvatar = (DraweeView) headerHomepage.findViewById(R.id.dv_avatar);
        tvName = (TextView) headerHomepage.findViewById(R.id.tv_name);
        ivGender = (ImageView) headerHomepage.findViewById(R.id.iv_gender);
        ivVIP = (ImageView) headerHomepage.findViewById(R.id.iv_vip);
        tvFollow = (TextView) headerHomepage.findViewById(R.id.tv_follow);
        tvFans = (TextView) headerHomepage.findViewById(R.id.tv_fans);
        llTeacherInfo = (LinearLayout) headerHomepage.findViewById(R.id.ll_teacher_info);
        llStar = (LinearLayout) headerHomepage.findViewById(R.id.ll_star);
        rbStar = (RatingBar) headerHomepage.findViewById(R.id.rb_star);
        tvStar = (TextView) headerHomepage.findViewById(R.id.tv_star);
        llPrice = (LinearLayout) headerHomepage.findViewById(R.id.ll_price);
        tvPrice = (TextView) headerHomepage.findViewById(R.id.tv_price);
        llHomepageNavigation = (LinearLayout) headerHomepage.findViewById(R.id.ll_homepage_navigation);
        tvInfo = (TextView) headerHomepage.findViewById(R.id.tv_info);
        tvQuestion = (TextView) headerHomepage.findViewById(R.id.tv_question);
        tvLesson = (TextView) headerHomepage.findViewById(R.id.tv_lesson);
        tvMusic = (TextView) headerHomepage.findViewById(R.id.tv_music);
        llTag = (LinearLayout) headerHomepage.findViewById(R.id.ll_tag);
        hsvTag = (HorizontalScrollView) headerHomepage.findViewById(R.id.hsv_tag);
        llTagContent = (LinearLayout) headerHomepage.findViewById(R.id.ll_tag_content);
        tvRecommendTips = (TextView) headerHomepage.findViewById(R.id.tv_recommend_tips);
        tvEmpty = (TextView) headerHomepage.findViewById(R.id.tv_empty);

        // Threshold for the floating bar: 180dp converted to pixels for this screen's density.
        userInfoHeight = DensityUtil.dip2px(context, 180);
        // The presenter must be built after onCreate has read userId, since it gets the id here;
        // the profile and first page of topics are requested right away.
        presenter = new PersonalInfoPresenter(this, userId);
        presenter.loadProfile();
        presenter.loadPersonTopic(userId);
        mShare = new PFShare(this);
    }

    @Override
    protected void initEvents() {
        tvLeft.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        llChat.setOnClickListener(this);
        llFollow.setOnClickListener(this);
        llCancelFollow.setOnClickListener(this);
        llQuestion.setOnClickListener(this);
        dvAvatar.setOnClickListener(this);
        tvInfo.setOnClickListener(this);
        tvInfoSuspension.setOnClickListener(this);
        tvQuestion.setOnClickListener(this);
        tvQuestionSuspension.setOnClickListener(this);
        tvLesson.setOnClickListener(this);
        tvLessonSuspension.setOnClickListener(this);
        tvMusic.setOnClickListener(this);
        tvMusicSuspension.setOnClickListener(this);
    }

    private void initAdapter() {
        // Anonymous adapter that starts with no data; rows appear once updatePersonalTopic calls
        // setData.
        mAdapter = new BaseRecyclerAdapter<DynamicTopicBean>(getActivity(), null) {
            // Row type codes; getItemLayoutId maps each to a layout, and bindViewType picks one
            // from each item's origin.
            private int TYPE_MUSIC = 10, TYPE_VIDEO = 11, TYPE_ALBUM = 12, TYPE_TALK = 13, TYPE_QUESTION = 14, TYPE_COMMEN = 15;

            @Override
            public int getItemLayoutId(int viewType) {
                // Any code other than the six named types falls back to the music card layout.
                return viewType == TYPE_MUSIC ? R.layout.list_item_personal_dynamic_music :
                        viewType == TYPE_VIDEO ? R.layout.list_item_personal_dynamic_video :
                                viewType == TYPE_ALBUM ? R.layout.list_item_personal_dynamic_album :
                                        viewType == TYPE_TALK ? R.layout.list_item_personal_dynamic_talk :
                                                viewType == TYPE_QUESTION ? R.layout.list_item_personal_dynamic_question :
                                                        viewType == TYPE_COMMEN ? R.layout.list_item_personal_dynamic_comment :
                                                                R.layout.music_list_card;
            }

            @Override
            protected int bindViewType(int position) {
                // Adapter positions include the header, so one is subtracted when it is shown:
                // with a header, adapter position 1 reads data index 0.
                DynamicTopicBean bean = getData().get(position - (mShowHeader ? 1 : 0));
                // "music" becomes the video type when video parses to a number above 0 and the
                // audio type otherwise; "talk", "question", "album" and "common" map to their own
                // types, compared without case; any other origin falls back to the audio type. A
                // non-null video value must be a numeric string.
                return bean.origin.equalsIgnoreCase("music") ? (bean.data.video != null && Integer.valueOf(bean.data.video) > 0) ? TYPE_VIDEO : TYPE_MUSIC :
                        bean.origin.equalsIgnoreCase("talk") ? TYPE_TALK :
                                bean.origin.equalsIgnoreCase("question") ? TYPE_QUESTION :
                                        bean.origin.equalsIgnoreCase("album") ? TYPE_ALBUM :
                                                bean.origin.equalsIgnoreCase("common") ? TYPE_COMMEN : TYPE_MUSIC;
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, int position, final DynamicTopicBean musicBean) {
                // The type is worked out again from the same adapter position so the binding
                // branch always matches the layout that was inflated.
                int viewType = bindViewType(position);

                // 音频
                if (viewType == TYPE_MUSIC) {
                    EmojiTextView title = (EmojiTextView) holder.getView(R.id.title);
                    InstrumentedDraweeView musicImg = (InstrumentedDraweeView) holder.getView(R.id.music_img);
                    TextView duration = holder.getTextView(R.id.duration);
                    TextView likeNum = holder.getTextView(R.id.text_like);
                    TextView commentNum = holder.getTextView(R.id.comment_num);
                    ImageView likeIcon = holder.getImageView(R.id.icon_like);
                    ImageView shareIcon = holder.getImageView(R.id.icon_liulan);
                    LinearLayout topic_layout = (LinearLayout) holder.findViewById(R.id.layout_topic);
                    TextView topicName = holder.getTextView(R.id.text_topic);

                    // Topic chip shown only when the item carries a topic; tapping it opens that
                    // topic's page by its numeric id.
                    final boolean showTopic = musicBean.topic != null;
                    topic_layout.setVisibility(showTopic ? View.VISIBLE : View.GONE);
                    if (showTopic) {
                        topicName.setText("# " + musicBean.topic.name);
                        topic_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PFNewTalksActivity.createIntent(getActivity(), Integer.valueOf(musicBean.topic.id), 2));
                            }
                        });
                    }

                    // title
                    if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.title)) {
                        title.setVisibility(View.VISIBLE);
                        title.setText(musicBean.data.title);
                    } else {
                        title.setVisibility(View.GONE);
                    }

                    // 封面
                    if (musicBean.data != null && musicBean.data.img_url != null) {
                        PFFrescoUtils.loadImageWithUrl(musicBean.data.img_url, musicImg);
                    } else if (musicBean.data != null && musicBean.data.img != null) {
                        PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.data.img, musicImg, getActivity());
                    } else if (musicBean.data != null && musicBean.data.imgs != null) {
                        String images[] = musicBean.data.imgs.split(",");
                        PFFrescoUtils.loadImageIconWithAttachmentId(images[0], musicImg, getActivity());
                    }

                    // duration
                    if (musicBean.data != null && musicBean.data.duration != null && Double.valueOf(musicBean.data.duration) > 0) {
                        duration.setVisibility(View.VISIBLE);
                        duration.setText(PFDateFormat.formatTimeSeconds(Double.valueOf(musicBean.data.duration)));
                    } else {
                        duration.setVisibility(View.GONE);
                    }

                    // 喜欢数
                    likeNum.setText((musicBean.data != null && !TextUtils.isEmpty(musicBean.data.like_num)) ? PFNumberFormat.getShorNumber(Integer.valueOf(musicBean.data.like_num)) : "0");

                    // Any non-null visitor_like counts as already liked: the filled icon is shown
                    // and the click listener is removed, so a reused row never keeps a listener
                    // bound to another item.
                    if (musicBean.data != null && musicBean.data.visitor_like != null) {
                        likeIcon.setImageResource(R.drawable.icon_zan_1);
                        likeIcon.setOnClickListener(null);
                    } else {
                        likeIcon.setImageResource(R.drawable.icon_zan_0);
                        likeIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (musicBean.data != null) {
                                    likeMusic(musicBean.data.id);
                                }
                            }
                        });
                    }

                    // 评论数
                    commentNum.setText((musicBean.data != null && !TextUtils.isEmpty(musicBean.data.comment_num)) ? PFNumberFormat.getShorNumber(Integer.valueOf(musicBean.data.comment_num)) : "0");

                    // 分享
                    shareIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (AccountInfoManager.sharedManager().loginUserId() == userId) {
                                selfMusicAction(musicBean);
                            } else {
                                if (musicBean.data != null && musicBean.data.share_link != null) {
                                    mShare.shareLinkUrl(musicBean.data.share_link);
                                }
                            }
                        }
                    });
                }
                // 视频
                else if (viewType == TYPE_VIDEO) {
                    // Video rows bind the same fields as audio rows, plus a cover aspect ratio
                    // worked out from the image size.
                    EmojiTextView title = (EmojiTextView) holder.getView(R.id.title);
                    InstrumentedDraweeView musicImg = (InstrumentedDraweeView) holder.getView(R.id.music_img);
                    TextView duration = holder.getTextView(R.id.duration);
                    TextView likeNum = holder.getTextView(R.id.text_like);
                    TextView commentNum = holder.getTextView(R.id.comment_num);
                    ImageView likeIcon = holder.getImageView(R.id.icon_like);
                    ImageView shareIcon = holder.getImageView(R.id.icon_liulan);
                    LinearLayout topic_layout = (LinearLayout) holder.findViewById(R.id.layout_topic);
                    TextView topicName = holder.getTextView(R.id.text_topic);

                    final boolean showTopic = musicBean.topic != null;
                    topic_layout.setVisibility(showTopic ? View.VISIBLE : View.GONE);
                    if (showTopic) {
                        topicName.setText("# " + musicBean.topic.name);
                        topic_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PFNewTalksActivity.createIntent(getActivity(), Integer.valueOf(musicBean.topic.id), 2));
                            }
                        });
                    }

                    // title
                    if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.title)) {
                        title.setVisibility(View.VISIBLE);
                        title.setText(musicBean.data.title);
                    } else {
                        title.setVisibility(View.GONE);
                    }

                    // 封面
                    if (musicBean.data != null && Integer.valueOf(musicBean.data.img_height) >= Integer.valueOf(musicBean.data.img_width)) {
                        musicImg.setAspectRatio(1.0f);
                    } else if (musicBean.data != null) {
                        float ratio = Float.valueOf(musicBean.data.img_width) / Float.valueOf(musicBean.data.img_height);
                        musicImg.setAspectRatio(Math.min(ratio, 1.778F));
                    }

                    if (musicBean.data != null && musicBean.data.img_url != null) {
                        PFFrescoUtils.loadImageWithUrl(musicBean.data.img_url, musicImg);
                    } else if (musicBean.data != null && musicBean.data.img != null) {
                        PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.data.img, musicImg, getActivity());
                    } else if (musicBean.data != null && musicBean.data.imgs != null) {
                        String images[] = musicBean.data.imgs.split(",");
                        PFFrescoUtils.loadImageIconWithAttachmentId(images[0], musicImg, getActivity());
                    }

                    // duration
                    if (musicBean.data != null && musicBean.data.duration != null && Double.valueOf(musicBean.data.duration) > 0) {
                        duration.setVisibility(View.VISIBLE);
                        duration.setText(PFDateFormat.formatTimeSeconds(Double.valueOf(musicBean.data.duration)));
                    } else {
                        duration.setVisibility(View.GONE);
                    }

                    // 喜欢数
                    likeNum.setText((musicBean.data != null && !TextUtils.isEmpty(musicBean.data.like_num)) ? PFNumberFormat.getShorNumber(Integer.valueOf(musicBean.data.like_num)) : "0");

                    if (musicBean.data != null && musicBean.data.visitor_like != null) {
                        likeIcon.setImageResource(R.drawable.icon_zan_1);
                        likeIcon.setOnClickListener(null);
                    } else {
                        likeIcon.setImageResource(R.drawable.icon_zan_0);
                        likeIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (musicBean.data != null) {
                                    likeMusic(musicBean.data.id);
                                }
                            }
                        });
                    }

                    // 评论数
                    commentNum.setText((musicBean.data != null && !TextUtils.isEmpty(musicBean.data.comment_num)) ? PFNumberFormat.getShorNumber(Integer.valueOf(musicBean.data.comment_num)) : "0");

                    // 分享
                    shareIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (AccountInfoManager.sharedManager().loginUserId() == userId) {
                                selfMusicAction(musicBean);
                            } else {
                                if (musicBean.data != null && musicBean.data.share_link != null) {
                                    mShare.shareLinkUrl(musicBean.data.share_link);
                                }
                            }
                        }
                    });
                }

                //专辑
                else if (viewType == TYPE_ALBUM) {
                    // Album rows show a title prefix, name, description, price, cover, join count
                    // and difficulty, and have no like button.
                    InstrumentedDraweeView musicImg = (InstrumentedDraweeView) holder.getView(R.id.music_img);
                    TextView name = holder.getTextView(R.id.title);
                    TextView title = (TextView) holder.getView(R.id.album_title);
                    TextView des = (TextView) holder.getView(R.id.album_des);
                    TextView price = (TextView) holder.getView(R.id.album_price);
                    TextView teacherHelpNum = holder.getTextView(R.id.teacher_help_num);
                    TextView commentNum = holder.getTextView(R.id.comment_num);
                    ImageView shareIcon = holder.getImageView(R.id.icon_liulan);

                    // 标题前缀
                    if (musicBean.data != null && musicBean.data.title_prefix != null) {
                        name.setVisibility(View.VISIBLE);
                        name.setText(musicBean.data.title_prefix);
                    } else {
                        name.setVisibility(View.GONE);
                    }

                    // 名称
                    if (musicBean.data != null && musicBean.data.title != null) {
                        title.setVisibility(View.VISIBLE);
                        title.setText(musicBean.data.title);
                    } else {
                        title.setVisibility(View.GONE);
                    }

                    // 描述
                    if (musicBean.data != null && musicBean.data.description != null) {
                        des.setVisibility(View.VISIBLE);
                        des.setText(musicBean.data.description);
                    } else {
                        des.setVisibility(View.GONE);
                    }

                    // 价格
                    if (musicBean.data != null && musicBean.data.price != null && Double.valueOf(musicBean.data.price) > 0) {
                        price.setVisibility(View.VISIBLE);
                        price.setText("￥" + musicBean.data.price);
                    } else {
                        price.setVisibility(View.GONE);
                    }

                    // 封面
                    if (musicBean.data != null && musicBean.data.cover != null) {
                        // Album covers only load from the cover attachment id; with no cover the
                        // view keeps its earlier image.
                        PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.data.cover, musicImg, getActivity());
                    }

                    // 参与人数
                    if (musicBean.data != null && musicBean.data.join_num != null) {
                        // Join count gets the "people joined" suffix; with none the text is
                        // cleared rather than hidden.
                        teacherHelpNum.setText(musicBean.data.join_num + "人参与");
                    } else {
                        teacherHelpNum.setText("");
                    }

                    // 难度
                    if (musicBean.data != null && musicBean.data.difficulty_tag != null) {
                        commentNum.setText("难度: " + musicBean.data.difficulty_tag);
                    } else {
                        commentNum.setText("");
                    }

                    shareIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (AccountInfoManager.sharedManager().loginUserId() == userId) {
                                selfMusicAction(musicBean);
                            } else {
                                if (musicBean.data != null && musicBean.data.share_link != null) {
                                    mShare.shareLinkUrl(musicBean.data.share_link);
                                }
                            }
                        }
                    });
                }

                // 图片动态
                else if (viewType == TYPE_TALK) {
                    // Picture posts use content as their text and show up to three images in a
                    // grid.
                    LinearLayout topic_layout = (LinearLayout) holder.findViewById(R.id.layout_topic);
                    TextView topicName = holder.getTextView(R.id.text_topic);
                    EmojiTextView title = (EmojiTextView) holder.getView(R.id.title);
                    TextView likeNum = holder.getTextView(R.id.text_like);
                    TextView commentNum = holder.getTextView(R.id.comment_num);
                    ImageView likeIcon = holder.getImageView(R.id.icon_like);
                    ImageView shareIcon = holder.getImageView(R.id.icon_liulan);
                    LinearLayout layoutText = (LinearLayout) holder.getView(R.id.layout_text);

                    // title
                    if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.content)) {
                        title.setVisibility(View.VISIBLE);
                        title.setText(musicBean.data.content);
                    } else {
                        title.setVisibility(View.GONE);
                    }

                    // 喜欢数
                    likeNum.setText((musicBean.data != null && !TextUtils.isEmpty(musicBean.data.like_num)) ? PFNumberFormat.getShorNumber(Integer.valueOf(musicBean.data.like_num)) : "0");

                    if (musicBean.data != null && musicBean.data.visitor_like != null) {
                        likeIcon.setImageResource(R.drawable.icon_zan_1);
                        likeIcon.setOnClickListener(null);
                    } else {
                        likeIcon.setImageResource(R.drawable.icon_zan_0);
                        likeIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (musicBean.data != null) {
                                    likeTalk(musicBean.data.id);
                                }
                            }
                        });
                    }

                    // 评论数
                    commentNum.setText((musicBean.data != null && !TextUtils.isEmpty(musicBean.data.comment_num)) ? PFNumberFormat.getShorNumber(Integer.valueOf(musicBean.data.comment_num)) : "0");

                    // 分享
                    shareIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (AccountInfoManager.sharedManager().loginUserId() == userId) {
                                selfMusicAction(musicBean);
                            } else {
                                if (musicBean.data != null && musicBean.data.share_link != null) {
                                    mShare.shareLinkUrl(musicBean.data.share_link);
                                }
                            }
                        }
                    });

                    final StaticGridView gridView = (StaticGridView) holder.findViewById(R.id.talk_content_grid);
                    // The grid shows only when imgs is non-empty and imgArray yields at least one
                    // entry; the column count is capped at 3, so 5 images give 3 and 2 give 2.
                    // Missing img_w or img_h pass 0.
                    if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.imgs) && musicBean.data.imgArray().length > 0) {
                        layoutText.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.VISIBLE);
                        int totalCount = musicBean.data.imgArray().length;
                        int maxCount = 3;
                        int count = Math.min(totalCount, maxCount);
                        int w = 0, h = 0;
                        if (!TextUtils.isEmpty(musicBean.data.img_w)) {
                            w = Integer.valueOf(musicBean.data.img_w);
                        }
                        if (!TextUtils.isEmpty(musicBean.data.img_h)) {
                            h = Integer.valueOf(musicBean.data.img_h);
                        }
                        gridView.setAutoFitColumes(getActivity(), count, w, h);
                        // The grid reuses MusicHotFragment's AlbumAdapter, fed with the whole
                        // item.
                        gridView.setAdapter(new MusicHotFragment.AlbumAdapter(getActivity(), musicBean));
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                                // Opens the photo viewer on the full image array, starting at the
                                // tapped grid cell.
                                startActivity(PhotoDetailsActivity.createIntent(getActivity(), musicBean.data.imgArray(), position));
                            }
                        });
                        gridView.setFocusable(false);
                    } else {
                        layoutText.setVisibility(View.GONE);
                        gridView.setVisibility(View.GONE);
                    }

                    final boolean showTopic = musicBean.topic != null;
                    topic_layout.setVisibility(showTopic ? View.VISIBLE : View.GONE);
                    if (showTopic) {
                        topicName.setText("# " + musicBean.topic.name);
                        topic_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PFNewTalksActivity.createIntent(getActivity(), Integer.valueOf(musicBean.topic.id), 2));
                            }
                        });
                    }
                }

                // 问答
                else if (viewType == TYPE_QUESTION) {
                    // Question rows show the question title, purchase and review counts, the star
                    // rating, and the answer's cover and duration.
                    EmojiTextView title = (EmojiTextView) holder.getView(R.id.title);
                    InstrumentedDraweeView musicImg = (InstrumentedDraweeView) holder.getView(R.id.music_img);
                    RatingBar ratingBar = (RatingBar) holder.getView(R.id.teacher_rate);
                    TextView buyNum = holder.getTextView(R.id.teacher_help_num);
                    TextView commentNum = holder.getTextView(R.id.comment_num);
                    holder.getImageButton(R.id.icon_like);
                    ImageView shareIcon = holder.getImageView(R.id.icon_liulan);
                    TextView duration = holder.getTextView(R.id.duration);

                    // 问题
                    if (musicBean.data != null && musicBean.data.title != null) {
                        title.setVisibility(View.VISIBLE);
                        // The title prefix is wrapped in a font tag coloured black_light and put
                        // before the title; a null prefix becomes an empty string.
                        title.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.black_light) + "' >" + (musicBean.data.title_prefix == null ? "" : musicBean.data.title_prefix) + "</font>" + musicBean.data.title));
                    } else {
                        title.setVisibility(View.GONE);
                    }

                    // 购买数、评价数、评分
                    buyNum.setText(String.format("%s人购买", musicBean.data == null ? 0 : musicBean.data.purchased));
                    commentNum.setText(String.format("%s人评价 · ", musicBean.data == null ? 0 : musicBean.data.commented));
                    ratingBar.setRating(musicBean.data == null ? 0 : Float.valueOf(musicBean.data.star));

                    // The cover only comes from the answer's img_url; otherwise the image view is
                    // left untouched.
                    if (musicBean.data != null && musicBean.data.answer != null) {
                        if (musicBean.data.answer.img_url != null) {
                            PFFrescoUtils.loadImageWithUrl(musicBean.data.answer.img_url, musicImg);
                        }
                    }

                    // 分享
                    shareIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (AccountInfoManager.sharedManager().loginUserId() == userId) {
                                selfMusicAction(musicBean);
                            } else {
                                if (musicBean.data != null && musicBean.data.share_link != null) {
                                    mShare.shareLinkUrl(musicBean.data.share_link);
                                }
                            }
                        }
                    });

                    // 时长
                    if (musicBean.data != null && musicBean.data.answer != null && musicBean.data.answer.duration != null && Double.valueOf(musicBean.data.answer.duration) > 0) {
                        duration.setVisibility(View.VISIBLE);
                        duration.setText(PFDateFormat.formatTimeSeconds(Double.valueOf(musicBean.data.answer.duration)));
                    } else {
                        duration.setVisibility(View.GONE);
                    }
                }

                // 评论
                else if (viewType == TYPE_COMMEN) {
                    // Comment rows read most fields from the nested data.data object, which must
                    // be present whenever data is present.
                    InstrumentedDraweeView mediaIcon = (InstrumentedDraweeView) holder.getView(R.id.media_icon);
                    InstrumentedDraweeView musicImg = (InstrumentedDraweeView) holder.getView(R.id.music_img);
                    EmojiTextView title = (EmojiTextView) holder.getView(R.id.title);
                    EmojiTextView content = (EmojiTextView) holder.getView(R.id.comment_content);
                    EmojiTextView des = (EmojiTextView) holder.getView(R.id.des_content);
                    TextView duration = holder.getTextView(R.id.duration);
                    LinearLayout topic_layout = (LinearLayout) holder.findViewById(R.id.layout_topic);
                    TextView topicName = holder.getTextView(R.id.text_topic);

                    final boolean showTopic = musicBean.topic != null;
                    topic_layout.setVisibility(showTopic ? View.VISIBLE : View.GONE);
                    if (showTopic) {
                        topicName.setText("# " + musicBean.topic.name);
                        topic_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PFNewTalksActivity.createIntent(getActivity(), Integer.valueOf(musicBean.topic.id), 2));
                            }
                        });
                    }

                    // 评论内容图片
                    if (musicBean.data != null && musicBean.data.data.img_url != null) {
                        PFFrescoUtils.loadImageWithUrl(musicBean.data.data.img_url, musicImg);
                    }

                    // 媒体图标
                    if (musicBean.data != null && musicBean.data.data.media_icon != null) {
                        PFFrescoUtils.loadImageWithUrl(musicBean.data.data.media_icon, mediaIcon);
                    }

                    // Outer title and nested comment title are both built as coloured prefix plus
                    // text; with no data the parts become empty strings.
                    title.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.black_light) + "' >" + (musicBean.data == null || musicBean.data.title_prefix == null ? "" : musicBean.data.title_prefix) + "</font>" + (musicBean.data == null ? "" : musicBean.data.title)));
                    content.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.black_light) + "' >" + (musicBean.data == null || musicBean.data.data.title_prefix == null ? "" : musicBean.data.data.title_prefix) + "</font>" + (musicBean.data == null ? "" : musicBean.data.data.title)));

                    // With a description the comment gets 1 line and the description 2; without
                    // one the comment gets 3 lines and the description is hidden, so the block
                    // keeps three lines either way.
                    if (musicBean.data != null && musicBean.data.data.description != null && musicBean.data.data.description.length() > 0) {
                        des.setText(musicBean.data.data.description);
                        des.setVisibility(View.VISIBLE);
                        content.setMaxLines(1);
                        des.setMaxLines(2);
                    } else {
                        content.setMaxLines(3);
                        des.setVisibility(View.GONE);
                    }

                    // 时长
                    if (musicBean.data != null && musicBean.data.data.media_duration != null && Double.valueOf(musicBean.data.data.media_duration) > 0) {
                        duration.setVisibility(View.VISIBLE);
                        duration.setText(PFDateFormat.formatTimeSeconds(Double.valueOf(musicBean.data.data.media_duration)));
                    } else {
                        duration.setVisibility(View.GONE);
                    }
                }

                // Converts the adapter position to a data index, since updateTimeLine compares
                // neighbours in getData().
                position = isShowHeader() ? position - 1 : position;

                // Every row type ends here, so the date column logic is shared by all of them.
                updateTimeLine(holder, position, musicBean, getData());
            }

        };
        // Adding the header is what makes isShowHeader true and shifts every data row down by one.
        mAdapter.showHeader(headerHomepage);
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Same header offset as in binding: a tap at adapter position 3 with a header
                // shown opens data item 2.
                position = mAdapter.isShowHeader() ? position - 1 : position;
                final DynamicTopicBean bean = mAdapter.getData().get(position);
                // 音频
                if (bean.origin.equalsIgnoreCase("music")) {
                    // 视频
                    if (bean.data.video != null && Integer.valueOf(bean.data.video) > 0) {
                        if (bean.data.img_url != null) {
                            startActivity(MusicActivity.createIntent(getActivity(), bean.data.img_url, Integer.valueOf(bean.data.id), false));
                        } else {
                            startActivity(MusicActivity.createIntent(getActivity(), bean.data.img, Integer.valueOf(bean.data.id), false));
                        }
                    } else {
                        if (bean.data.img_url != null) {
                            startActivity(MusicActivity.createIntent(getActivity(), bean.data.img_url, Integer.valueOf(bean.data.id), true));
                        } else {
                            startActivity(MusicActivity.createIntent(getActivity(), bean.data.img, Integer.valueOf(bean.data.id), true));
                        }
                    }
                }
                // 图片动态
                else if (bean.origin.equalsIgnoreCase("talk")) {
                    // Picture posts, questions and albums each open their own screen with the
                    // numeric item id, which must parse as an int.
                    Intent intent = PFTalkActivity.createIntent(getActivity(), Integer.valueOf(bean.data.id));
                    startActivity(intent);
                }
                // 问答
                else if (bean.origin.equalsIgnoreCase("question")) {
                    startActivity(QuestionAnswerActivity.createIntent(getActivity(), Integer.valueOf(bean.data.id)));
                }

                // 专辑
                else if (bean.origin.equalsIgnoreCase("album")) {
                    startActivity(MusicActivity.createIntentWithAlbum(getActivity(), Integer.valueOf(bean.data.id)));
                }

                // 评论
                else if (bean.origin.equalsIgnoreCase("common")) {
                    // Comment rows open the nested link through DefaultRequestHandler instead of a
                    // screen of this app.
                    DefaultRequestHandler.webViewUrlPressed(bean.data.data.link, getActivity());
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        // Kept in a field because getScrollY reads the first visible child and position from it.
        llManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // No item animator is set, so notifyDataSetChanged after a like redraws rows without
        // change animations.
        rvContent.setAutoLayoutManager(llManager).setAutoHasFixedSize(true).setAutoItemAnimator(null).setAutoAdapter(mAdapter);
        rvContent.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The footer is shown and the list scrolled to the last position so the loading
                // row is in view; the next page is requested only when a PageBean is known, and
                // updatePersonalTopic hides the footer again.
                mAdapter.showFooter();
                rvContent.scrollToPosition(mAdapter.getItemCount() - 1);
                if (mPageBean != null) {
                    presenter.loadMorePersonTopic(mPageBean.url);
                }
            }
        });
        // RecycleView滚动事件
        rvContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The bar state is changed only when the floating tab row's visibility is about to
                // flip, so the title, colours and background are set once per crossing rather than
                // on every scroll event.
                if (getScrollY() >= userInfoHeight) {
                    if (llHomepageNavigationSuspension.getVisibility() == View.GONE) {
                        llHomepageNavigationSuspension.setVisibility(View.VISIBLE);
                        vBG.setVisibility(View.VISIBLE);
                        tvTitle.setText("个人主页");
                        tvRight.setTextColor(getResources().getColor(R.color.black_deep));
                        llSuspension.setBackgroundResource(R.color.rgb_240_240_240);
                    }
                } else if (getScrollY() < userInfoHeight) {
                    if (llHomepageNavigationSuspension.getVisibility() == View.VISIBLE) {
                        llHomepageNavigationSuspension.setVisibility(View.GONE);
                        vBG.setVisibility(View.GONE);
                        tvTitle.setText("");
                        tvRight.setTextColor(getResources().getColor(R.color.white));
                        llSuspension.setBackgroundResource(R.color.transparent);
                    }
                }
            }
        });

        // 下拉刷新
        srlContent.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Drops the paging state and the presenter's page data so the reload starts from
                // the first page.
                mPageBean = null;
                presenter.mPage.clear();
                presenter.loadPersonTopic(userId);
            }
        });
    }

    /**
     * Estimates how far the list has scrolled: the first child's hidden top, plus the first
     * visible position times that child's height, plus the list's own height once the header has
     * left the top. Example: header at top -120 gives 120; first visible position 2, child height
     * 300, top -50, list height 1000 gives 50+600+1000 = 1650. With no children it returns 0.
     */
    public int getScrollY() {
        View c = llManager.getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = llManager.findFirstVisibleItemPosition();
        int top = c.getTop();

        // Adding the list height once position 1 is first visible makes the value jump above the
        // 180dp threshold as soon as the header has scrolled off.
        return -top + firstVisiblePosition * c.getHeight() + (firstVisiblePosition >= 1 ? rvContent.getHeight() : 0);
    }


    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onUserInfo(UserBean user, String name) {
        // Must run before onTeacher, which reads data.gender and the VIP state from this field.
        data = user;
        tvName.setText(name);
        // An empty follow or fan count shows 0.
        tvFollow.setText(String.format("关注 %s", TextUtils.isEmpty(user.follow_num) ? 0 : user.follow_num));
        tvFans.setText(String.format("粉丝 %s", TextUtils.isEmpty(user.follower_num) ? 0 : user.follower_num));

        // The avatar URL is the portrait's attachment URL with a size parameter appended, and
        // Fresco is asked to decode at 300x300.
        String url = String.format("%s%s", PFInterface.imageAttachmentUrl(user.portrait), "&size=300x");
        FrescoUtils.display(url, dvAvatar, new ResizeOptions(300, 300));

        // The header tab row becomes visible only once a profile has arrived.
        llHomepageNavigation.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPermission(com.jalritec.ychmusic.activity.PersonalInfoActivity.Permission permission) {
    }

    @Override
    public void onTeacher(UserBean.Teacher teacher) {
        // A null teacher means an ordinary user: the lesson and question tabs, teacher info and
        // ask button are all hidden.
        this.teacher = teacher;
        if (teacher != null) {
            isTeacher = true;
            tvLessonSuspension.setVisibility(View.VISIBLE);
            tvLesson.setVisibility(View.VISIBLE);
            tvQuestion.setVisibility(View.VISIBLE);
            tvQuestionSuspension.setVisibility(View.VISIBLE);
            llTeacherInfo.setVisibility(View.VISIBLE);
            // The ask button is shown only when q_enable is "1", compared without case.
            llQuestion.setVisibility("1".equalsIgnoreCase(teacher.q_enable) ? View.VISIBLE : View.GONE);
            // star must parse as a float for the rating bar; the raw string is also shown beside
            // it.
            rbStar.setRating(Float.parseFloat(teacher.star));
            tvStar.setText(teacher.star);
            float minPrice = Float.valueOf(teacher.price_min);
            float maxPrice = Float.valueOf(teacher.price_max);
            // One price is shown when max is 0 or less, or min is not below max; otherwise a
            // range. Examples: min 50 and max 80 give ￥50~80/lesson hour, min 30 and max 0 give
            // ￥30, min 0 and max 80 give ￥0.00~80. Both prices must be numeric strings.
            if (maxPrice <= 0 || minPrice >= maxPrice) {
                tvPrice.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.orange_price) + "' >" + "￥" + (minPrice > 0 ? teacher.price_min : "0.00") + "</font>/课时"));
            } else {
                tvPrice.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.orange_price) + "' >" + "￥" + (minPrice > 0 ? teacher.price_min : "0.00") + "~" + teacher.price_max + "</font>/课时"));
            }
            // When both prices are 0 or less the price row is hidden, even though its text was set
            // above.
            if (minPrice <= 0 && maxPrice <= 0) {
                tvPrice.setVisibility(View.GONE);
                llPrice.setVisibility(View.GONE);
            } else {
                tvPrice.setVisibility(View.VISIBLE);
                llPrice.setVisibility(View.VISIBLE);
            }
        } else {
            isTeacher = false;
            tvLessonSuspension.setVisibility(View.GONE);
            tvLesson.setVisibility(View.GONE);
            tvQuestion.setVisibility(View.GONE);
            tvQuestionSuspension.setVisibility(View.GONE);
            llTeacherInfo.setVisibility(View.GONE);
            llQuestion.setVisibility(View.GONE);
        }
        // Gender "0" shows the girl icon and any other value the boy icon; super VIP is checked
        // before plain VIP, so a user with both shows the super VIP badge.
        ivGender.setImageResource(data.gender.equals("0") ? R.drawable.pic_girl_hd_scale : R.drawable.pic_boy_hd_scale);
        if (data.isSuperVip()) {
            ivVIP.setVisibility(View.VISIBLE);
            ivVIP.setImageResource(R.drawable.icon_geren_svip);
        } else if (data.isVip()) {
            ivVIP.setVisibility(View.VISIBLE);
            ivVIP.setImageResource(R.drawable.icon_geren_vip);
        } else {
            ivVIP.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFriendShipCancel(com.jalritec.ychmusic.activity.PersonalInfoActivity.Friendship friendship) {
    }

    @Override
    public void onFriendShipAttention(com.jalritec.ychmusic.activity.PersonalInfoActivity.Friendship friendship) {
    }

    @Override
    public void onFriendShipBlack(com.jalritec.ychmusic.activity.PersonalInfoActivity.Friendship friendship) {
    }

    @Override
    public void onFriendShipUnBlack(com.jalritec.ychmusic.activity.PersonalInfoActivity.Friendship friendship) {
    }

    @Override
    public void caculateFriendShip(com.jalritec.ychmusic.activity.PersonalInfoActivity.Permission permission) {
        // Follow states 1 and 3 show the unfollow button and every other state shows follow; with
        // no permission or friendship both buttons are left as they were.
        int followState = 0;
        if (permission != null && permission.friendship != null) {
            followState = permission.friendship.getFollowState();
            permission.friendship.getBlackState();
        }
        if (permission != null && permission.friendship != null) {
            if (followState == 1 || followState == 3) {
                llCancelFollow.setVisibility(View.VISIBLE);
                llFollow.setVisibility(View.GONE);
            } else {
                llFollow.setVisibility(View.VISIBLE);
                llCancelFollow.setVisibility(View.GONE);
            }
        }

        // A pending chat request from the presenter is cleared before startChat, so a later
        // permission update can't start the chat a second time.
        if (((PersonalInfoPresenter) presenter).shouldStartChat) {
            ((PersonalInfoPresenter) presenter).shouldStartChat = false;

            presenter.startChat();
        }
    }

    /**
     * 根据是否本人及登录状态设置操作按钮
     */
    private void initDataSet() {
        // Decides the buttons from who is viewing: the owner sees neither the action bar nor the
        // more button; a visitor sees the action bar, and the more button only when logged in. It
        // runs from onCreate and again on each login broadcast, then reloads permission.
        isSelf = userId == AccountInfoManager.sharedManager().loginUserId();
        if (isSelf) {
            tvRight.setVisibility(View.GONE);
            llAction.setVisibility(View.GONE);
        } else {
            llAction.setVisibility(View.VISIBLE);
            if (AccountInfoManager.sharedManager().isUserLogined()) {
                tvRight.setText("更多");
                tvRight.setVisibility(View.VISIBLE);
            } else {
                tvRight.setVisibility(View.GONE);
            }
        }

        presenter.loadPermission();
    }

    @Override
    public boolean checkLogined() {
        // Returns false after opening the phone login screen, so callers can stop their action.
        if (AccountInfoManager.sharedManager().isUserLogined()) {
            return true;
        } else {
            startActivity(PFPhoneLoginActivity.class);
            return false;
        }
    }

    @Override
    public void updatePersonalTopic(ArrayList<DynamicTopicBean> list) {
        // The pinned-copy list is rebuilt on every call; items with top_user "1" are cloned into
        // it, and a failed clone just leaves that item out.
        topicArray.clear();
        if (list != null) {
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    DynamicTopicBean tmp = list.get(i);
                    if (!TextUtils.isEmpty(tmp.top_user) && tmp.top_user.equalsIgnoreCase("1")) {
                        try {
                            topicArray.add((DynamicTopicBean) tmp.clone());
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The adapter's data is replaced with the given list only when it is non-null; a null
            // list keeps the rows already shown.
            mAdapter.setData(list);
        }

        if (topicArray.size() > 0) {
            tvRecommendTips.setVisibility(View.VISIBLE);
        } else {
            tvRecommendTips.setVisibility(View.GONE);
        }
        srlContent.setRefreshing(false);
        // The empty-state text in the header follows the adapter's data after the update, so a
        // null list on a non-empty page keeps it hidden.
        if (mAdapter.getData().size() <= 0) {
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
        // Hides the footer shown by loadMore, whether or not the page brought new rows.
        if (mAdapter.isShowFooter()) {
            mAdapter.hideFooter();
        }
        // A null list marks paging as finished; any list re-arms loading more.
        if (list == null) {
            rvContent.notifyAllLoaded();
        } else {
            rvContent.notifyMoreLoaded();
        }
    }

    @Override
    public void noMore() {

    }

    @Override
    public void updatePageBean(PageBean page) {
        // A page with next false marks loading as finished at once; the page url is kept for the
        // next loadMore call either way.
        mPageBean = page;
        if (!mPageBean.next) {
            rvContent.notifyAllLoaded();
        }
    }

    @Override
    public void updatePersonalTopics(ArrayList<PFTalksActivity.TopicBean> list) {
        // Tag chips are rebuilt from scratch each call, and the tag row is hidden when the list is
        // empty; the list must not be null.
        llTagContent.removeAllViews();
        //设置话题hsv
        if (list.size() > 0) {
            llTag.setVisibility(View.VISIBLE);
        } else {
            llTag.setVisibility(View.GONE);
        }
        for (int i = 0; i < list.size(); i++) {
            final PFTalksActivity.TopicBean tmp = list.get(i);
            TextView textView = new TextView(PersonalInfoActivity.this);
            textView.setText(tmp.name);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each chip gets 5dp side and 10dp vertical margins and the reverse as padding,
            // converted to pixels for the screen density.
            int dp5 = DensityUtil.dip2px(context, 5);
            int dp10 = DensityUtil.dip2px(context, 10);
            params.setMargins(dp5, dp10, dp5, dp10);
            textView.setLayoutParams(params);
            textView.setPadding(dp10, dp5, dp10, dp5);
            textView.setBackgroundResource(R.drawable.corners_3_240);
            textView.setGravity(Gravity.CENTER);
            llTagContent.addView(textView);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the topic by its numeric id, passing this page's userId as well.
                    Intent intent = PFNewTalksActivity.createIntent(PersonalInfoActivity.this, Integer.valueOf(tmp.id), 2, userId);
                    startActivity(intent);
                }
            });
        }
    }

    private void actionSelecte(com.jalritec.ychmusic.activity.PersonalInfoActivity.Friendship friendship) {
        // The theme is set before the sheet is built so the ActionSheet picks up the iOS-style
        // sheet attributes.
        setTheme(R.style.ActionSheetStyleIOS7);
        // Menu choice: with no friendship only block is offered; a block state of 1 or 3 offers
        // unblock; otherwise follow states 0 to 3 offer block, and any other follow state shows no
        // sheet.
        if (friendship == null) {
            ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles("拉黑")
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            switch (index) {
                                case 0:
                                    // Blocking waits for the user to confirm in the dialog;
                                    // unblocking below happens without one.
                                    showAlertDialog("提示", "拉黑后不再接收对方发来的消息, 在\"设置->黑名单\" 中可解除,确定拉黑?",
                                            new OnEnsureListener() {
                                                @Override
                                                public void ensure(boolean sure) {
                                                    if (sure) {
                                                        presenter.blackfyWithUserid(userId);
                                                    }
                                                }
                                            });
                                    break;
                                default:
                                    break;
                            }
                        }
                    })
                    .show();
        } else {
            int blackState = friendship.getBlackState();
            if (blackState == 1 || blackState == 3) {
                ActionSheet.createBuilder(this, getSupportFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("取消拉黑")
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                switch (index) {
                                    case 0:
                                        // Unblock is sent at once for the shown userId.
                                        presenter.unblackUserId(userId);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .show();
            } else {
                // Follow states 0 and 2 and states 1 and 3 build the same block sheet; only the
                // quoting in the confirm text differs.
                int followState = friendship.getFollowState();
                switch (followState) {
                    case 0:
                    case 2:
                        ActionSheet.createBuilder(this, getSupportFragmentManager())
                                .setCancelButtonTitle("取消")
                                .setOtherButtonTitles("拉黑")
                                .setCancelableOnTouchOutside(true)
                                .setListener(new ActionSheet.ActionSheetListener() {
                                    @Override
                                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                                    }

                                    @Override
                                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                        switch (index) {
                                            case 0:
                                                showAlertDialog("提示", "拉黑后不再接收对方发来的消息, 在\"设置->黑名单\" 中可解除,确定拉黑?",
                                                        new OnEnsureListener() {
                                                            @Override
                                                            public void ensure(boolean sure) {
                                                                if (sure) {
                                                                    presenter.blackfyWithUserid(userId);
                                                                }
                                                            }
                                                        });
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                })
                                .show();
                        break;
                    case 1:
                    case 3:
                        ActionSheet.createBuilder(this, getSupportFragmentManager())
                                .setCancelButtonTitle("取消")
                                .setOtherButtonTitles("拉黑")
                                .setCancelableOnTouchOutside(true)
                                .setListener(new ActionSheet.ActionSheetListener() {
                                    @Override
                                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                                    }

                                    @Override
                                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                        switch (index) {
                                            case 0:
                                                showAlertDialog("提示", "拉黑后不再接收对方发来的消息, 在设置->黑名单 中可解除,确定拉黑?",
                                                        new OnEnsureListener() {
                                                            @Override
                                                            public void ensure(boolean sure) {
                                                                if (sure) {
                                                                    presenter.blackfyWithUserid(userId);
                                                                }
                                                            }
                                                        });
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                })
                                .show();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // 喜欢音频
    public void likeMusic(String musicId) {
        // Logged-out users are sent to the phone login screen and no request is made.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            Intent intent = new Intent(getActivity(), PFPhoneLoginActivity.class);
            startActivity(intent);
        } else {
            String url = PFInterface.musicLikeUrl();
            String data = "";
            try {
                JSONObject object = new JSONObject();
                // Request body is a JSON object with the logged-in user id and the item id.
                object.put("userId", AccountInfoManager.sharedManager().loginUserId());
                object.put("musicId", musicId);
                data = object.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The success handler checks this tag before touching the list; any non-zero errorCode
            // goes through the failure toast.
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(getActivity(), url, data, "likeMusicRequestTag", new RoboSpiceInterface() {
                @Override
                public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        int errorCode = jsonObject.getInt("errorCode");
                        if (errorCode == 0) {
                            if (request.getTag().equals("likeMusicRequestTag")) {
                                // The server's reply names the liked item and its new like count,
                                // and those values are what get written into the list.
                                String musicId = jsonObject.optString("musicId");
                                String likeNum = jsonObject.optString("likeNum");
                                for (int i = 0; i < mAdapter.getData().size(); i++) {
                                    DynamicTopicBean bean = mAdapter.getData().get(i);
                                    // Updates only the first audio or video item (both have origin
                                    // "music") whose id matches the returned musicId, marks it
                                    // liked and redraws the list; a reply whose JSON fails to
                                    // parse changes nothing.
                                    if (bean.data != null && musicId.equalsIgnoreCase(bean.data.id)) {
                                        if (bean.origin != null && bean.origin.equalsIgnoreCase("music")) {
                                            bean.data.like_num = likeNum;
                                            bean.data.visitor_like = "liked";
                                            mAdapter.notifyDataSetChanged();
                                            showCustomToast("已赞");
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            onRequestFailed(request, url);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRequestFailed(RoboSpiceInstance request, String url) {
                    showCustomToast("赞失败");
                }
            }));
        }
    }

    // 喜欢图片动态
    public void likeTalk(String talkId) {
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            Intent intent = new Intent(getActivity(), PFPhoneLoginActivity.class);
            startActivity(intent);
        } else {
            // Same flow as likeMusic for picture posts, but the request is skipped when building
            // the body failed, and it reuses the music request tag.
            String url = PFInterface.topicLikeUrl();
            String data = "";
            try {
                JSONObject object = new JSONObject();
                object.put("userId", AccountInfoManager.sharedManager().loginUserId());
                object.put("talkId", talkId);
                data = object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!data.equals("")) {
                putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(getActivity(), url, data, "likeMusicRequestTag", new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                        try {
                            JSONObject jsonObject = new JSONObject(msg);
                            int errorCode = jsonObject.getInt("errorCode");
                            if (errorCode == 0) {
                                if (request.getTag().equals("likeMusicRequestTag")) {
                                    String musicId = jsonObject.optString("talkId");
                                    String likeNum = jsonObject.optString("likeNum");
                                    for (int i = 0; i < mAdapter.getData().size(); i++) {
                                        DynamicTopicBean bean = mAdapter.getData().get(i);
                                        // Matches on the returned talkId and on origin "talk", so
                                        // an audio item with the same id is not changed; each item
                                        // must carry data here.
                                        if (musicId.equalsIgnoreCase(bean.data.id)) {
                                            if (bean.origin.equalsIgnoreCase("talk")) {
                                                bean.data.like_num = likeNum;
                                                bean.data.visitor_like = "liked";
                                                mAdapter.notifyDataSetChanged();
                                                showCustomToast("已赞");
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                onRequestFailed(request, url);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance request, String url) {
                        showCustomToast("赞失败");
                    }
                }));
            }
        }
    }

    // 自己的动态：置顶推荐/取消置顶、分享
    private void selfMusicAction(final DynamicTopicBean bean) {
        setTheme(R.style.ActionSheetStyleIOS7);
        // An item counts as pinned if the server flagged top_user "1" or it was pinned during this
        // visit; top_user must not be null.
        String value = topHashMap.get(bean.id);
        if (bean.top_user.equalsIgnoreCase("1") || value != null) {
            ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles("取消置顶", "分享")
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            switch (index) {
                                case 0:
                                    // Index 0 is the first button (unpin or pin) and index 1 is
                                    // share; share does nothing when there is no link.
                                    unTopTopic(bean);
                                    break;
                                case 1:
                                    if (bean.data != null && bean.data.share_link != null) {
                                        mShare.shareLinkUrl(bean.data.share_link);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    })
                    .show();
        } else {
            ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles("置顶推荐", "分享")
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            switch (index) {
                                case 0:
                                    topTopic(bean);
                                    break;
                                case 1:
                                    if (bean.data != null && bean.data.share_link != null) {
                                        mShare.shareLinkUrl(bean.data.share_link);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    })
                    .show();
        }
    }

    // 置顶推荐
    private void topTopic(final DynamicTopicBean bean) {
        // The loading dialog is dismissed in both callbacks, so every finished request clears it.
        showLoadingDialog("请稍后...");
        String url = PFInterface.topTopicUrl(bean.id);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 1, "personalTopicTag", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                dismissLoadingDialog();
                try {
                    JSONObject jsonObj = new JSONObject(msg);
                    int errorCode = jsonObj.getInt("errorCode");
                    if (errorCode == 0) {
                        showCustomToast("操作成功");
                        // Success only records the id locally; the list is not reloaded, so the
                        // pinned section and timeline stay as they are until the next refresh.
                        addTopTopic(bean);
                    } else {
                        onRequestFailed(request, url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {
                dismissLoadingDialog();
                showCustomToast("操作失败");
            }
        }));
    }

    // 取消置顶
    private void unTopTopic(final DynamicTopicBean bean) {
        showLoadingDialog("请稍后...");
        String url = PFInterface.unTopTopicUrl(bean.id);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 1, "personalTopicTag", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                dismissLoadingDialog();
                try {
                    JSONObject jsonObj = new JSONObject(msg);
                    int errorCode = jsonObj.getInt("errorCode");
                    if (errorCode == 0) {
                        showCustomToast("操作成功");
                        // Removes the local pin mark for this item's id.
                        removeTopTopic(bean);
                    } else {
                        onRequestFailed(request, url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {
                dismissLoadingDialog();
                showCustomToast("操作失败");
            }
        }));
    }

    /**
     * Keyed by the item's id; the stored value is never read, only whether the key is there.
     */
    private void addTopTopic(final DynamicTopicBean bean) {
        topHashMap.put(bean.id, "1");
    }

    private void removeTopTopic(final DynamicTopicBean bean) {
        topHashMap.remove(bean.id);
    }

    /**
     * position is a data index, not an adapter position. Pinned items hide the whole date column;
     * the others show a vertical bar with day, month and sometimes year.
     */
    private void updateTimeLine(BaseRecyclerViewHolder holder, final int position, DynamicTopicBean musicBean, List<DynamicTopicBean> list) {
        if (musicBean.isTop()) {
            holder.findViewById(R.id.time_layout).setVisibility(View.GONE);
        } else {
            holder.findViewById(R.id.time_layout).setVisibility(View.VISIBLE);

            Date currentDate = PFDateFormat.getCurrentDate();
            ImageView timeBarTop = holder.getImageView(R.id.time_bar_top);
            ImageView timeBarBottom = holder.getImageView(R.id.time_bar_bottom);
            TextView day = holder.getTextView(R.id.time_day);
            TextView month = holder.getTextView(R.id.time_month);
            TextView year = holder.getTextView(R.id.time_year);

            boolean isFirstUnTop = false;
            DynamicTopicBean preBean = null;
            // The first item, or the first unpinned item after pinned ones, hides the bar above it
            // so the line starts at that row.
            if (position == 0) {
                isFirstUnTop = true;
            }
            if (position > 0) {
                preBean = list.get(position - 1);
                //置顶之后的第一条
                if (preBean.isTop() && !musicBean.isTop()) {
                    isFirstUnTop = true;
                } else {
                    isFirstUnTop = false;
                }
            }

            if (isFirstUnTop) {
                timeBarTop.setVisibility(View.INVISIBLE);
            } else {
                timeBarTop.setVisibility(View.VISIBLE);
            }

            // With no data, the current date stands in for the item's date and the texts are
            // cleared; create_time must parse when data is present.
            Date date = null;
            if (musicBean.data == null) {
                date = currentDate;
                day.setText("");
                month.setText("");
            } else {
                date = PFDateFormat.getDateFormat(musicBean.data.create_time);
                day.setText("" + date.getDate());
                month.setText((date.getMonth() + 1) + "月");
            }

            //和上一个时间比较
            Date preDate = null;
            if (preBean != null && preBean.data != null && preBean.data.create_time != null) {
                preDate = PFDateFormat.getDateFormat(preBean.data.create_time);
            }
            boolean isSameDay = false;
            // Two items share a day when year, month and day of month all match the previous
            // item's date.
            if (preDate != null && preDate.getYear() == date.getYear() && preDate.getMonth() == date.getMonth() && preDate.getDate() == date.getDate()) {
                isSameDay = true;
            }

            // 日期
            if (date != null) {
                day.setText("" + date.getDate());
                month.setText((date.getMonth() + 1) + "月");
            }
            // The first unpinned row always shows its date; later rows hide it when they share a
            // day with the row above. The year appears only when it differs from the current year;
            // Date.getYear counts from 1900, hence the added 1900.
            if (isFirstUnTop) {
                day.setVisibility(View.VISIBLE);
                month.setVisibility(View.VISIBLE);
                if (date.getYear() != currentDate.getYear()) {
                    year.setVisibility(View.VISIBLE);
                    year.setText("" + (date.getYear() + 1900));
                } else {
                    year.setVisibility(View.GONE);
                }
            } else {
                if (isSameDay) {
                    day.setVisibility(View.GONE);
                    month.setVisibility(View.GONE);
                    year.setVisibility(View.GONE);
                } else {
                    day.setVisibility(View.VISIBLE);
                    month.setVisibility(View.VISIBLE);
                    // 非今年时显示年份
                    if (date.getYear() != currentDate.getYear()) {
                        year.setVisibility(View.VISIBLE);
                        year.setText("" + (date.getYear() + 1900));
                    } else {
                        year.setVisibility(View.GONE);
                    }
                }
            }
            // The last row hides the bar below it: in a 3-item list that is position 2.
            if (position == (list.size() - 1)) {
                timeBarBottom.setVisibility(View.GONE);
            } else {
                timeBarBottom.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Header tabs and their floating copies share ids, so each branch serves both. Tab index 0
        // is info, 1 question, 2 lesson and 3 music, and the avatar opens index 0.
        int id = v.getId();
        if (id == R.id.tv_lesson) {
            startActivity(PersonalInfoTagFragmentActivity.createIntent(getActivity(), 2,
                    isTeacher, data, userId, teacher));
        } else if (id == R.id.tv_info) {
            startActivity(PersonalInfoTagFragmentActivity.createIntent(getActivity(), 0,
                    isTeacher, data, userId, teacher));
        } else if (id == R.id.tv_question) {
            startActivity(PersonalInfoTagFragmentActivity.createIntent(getActivity(), 1,
                    isTeacher, data, userId, teacher));
        } else if (id == R.id.tv_music) {
            startActivity(PersonalInfoTagFragmentActivity.createIntent(getActivity(), 3,
                    isTeacher, data, userId, teacher));
        } else if (id == R.id.ll_chat) {//点击与他聊弹出action
            // Chat, follow, unfollow and ask do nothing on the user's own page.
            if (!isSelf) {
                presenter.chatWithUserId(userId);
            }
        } else if (id == R.id.ll_follow) {//点击加关注
            if (!isSelf) {
                presenter.payAttentionWithUserId(userId);
            }
        } else if (id == R.id.ll_cancel_follow) {//取消关注
            if (!isSelf) {
                presenter.cancelAttentionWithUserId(userId);
            }
        } else if (id == R.id.ll_question) {//点击提问题,跳转到提问页面
            if (!isSelf) {
                startActivity(PFAskQuestionActivity.createActivity(this, userId));
            }
        } else if (id == R.id.dv_avatar) {
            startActivity(PersonalInfoTagFragmentActivity.createIntent(getActivity(), 0,
                    isTeacher, data, userId, teacher));
        } else if (id == R.id.tv_left) {
            finish();
        } else if (id == R.id.tv_right) {
            // The more button builds its menu from the presenter's current permission; with none
            // loaded it offers only block.
            final com.jalritec.ychmusic.activity.PersonalInfoActivity.Permission permission = presenter.getPermission();
            if (permission != null) {
                actionSelecte(permission.friendship);
            } else {
                actionSelecte(null);
            }
        }
    }

    /**
     * On the login broadcast it re-runs initDataSet, so the buttons and permission match the new
     * login state.
     */
    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            initDataSet();
        }
    }
}
