/*
 * Shows one talk post in detail (author, text, image grid, view/like/comment counts, like users
 * and comments) and lets the signed-in user like, unlike, comment and reply to a comment. The
 * screen opens with either a parcelled post or only its numeric id, and talkId drives three GET
 * requests (details, comments, like users) that pull-to-refresh fires together, first
 * automatically shortly after start. Every reply to those requests arrives in one callback and is
 * routed by its request tag to rebind the header, replace or extend a PFPage, or confirm a like
 * change. Like and unlike change the icon at once and restore it from the liked field on failure,
 * while new comments use their own callback and go to the top of the list. A broadcast receiver,
 * registered in onCreate and released in onDestroy, merges comments added elsewhere for the same
 * post.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.FullyLinearLayoutManager;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.PFPage;
import com.jalritec.common.StaticGridView;
import com.jalritec.common.StaticListView;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.activity.PhotoDetailsActivity;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own header listener, its own network callback for the GET and like requests, and the
 * item-click listener of the comment list, where a click starts a reply to that comment.
 */
public class PFTalkActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface,
        AdapterView.OnItemClickListener{
    private static final String TAG = "PFTalkActivity";

    /**
     * Extra keys shared by the createIntent factories and onCreate; TALK_COMMENT makes the screen
     * open with the comment input shown.
     */
    private static final String TALK_DATA = "TALK_DATA";
    private static final String TALK_COMMENT = "TALK_COMMENT";
    private static final String TALK_ID = "TALK_ID";

    /**
     * Created on the first share click in onRightClicked and dropped in onDestroy.
     */
    private PFShare mShare = null;

    private PFHeader mHeaderLayout;
    private StaticListView mListView;
    /**
     * Holds the views of the post header, filled in initViews and bound in bindData; its setLiked
     * is how the like icon state is shown.
     */
    private PFTalksActivity.DetailsHolder pictureHolder;
    private InputMethodManager manager;
    private EmojiEditText editView = null;
    private Button commentButton = null;
    private RelativeLayout inputLayout = null;
    private CommentAdapter mAdapter;
    private PFTalksActivity.Bean bean;
    private CommentsReceiver commentsReceiver;
    private PtrFrameLayout ptrFrameLayout;
    /**
     * Paged lists backing the comment adapter and the like-user adapter; onRefreshBegin calls
     * fresh() on both before reloading, and onRequestSuccess fills them.
     */
    private PFPage<PFTalkCommentsActivity.Comment> commentsPage;
    private PFPage<LikeUserBean> likeusersPage;
    private LikeUserAdapter likeUserAdapter;
    private RecyclerView likeusersView;
    private int talkId;


    /**
     * Reply target sent as parentId; 0 means a plain comment, set to a comment id only by
     * openCommentInput(int) and reset when the input text is cleared.
     */
    private int parentId = 0;
    private int replyStrLength = 0;
    private String hintStr = "";
    /**
     * Set in beforeTextChanged to whether the text was empty before the edit, so afterTextChanged
     * can tell a clear from a change that kept it empty.
     */
    private boolean isTextEmpty = false;

    /**
     * Opens the screen with a post already loaded; bindData shows it at once and the auto refresh
     * then reloads it from talkId.
     */
    public static Intent createIntent(Context c, PFTalksActivity.Bean data) {
        Intent intent = new Intent();
        intent.setClass(c, PFTalkActivity.class);
        intent.putExtra(TALK_DATA, data);
        return intent;
    }

    /**
     * Same as the two-argument form, but when comment is true onCreate also opens the comment
     * input right away.
     */
    public static Intent createIntent(Context c, PFTalksActivity.Bean data, boolean comment) {
        Intent intent = new Intent();
        intent.setClass(c, PFTalkActivity.class);
        intent.putExtra(TALK_DATA, data);
        intent.putExtra(TALK_COMMENT, comment);
        return intent;
    }

    /**
     * Opens the screen from an id only; bean stays null, so bindData shows nothing until the
     * detail request returns a talk.
     */
    public static Intent createIntent(Context c, int id) {
        Intent intent = new Intent();
        intent.setClass(c, PFTalkActivity.class);
        intent.putExtra(TALK_ID, id);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pftalk);
        Intent intent = getIntent();
        boolean isAction = false;
        // When both extras are present, the TALK_DATA block below runs second and its bean id wins
        // over TALK_ID.
        if(intent.hasExtra(TALK_ID)){
            talkId = intent.getIntExtra(TALK_ID, 0);
        }
        if (intent.hasExtra(TALK_DATA)) {
            bean = intent.getParcelableExtra(TALK_DATA);
            talkId = Integer.valueOf(bean.id);
            isAction = intent.getBooleanExtra(TALK_COMMENT, false);
        }
        commentsReceiver = new CommentsReceiver();
        // Paired with unregisterReceiver in onDestroy; CommentsReceiver reads bean, pictureHolder
        // and commentsPage, so it only acts after initViews has run.
        registerReceiver(commentsReceiver, new IntentFilter("NOTIFICATION_TALK_COMMENT_ADD"));
        // Pages must exist before initViews and bindData, because bindComments and bindLikeusers
        // read their dataArray sizes.
        commentsPage = new PFPage<>();
        likeusersPage = new PFPage<>();
        initViews();
        bindData();
        initEvents();

        // Opening the input here comes after initEvents, so the edit view and input layout are
        // already set up.
        if(isAction){
            openCommentInput();
        }
    }

    @Override
    protected void onDestroy() {

        mShare = null;

        unregisterReceiver(commentsReceiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {

        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.findViewById(R.id.head_button_right_share).setVisibility(View.GONE);
        mHeaderLayout.findViewById(R.id.head_button_right_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClicked();
            }
        });
        mListView = (StaticListView) findViewById(R.id.chatlist_listview);
        likeusersView = (RecyclerView) findViewById(R.id.likeusersList);

        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);

        PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);

        // DetailsHolder is reused from the list screen so the same fields can be bound here from
        // views of this layout.
        pictureHolder = new PFTalksActivity.DetailsHolder();
        pictureHolder.topic_layout = findViewById(R.id.layout_topic);
        pictureHolder.topic_text = (TextView) findViewById(R.id.text_topic);
        pictureHolder.name_text = (TextView) findViewById(R.id.talk_common_name);
        pictureHolder.time_text = (TextView) findViewById(R.id.talk_common_time);
        pictureHolder.gender_icon = (TextView) findViewById(R.id.talk_common_sex);
        pictureHolder.user_avactor = (InstrumentedDraweeView) findViewById(R.id.talk_common_photo);
        pictureHolder.content_text = (TextView) findViewById(R.id.talk_content_text);
        pictureHolder.gridView = (StaticGridView) findViewById(R.id.talk_content_grid);

        pictureHolder.liulan_text = (TextView) findViewById(R.id.text_liulan);
        pictureHolder.like_text = (TextView) findViewById(R.id.text_like);
        pictureHolder.comment_text = (TextView) findViewById(R.id.text_comment);

        pictureHolder.icon_like = (ImageButton) findViewById(R.id.icon_like);
        pictureHolder.icon_comment = (ImageButton) findViewById(R.id.icon_comment);

        pictureHolder.comment_layout = findViewById(R.id.layout_comment_head);
        pictureHolder.likeuser_layout = findViewById(R.id.layout_likeuser_head);

        editView = (EmojiEditText) findViewById(R.id.comment_message);
        editView.setHint("评论");

        // Only the detach callback acts: when the edit view leaves the window the input bar is
        // hidden.
        editView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                inputLayout.setVisibility(View.GONE);
            }
        });
        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records emptiness before the change; for example typing into an empty box sets
                // it true, deleting the last character sets it false.
                Log.i(TAG, "beforeTextChanged " + s);
                if (s.length() <= 0)
                    isTextEmpty = true;
                else
                    isTextEmpty = false;

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i(TAG, "onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable edit) {

                // Text was cleared by the user: drop the reply target
                if (editView.getText().toString().length() <= 0 && !isTextEmpty) {
                    // Worked case: reply hint set for a comment, user types "a" then deletes it;
                    // before the delete the text was "a" (isTextEmpty false) and now it is empty,
                    // so parentId and the hint reset. A change that starts and ends empty leaves
                    // the reply target alone.
                    replyStrLength = 0;
                    parentId = 0;
                    editView.setHint("评论");
                }
                Log.i(TAG, "afterTextChanged str = " + editView.getText().toString()
                        + ", parentId = " + parentId);

            }
        });
        commentButton = (Button) findViewById(R.id.comment_send_btn);

        // Hides the keyboard first and then sends; sendComment also hides the input bar.
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                sendComment();
            }
        });

        inputLayout = (RelativeLayout) findViewById(R.id.comment_input);
        // Kept for hideKeyboard; the open-input methods fetch the service again instead.
        manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (inputLayout.getVisibility() == View.VISIBLE) {
                inputLayout.setVisibility(View.GONE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void initEvents() {

        mHeaderLayout.setListener(this);
        mHeaderLayout.setDefaultTitle("详情", "");

        mAdapter = new CommentAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Horizontal layout so the like users' avatars sit in one row.
        LinearLayoutManager layout = new FullyLinearLayoutManager(this);
        layout.setOrientation(LinearLayoutManager.HORIZONTAL);

        likeusersView.setLayoutManager(layout);
        likeusersView.setItemAnimator(new DefaultItemAnimator());
        likeUserAdapter = new LikeUserAdapter();
        likeusersView.setAdapter(likeUserAdapter);


        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull is allowed only when the scroll view, not the frame's content argument,
                // is at its top, since the whole page scrolls inside it.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, (ScrollView) findViewById(R.id.layout_scroll), header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                commentsPage.fresh();
                likeusersPage.fresh();
                loadData();
                loadComments();
                loadLikeUsers();
            }
        });

        // After 300 ms autoRefresh triggers onRefreshBegin, which is how the first load of all
        // three lists happens.
        ptrFrameLayout.postDelayed(new Runnable() {

            @Override
            public void run() {
                ptrFrameLayout.autoRefresh(true);
            }
        }, 300);
    }

    /**
     * Binds the post into the header views; does nothing while bean is null, and runs again after
     * each successful detail reply, which replaces bean.
     */
    private void bindData() {
        if (bean != null) {

            pictureHolder.topic_layout.setVisibility(View.GONE);
            if (bean.topic != null) {
                mHeaderLayout.setDefaultTitle("#" + bean.topic.name + "#", "");
            }
            pictureHolder.name_text.setText(bean.user.nickname);
            pictureHolder.time_text.setText(PFDateFormat.getTime(bean.create_time));
            // Chooses the girl badge only when gender equals "0" ignoring case, any other value
            // gets the boy badge; the badge text is the age.
            boolean isGirl = bean.user.gender.equalsIgnoreCase("0");
            pictureHolder.gender_icon.setBackgroundResource(isGirl ? R.drawable.pic_girl_hd_scale : R.drawable.pic_boy_hd_scale);
            int age = PFDateFormat.getAge(bean.user.birthday);
            pictureHolder.gender_icon.setText(String.format("%s", age));
            pictureHolder.gender_icon.setPadding(DensityUtil.dip2px(context, 17), 0, DensityUtil.dip2px(context, 4), 0);
            pictureHolder.gender_icon.setGravity(Gravity.CENTER_VERTICAL);

            // An age of 0 or less hides the badge but keeps its space.
            if (age <= 0) {
                pictureHolder.gender_icon.setVisibility(View.INVISIBLE);
            } else {
                pictureHolder.gender_icon.setVisibility(View.VISIBLE);
            }


            PFFrescoUtils.loadImageIconWithAttachmentId(bean.user.portrait
                    , pictureHolder.user_avactor, this);
            pictureHolder.user_avactor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(PersonalInfoActivity.createActivity(PFTalkActivity.this, Integer.valueOf(bean.user_id), bean.user.nickname));
                }
            });
            if (!TextUtils.isEmpty(bean.content)) {
                pictureHolder.content_text.setText(bean.content);
                pictureHolder.content_text.setVisibility(View.VISIBLE);
            } else {
                pictureHolder.content_text.setText("");
                pictureHolder.content_text.setVisibility(View.GONE);
            }
            // The grid is filled only when imgs is non-empty and splits into at least one entry;
            // missing img_w or img_h are passed as 0.
            if (!TextUtils.isEmpty(bean.imgs) && bean.imgArray().length > 0) {
                int number = bean.imgArray().length;
                pictureHolder.gridView.setFocusable(false);
                int w = 0;
                int h = 0;
                if (!TextUtils.isEmpty(bean.img_w)) {
                    w = Integer.valueOf(bean.img_w);
                }
                if (!TextUtils.isEmpty(bean.img_h)) {
                    h = Integer.valueOf(bean.img_h);
                }
                pictureHolder.gridView.setAutoFitColumes(this, number,w,h);
                pictureHolder.gridView.setAdapter(new PFTalksActivity.AlbumAdapter(this, bean));
                pictureHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Clicks open the photo viewer on the whole image list, starting at the
                        // tapped position.
                        startActivity(PhotoDetailsActivity.createIntent(PFTalkActivity.this, bean.imgArray(), position));
                    }
                });
            }

            // The post counts as liked whenever visitor_like is non-null; this field is the
            // confirmed state used to restore the icon after a failed request.
            liked = (bean.visitor_like != null);
            pictureHolder.setLiked(liked);
            pictureHolder.icon_like.setFocusable(false);
            // One listener serves both the icon and its surrounding layout, and chooses unlike or
            // like from the confirmed liked value, not the icon.
            View.OnClickListener likeclickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (liked) {
                        unlikeAction();
                    } else {
                        likeAction();
                    }
                }
            };
            findViewById(R.id.icon_like_layout).setOnClickListener(likeclickListener);
            pictureHolder.icon_like.setOnClickListener(likeclickListener);

            pictureHolder.icon_comment.setFocusable(false);
            View.OnClickListener commentsClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCommentInput();
                }
            };
            findViewById(R.id.icon_comment_layout).setOnClickListener(commentsClickListener);
            pictureHolder.icon_comment.setOnClickListener(commentsClickListener);

            // Counts arrive as strings and are shown in PFNumberFormat's short form.
            int viewNum = Integer.valueOf(bean.view_num);
            pictureHolder.liulan_text.setText(PFNumberFormat.getShorNumber(viewNum));

            int likeNum = Integer.valueOf(bean.like_num);
            pictureHolder.like_text.setText(PFNumberFormat.getShorNumber(likeNum));

            int commentNum = Integer.valueOf(bean.comment_num);
            pictureHolder.comment_text.setText(PFNumberFormat.getShorNumber(commentNum));

            bindComments();
            bindLikeusers();

            // The share button is visible only when the post has a non-empty link.
            mHeaderLayout.findViewById(R.id.head_button_right_share).setVisibility(!TextUtils.isEmpty(bean.link) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the comments heading only when at least one comment is loaded.
     */
    private void bindComments() {
        if (commentsPage.dataArray.size() > 0)
            pictureHolder.comment_layout.setVisibility(View.VISIBLE);
        else
            pictureHolder.comment_layout.setVisibility(View.GONE);
    }

    /**
     * Shows the like-users heading only when at least one like user is loaded.
     */
    private void bindLikeusers() {
        if (likeusersPage.dataArray.size() > 0)
            pictureHolder.likeuser_layout.setVisibility(View.VISIBLE);
        else
            pictureHolder.likeuser_layout.setVisibility(View.GONE);
    }

    /**
     * Confirmed like state; the icon can differ from it while a like or unlike request is in
     * flight.
     */
    private boolean liked;

    private void loadComments() {
        // Asks for the page after the current one (page 0 requests 1) with the page size and the
        // time kept by the PFPage; the "loadRequestTag" tag routes the reply in onRequestSuccess.
        String url = PFInterface.topicCommentListUrl(talkId, commentsPage.page + 1, commentsPage.size, commentsPage.time);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "loadRequestTag", 0, this));
    }

    private void loadLikeUsers() {
        // Same paging scheme for like users, routed by the "otherRequestTag" tag.
        String url = PFInterface.topicLikeUserListUrl(talkId, likeusersPage.page + 1, likeusersPage.size, likeusersPage.time);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "otherRequestTag", 0, this));
    }

    private void loadData() {
        // Requests the post details; the reply, tagged "freshRequestTag", rebinds the header and
        // ends the refresh.
        String url = PFInterface.topicDetailInfoUrl(talkId);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    /**
     * Adapter over likeusersPage.dataArray; it shows one avatar per like user and opens that
     * user's profile on click.
     */
    class LikeUserAdapter extends RecyclerView.Adapter<LikeUserAdapter.LikeUserViewHolder> {

        class LikeUserViewHolder extends RecyclerView.ViewHolder {

            public LikeUserViewHolder(View itemView) {
                super(itemView);
            }

            InstrumentedDraweeView photo;
        }

        @Override
        public LikeUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(PFTalkActivity.this).inflate(R.layout.like_user, null);
            LikeUserViewHolder holder = new LikeUserViewHolder(v);
            holder.photo = (InstrumentedDraweeView) v.findViewById(R.id.like_photo);
            return holder;
        }

        @Override
        public void onBindViewHolder(LikeUserViewHolder holder, int position) {
            final InstrumentedDraweeView photoDraweeView = holder.photo;
            final LikeUserBean likeuser = likeusersPage.dataArray.get(position);
            // The requested image size comes from the drawee's current width and height, built
            // into the attachment URL.
            Uri uri = Uri.parse(PFInterface.imageAttachmentUrl(likeuser.portrait, new PFInterface.Size(photoDraweeView.getWidth(), photoDraweeView.getHeight())));
            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
            // Passing the old controller lets Fresco reuse it when the holder is rebound.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(photoDraweeView.getController())
                    .setControllerListener(photoDraweeView.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            photoDraweeView.setController(controller);
            photoDraweeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = PersonalInfoActivity.createActivity(PFTalkActivity.this, Integer.valueOf(likeuser.user_id), likeuser.nickname);
                    startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            return likeusersPage.dataArray.size();
        }
    }

    /**
     * UserBean subtype used as the Gson target for the likeUsers array; its parcelling is
     * delegated entirely to UserBean.
     */
    static class LikeUserBean extends UserBean {

        public LikeUserBean() {
        }

        public static final Parcelable.Creator<LikeUserBean> CREATOR = new Parcelable.Creator<LikeUserBean>() {
            @Override
            public LikeUserBean createFromParcel(Parcel source) {
                return new LikeUserBean(source);
            }

            @Override
            public LikeUserBean[] newArray(int size) {
                return new LikeUserBean[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
        }

        protected LikeUserBean(Parcel in) {
            super(in);
        }
    }

    /**
     * Sends a like for talkId as the logged-in user; a logged-out user is sent to login with no
     * request. The icon flips right away, a "fourthRequestTag" success confirms it, and an error
     * or failure restores it from liked.
     */
    private void likeAction() {
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }
        String url = PFInterface.topicLikeUrl();
        String data = "";
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("userId", AccountInfoManager.sharedManager().loginUserId());
            json.put("talkId", talkId);

            data = json.toString();

        } catch (JSONException e) {
            data = "";
        }
        // An empty payload only happens when building the JSON threw, and then nothing is sent and
        // the icon stays as it was.
        if (!data.equals("")) {
            pictureHolder.setLiked(!liked);
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, data, "fourthRequestTag", this));
        }
    }

    /**
     * Mirror of likeAction using the unlike URL and the "cancelRequestTag" tag, with the same
     * login check and optimistic icon change.
     */
    private void unlikeAction() {
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }
        String url = PFInterface.topicUnLikeUrl();
        String data = "";
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("userId", AccountInfoManager.sharedManager().loginUserId());
            json.put("talkId", talkId);

            data = json.toString();

        } catch (JSONException e) {
            data = "";
        }
        if (!data.equals("")) {
            pictureHolder.setLiked(!liked);
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, data, "cancelRequestTag", this));
        }
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {
        if (mShare == null) {
            mShare = new PFShare(this);
        }
        if (!TextUtils.isEmpty(bean.link)) {
            mShare.shareLinkUrl(bean.link);
        }
    }


    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "size = " + url);
                Log.i(TAG, "size = " + msg);
                try {
                    JSONObject json = new JSONObject(msg);
                    int errorCode = json.optInt("errorCode");
                    if (errorCode == 0) {
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Gson topic = new Gson();
                            // A non-null talk replaces bean and rebinds the whole header, which is
                            // how a screen opened by id gets its content.
                            if (!json.isNull("talk")) {
                                bean = topic.fromJson(json.optJSONObject("talk").toString(), PFTalksActivity.Bean.class);
                                bindData();
                            }
                            // Responses flagged as pre-cache leave the refresh running, so it ends
                            // on the live reply.
                            if (!request.isPreCache()) {
                                ptrFrameLayout.refreshComplete();
                            }
                        } else if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
                            Gson gson = new Gson();
                            if (!json.isNull("comments")) {
                                ArrayList<PFTalkCommentsActivity.Comment> comments = gson.fromJson(json.optJSONArray("comments").toString(), new TypeToken<List<PFTalkCommentsActivity.Comment>>() {
                                }.getType());
                                // A pre-cache reply only fills an empty page and never advances
                                // paging; a live reply replaces the list at page 0 or appends
                                // otherwise.
                                if (request.isPreCache()) {
                                    if (commentsPage.isEmpty()) {
                                        commentsPage.dataArray = comments;
                                    }
                                } else {
                                    if (commentsPage.page == 0) {
                                        commentsPage.dataArray = comments;
                                    } else {
                                        commentsPage.dataArray.addAll(comments);
                                    }
                                    // step receives the server time and is called only when items
                                    // arrived, so an empty page leaves the paging state unchanged.
                                    if (comments.size() > 0)
                                        commentsPage.step(json.optLong("time"));
                                }
                                bindComments();
                            }
                            // The adapter is notified even when the reply had no comments key.
                            mAdapter.notifyDataSetChanged();
                        } else if (request.getTag().equalsIgnoreCase("otherRequestTag")) {
                            Gson gson = new Gson();
                            if (!json.isNull("likeUsers")) {
                                ArrayList<LikeUserBean> users = gson.fromJson(json.optJSONArray("likeUsers").toString(), new TypeToken<List<LikeUserBean>>() {
                                }.getType());
                                if (request.isPreCache()) {
                                    if (likeusersPage.isEmpty()) {
                                        likeusersPage.dataArray = users;
                                    }
                                } else {
                                    // Same rule as comments: page 0 replaces the like users, a
                                    // later page appends them.
                                    if (likeusersPage.page == 0) {
                                        likeusersPage.dataArray = users;
                                    } else {
                                        likeusersPage.dataArray.addAll(users);
                                    }

                                    if (users.size() > 0)
                                        likeusersPage.step(json.optLong("time"));
                                }
                                bindLikeusers();
                            }
                            likeUserAdapter.notifyDataSetChanged();
                        } else if (request.getTag().equalsIgnoreCase("fourthRequestTag")) {
                            // Like confirmed: the server's count replaces like_num, bean and liked
                            // become liked, and the like users reload from the start so the new
                            // liker appears.
                            String likeNum = json.optString("likeNum");
                            bean.like_num = likeNum;
                            bean.visitor_like = "1";
                            liked = true;
                            pictureHolder.like_text.setText(PFNumberFormat.getShorNumber(Integer.valueOf(likeNum)));
                            likeusersPage.fresh();
                            loadLikeUsers();
                            // Tells other screens the new like state and count for this post id.
                            Intent like = new Intent("NOTIFICATION_TALK_LIKE_ACTION");
                            like.putExtra("id", bean.id);
                            like.putExtra("num", bean.like_num);
                            like.putExtra("liked", true);
                            sendBroadcast(like);
                        } else if (request.getTag().equalsIgnoreCase("cancelRequestTag")) {
                            // Unlike confirmed: stores the server count, clears visitor_like and
                            // liked, and sets the icon explicitly to not liked.
                            String likeNum = json.optString("likeNum");
                            bean.like_num = likeNum;
                            pictureHolder.like_text.setText(PFNumberFormat.getShorNumber(Integer.valueOf(likeNum)));
                            bean.visitor_like = null;
                            liked = false;
                            pictureHolder.setLiked(false);
                            likeusersPage.fresh();
                            loadLikeUsers();
                            Intent canlike = new Intent("NOTIFICATION_TALK_LIKE_ACTION");
                            canlike.putExtra("id", bean.id);
                            canlike.putExtra("num", bean.like_num);
                            canlike.putExtra("liked", false);
                            sendBroadcast(canlike);
                        }
                    } else {
                        Log.i(TAG, "errorDetail");
                        handleRequestError(request);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleRequestError(request);
                }
            }
        });
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance request, String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ptrFrameLayout.refreshComplete();
                if (request.getTag().equalsIgnoreCase("fourthRequestTag")
                        || request.getTag().equalsIgnoreCase("cancelRequestTag")) {
                    pictureHolder.setLiked(liked);
                }
                Log.i(TAG, "errorDetail");
            }
        });
    }

    /**
     * Handles error replies: the detail request ends a live refresh, like and unlike restore the
     * icon, and other tags change nothing.
     */
    private void handleRequestError(RoboSpiceInstance request) {
        String tag = request.getTag();
        if (tag.equalsIgnoreCase("freshRequestTag")) {
            if (!request.isPreCache()) {
                ptrFrameLayout.refreshComplete();
            }
        } else if (tag.equalsIgnoreCase("fourthRequestTag") || tag.equalsIgnoreCase("cancelRequestTag")) {
            pictureHolder.setLiked(liked);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openCommentInput(position);
    }

    /**
     * Opens the input for a plain comment: clears parentId, restores the default hint, focuses the
     * box and toggles the soft keyboard.
     */
    private void openCommentInput() {
        inputLayout.setVisibility(View.VISIBLE);
        parentId = 0;
        editView.setHint("评论");
        editView.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Opens the input as a reply to the comment at position. Example: logged-in user 5 taps a
     * comment with user_id "9" and id "31", so parentId becomes 31 and the hint names the author;
     * tapping one's own comment gives a plain comment instead.
     */
    private void openCommentInput(int position) {

        inputLayout.setVisibility(View.VISIBLE);
        PFTalkCommentsActivity.Comment comment = commentsPage.dataArray.get(position);
        String userName = "";
        if (comment.user != null && comment.user.getNickname() != null) {
            userName = comment.user.getNickname();
        }
        int currentUsetId = AccountInfoManager.sharedManager().loginUserId();
        int commentUserId = Integer.valueOf(comment.user_id);
        // Reset first so a leftover reply target never carries over to the tapped comment.
        parentId = 0;
        editView.setHint("评论");
        // Only reply to comments written by someone else
        if (currentUsetId != commentUserId) {
            parentId = Integer.valueOf(comment.id);
            String hint = "回复 " + userName + ": ";
            hintStr = hint;
            replyStrLength = hint.length();
            editView.setHint(hint);
        }
        Log.i(TAG, "comment id = " + comment.id + ", userName = " + userName
                + ", parentId = " + parentId);
        editView.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Returns false without acting when the window's soft input state is hidden or nothing has
     * focus; otherwise returns the result of hideSoftInputFromWindow.
     */
    private boolean hideKeyboard() {
        return getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                && getCurrentFocus() != null
                ? manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
                : false;
    }

    /**
     * Posts the typed text as a comment on talkId, as a reply when parentId is set. Logged-out
     * users go to login, and text that is empty or longer than 200 characters gets a warning toast
     * and stays in the box.
     */
    private void sendComment() {
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }
        inputLayout.setVisibility(View.GONE);
        String text = editView.getText().toString();

        if (text.isEmpty() || text.length() > 200) {
            showCustomToast(getString(R.string.comment_empty_warn));
            return;
        }
        // parentId is copied before the text is cleared because setText("") fires the text
        // watcher, which sees non-empty turn empty and resets parentId to 0.
        int parent_id = parentId;
        editView.setText("");
        String url = PFInterface.topicCommentUrl();
        JSONObject json = new JSONObject();
        try {
            json.put("talkId", talkId);
            json.put("userId", AccountInfoManager.sharedManager().loginUserId());
            // parentId is added only for replies; plain comments omit the key.
            if (parent_id > 0)
                json.put("parentId", parent_id);
            json.put("content", text);
        } catch (JSONException e) {
            e.printStackTrace();
            showCustomToast(getString(R.string.comment_failed));
            return;
        }
        String data = json.toString();
        Log.i(TAG, "data = " + data);
        // Uses an empty tag and its own callback, so the activity-level onRequestSuccess never
        // sees this reply.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, data, "", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
                try {
                    JSONObject json = new JSONObject(result);
                    int errorCode = json.optInt("errorCode");
                    if (errorCode == 0) {
                        Gson topic = new Gson();
                        if (!json.isNull("comment")) {
                            PFTalkCommentsActivity.Comment comment = topic.fromJson(json.optJSONObject("comment").toString(), new TypeToken<PFTalkCommentsActivity.Comment>() {
                            }.getType());
                            // The server's new comment goes to the top of the list, in the same
                            // order the receiver uses.
                            commentsPage.dataArray.add(0, comment);
                        }
                        mAdapter.notifyDataSetChanged();

                        showCustomToast(getString(R.string.comment_success));
                    } else {
                        Log.i(TAG, "errorDetail");
                        showCustomToast(getString(R.string.comment_failed));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showCustomToast(getString(R.string.comment_failed));
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String result) {
                showCustomToast(getString(R.string.comment_failed));
            }
        }));
    }

    /**
     * Per-row view cache stored in the row's tag by CommentAdapter.getView.
     */
    class CommentHolder {
        InstrumentedDraweeView photo;
        TextView nickname;
        EmojiTextView comment;
        TextView date;

    }

    /**
     * Adapter over commentsPage.dataArray; getItem and getItemId are not used, since clicks go by
     * position.
     */
    private class CommentAdapter extends BaseAdapter {


        private LayoutInflater mInflater;

        public CommentAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return commentsPage.dataArray.size();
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
        public View getView(final int position, View view, ViewGroup viewGroup) {

            CommentHolder holder = null;
            // Reuses a recycled row when it carries a holder, otherwise inflates one and attaches
            // a new holder.
            if (view != null && view.getTag() != null) {
                holder = (CommentHolder) view.getTag();
            } else {
                view = mInflater.inflate(R.layout.list_comment_item, null);
                holder = new CommentHolder();
                holder.photo = (InstrumentedDraweeView) view.findViewById(R.id.work_comment_portrait);
                holder.nickname = (TextView) view.findViewById(R.id.work_comment_nickname);
                holder.comment = (EmojiTextView) view.findViewById(R.id.work_comment_content);
                holder.date = (TextView) view.findViewById(R.id.work_comment_date);
                view.setTag(holder);
            }
            PFTalkCommentsActivity.Comment comment = commentsPage.dataArray.get(position);


            InstrumentedDraweeView draweeView = holder.photo;

            if (comment.user != null) {
                // The avatar is requested square at the small portrait dimension.
                int width = (int) getResources().getDimension(R.dimen.photo_vactor_size_small);
                Uri uri = Uri.parse(PFInterface.imageAttachmentUrl(comment.user.getPortrait(), new PFInterface.Size(width, width)));
                final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(draweeView.getController())
                        .setControllerListener(draweeView.getListener())
                        .setAutoPlayAnimations(true)
                        .build();
                draweeView.setController(controller);

                // Position is read back in iconClickListener
                draweeView.setTag(draweeView.getId(), position);
            } else {
                // A comment without a user clears the avatar, and the click listener is removed
                // below.
                draweeView.setController(null);
            }

            draweeView.setOnClickListener(comment.user != null ? iconClickListener : null);
            if (comment.user != null && comment.user.getNickname() != null) {
                holder.nickname.setText(comment.user.getNickname());

            }
            if (comment.content != null) {
                // Reply rows show the parent author's nickname in a coloured font tag; both names
                // and content are HTML-encoded first, so a nickname "A&B" is emitted as "A&amp;B"
                // and cannot inject markup.
                if (comment.parent_id != null && comment.parent != null
                        && comment.parent.nickname != null) {
                    holder.comment.setText(Html
                            .fromHtml("回复 <font color='"
                                    + getResources().getColor(R.color.black_deep)
                                    + "' >" + TextUtils.htmlEncode(comment.parent.nickname)
                                    + "</font> : " + TextUtils.htmlEncode(comment.content)));
                } else {
                    String str = comment.content;
                    holder.comment.setText(str);
                }
            }
            if (comment.create_time != null) {
                holder.date.setText(PFDateFormat.getTime(comment.create_time));
            }


            return view;
        }

        /**
         * Shared by every row; it reads the row position stored in the avatar's tag under its own
         * view id and opens that commenter's profile.
         */
        View.OnClickListener iconClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.work_comment_portrait) {
                    PFTalkCommentsActivity.Comment comment = commentsPage.dataArray.get((Integer) v.getTag(v.getId()));
                    startActivity(PersonalInfoActivity.createActivity(PFTalkActivity.this, Integer.valueOf(comment.user_id), comment.user.getNickname()));
                }

            }
        };
    }

    /**
     * Merges comments added elsewhere: acts only when the broadcast id matches bean.id ignoring
     * case, then stores the new count and prepends the comment if one was sent.
     */
    class CommentsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String talkId = intent.getStringExtra("id");
            String commentNum = intent.getStringExtra("num");
            PFTalkCommentsActivity.Comment comment = intent.getParcelableExtra("comment");
            if (bean != null && bean.id.equalsIgnoreCase(talkId)) {
                bean.comment_num = commentNum;
                // The count is shown as received, without the short-number formatting bindData
                // uses.
                pictureHolder.comment_text.setText(commentNum);
                if (comment != null) {
                    commentsPage.dataArray.add(0, comment);
                    mAdapter.notifyDataSetChanged();
                    bindComments();
                }
            }
        }
    }

}
