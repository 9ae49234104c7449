/*
 * Shows a scrolling feed of mixed items (music, video, album, talk, question and common entries)
 * under an advertisement header, with pull-to-refresh, load-more paging and a panel of publish
 * buttons for topic pages. MusicHotPresenter does the loading: the swipe and load-more listeners
 * call its refresh and loadmore methods, and it reports back through freshList, freshPage,
 * freshAds, freshTitle, noMore and freshFailed. An anonymous BaseRecyclerAdapter picks a row
 * layout from each item's origin string and binds it, wiring like, share, follow, profile and
 * topic taps. Like and follow taps post JSON through RoboSpiceManager, then patch the matching
 * beans in the adapter's data and redraw. initViews must run before initEvents and init, since
 * both use views it assigns, and init creates the presenter the listeners call.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.StaticGridView;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.DynamicTopicBean;
import com.jalritec.model.MusicBean;
import com.jalritec.model.PageBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PFRecordStaveActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.activity.PhotoDetailsActivity;
import com.jalritec.ychmusic.activity2.topic.PFNewTalksActivity;
import com.jalritec.ychmusic.activity2.topic.PFTalkActivity;
import com.jalritec.ychmusic.activity2.topic.PFTalkPublishActivity;
import com.jalritec.ychmusic.activity3.dynamics.IDynamicFragment;
import com.jalritec.ychmusic.activity3.lessons.MakeLessonsActivity;
import com.jalritec.ychmusic.activity3.question.QuestionAnswerActivity;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener;
import com.jalritec.ychmusic.presenter.MusicHotPresenter;
import com.yixia.camera.demo.ui.record.MediaRecorderActivity;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

/**
 * Feed fragment; constructor arguments choose what the presenter loads, and the fragment also acts
 * as the ad listener, row click listener, presenter view and header listener.
 */
public class MusicHotFragment extends BaseFragment<MusicHotPresenter> implements PFAdvertiseView.AdvertiseLoadListener, OnItemClickListener, IDynamicFragment, PFHeader.PFHeaderListener {
    private AutoSwipeRefreshLayout swipeRefresh;
    private AutoLoadMoreRecyclerView mRecyclerView;
    private BaseRecyclerAdapter<DynamicTopicBean> mAdapter;
    private View advertiseLayout;
    private LinearLayout headerButtonsLayout;

    /**
     * Paging cursor from the last freshPage call. It is null before the first page arrives and is
     * cleared on each pull-to-refresh, and load-more only sends a request while it is non-null.
     */
    private PageBean mPageBean = null;
    /**
     * Both receivers are registered in initEvents and unregistered in onDestroy, so they must stay
     * non-null between those calls.
     */
    private LoginReceiver mLoginReveiver;
    private LogoutReceiver mLogoutReveiver;
    private PFAdvertiseView advertiseView;
    private View mEmpty;
    private GridLayout gridLayout;

    /**
     * Passed unchanged to presenter.refresh on each pull-to-refresh; defaults to 0 when the
     * no-argument or user-type constructor is not used.
     */
    private int fragmentType = 0;
    /**
     * Topic filter; -1 means no topic. Any value above -1 shows the title header, while only
     * values above 0 hide the topic label in talk rows, so a topic id of 0 shows the header and
     * still shows topic labels.
     */
    private int mTopicId = -1;
    /**
     * Filled by freshTitle and copied into the record, video and talk publish intents; those
     * intents carry null until the presenter reports a title.
     */
    private String mTopicName = null;
    private PFHeader mHeaderLayout;
    /**
     * Holds the commend flag from the most recent freshList call.
     */
    private boolean mIsCommend = false;
    /**
     * Extra URL text forwarded to presenter.refresh together with fragmentType and mTopicId.
     */
    private String urlAttach = null;
    /**
     * Created in initEvents and used by every share click listener in the adapter.
     */
    private PFShare mShare;
    /**
     * Handed to the presenter in init before the first refresh starts; stays 0 unless the
     * four-argument constructor is used.
     */
    private int mUserId = 0;

    /**
     * Leaves every filter at its default: type 0, no topic, no URL suffix and user id 0.
     */
    public MusicHotFragment() {
    }

    public MusicHotFragment(int fragmentType) {
        this.fragmentType = fragmentType;
    }

    /**
     * Topic feed without a URL suffix; a topic id above -1 makes initViews show the header.
     */
    public MusicHotFragment(int fragmentType, int topic_id) {
        this.fragmentType = fragmentType;
        mTopicId = topic_id;
    }

    public MusicHotFragment(int fragmentType, int topicId, String urlAttach) {
        this.fragmentType = fragmentType;
        this.mTopicId = topicId;
        this.urlAttach = urlAttach;
    }

    /**
     * The first argument is stored as fragmentType, so it selects the feed kind exactly as in the
     * other constructors.
     */
    public MusicHotFragment(int userType, int topicId, String urlAttach, int userId) {
        this.fragmentType = userType;
        this.mTopicId = topicId;
        this.urlAttach = urlAttach;
        mUserId = userId;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_hot, container, false);
        return rootView;
    }

    @Override
    protected void initViews() {
        // The header starts hidden with an empty title and is shown only for topic feeds, where
        // freshTitle later fills the real name.
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.setDefaultTitle("", "");
        mHeaderLayout.setVisibility(View.GONE);
        if (mTopicId > -1) {
            mHeaderLayout.setVisibility(View.VISIBLE);
            mHeaderLayout.setListener(this);
        }
        mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        mEmpty = findViewById(R.id.chatlist_emptyview);
        // Inflated with the application context and no parent, so the layout gets no params from a
        // parent; the explicit match-width, wrap-height params set below supply them before it
        // becomes the adapter header.
        advertiseLayout = LayoutInflater.from(MusicApplication.shareInstance()).inflate(R.layout.common_advertise_listhead_layout, null);
        advertiseView = (PFAdvertiseView) advertiseLayout.findViewById(R.id.advertise);
        advertiseView.setListener(this);
        // Fills the ad view from its stored explore data now; freshAds later replaces it with what
        // the presenter loads.
        advertiseView.loadExploreCache();
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        advertiseLayout.setLayoutParams(params);

        // The publish panel stays hidden until the header's right button calls showAddLayout.
        headerButtonsLayout = (LinearLayout) findViewById(R.id.header_button_layout2);
        headerButtonsLayout.setVisibility(View.GONE);

        // Tapping anywhere on the panel's background dismisses it.
        headerButtonsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });

        // Each publish button starts its screen with the current topic id and name, then hides the
        // panel. The record and video screens read "topicId"/"topicName", while the talk screen
        // uses "TOPIC_ID"/"TOPIC_NAME", so keys must match what each target reads.
        headerButtonsLayout.findViewById(R.id.record_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PFRecordStaveActivity.class);
                intent.putExtra("topicId", mTopicId);
                intent.putExtra("topicName", mTopicName);
                startActivity(intent);
                headerButtonsLayout.setVisibility(View.GONE);

            }
        });
        headerButtonsLayout.findViewById(R.id.record_video_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MediaRecorderActivity.class);
                intent.putExtra("topicId", mTopicId);
                intent.putExtra("topicName", mTopicName);
                startActivity(intent);
                headerButtonsLayout.setVisibility(View.GONE);

            }
        });
        headerButtonsLayout.findViewById(R.id.talk_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PFTalkPublishActivity.class);
                intent.putExtra("TOPIC_ID", mTopicId);
                intent.putExtra("TOPIC_NAME", mTopicName);
                startActivity(intent);
                headerButtonsLayout.setVisibility(View.GONE);

            }
        });
        // Non-teachers get a dialog saying only teachers can publish lessons and the panel stays
        // open; teachers open the lesson editor in create mode (isEdit false).
        headerButtonsLayout.findViewById(R.id.lesson_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AccountInfoManager.sharedManager().isTeacher()) {
                    showLoadingDialog("只有老师才能发布课程");
                } else {
                    Intent intent = new Intent(getActivity(), MakeLessonsActivity.class);
                    intent.putExtra("isEdit",false);
                    startActivity(intent);
                    headerButtonsLayout.setVisibility(View.GONE);
                }

            }
        });
        // Kept for showAddLayout, which re-lays out this grid's children each time the panel
        // opens.
        gridLayout = (GridLayout) headerButtonsLayout.findViewById(R.id.grid_layout);

    }

    @Override
    protected void initEvents() {
        // Registered on the host activity rather than the fragment, so onDestroy must unregister
        // both from that same activity.
        mLoginReveiver = new LoginReceiver();
        getActivity().registerReceiver(mLoginReveiver, new IntentFilter(
                "NOTIFICATION_USER_LOG_IN"));


        mLogoutReveiver = new LogoutReceiver();
        getActivity().registerReceiver(mLogoutReveiver, new IntentFilter(
                "NOTIFICATION_USER_LOG_OUT"));
        mShare = new PFShare(this);
        // Starts with no data; freshList supplies items later, and the advertise layout is
        // attached as a header below.
        mAdapter = new BaseRecyclerAdapter<DynamicTopicBean>(getActivity(), null) {
            // Row type codes. getItemLayoutId and bindData both compare against these, so a new
            // origin needs a code here, a layout mapping and a bind branch.
            private int TYPE_MUSIC = 10;
            private int TYPE_VIDEO = 11;
            private int TYPE_ALBUM = 12;
            private int TYPE_TALK = 13;
            private int TYPE_QUESTION = 14;
            private int TYPE_COMMEN = 15;

            // Maps a type code to its row layout; any code outside the six falls back to
            // music_list_card.
            public int getItemLayoutId(int viewType) {
                return viewType == TYPE_MUSIC ? R.layout.list_item_dynamic_music : viewType == TYPE_VIDEO ? R.layout.list_item_dynamic_video : viewType == TYPE_ALBUM ? R.layout.list_item_dynamic_album
                        : viewType == TYPE_TALK ? R.layout.list_item_dynamic_talk : viewType == TYPE_QUESTION ? R.layout.list_item_dynamic_question : viewType == TYPE_COMMEN ? R.layout.list_item_dynamic_comment : R.layout.music_list_card;
            }

            // Adapter positions count the header row, so one is subtracted while the header is
            // shown. Origins compare case-insensitively: "music" with a video value above 0 gives
            // TYPE_VIDEO, for example video "2"; video "0" or null gives TYPE_MUSIC, and any
            // unknown origin also falls back to TYPE_MUSIC. A non-numeric video value makes
            // Integer.valueOf throw NumberFormatException.
            protected int bindViewType(int position) {
                DynamicTopicBean bean = getData().get(position - (mShowHeader ? 1 : 0));
                return bean.origin.equalsIgnoreCase("music") ? (bean.data.video != null && Integer.valueOf(bean.data.video) > 0) ? TYPE_VIDEO : TYPE_MUSIC : bean.origin.equalsIgnoreCase("talk") ? TYPE_TALK : bean.origin.equalsIgnoreCase("question") ? TYPE_QUESTION : bean.origin.equalsIgnoreCase("album") ? TYPE_ALBUM : bean.origin.equalsIgnoreCase("common") ? TYPE_COMMEN : TYPE_MUSIC;
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, int position, DynamicTopicBean musicBean) {

                int viewType = bindViewType(position);
                if (viewType == TYPE_MUSIC) {
                    InstrumentedDraweeView userPortrait = (InstrumentedDraweeView) holder.getView(R.id.avatar);
                    ImageView vipIcon = holder.getImageView(R.id.user_icon);
                    TextView nickName = holder.getTextView(R.id.topic_name);
                    TextView time = holder.getTextView(R.id.time);
                    TextView viewNum = holder.getTextView(R.id.view_num);
                    EmojiTextView title = (EmojiTextView) holder.getView(R.id.title);

                    InstrumentedDraweeView musicImg = (InstrumentedDraweeView) holder.getView(R.id.music_img);

                    TextView duration = holder.getTextView(R.id.duration);
                    TextView likeNum = holder.getTextView(R.id.text_like);
                    TextView commentNum = holder.getTextView(R.id.comment_num);
                    ImageView likeIcon = holder.getImageView(R.id.icon_like);
                    ImageView shareIcon = holder.getImageView(R.id.icon_liulan);

                    EmojiTextView followButton = (EmojiTextView) holder.getView(R.id.pay_attention);
                    // Decides follow button visibility and its click action for this row's author;
                    // see checkFollowButton.
                    checkFollowButton(followButton, musicBean);

                    LinearLayout topic_layout = (LinearLayout) holder.findViewById(R.id.layout_topic);
                    TextView topicName = holder.getTextView(R.id.text_topic);
                    // The portrait click opens the author's profile, which needs user.id to be
                    // numeric text.
                    if (musicBean.user != null && musicBean.user.portrait != null) {
                        PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.user.portrait, userPortrait, getActivity());
                        userPortrait.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PersonalInfoActivity.createActivity(getActivity(), Integer.valueOf(musicBean.user.id), musicBean.user.nickname));
                            }
                        });
                    }
                    // The badge shows only when is_teacher parses to exactly 1; a missing user or
                    // flag hides it.
                    if (musicBean.user != null && musicBean.user.is_teacher != null && Integer.valueOf(musicBean.user.is_teacher) == 1) {
                        vipIcon.setVisibility(View.VISIBLE);
                    } else {
                        vipIcon.setVisibility(View.GONE);
                    }
                    if (musicBean.user != null && musicBean.user.nickname != null) {
                        nickName.setText(musicBean.user.nickname);
                    }


                    // INVISIBLE rather than GONE keeps the time slot's space so the row layout
                    // does not shift when the date is missing.
                    if (musicBean.data != null && musicBean.data.create_time != null) {
                        time.setVisibility(View.VISIBLE);
                        time.setText(PFDateFormat.getTime(musicBean.data.create_time));
                    } else {
                        time.setVisibility(View.INVISIBLE);
                    }
                    if (musicBean.data != null && musicBean.data.view_num != null) {
                        viewNum.setVisibility(View.VISIBLE);
                        // view_num must be integer text; getShorNumber produces the shortened
                        // display string.
                        viewNum.setText(PFNumberFormat.getShorNumber(Integer.valueOf(musicBean.data.view_num)));
                    } else {
                        viewNum.setVisibility(View.INVISIBLE);
                    }
                    if (musicBean.data != null && musicBean.data.title != null && musicBean.data.title.length() > 0) {
                        title.setVisibility(View.VISIBLE);
                        title.setText(musicBean.data.title);
                    } else {
                        title.setVisibility(View.GONE);
                    }
                    // Cover source priority is img_url as a full URL, then img as an attachment
                    // id, then the first entry of the comma-separated imgs list, so imgs "a1,b2"
                    // loads attachment "a1". With none of the three the previous image stays.
                    if (musicBean.data != null) {
                        if (musicBean.data.img_url != null) {
                            PFFrescoUtils.loadImageWithUrl(musicBean.data.img_url, musicImg);
                        } else if (musicBean.data.img != null) {
                            PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.data.img, musicImg, getActivity());
                        } else if (musicBean.data.imgs != null) {
                            PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.data.imgs.split(",")[0], musicImg, getActivity());
                        }
                    }
                    // Duration shows only for a positive parsed value and is formatted by
                    // formatTimeSeconds; "0" or a missing value hides it.
                    if (musicBean.data != null && musicBean.data.duration != null && Double.valueOf(musicBean.data.duration) > 0) {
                        duration.setVisibility(View.VISIBLE);
                        duration.setText(PFDateFormat.formatTimeSeconds(Double.valueOf(musicBean.data.duration)));
                    } else {
                        duration.setVisibility(View.GONE);
                    }
                    if (musicBean.data != null && musicBean.data.like_num != null) {
                        likeNum.setText(PFNumberFormat.getShorNumber(Integer.valueOf(musicBean.data.like_num)));
                    }
                    // The listener is cleared before rebinding so a recycled row does not keep the
                    // like action of the item it showed before. Only unliked items, with
                    // visitor_like null or "0", get a new listener; likeMusic later sets
                    // visitor_like to "liked", so the next bind shows the filled icon with no
                    // action.
                    likeIcon.setOnClickListener(null);
                    if (musicBean.data != null) {
                        if (musicBean.data.visitor_like == null || musicBean.data.visitor_like.equalsIgnoreCase("0")) {
                            likeIcon.setImageResource(R.drawable.icon_zan_0);

                            likeIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    likeMusic(musicBean.data.id);
                                }
                            });
                        } else {
                            likeIcon.setImageResource(R.drawable.icon_zan_1);

                        }
                    }
                    if (musicBean.data != null && musicBean.data.comment_num != null) {
                        commentNum.setText(PFNumberFormat.getShorNumber(Integer.valueOf(musicBean.data.comment_num)));
                    }
                    // Share is wired only when a link exists; the check inside onClick repeats it
                    // at tap time.
                    shareIcon.setOnClickListener(null);
                    if (musicBean.data != null && musicBean.data.share_link != null) {
                        shareIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (musicBean.data.share_link != null) {
                                    mShare.shareLinkUrl(musicBean.data.share_link);
                                }
                            }
                        });
                    }

                    // The topic row is shown only for items tagged with a topic and opens that
                    // topic's talk list; topic.id must be numeric text.
                    boolean showTopic = musicBean.topic != null;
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
                } else if (viewType == TYPE_VIDEO) {
                    // Video rows bind like music rows, plus an aspect ratio for the cover taken
                    // from the image dimensions.
                    InstrumentedDraweeView userPortrait = (InstrumentedDraweeView) holder.getView(R.id.avatar);
                    ImageView vipIcon = holder.getImageView(R.id.user_icon);
                    TextView nickName = holder.getTextView(R.id.topic_name);
                    TextView time = holder.getTextView(R.id.time);
                    TextView viewNum = holder.getTextView(R.id.view_num);
                    EmojiTextView title = (EmojiTextView) holder.getView(R.id.title);

                    InstrumentedDraweeView musicImg = (InstrumentedDraweeView) holder.getView(R.id.music_img);

                    TextView duration = holder.getTextView(R.id.duration);
                    TextView likeNum = holder.getTextView(R.id.text_like);
                    TextView commentNum = holder.getTextView(R.id.comment_num);
                    ImageView likeIcon = holder.getImageView(R.id.icon_like);
                    ImageView shareIcon = holder.getImageView(R.id.icon_liulan);
                    EmojiTextView followButton = (EmojiTextView) holder.getView(R.id.pay_attention);
                    checkFollowButton(followButton, musicBean);

                    LinearLayout topic_layout = (LinearLayout) holder.findViewById(R.id.layout_topic);
                    TextView topicName = holder.getTextView(R.id.text_topic);
                    if (musicBean.user != null && musicBean.user.portrait != null) {
                        PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.user.portrait, userPortrait, getActivity());
                        userPortrait.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PersonalInfoActivity.createActivity(getActivity(), Integer.valueOf(musicBean.user.id), musicBean.user.nickname));
                            }
                        });
                    }

                    if (musicBean.user != null && musicBean.user.is_teacher != null && Integer.valueOf(musicBean.user.is_teacher) == 1) {
                        vipIcon.setVisibility(View.VISIBLE);
                    } else {
                        vipIcon.setVisibility(View.GONE);
                    }

                    if (musicBean.user != null && musicBean.user.nickname != null) {
                        nickName.setText(musicBean.user.nickname);
                    }

                    // Unlike the music branch, the time is set whenever data exists, without
                    // checking create_time first.
                    if (musicBean.data != null) {
                        time.setText(PFDateFormat.getTime(musicBean.data.create_time));
                    }
                    if (musicBean.data != null && musicBean.data.view_num != null) {
                        viewNum.setText(PFNumberFormat.getShorNumber(Integer.valueOf(musicBean.data.view_num)));
                    }
                    if (musicBean.data != null && musicBean.data.title != null && musicBean.data.title.length() > 0) {
                        title.setVisibility(View.VISIBLE);
                        title.setText(musicBean.data.title);
                    } else {
                        title.setVisibility(View.GONE);
                    }

                    if (musicBean.data != null) {
                        // Square or portrait covers use ratio 1; landscape ones use width/height
                        // capped at 1.778. A 1920x1080 cover gives 1.7778, just under the cap,
                        // while 2000x1000 gives 2.0 and is clamped to 1.778. Both dimensions must
                        // be integer text or the parse throws.
                        if (Integer.valueOf(musicBean.data.img_height) >= Integer.valueOf(musicBean.data.img_width)) {
                            musicImg.setAspectRatio(1f);
                        } else {
                            float ratio = Float.valueOf(musicBean.data.img_width) / Float.valueOf(musicBean.data.img_height);
                            musicImg.setAspectRatio(Math.min(ratio, 1.778f));
                        }
                    }

                    if (musicBean.data != null) {
                        if (musicBean.data.img_url != null) {
                            PFFrescoUtils.loadImageWithUrl(musicBean.data.img_url, musicImg);
                        } else if (musicBean.data.img != null) {
                            PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.data.img, musicImg, getActivity());
                        } else if (musicBean.data.imgs != null) {
                            PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.data.imgs.split(",")[0], musicImg, getActivity());
                        }
                    }
                    if (musicBean.data != null && musicBean.data.duration != null && Double.valueOf(musicBean.data.duration) > 0) {
                        duration.setVisibility(View.VISIBLE);
                        duration.setText(PFDateFormat.formatTimeSeconds(Double.valueOf(musicBean.data.duration)));
                    } else {
                        duration.setVisibility(View.GONE);
                    }
                    if (musicBean.data != null && musicBean.data.like_num != null) {
                        likeNum.setText(PFNumberFormat.getShorNumber(Integer.valueOf(musicBean.data.like_num)));
                    }
                    likeIcon.setOnClickListener(null);
                    if (musicBean.data != null) {

                        if (musicBean.data.visitor_like == null || musicBean.data.visitor_like.equalsIgnoreCase("0")) {
                            likeIcon.setImageResource(R.drawable.icon_zan_0);
                            likeIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    likeMusic(musicBean.data.id);
                                }
                            });
                        } else {
                            likeIcon.setImageResource(R.drawable.icon_zan_1);

                        }
                    }
                    if (musicBean.data != null && musicBean.data.comment_num != null) {
                        commentNum.setText(PFNumberFormat.getShorNumber(Integer.valueOf(musicBean.data.comment_num)));
                    }
                    // The share listener is attached whenever data exists, and the link is tested
                    // only when tapped.
                    if (musicBean.data != null) {
                        shareIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (musicBean.data.share_link != null) {
                                    mShare.shareLinkUrl(musicBean.data.share_link);
                                }
                            }
                        });
                    }


                    boolean showTopic = musicBean.topic != null;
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
                } else if (viewType == TYPE_ALBUM) {
                    // Album rows show a course card: prefix, title, description, price, cover,
                    // participant count and difficulty.
                    InstrumentedDraweeView userPortrait = (InstrumentedDraweeView) holder.getView(R.id.avatar);
                    InstrumentedDraweeView musicImg = (InstrumentedDraweeView) holder.getView(R.id.music_img);

                    ImageView vipIcon = holder.getImageView(R.id.user_icon);
                    TextView nickName = holder.getTextView(R.id.topic_name);
                    TextView time = holder.getTextView(R.id.time);
                    TextView name = holder.getTextView(R.id.title);
                    TextView title = (TextView) holder.getView(R.id.album_title);
                    TextView des = (TextView) holder.getView(R.id.album_des);
                    TextView price = (TextView) holder.getView(R.id.album_price);

                    // The layout's teacher_help_num and comment_num views are reused here for the
                    // participant count and the difficulty tag.
                    TextView teacherHelpNum = holder.getTextView(R.id.teacher_help_num);//join num
                    TextView commentNum = holder.getTextView(R.id.comment_num); //difficulty_tag


                    ImageView shareIcon = holder.getImageView(R.id.icon_liulan);

                    EmojiTextView followButton = (EmojiTextView) holder.getView(R.id.pay_attention);
                    checkFollowButton(followButton, musicBean);

                    // title_prefix goes into the title view, while the album's own title goes into
                    // album_title.
                    if (musicBean.data != null && musicBean.data.title_prefix != null) {
                        name.setVisibility(View.VISIBLE);
                        name.setText(musicBean.data.title_prefix);
                    } else {
                        name.setVisibility(View.GONE);
                    }
                    // Without an author the whole user strip is hidden; with one, portrait, badge
                    // and nickname are filled and the portrait opens the profile.
                    if (musicBean.user != null) {
                        holder.getView(R.id.user_layout).setVisibility(View.VISIBLE);
                        PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.user.portrait, userPortrait, getActivity());
                        userPortrait.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PersonalInfoActivity.createActivity(getActivity(), Integer.valueOf(musicBean.user.id), musicBean.user.nickname));
                            }
                        });
                        if (musicBean.user.is_teacher != null && Integer.valueOf(musicBean.user.is_teacher) == 1) {
                            vipIcon.setVisibility(View.VISIBLE);
                        } else {
                            vipIcon.setVisibility(View.GONE);
                        }

                        nickName.setText(musicBean.user.nickname);
                    } else {
                        holder.getView(R.id.user_layout).setVisibility(View.GONE);
                    }

                    if (musicBean.data != null && musicBean.data.create_time != null) {
                        time.setVisibility(View.VISIBLE);
                        time.setText(PFDateFormat.getTime(musicBean.data.create_time));
                    } else {
                        time.setVisibility(View.INVISIBLE);
                    }

                    if (musicBean.data != null && musicBean.data.title != null) {
                        title.setVisibility(View.VISIBLE);
                        title.setText(musicBean.data.title);
                    } else {
                        title.setVisibility(View.GONE);
                    }
                    if (musicBean.data != null && musicBean.data.description != null) {
                        des.setVisibility(View.VISIBLE);
                        des.setText(musicBean.data.description);
                    } else {
                        des.setVisibility(View.GONE);
                    }
                    // Price shows only when it parses above 0, prefixed with the yuan sign; "9.9"
                    // shows as "￥9.9", and "0" or a missing price hides it.
                    if (musicBean.data != null && musicBean.data.price != null && Double.valueOf(musicBean.data.price) > 0) {
                        price.setVisibility(View.VISIBLE);
                        price.setText("￥" + musicBean.data.price);
                    } else {
                        price.setVisibility(View.GONE);
                    }
                    if (musicBean.data != null && musicBean.data.cover != null) {
                        PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.data.cover, musicImg, getActivity());
                    }

                    // Texts are set to empty rather than hidden when values are missing, so
                    // recycled rows never show the previous album's numbers.
                    if (musicBean.data != null && musicBean.data.join_num != null) {
                        teacherHelpNum.setText(musicBean.data.join_num + "人参与");
                    } else {
                        teacherHelpNum.setText("");
                    }
                    if (musicBean.data != null && musicBean.data.difficulty_tag != null) {
                        commentNum.setText("难度: " + musicBean.data.difficulty_tag);
                    } else {
                        commentNum.setText("");
                    }
                    if (musicBean.data != null) {
                        shareIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (musicBean.data.share_link != null) {
                                    mShare.shareLinkUrl(musicBean.data.share_link);
                                }
                            }
                        });
                    }
                } else if (viewType == TYPE_TALK) {
                    // Talk rows show text content, up to three image thumbnails and like/share
                    // actions.
                    LinearLayout topic_layout = (LinearLayout) holder.findViewById(R.id.layout_topic);
                    TextView topicName = holder.getTextView(R.id.text_topic);


                    InstrumentedDraweeView userPortrait = (InstrumentedDraweeView) holder.getView(R.id.avatar);
                    ImageView vipIcon = holder.getImageView(R.id.user_icon);
                    TextView nickName = holder.getTextView(R.id.topic_name);
                    TextView time = holder.getTextView(R.id.time);

                    TextView viewNum = holder.getTextView(R.id.view_num);
                    EmojiTextView title = (EmojiTextView) holder.getView(R.id.title);
                    TextView likeNum = holder.getTextView(R.id.text_like);
                    TextView commentNum = holder.getTextView(R.id.comment_num);
                    ImageView likeIcon = holder.getImageView(R.id.icon_like);
                    ImageView shareIcon = holder.getImageView(R.id.icon_liulan);
                    LinearLayout layoutText = (LinearLayout) holder.getView(R.id.layout_text);

                    EmojiTextView followButton = (EmojiTextView) holder.getView(R.id.pay_attention);
                    checkFollowButton(followButton, musicBean);

                    if (musicBean.user != null && musicBean.user.portrait != null) {
                        PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.user.portrait, userPortrait, getActivity());
                        userPortrait.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PersonalInfoActivity.createActivity(getActivity(), Integer.valueOf(musicBean.user.id), musicBean.user.nickname));
                            }
                        });
                    }
                    if (musicBean.user != null && musicBean.user.is_teacher != null && Integer.valueOf(musicBean.user.is_teacher) == 1) {
                        vipIcon.setVisibility(View.VISIBLE);
                    } else {
                        vipIcon.setVisibility(View.GONE);
                    }
                    // Inside a topic feed (id above 0) the topic label is hidden; the showTopic
                    // check further down applies the same rule again and sets the click action.
                    if (mTopicId > 0) {
                        topic_layout.setVisibility(View.GONE);
                    } else if (musicBean.topic != null) {
                        topicName.setText(musicBean.topic.name);
                    }
                    if (musicBean.user != null) {
                        nickName.setText(musicBean.user.nickname);
                    }

                    if (musicBean.data != null) {
                        time.setVisibility(View.VISIBLE);
                        time.setText(PFDateFormat.getTime(musicBean.data.create_time));
                    } else {
                        time.setVisibility(View.INVISIBLE);
                    }


                    if (musicBean.data != null && musicBean.data.view_num != null) {
                        viewNum.setVisibility(View.VISIBLE);
                        viewNum.setText(PFNumberFormat.getShorNumber(Integer.valueOf(musicBean.data.view_num)));
                    } else {
                        viewNum.setVisibility(View.INVISIBLE);
                    }

                    // A talk's body is its content field, shown in the title view; empty or
                    // missing content hides the view.
                    if (musicBean.data != null && musicBean.data.content != null && musicBean.data.content.length() > 0) {
                        title.setVisibility(View.VISIBLE);
                        title.setText(musicBean.data.content);
                    } else {
                        title.setVisibility(View.GONE);
                    }

                    if (musicBean.data != null && musicBean.data.like_num != null) {
                        likeNum.setText(PFNumberFormat.getShorNumber(Integer.valueOf(musicBean.data.like_num)));
                    }
                    // Same like handling as music rows but calls likeTalk, which posts to the
                    // topic like endpoint.
                    likeIcon.setOnClickListener(null);
                    if (musicBean.data != null) {
                        if (musicBean.data.visitor_like == null || musicBean.data.visitor_like.equalsIgnoreCase("0")) {
                            likeIcon.setImageResource(R.drawable.icon_zan_0);

                            likeIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    likeTalk(musicBean.data.id);
                                }
                            });
                        } else {
                            likeIcon.setImageResource(R.drawable.icon_zan_1);

                        }
                    }
                    if (musicBean.data != null && musicBean.data.comment_num != null) {
                        commentNum.setText(PFNumberFormat.getShorNumber(Integer.valueOf(musicBean.data.comment_num)));
                    }
                    // Attached for every talk row; the tap reads musicBean.data, so it relies on
                    // data being non-null when tapped.
                    shareIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (musicBean.data.share_link != null) {
                                mShare.shareLinkUrl(musicBean.data.share_link);
                            }
                        }
                    });

                    // The grid appears only when imgs yields at least one entry. Its column count
                    // is the image count capped at 3, so five images give 3, and img_w/img_h
                    // default to 0 when empty before being handed to setAutoFitColumes.
                    StaticGridView gridView = (StaticGridView) holder.findViewById(R.id.talk_content_grid);

                    if (musicBean.data != null && (!TextUtils.isEmpty(musicBean.data.imgs) && musicBean.data.imgArray().length > 0)) {
                        layoutText.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.VISIBLE);
                        int count = musicBean.data.imgArray().length < 3 ? musicBean.data.imgArray().length : 3;
                        int w = 0;
                        int h = 0;
                        if (!TextUtils.isEmpty(musicBean.data.img_w)) {
                            w = Integer.valueOf(musicBean.data.img_w);
                        }
                        if (!TextUtils.isEmpty(musicBean.data.img_h)) {
                            h = Integer.valueOf(musicBean.data.img_h);
                        }
                        gridView.setAutoFitColumes(getActivity(), count, w, h);
                        // A fresh adapter per bind, holding this bean's image array; it shows at
                        // most three cells.
                        gridView.setAdapter(new AlbumAdapter(getActivity(), musicBean));
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The photo viewer gets the full image array and the tapped
                                // position, so images beyond the three shown thumbnails can still
                                // be browsed.
                                startActivity(PhotoDetailsActivity.createIntent(getActivity(), musicBean.data.imgArray(), position));
                            }
                        });
                        // Keeps the grid from taking focus away from the enclosing row.
                        gridView.setFocusable(false);
                    } else {
                        layoutText.setVisibility(View.GONE);
                        gridView.setVisibility(View.GONE);
                    }

                    // showTopic requires both a topic and a feed not scoped to a topic (mTopicId
                    // at most 0).
                    boolean showTopic = musicBean.topic != null && mTopicId <= 0;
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
                } else if (viewType == TYPE_QUESTION) {
                    // Question rows show the answer's cover, time and duration alongside the
                    // question's title, rating and purchase and review counts.
                    InstrumentedDraweeView userPortrait = (InstrumentedDraweeView) holder.getView(R.id.avatar);
                    ImageView vipIcon = holder.getImageView(R.id.user_icon);
                    TextView nickName = holder.getTextView(R.id.topic_name);
                    TextView time = holder.getTextView(R.id.time);

                    TextView viewNum = holder.getTextView(R.id.view_num);
                    EmojiTextView title = (EmojiTextView) holder.getView(R.id.title);

                    InstrumentedDraweeView musicImg = (InstrumentedDraweeView) holder.getView(R.id.music_img);
                    RatingBar ratingBar = (RatingBar) holder.getView(R.id.teacher_rate);
                    TextView buyNum = holder.getTextView(R.id.teacher_help_num);
                    TextView commentNum = holder.getTextView(R.id.comment_num);
                    holder.getImageButton(R.id.icon_like);
                    ImageView shareIcon = holder.getImageView(R.id.icon_liulan);
                    TextView duration = holder.getTextView(R.id.duration);
                    EmojiTextView followButton = (EmojiTextView) holder.getView(R.id.pay_attention);
                    checkFollowButton(followButton, musicBean);

                    if (musicBean.user != null && musicBean.user.portrait != null) {
                        PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.user.portrait, userPortrait, getActivity());
                        userPortrait.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PersonalInfoActivity.createActivity(getActivity(), Integer.valueOf(musicBean.user.id), musicBean.user.nickname));
                            }
                        });
                    }
                    if (musicBean.user != null && musicBean.user.is_teacher != null && Integer.valueOf(musicBean.user.is_teacher) == 1) {
                        vipIcon.setVisibility(View.VISIBLE);
                    } else {
                        vipIcon.setVisibility(View.GONE);
                    }
                    if (musicBean.user != null) {
                        nickName.setText(musicBean.user.nickname);
                    }
                    //answer create_time
                    if (musicBean.data != null && musicBean.data.answer != null && musicBean.data.answer.create_time != null) {
                        time.setVisibility(View.VISIBLE);
                        time.setText(PFDateFormat.getTime(musicBean.data.answer.create_time));
                    } else {
                        time.setVisibility(View.INVISIBLE);
                    }


                    if (musicBean.data != null && musicBean.data.view_num != null) {
                        viewNum.setVisibility(View.VISIBLE);
                        viewNum.setText(PFNumberFormat.getShorNumber(Integer.valueOf(musicBean.data.view_num)));
                    } else {
                        viewNum.setVisibility(View.GONE);
                    }
                    if (musicBean.data != null && musicBean.data.title != null) {
                        // The optional title_prefix is wrapped in a font tag coloured with the
                        // black_light resource value and followed by the plain title, then
                        // rendered through Html.fromHtml. A missing title hides the view.
                        title.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.black_light) + "' >" + (musicBean.data.title_prefix == null ? "" : musicBean.data.title_prefix) + "</font>" + musicBean.data.title));
                    } else {
                        title.setVisibility(View.GONE);
                    }
                    if (musicBean.data != null) {
                        // purchased and commented are concatenated as-is, giving labels like
                        // "12人购买" (12 people bought) and "3人评价 · " (3 people reviewed).
                        buyNum.setText(musicBean.data.purchased + "人购买");
                    }
                    if (musicBean.data != null) {
                        commentNum.setText(musicBean.data.commented + "人评价 · ");
                    }
                    if (musicBean.data != null) {
                        // star must be numeric text, since Float.valueOf throws on null or other
                        // strings.
                        ratingBar.setRating(Float.valueOf(musicBean.data.star));
                    }
                    if (musicBean.data != null && musicBean.data.answer != null && musicBean.data.answer.img_url != null) {
                        PFFrescoUtils.loadImageWithUrl(musicBean.data.answer.img_url, musicImg);
                    }

                    if (musicBean.data != null) {
                        shareIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (musicBean.data.share_link != null) {
                                    mShare.shareLinkUrl(musicBean.data.share_link);
                                }
                            }
                        });
                    }
                    // The duration comes from the answer, not the question, and shows only when it
                    // parses above 0.
                    if (musicBean.data != null && musicBean.data.answer != null && musicBean.data.answer.duration != null && Double.valueOf(musicBean.data.answer.duration) > 0) {
                        duration.setVisibility(View.VISIBLE);
                        duration.setText(PFDateFormat.formatTimeSeconds(Double.valueOf(musicBean.data.answer.duration)));
                    } else {
                        duration.setVisibility(View.GONE);
                    }


                } else if (viewType == TYPE_COMMEN) {
                    // Common rows wrap another item: musicBean.data holds the outer title while
                    // musicBean.data.data holds the embedded media, description, time and link.
                    InstrumentedDraweeView userPortrait = (InstrumentedDraweeView) holder.getView(R.id.avatar);
                    InstrumentedDraweeView mediaIcon = (InstrumentedDraweeView) holder.getView(R.id.media_icon);
                    InstrumentedDraweeView musicImg = (InstrumentedDraweeView) holder.getView(R.id.music_img);
                    TextView nickName = holder.getTextView(R.id.topic_name);
                    TextView time = holder.getTextView(R.id.time);
                    EmojiTextView title = (EmojiTextView) holder.getView(R.id.title);
                    EmojiTextView content = (EmojiTextView) holder.getView(R.id.comment_content);
                    EmojiTextView des = (EmojiTextView) holder.getView(R.id.des_content);

                    ImageView vipIcon = holder.getImageView(R.id.user_icon);
                    TextView duration = holder.getTextView(R.id.duration);

                    EmojiTextView followButton = (EmojiTextView) holder.getView(R.id.pay_attention);
                    checkFollowButton(followButton, musicBean);

                    if (musicBean.user != null) {
                        PFFrescoUtils.loadImageIconWithAttachmentId(musicBean.user.portrait, userPortrait, getActivity());
                        userPortrait.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PersonalInfoActivity.createActivity(getActivity(), Integer.valueOf(musicBean.user.id), musicBean.user.nickname));
                            }
                        });
                    }
                    if (musicBean.user != null && musicBean.user.is_teacher != null && Integer.valueOf(musicBean.user.is_teacher) == 1) {
                        vipIcon.setVisibility(View.VISIBLE);
                    } else {
                        vipIcon.setVisibility(View.GONE);
                    }
                    if (musicBean.user != null && musicBean.user.nickname != null) {
                        nickName.setText(musicBean.user.nickname);
                    }

                    // These checks test only the outer data, so the nested data object must be
                    // present whenever the outer one is.
                    if (musicBean.data != null && musicBean.data.data.img_url != null) {
                        PFFrescoUtils.loadImageWithUrl(musicBean.data.data.img_url, musicImg);
                    }
                    if (musicBean.data != null && musicBean.data.data.media_icon != null) {
                        PFFrescoUtils.loadImageWithUrl(musicBean.data.data.media_icon, mediaIcon);
                    }

                    if (musicBean.data != null) {
                        // Both the outer title and the nested title get the same coloured-prefix
                        // HTML treatment as question rows.
                        title.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.black_light) + "' >" + (musicBean.data.title_prefix == null ? "" : musicBean.data.title_prefix) + "</font>" + musicBean.data.title));
                        content.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.black_light) + "' >" + (musicBean.data.data.title_prefix == null ? "" : musicBean.data.data.title_prefix) + "</font>" + musicBean.data.data.title));

                    }

                    // With a description the body takes one line and the description two; without
                    // one the body may use three lines, keeping roughly the same row height.
                    if (musicBean.data != null && musicBean.data.data.description != null && musicBean.data.data.description.length() > 0) {
                        des.setText(musicBean.data.data.description);
                        des.setVisibility(View.VISIBLE);
                        content.setMaxLines(1);
                        des.setMaxLines(2);
                    } else {
                        content.setMaxLines(3);
                        des.setVisibility(View.GONE);
                    }

                    if (musicBean.data != null && musicBean.data.data.create_time != null) {
                        time.setVisibility(View.VISIBLE);
                        time.setText(PFDateFormat.getTime(musicBean.data.data.create_time));
                    } else {
                        time.setVisibility(View.INVISIBLE);
                    }
                    if (musicBean.data != null && musicBean.data.data.media_duration != null && Double.valueOf(musicBean.data.data.media_duration) > 0) {
                        duration.setVisibility(View.VISIBLE);
                        duration.setText(PFDateFormat.formatTimeSeconds(Double.valueOf(musicBean.data.data.media_duration)));
                    } else {
                        duration.setVisibility(View.GONE);
                    }

                }

            }
        };

        // The advertise layout becomes adapter position 0, which is why bindViewType and
        // onItemClick subtract one while the header is shown.
        mAdapter.showHeader(advertiseLayout);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setAutoLayoutManager(linearLayoutManager)
                .setAutoHasFixedSize(true)
                .setAutoItemAnimator(new DefaultItemAnimator())
                .setAutoAdapter(mAdapter);

        // A divider decoration coloured transparent, so rows are separated only by spacing.
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getContext()).colorResId(R.color.transparent).build());
        //加载更多监听
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The next request uses the URL from the last page info; before the first page, or
                // right after a pull-to-refresh cleared it, no request is sent but the footer
                // still appears.
                if (mPageBean != null) {
                    presenter.loadmore(mPageBean.url);
                }

                mAdapter.showFooter();
                // Scrolling to the last adapter position brings the just-shown footer into view.
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
            }
        });

        mAdapter.setOnItemClickListener(this);

        //下拉刷新
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mPageBean = null;
                presenter.refresh(fragmentType, mTopicId, urlAttach);
            }
        });
        // Sets the load-more listener again with the same steps, showing the footer and scrolling
        // before the request is made.
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                mAdapter.showFooter();
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                if (mPageBean != null) {
                    presenter.loadmore(mPageBean.url);
                }
            }
        });
    }

    @Override
    protected void init() {
        // The presenter gets the user id before the refresh starts, so the first load already uses
        // it; autoRefresh runs on the swipe layout whose refresh listener initEvents wired to
        // presenter.refresh.
        presenter = new MusicHotPresenter(this);
        presenter.setUserId(mUserId);
        swipeRefresh.autoRefresh();
    }

    @Override
    public void onDestroy() {
        // Unregisters from the same activity the receivers were registered on in initEvents,
        // before the fragment finishes destroying.
        getActivity().unregisterReceiver(mLoginReveiver);
        getActivity().unregisterReceiver(mLogoutReveiver);
        super.onDestroy();
    }
    /*
     * 登陆广播接收
     */

    class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefresh.autoRefresh();
        }
    }

    /*
     * 登出广播接收
     */
    class LogoutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefresh.autoRefresh();
        }
    }

    @Override
    public void freshList(List<DynamicTopicBean> talks, boolean commend) {
        mIsCommend = commend;
        if (talks == null) {
            swipeRefresh.setRefreshing(false);
            mRecyclerView.notifyAllLoaded();
            if (mAdapter.isShowFooter()) {
                mAdapter.hideFooter();
            }
        } else {
            mAdapter.setData(talks);
            swipeRefresh.setRefreshing(false);
            mRecyclerView.notifyMoreLoaded();
        }

    }

    @Override
    public void freshAds(ArrayList<PFAdvertiseView.Bean> ads, float w_h) {
        if (w_h > 0) {
            advertiseView.setW_h(w_h);
        }
        advertiseView.filtMenu(ads);
        advertiseView.loadPostAds(ads);
    }

    /**
     * Not used by this feed; the presenter interface requires them.
     */
    @Override
    public void freshCommend(List<MusicBean> musics) {

    }

    @Override
    public void freshEmptyCommend(List<MusicBean> commends) {

    }

    @Override
    public void freshAttention() {

    }

    @Override
    public void freshFailed() {
        swipeRefresh.setRefreshing(false);
        if (mAdapter.isShowFooter()) {
            mAdapter.hideFooter();
        }
        mRecyclerView.notifyMoreLoaded();
    }

    @Override
    public void noMore() {
        if (mAdapter.isShowFooter()) {
            mAdapter.hideFooter();
        }
        mRecyclerView.notifyAllLoaded();
    }

    @Override
    public void freshPage(PageBean bean) {
        mPageBean = bean;
        if (!mPageBean.next) {
            mRecyclerView.notifyAllLoaded();
        }
    }

    @Override
    public void freshTitle(String topicName) {
        mTopicName = topicName;
        mHeaderLayout.setDefaultTitle(topicName, "");
        mHeaderLayout.setRightButtonSrc(R.drawable.selector_tools_button);
    }

    @Override
    public void onAdvertiseLoadSuccess(float w_h) {

    }

    @Override
    public void onAdvertiseLoadFailed() {

    }

    @Override
    public void onItemClick(View view, int position) {
        int index = mAdapter.isShowHeader() ? position - 1 : position;
        DynamicTopicBean bean = mAdapter.getData().get(index);
        if (bean.origin.equalsIgnoreCase("music")) {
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

        } else if (bean.origin.equalsIgnoreCase("talk")) {

            startActivity(PFTalkActivity.createIntent(getActivity(), Integer.valueOf(bean.data.id)));
        } else if (bean.origin.equalsIgnoreCase("question")) {

            startActivity(QuestionAnswerActivity.createIntent(getActivity(), Integer.valueOf(bean.data.id)));
        } else if (bean.origin.equalsIgnoreCase("album")) {
            startActivity(MusicActivity.createIntentWithAlbum(getActivity(), Integer.valueOf(bean.data.id)));
        } else if (bean.origin.equalsIgnoreCase("common")) {
            DefaultRequestHandler.webViewUrlPressed(bean.data.data.link, getActivity());
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    @Override
    public void onLeftClicked() {
        getActivity().finish();
    }

    @Override
    public void onRightClicked() {
        showAddLayout();
    }

    /**
     * Guests are sent to phone login instead of liking. Logged-in users post userId and musicId;
     * if building the JSON throws, the body stays empty and is still posted.
     */
    public void likeMusic(String musicId) {
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(getActivity(), PFPhoneLoginActivity.class));
        } else {
            String url = PFInterface.musicLikeUrl();
            String data = "";
            try {
                JSONObject object = new JSONObject();
                object.put("userId", AccountInfoManager.sharedManager().loginUserId());
                object.put("musicId", musicId);
                data = object.toString();
            } catch (Exception e) {

            }

            RoboSpiceInterface response =
                    new RoboSpiceInterface() {
                        @Override
                        public void onRequestSuccess(RoboSpiceInstance request, String response, String url) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int errorCode = jsonObject.getInt("errorCode");
                                if (errorCode == 0) {
                                    if (request.getTag().equals("likeMusicRequestTag")) {
                                        String musicId = jsonObject.optString("musicId");
                                        String likeNum = jsonObject.optString("likeNum");
                                        for (int i = 0; i < mAdapter.getData().size(); i++) {
                                            DynamicTopicBean bean = mAdapter.getData().get(i);
                                            if (musicId.equalsIgnoreCase(bean.data.id) && bean.origin.equalsIgnoreCase("music")) {
                                                bean.data.like_num = likeNum;
                                                bean.data.visitor_like = "liked";
                                                mAdapter.notifyDataSetChanged();
                                                showCustomToast("已赞");
                                                break;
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
                    };

            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(getActivity(),
                    url, data,
                    "likeMusicRequestTag", response));
        }
    }

    /**
     * Same flow as likeMusic against the topic like endpoint with a talkId field. It uses the
     * "likeMusicRequestTag" tag too, and the success handler checks that tag, so both must keep
     * matching.
     */
    public void likeTalk(String talkId) {
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(getActivity(), PFPhoneLoginActivity.class));
        } else {
            String url = PFInterface.topicLikeUrl();
            String data = "";
            try {
                JSONObject object = new JSONObject();
                object.put("userId", AccountInfoManager.sharedManager().loginUserId());
                object.put("talkId", talkId);
                data = object.toString();
            } catch (JSONException e) {

            }

            RoboSpiceInterface response =
                    new RoboSpiceInterface() {
                        @Override
                        public void onRequestSuccess(RoboSpiceInstance request, String response, String url) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int errorCode = jsonObject.getInt("errorCode");
                                if (errorCode == 0) {
                                    if (request.getTag().equals("likeMusicRequestTag")) {
                                        String musicId = jsonObject.optString("talkId");
                                        String likeNum = jsonObject.optString("likeNum");
                                        for (int i = 0; i < mAdapter.getData().size(); i++) {
                                            DynamicTopicBean bean = mAdapter.getData().get(i);
                                            // Only beans with origin "talk" are updated, so a
                                            // music item sharing the same id is left alone.
                                            if (musicId.equalsIgnoreCase(bean.data.id) && bean.origin.equalsIgnoreCase("talk")) {
                                                bean.data.like_num = likeNum;
                                                bean.data.visitor_like = "liked";
                                                mAdapter.notifyDataSetChanged();
                                                showCustomToast("已赞");
                                                break;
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
                    };

            // The request is sent only when the JSON body was built.
            if (!data.equals("")) {
                putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(getActivity(),
                        url, data,
                        "likeMusicRequestTag", response));
            }

        }
    }


    /**
     * Guests are sent to login. Otherwise the viewer's id and the target id are posted to the
     * follow endpoint under the "acceptRequestTag" tag.
     */
    public void followUser(String follow_user_id) {
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(getActivity(), PFPhoneLoginActivity.class));
            return;
        }
        String url = PFInterface.friendshipFollowUrl();
        JSONObject object = new JSONObject();
        try {
            object.put("userId", AccountInfoManager.sharedManager().loginUserId());
            object.put("toUserId", follow_user_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RoboSpiceInterface requestInterface = new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String response, String url) {
                try {
                    // The friendship object is read with Gson from the "friendship" string field.
                    // For follow state 1 or 3, every bean whose author matches either friendship
                    // user_id or to_user_id is marked followed and recorded in
                    // MainActivity.followedUsers, then the list redraws. "已关注" (followed) is shown
                    // for any errorCode 0, whatever the state.
                    JSONObject jsonObject = new JSONObject(response);
                    int errorCode = jsonObject.getInt("errorCode");
                    if (errorCode == 0) {
                        Gson gson = new Gson();
                        PersonalInfoActivity.Friendship friendship = gson.fromJson(jsonObject.optString("friendship"), PersonalInfoActivity.Friendship.class);
                        int state = 0;
                        if (friendship != null) {
                            state = friendship.getFollowState();
                            friendship.getBlackState();
                        }
                        if (state == 1 || state == 3) {
                            for (int i = 0; i < mAdapter.getData().size(); i++) {
                                DynamicTopicBean bean = mAdapter.getData().get(i);
                                if (bean.user != null && friendship.user_id.equalsIgnoreCase(bean.user.id)) {
                                    bean.user.followed = "followed";
                                    // followedUsers is static and shared, and checkFollowButton
                                    // consults it, so the button stays hidden on later binds and
                                    // in other lists using the same map.
                                    MainActivity.followedUsers.put(friendship.user_id, "followed");
                                } else if (bean.user != null && friendship.to_user_id.equalsIgnoreCase(bean.user.id)) {
                                    bean.user.followed = "followed";
                                    MainActivity.followedUsers.put(friendship.to_user_id, "followed");
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                        }

                        showCustomToast("已关注");
                    } else {
                        onRequestFailed(request, url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {

                // Shown both for request failures and for non-zero errorCodes passed through from
                // the success handler.
                showCustomToast("关注失败");
            }
        };

        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(getActivity(),
                url, object.toString(),
                "acceptRequestTag", requestInterface));
    }

    private void showAddLayout() {

        int viewsCount = gridLayout.getChildCount();
        for (int i = 0; i < viewsCount; i++) {
            View view = gridLayout.getChildAt(i);
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            int margin = (int) getResources().getDimension(R.dimen.dp_20);
            layoutParams.setMargins(margin, margin, margin, margin);
            view.setLayoutParams(layoutParams);
        }
        gridLayout.setColumnCount(4);
        gridLayout.setRowCount(1);
        headerButtonsLayout.findViewById(R.id.lesson_button_layout).setVisibility(View.GONE);
        headerButtonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hidden when there is no author or the author is the logged-in user, which needs user.id as
     * numeric text. Shown only when follow_commend is "1", followed is "0" and followedUsers has
     * no entry for the id; both flags must be non-null. A tap calls followUser with the author's
     * id.
     */
    private void checkFollowButton(EmojiTextView followButton, final DynamicTopicBean musicBean) {
        if (musicBean.user != null && Integer.valueOf(musicBean.user.id).intValue() != AccountInfoManager.sharedManager().loginUserId()) {
            if ((musicBean.user != null && musicBean.user.follow_commend.equalsIgnoreCase("1") && musicBean.user.followed.equalsIgnoreCase("0") && MainActivity.followedUsers.get(musicBean.user.id) == null)) {
                followButton.setVisibility(View.VISIBLE);
                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        followUser(musicBean.user.id);
                    }
                });
                if (musicBean.user != null && MainActivity.followedUsers.get(musicBean.user.id) != null) {
                    followButton.setVisibility(View.GONE);
                } else {
                    followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            followUser(musicBean.user.id);
                        }
                    });
                }
            } else {
                followButton.setVisibility(View.GONE);
            }

        } else {
            followButton.setVisibility(View.GONE);
        }
    }

    /**
     * Grid adapter for a talk's image thumbnails; it reads the image array once at construction,
     * so later changes to the bean's imgs are not reflected.
     */
    public static class AlbumAdapter extends BaseAdapter {
        String[] imgs;
        Activity activity;
        DynamicTopicBean bean;

        public AlbumAdapter(Activity activity, DynamicTopicBean bean) {
            this.activity = activity;
            imgs = bean.data.imgArray();
            this.bean = bean;
        }

        @Override
        public int getCount() {
            // Caps the grid at three cells; an array of 7 images gives 3, one of 2 gives 2.
            return imgs.length > 3 ? 3 : imgs.length;
        }

        @Override
        public Object getItem(int position) {
            // Items are not looked up by position here; getView indexes the image array directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoHolder photoHolder;

            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.talk_photo_item, null);
                photoHolder = new PhotoHolder();
                photoHolder.imageView = (InstrumentedDraweeView) convertView.findViewById(R.id.photo_talk);
                photoHolder.imageView.setFocusable(false);
                photoHolder.num = (TextView) convertView.findViewById(R.id.num);
                convertView.setTag(photoHolder);
            } else {
                photoHolder = (PhotoHolder) convertView.getTag();
            }

            getCount();
            GenericDraweeHierarchy hierarchy = photoHolder.imageView.getHierarchy();
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            int i = (activity.getWindowManager().getDefaultDisplay().getWidth() - DensityUtil.dip2px(activity, 30)) / 3;
            // Each cell is square, one third of the screen width minus 30dp; a 1080px screen at
            // density 3 (30dp = 90px) gives (1080 − 90) / 3 = 330px.
            int w = (activity
                    .getWindowManager().getDefaultDisplay().getWidth() - DensityUtil.dip2px(activity, 30)) / 3;
            int h = w;

            photoHolder.imageView.getLayoutParams().height = w;
            photoHolder.imageView.getLayoutParams().width = w;
            // The attachment URL asks for the same pixel size the cell will display.
            String uri = PFInterface.imageAttachmentUrl(imgs[position], new PFInterface.Size(w, h));
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(uri))
                    .setProgressiveRenderingEnabled(true)
                    .build();
            // Passing the old controller lets Fresco reuse it for the recycled view, and the
            // view's own listener is kept so its instrumentation still receives events.
            DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(photoHolder.imageView.getController())
                    .setControllerListener(photoHolder.imageView.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            photoHolder.imageView.setController(draweeController);
            // With more than three images the third cell (position 2) shows the total count, so a
            // five-image talk shows "5" on the last thumbnail.
            if (imgs.length > 3 && position >= 2) {
                photoHolder.num.setVisibility(View.VISIBLE);
                photoHolder.num.setText(String.valueOf(imgs.length));
            }
            return convertView;
        }
    }

    /**
     * Holds a cell's views in the convertView tag so recycled cells skip findViewById.
     */
    static class PhotoHolder {
        InstrumentedDraweeView imageView;
        TextView num;
    }
}
