/*
 * Shows one paid question-and-answer order: it loads the question through the presenter, derives a
 * local state from the server status and a role from the logged-in user, and switches header
 * sections for recording, publishing, cancelling, buying and rating. The screen is a single
 * comment RecyclerView whose first item is a separately inflated question header, so most views
 * are looked up in that header rather than in the activity layout. The answerer records a clip in
 * another activity, gets the file back through onNewIntent, previews it in a SurfaceVideoView and
 * uploads it, while an uploaded answer plays in a VDVideoView unless a purchase is still required.
 * Presenter callbacks update the shared fields question, currentState and currentRole, and the
 * visible sections are then rebuilt by freshState and freshRole. Login, logout and pay-success
 * broadcasts, registered in onCreate and removed in onDestroy, each end in reloading the question.
 */
package com.jalritec.ychmusic.activity3.question;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chinark.apppickimagev3.utils.ScreenUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.PFPayer;
import com.jalritec.model.CommendBean;
import com.jalritec.model.SectionBean;
import com.jalritec.model.question.CommentBean;
import com.jalritec.player.Player;
import com.jalritec.util.BitmapUtils;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFShare;
import com.jalritec.util.RecommendContentUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.activity.PhotoDetailsActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.activity3.personal.VIPInfoActivity;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.BaseSpacesItemDecorationWithHeader;
import com.jalritec.ychmusic.presenter.QuestionAnswerPresenter;
import com.niceapp.lib.tagview.widget.Tag;
import com.niceapp.lib.tagview.widget.TagListView;
import com.niceapp.lib.tagview.widget.TagView;
import com.sina.sinavideo.sdk.VDVideoExtListeners;
import com.sina.sinavideo.sdk.VDVideoView;
import com.sina.sinavideo.sdk.VDVideoViewController;
import com.sina.sinavideo.sdk.VDVideoViewListeners;
import com.sina.sinavideo.sdk.data.VDVideoInfo;
import com.sina.sinavideo.sdk.data.VDVideoListInfo;
import com.sina.sinavideo.sdk.utils.VDVideoFullModeController;
import com.yixia.camera.demo.ui.record.MediaRecorderActivity;
import com.yixia.camera.demo.ui.widget.SurfaceVideoView;
import com.yixia.camera.util.DeviceUtils;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.kobjects.htmlview.HtmlView;

/**
 * The activity registers itself as the listener for the local preview player, the reject-reason
 * tags, the header buttons and the presenter's view callbacks, so most event handling lands in
 * methods of this class.
 */
public class QuestionAnswerActivity extends BaseActivity<QuestionAnswerPresenter>  implements IQuestionAnswerActivity ,RadioGroup.OnCheckedChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceVideoView.OnPlayStateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, VDVideoExtListeners.OnVDVideoCompletionListener, PFHeader.PFHeaderListener, TagListView.OnTagCheckedChangedListener, TagListView.OnTagClickListener {

    /**
     * Extra key written by the first createIntent and read in onCreate; when the extra is absent
     * questionId keeps its default of 0.
     */
    private static final String QUESTION_ID = "QUESTION_ID";

    /**
     * Static, so it is shared by every instance: set to true when recording is launched and reset
     * to false in onDestroy.
     */
    public static boolean recording = false;

    /**
     * The STATE_ values form the local order state. parseStatus maps server statuses onto
     * TORECORD, UPLOADED_UNCOMMENT, CANCELED and FINISHED, while TOPUBLISH is set by onNewIntent
     * after a recording comes back.
     */
    public static final int STATE_TORECORD = 0; //待录制

    public static final int STATE_TOPUBLISH = 1; //待发布

    public static final int STATE_PUBLISHING = 2; //发布中

    public static final int STATE_UPLOADED_UNCOMMENT = 3; //已完成， 待评论

    public static final int STATE_FINISHED = 4;

    public static final int STATE_CANCELED = 5;

    public static final int STATE_CANCELED_USER= 6;

    /**
     * Roles are computed by parseRole from the loaded question; AUDIENCE covers any user who is
     * neither the asker nor the answerer.
     */
    public static final int ROLE_AUDIENCE= 0;

    public static final int ROLE_TEACHER = 1; //老师

    public static final int ROLE_STUDENT = 2; //提问者

    /**
     * Id sent to every presenter request in this screen (load, comments, answer, reject).
     */
    private int questionId;

    /**
     * Drives which header sections freshState shows; compared against the STATE_ constants.
     */
    private int currentState;

    /**
     * One of the ROLE_ constants; decides which branch freshRole fills and which comment widgets
     * appear.
     */
    private int currentRole;

    private SurfaceVideoView msurfaceVideoView;

    private RatingBar ratingBar;

    private View mPlayerStatus;

    private View mLoading;

    /**
     * Null until the first onQuestion call; freshRole, submitCancel, onPurchase and the comment
     * methods read it and so expect a question to have been loaded.
     */
    private com.jalritec.model.question.QuestionBean question;

    private TextView priceText;

    private View headerLayout;

    /**
     * This and the following layout fields are sections of the header that freshState shows or
     * hides by state and role.
     */
    private View recordLayout;
    private View waitrecordLayout;

    private View recordedLayout;

    private View uploadedLayout;

    private View cancelLayout;

    private View canceledLayout;

    private View purchaseLayout;

    private View questionCommentLayout;

    private InstrumentedDraweeView questionImage;

    private InstrumentedDraweeView videoImg;

    /**
     * The reject-reason tag the user last clicked; onTagClick keeps only one checked, and
     * submitCancel reads its text as the reason.
     */
    private TagView localTag;

    /**
     * Progress bar for the local preview; its maximum is the duration reported when the clip is
     * prepared.
     */
    private SeekBar playSeekBar;

    private TagListView cancelTags;

    private AlertDialog alertDialog;

    private Button userCommentBtn;

    private AlertDialog commentDialog;

    private boolean autoPlay = false;

    private VDVideoView mVideoView; //问题播放器

    private PFShare mShare;

    private AutoLoadMoreRecyclerView mRecyclerView;

    private AutoSwipeRefreshLayout swipeRefresh;

    /**
     * Adapter for the comment list; the question header is shown as its first item, so item
     * positions include the header.
     */
    private BaseRecyclerAdapter<CommentBean> mAdapter;

    private EditText answerCommentEdit;

    /**
     * Options delivered with the question: reject reasons for the cancel tags, pay tips and the
     * list of pay options used by the pay dialog and PayAdapter.
     */
    private PFGoodsBuyActivity.Options mOptions;

    private  View vRecommendDivide;
    private RecyclerView rvRecommendContent;                                                    //方案
    private BaseRecyclerAdapter<SectionBean.NearbyBean> recommendContentAdapter;

    /**
     * Builds the normal entry intent; only the question id is passed and the rest is fetched by
     * the presenter.
     */
    public static Intent createIntent(Context context , int questionId){
        Intent intent = new Intent(context, QuestionAnswerActivity.class);
        intent.putExtra(QUESTION_ID, questionId);
        return intent;
    }

    /**
     * Local file of the recorded answer, set in onNewIntent and read by loadLocalVideo for preview
     * and by startPublish for upload.
     */
    private String path;

    /**
     * Builds the intent that hands a recording back to this screen; onNewIntent reads only
     * videoPath from it.
     */
    public static Intent createIntent(Context context, String videoPath, String coverPath, int duration){
        Intent intent = new Intent(context, QuestionAnswerActivity.class);
        intent.putExtra("videoPath", videoPath);
        intent.putExtra("duration", duration);
        intent.putExtra("coverPath", coverPath);
        return intent;
    }

    private boolean videoPrepared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        // Without the extra, questionId stays 0 and that value is what the presenter is later
        // asked to load.
        if(intent.hasExtra(QUESTION_ID))
            questionId = intent.getIntExtra(QUESTION_ID, 0);

        mLoginReveiver = new LoginReceiver();

        // The receivers are registered before the views exist, but their handlers run on the main
        // thread after onCreate returns, by which time initEvents has created the presenter they
        // call.
        this.registerReceiver(
                mLoginReveiver,
                new IntentFilter("NOTIFICATION_USER_LOG_IN"));


        mLogoutReveiver = new LogoutReceiver();

        this.registerReceiver(
                mLogoutReveiver,
                new IntentFilter("NOTIFICATION_USER_LOG_OUT"));

        wechatReceiver = new WechatReceiver();
        // A pay-success broadcast is treated as a completed purchase and goes straight to
        // onPurchased.
        this.registerReceiver(wechatReceiver, new IntentFilter("wechat_pay_success"));

        setContentView(R.layout.activity_question_answer_list);

        // initViews must run first: it inflates headerLayout, which findInnerViewById and the
        // adapter header set up in initEvents depend on.
        initViews();

        // initEvents also creates the presenter and starts the first automatic refresh, which is
        // what loads the question.
        initEvents();
    }

    @Override
    public void onBackPressed() {
        // 全屏正在播放
        boolean bFullScreen = VDVideoFullModeController.getInstance().getIsFullScreen();
        // While the VDVideoView is full screen, back leaves full screen and is consumed; the
        // activity only closes when the player is not full screen or no controller is returned.
        if(bFullScreen){

            // VDVideoViewController回空时
            VDVideoViewController videoCtr = VDVideoViewController.getInstance(this);

            if(videoCtr != null){
                videoCtr.setIsFullScreen(false);
                return;
            }
        }

        super.onBackPressed();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The VDVideoView is driven by the activity lifecycle, so each lifecycle method here
        // forwards the matching call to it.
        mVideoView.onResume();

        mVideoView.setCompletionListener(this);

        // The listeners are set again on every resume, replacing the previous ones.
        mVideoView.setPlayVideoListener(new VDVideoViewListeners.OnPlayVideoListener() {
            @Override
            public void onVideoInfo(VDVideoInfo info) {

            }

            @Override
            public void onShowLoading(boolean show) {

            }

            @Override
            public void onVideoPrepared(boolean prepare) {

            }

            @Override
            public void onPlayStateChanged() {

                VDVideoViewController vdPlayer = VDVideoViewController.getInstance(QuestionAnswerActivity.this);

                // Once the VDVideoView reports it is playing, the uploaded-video play overlay is
                // hidden and the completion flag is cleared.
                if (vdPlayer != null && vdPlayer.mVDPlayerInfo.mIsPlaying)
                {

                    findInnerViewById(R.id.uploaed_play_status).setVisibility(View.GONE);

                    complete = false;

                } else if (vdPlayer != null && !vdPlayer.mIsPlayed && complete) {

                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        mVideoView.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mVideoView.onPause();

        // Pauses the local preview as well, so it does not keep playing behind another screen.
        if (msurfaceVideoView != null && msurfaceVideoView.isPlaying()){
            msurfaceVideoView.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        mVideoView.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        mVideoView.onRestart();
    }

    @Override
    protected void onDestroy() {

        if (msurfaceVideoView != null)
        {
            // The local player is released and the field set to null, so later null checks on it
            // skip the released view.
            msurfaceVideoView.release();
            msurfaceVideoView = null;
        }

        mVideoView.release(false);

        // Each receiver registered in onCreate is unregistered here, keeping the register and
        // unregister calls paired.
        this.unregisterReceiver(mLoginReveiver);

        this.unregisterReceiver(mLogoutReveiver);

        this.unregisterReceiver(wechatReceiver);

        super.onDestroy();

        // Clears the static flag set by startRecord, so it does not stay true after this screen is
        // gone.
        recording = false;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientation is mapped onto the player: landscape turns full screen on and portrait turns
        // it off, and other orientation values change nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            mVideoView.setIsFullScreen(true);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            mVideoView.setIsFullScreen(false);
        }

    }

//**********************录制返回**********************// [S]

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A recording returns here with a file path; the state moves to TOPUBLISH, so freshState
        // shows the recorded section, and the clip is loaded into the local preview.
        if(intent.hasExtra("videoPath")){
            path = intent.getStringExtra("videoPath");
            currentState = STATE_TOPUBLISH;
            freshState();
            loadLocalVideo();
        }

    }

    /**
     * Looks up views in the activity's own content, such as the header bar and the comment list,
     * which are not inside headerLayout.
     */
    private View findSuperViewById(int id){
        return super.findViewById(id);
    }

    /**
     * Looks up views inside the inflated question header; only valid after initViews has set
     * headerLayout.
     */
    private View findInnerViewById(int id){
        return headerLayout.findViewById(id);
    }

    @Override
    protected void initViews() {

        swipeRefresh = (AutoSwipeRefreshLayout)findViewById(R.id.swipRefresh);

        // The RecyclerView lives in the activity layout, while everything else about the question
        // lives in headerLayout.
        mRecyclerView = (AutoLoadMoreRecyclerView) findSuperViewById(R.id.question_comment_recycler);

        // Inflated with no parent; it is attached later as the adapter header in initEvents, so
        // its views can be found here before it is on screen.
        headerLayout = getLayoutInflater().inflate(R.layout.activity_question_answer, null);

        vRecommendDivide = headerLayout.findViewById(R.id.v_recommend_divide);
        rvRecommendContent = (RecyclerView)headerLayout.findViewById(R.id.rv_recommend_content);

        // The header bar reports its left and right button clicks back to onLeftClicked and
        // onRightClicked.
        final PFHeader header = (PFHeader) findSuperViewById(R.id.question_header);
        header.setListener(this);
        header.setDefaultTitle("求教", "");

        mVideoView = (VDVideoView)findInnerViewById(R.id.surface_view);

        // The player is given its own parent view as its container.
        mVideoView.setVDVideoViewContainer((ViewGroup) mVideoView.getParent());

        msurfaceVideoView = (SurfaceVideoView)findInnerViewById(R.id.videoview);

        mPlayerStatus = (View)findInnerViewById(R.id.play_status);

        mLoading = (View)findInnerViewById(R.id.loading);

        recordLayout = (View)findInnerViewById(R.id.question_record_layout);

        waitrecordLayout = (View)findInnerViewById(R.id.question_wait_record_layout);

        recordedLayout = (View)findInnerViewById(R.id.question_recorded_layout);

        uploadedLayout = (View)findInnerViewById(R.id.question_uploaded_layout);

        cancelLayout = (View)findInnerViewById(R.id.question_cancel_layout);

        canceledLayout = (View)findInnerViewById(R.id.question_canceled_layout);

        cancelTags = (TagListView) findInnerViewById(R.id.question_cancel_tags);

        // Both listeners are set: a click checks a single tag through onTagClick, and a checked
        // change reveals the reason edit box and submit button.
        cancelTags.setOnTagCheckedChangedListener(this);
        cancelTags.setOnTagClickListener(this);
        cancelTags.setTagViewLayoutRes(R.layout.cencel_tab_layout);

        questionImage = (InstrumentedDraweeView) findInnerViewById(R.id.question_image);

        purchaseLayout = (View)findInnerViewById(R.id.purchase_layout);

        priceText = (TextView)findInnerViewById(R.id.price_text);

        videoImg = (InstrumentedDraweeView)findInnerViewById(R.id.video_img);

        questionCommentLayout = (View)findInnerViewById(R.id.question_comment_layout);

        // The inline rating and text used by onAnswerComment(View) come from the comment section
        // inside the header, not from the dialog used by showCommentDialog.
        ratingBar = (RatingBar)questionCommentLayout.findViewById(R.id.room_ratingbar);

        answerCommentEdit = (EditText)questionCommentLayout.findViewById(R.id.answer_comment);

        userCommentBtn = (Button)findInnerViewById(R.id.user_comment_btn);

        /**
         * 推荐方案
         */
        recommendContentAdapter = RecommendContentUtils.getAdapter(context);
        // RecommendContentUtils supplies the adapter, its click handling and a grid layout
        // manager, so the recommendation grid is configured entirely through that helper.
        recommendContentAdapter.setOnItemClickListener(RecommendContentUtils.getOnItemClickListener(context, recommendContentAdapter));
        rvRecommendContent.setLayoutManager(RecommendContentUtils.getGridLayoutManager(context, recommendContentAdapter));
        rvRecommendContent.setHasFixedSize(true);
        rvRecommendContent.setItemAnimator(new DefaultItemAnimator());
        // The divider color is transparent, so the decoration only adds space between rows without
        // drawing a visible line.
        int dividerResId = R.color.transparent;
        HorizontalDividerItemDecoration.Builder rvRecommendContentBuilder = new HorizontalDividerItemDecoration.Builder(context)
                .colorResId(dividerResId);

        rvRecommendContent.addItemDecoration(rvRecommendContentBuilder.build());

        rvRecommendContent.setAdapter(recommendContentAdapter);
    }

    /**
     * Fills the question header for the current role; ROLE_TEACHER gets the asker's details, and
     * every other role, audience included, gets the answerer's card with price or help count.
     */
    private void freshRole(){

        if(currentRole == ROLE_TEACHER){

            findInnerViewById(R.id.question_layout).setVisibility(View.VISIBLE);

            TextView name = (TextView)findInnerViewById(R.id.teacher_name);

            TextView time = (TextView)findInnerViewById(R.id.question_time);

            InstrumentedDraweeView avatar = (InstrumentedDraweeView)findInnerViewById(R.id.teacher_avatar);


            TextView title = (TextView)findInnerViewById(R.id.question_title);

            // The teacher branch shows the asker (question.user), while the other branch shows the
            // answerer (question.to_user).
            name.setText(question.user.nickname);

            PFFrescoUtils.loadImageIconWithAttachmentId(""+ question.user.portrait, avatar, this);

            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(PersonalInfoActivity.createActivity(QuestionAnswerActivity.this, question.user_id, question.user.nickname));

                }
            });

            time.setText(PFDateFormat.getTime(question.create_time));

            title.setText(question.title);

            TextView tip = (TextView)findInnerViewById(R.id.question_recorded_layout_tip);

            // In the answered states the tip uses the wording for money already earned; before
            // that, the wording for money still to be earned.
            tip.setText(currentState == STATE_UPLOADED_UNCOMMENT || currentState == STATE_FINISHED ? "您获得了" : "回答这个问题您装将获得");

            TextView price = (TextView)findInnerViewById(R.id.question_recorded_layout_price);

            price.setText("￥" + PFNumberFormat.getPrice(question.price));

            questionImage = (InstrumentedDraweeView) findInnerViewById(R.id.question_image);

            // imgs is a comma-separated list; the first entry is the thumbnail and the whole array
            // is passed to the photo viewer, which opens at index 0.
            if(question.imgs != null && question.imgs.length() > 0){

                final String[] imgArray = question.imgs.split(",");

                questionImage.setVisibility(View.VISIBLE);

                PFFrescoUtils.loadImageIconWithAttachmentId(imgArray[0], questionImage, QuestionAnswerActivity.this);

                questionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(PhotoDetailsActivity.createIntent(QuestionAnswerActivity.this, imgArray, 0));
                    }
                });

                // The count badge appears only for two or more images, e.g. "a,b,c" shows the
                // first image with a badge of 3.
                if(imgArray.length > 1){

                    TextView num = (TextView)findInnerViewById(R.id.num);
                    num.setVisibility(View.VISIBLE);
                    num.setText("" + imgArray.length);

                }
            }
            else{
                questionImage.setVisibility(View.GONE);
                TextView num = (TextView)findInnerViewById(R.id.num);
                num.setVisibility(View.GONE);
            }
        }
        else{
            findInnerViewById(R.id.question_user_layout).setVisibility(View.VISIBLE);

            TextView title = (TextView)findInnerViewById(R.id.question_big_title);

            title.getPaint().setFakeBoldText(true);

            title.setText("提问："+question.title);

            InstrumentedDraweeView avatar = (InstrumentedDraweeView)findInnerViewById(R.id.answer_avatar);

            TextView name = (TextView)findInnerViewById(R.id.answer_name);

            TextView price = (TextView)findInnerViewById(R.id.answer_price);

            TextView help = (TextView) findInnerViewById(R.id.answer_help_num);

            PFFrescoUtils.loadImageIconWithAttachmentId(""+question.to_user.portrait, avatar, QuestionAnswerActivity.this);

            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startActivity(PersonalInfoActivity.createActivity(QuestionAnswerActivity.this, question.to_user_id, question.to_user.nickname));

                }
            });

            name.setText(question.to_user.nickname);

            price.setText("￥" + PFNumberFormat.getPrice(question.price));

            // The help count comes from the answerer's teacher profile, q_purchased.
            help.setText("已帮助" + question.to_user.teacher.q_purchased + "人");

            // Once anyone has bought the answer (purchased > 0), the help count replaces the
            // price.
            if(question.purchased > 0){
                price.setVisibility(View.GONE);
                help.setVisibility(View.VISIBLE);
            }
            else{
                price.setVisibility(View.VISIBLE);
                help.setVisibility(View.GONE);
            }

            // The non-teacher layout uses its own image view and badge (question_image2 and num2),
            // so questionImage is repointed to the view of the branch in use.
            questionImage = (InstrumentedDraweeView) findInnerViewById(R.id.question_image2);

            if(question.imgs != null && question.imgs.length() > 0){

                final String[] imgArray = question.imgs.split(",");
                questionImage.setVisibility(View.VISIBLE);
                PFFrescoUtils.loadImageIconWithAttachmentId(imgArray[0], questionImage, QuestionAnswerActivity.this);

                questionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        startActivity(PhotoDetailsActivity.createIntent(QuestionAnswerActivity.this, imgArray, 0));

                    }
                });

                if(imgArray.length > 1){
                    TextView num = (TextView)findInnerViewById(R.id.num2);
                    num.setVisibility(View.VISIBLE);
                    num.setText("" + imgArray.length);
                }

            }
            else{
                questionImage.setVisibility(View.GONE);
                TextView num = (TextView)findInnerViewById(R.id.num2);
                num.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Marks recording as started and opens the recorder; the clip comes back later through
     * onNewIntent using the videoPath extra.
     */
    public void startRecord(View view){
        recording = true;
        startActivity(MediaRecorderActivity.class);
    }

    /**
     * Visibility is recomputed from currentState and currentRole on each call, so it can be called
     * again after any state change. For example TORECORD with ROLE_TEACHER shows the record and
     * cancel sections, TORECORD with ROLE_STUDENT shows only the waiting section, and an audience
     * member in TORECORD sees none of the three.
     */
    private void freshState(){

        recordLayout.setVisibility(((currentState == STATE_TORECORD) && currentRole == ROLE_TEACHER) ? View.VISIBLE : View.GONE);
        waitrecordLayout.setVisibility(((currentState == STATE_TORECORD) && currentRole == ROLE_STUDENT) ? View.VISIBLE : View.GONE);
        // The recorded section does not depend on role, but TOPUBLISH is only reached after a
        // recording returns to this screen.
        recordedLayout.setVisibility(((currentState == STATE_TOPUBLISH || currentState == STATE_PUBLISHING)) ? View.VISIBLE : View.GONE);
        uploadedLayout.setVisibility(((currentState == STATE_UPLOADED_UNCOMMENT) || (currentState == STATE_FINISHED)) ? View.VISIBLE : View.GONE);
        // Cancelling is offered to the teacher only before the answer is uploaded, in TORECORD or
        // TOPUBLISH.
        cancelLayout.setVisibility(((currentState == STATE_TORECORD) || (currentState == STATE_TOPUBLISH)) && (currentRole == ROLE_TEACHER) ? View.VISIBLE : View.GONE);

        if(cancelLayout.getVisibility() == View.VISIBLE){
            // Server-supplied reject reasons win when the list is non-empty; otherwise the three
            // built-in reasons are shown.
            if(mOptions != null && mOptions.rejectReasons != null && mOptions.rejectReasons.size() > 0)
                cancelTags.setString(mOptions.rejectReasons.toArray(new String[0]),true);
            else
                cancelTags.setString(new String[]{"问题不清晰", "问题太简单", "没有时间回答"},true);
        }


        canceledLayout.setVisibility(((currentState == STATE_CANCELED) || (currentState == STATE_CANCELED_USER)) ? View.VISIBLE : View.GONE);

        if(canceledLayout.getVisibility() == View.VISIBLE){

            final TextView title = (TextView)findInnerViewById(R.id.question_canceled_title);

            final TextView reason = (TextView)findInnerViewById(R.id.question_canceled_reason);
            final TextView feedback = (TextView)findInnerViewById(R.id.question_canceled_feedback);

            // Canceled titles: CANCELED_USER gets a fixed title; otherwise the teacher and the
            // asker get different wording, and an audience member keeps whatever title the layout
            // already has.
            if(currentState == STATE_CANCELED_USER){
                title.setText("订单已取消");
            }
            else{
                if(currentRole == ROLE_TEACHER)
                    title.setText("你取消了订单");
                else if(currentRole == ROLE_STUDENT)
                    title.setText("老师取消了订单");
            }

            // reason and feedback can already be filled in locally by submitCancel before
            // onRejected calls this method, so the teacher sees what was just sent.
            if(!TextUtils.isEmpty(question.reason))
                reason.setText(question.reason);

            if(!TextUtils.isEmpty(question.feedback))
                feedback.setText(question.feedback);
        }
    }

    private void loadCancelState(){

    }

    /**
     * Prepares the local preview of the recorded clip at path; the screen is kept on while it
     * plays.
     */
    private void loadLocalVideo(){

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        msurfaceVideoView.setOnVideoSizeChangedListener(this);
        msurfaceVideoView.setOnPreparedListener(this);
        msurfaceVideoView.setOnPlayStateListener(this);
        msurfaceVideoView.setOnErrorListener(this);
        msurfaceVideoView.setOnInfoListener(this);
        msurfaceVideoView.setOnCompletionListener(this);

        // Starts as a square as wide as the screen; onVideoSizeChanged later resizes it to the
        // clip's aspect ratio.
        msurfaceVideoView.getLayoutParams().height = DeviceUtils.getScreenWidth(this);
        msurfaceVideoView.requestLayout();

        msurfaceVideoView.setVideoPath(path);

        // Found through the activity's findViewById, not through findInnerViewById.
        playSeekBar = (SeekBar)findViewById(R.id.play_progress);

        playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Seeks only when the user releases the thumb, not on every progress change during a
            // drag.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                msurfaceVideoView.seekTo(seekBar.getProgress());

            }
        });

        msurfaceVideoView.setOnPlayListener(new Player.OnPlayListener() {
            @Override
            public void onPrepared(int duration) {
                // The maximum is the prepared duration, so positions from onUpdate, which share
                // its unit, map straight onto the bar.
                playSeekBar.setMax(duration);
            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onEnded() {
                // Progress returns to the start when playback ends.
                playSeekBar.setProgress(0);
            }

            @Override
            public void onUpdate(int position) {
                playSeekBar.setProgress(position);
            }
        });

    }

    /**
     * Cleared in onResume's play-state listener once the network player reports playing.
     */
    private boolean complete;
    //加载网络视频
    private void loadNetVideo(){

        // The local preview is paused and released if it is playing, so the two players do not
        // play at the same time.
        if (msurfaceVideoView != null && msurfaceVideoView.isPlaying())
        {
            msurfaceVideoView.pause();
            msurfaceVideoView.release();
        }

        VDVideoInfo info = new VDVideoInfo();
        info.mTitle = question.title;

        // The m3u8 stream is preferred and v_normal is used only when it is empty; with no answer
        // nothing is opened.
        if(question.answer != null){
            if(!TextUtils.isEmpty(question.answer.v_m3u8))
                info.mPlayUrl = question.answer.v_m3u8;
            else
                info.mPlayUrl = question.answer.v_normal;

            // The player takes a list, so the single answer is wrapped in a one-item list and
            // started at index 0.
            VDVideoListInfo infoList = new VDVideoListInfo();

            infoList.addVideoInfo(info);

            mVideoView.open(this, infoList);

            mVideoView.play(0);

            mVideoView.setPreparedListener(preparListener);

            mVideoView.setErrorListener(erroeListener);

            // Pull-to-refresh is turned off and its spinner is reused as a loading indicator; the
            // prepared and error listeners below turn it off again.
            swipeRefresh.setOnRefreshListener(null);

            swipeRefresh.setRefreshing(true);

            ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();

            // A small placeholder height is set first and replaced by the aspect-ratio height when
            // both answer dimensions are positive, e.g. a screen 1080 wide with an answer 720 wide
            // and 1280 high gives 1080*1280/720 = 1920.
            lp.height = 50;

            mVideoView.setLayoutParams(lp);

            if(question.answer.height > 0 && question.answer.width > 0){
                mVideoView.getLayoutParams().height = (int)(mScreenWidth * question.answer.height * 1.0f / question.answer.width);
            }
        }

    }

    private WechatReceiver wechatReceiver = null;

    /**
     * Called once the network answer is ready: hides the uploaded-video loading view and stops the
     * spinner started in loadNetVideo.
     */
    private VDVideoExtListeners.OnVDVideoPreparedListener preparListener = new VDVideoExtListeners.OnVDVideoPreparedListener() {
        @Override
        public void onVDVideoPrepared(VDVideoInfo info) {

            findInnerViewById(R.id.uploaded_loading).setVisibility(View.GONE);

            swipeRefresh.setRefreshing(false);
        }
    };

    /**
     * On a playback error the loading view is hidden, and stopping the spinner is posted to the UI
     * thread.
     */
    private VDVideoExtListeners.OnVDVideoErrorListener erroeListener = new VDVideoExtListeners.OnVDVideoErrorListener() {
        @Override
        public void onVDVideoError(VDVideoInfo info, int errWhat, int errExtra) {

            findInnerViewById(R.id.uploaded_loading).setVisibility(View.GONE);

            // 对加载标签进行操作
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
    };

    /**
     * Compares the asker and answerer ids with the logged-in user; the asker check runs first, so
     * a user who is both is treated as ROLE_STUDENT, and a null question gives ROLE_AUDIENCE.
     */
    private int parseRole(){

        int role = ROLE_AUDIENCE;

        if(question != null){
            if(question.user_id == AccountInfoManager.sharedManager().loginUserId())
                role = ROLE_STUDENT;
            else if(question.to_user_id == AccountInfoManager.sharedManager().loginUserId())
                role = ROLE_TEACHER;
        }

        return role;

    }

    @Override
    protected void initEvents() {

        // Created with no data; rows appear once onComments supplies a list.
        mAdapter = new BaseRecyclerAdapter<CommentBean>(getActivity(), null) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.question_comment;
            }

            @Override
            public void bindData(BaseRecyclerViewHolder holder, int position, final CommentBean data) {

                final InstrumentedDraweeView avatar = (InstrumentedDraweeView)holder.findViewById(R.id.user_avatar);

                final TextView name = (TextView)holder.findViewById(R.id.user_name);



                final RatingBar rate = (RatingBar)holder.findViewById(R.id.user_rate);

                final TextView time = (TextView)holder.findViewById(R.id.user_time);

                final TextView desc = (TextView)holder.findViewById(R.id.user_desc);

                desc.setText(data.content);

                time.setText(PFDateFormat.getTime(data.create_time));

                rate.setRating(data.star);

                name.setText(data.user.nickname);

                PFFrescoUtils.loadImageIconWithAttachmentId(data.user.portrait, avatar, getActivity());

                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        startActivity(PersonalInfoActivity.createActivity(QuestionAnswerActivity.this, data.user_id, data.user.nickname));

                    }
                });
            }
        };

        // The question header becomes the list's first item, which is why header views scroll
        // along with the comments.
        mAdapter.showHeader(headerLayout);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        mRecyclerView.setAutoLayoutManager(linearLayoutManager)
                .setAutoHasFixedSize(true)
                .addAutoItemDecoration(
                        new BaseSpacesItemDecorationWithHeader(
                                DensityUtil.dip2px(getActivity(), 2.0f)))
                .setAutoItemAnimator(new DefaultItemAnimator()).setAutoAdapter(mAdapter);

        mRecyclerView.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(this).
                        colorResId(R.color.gray_bg)
                        .build());

        // More comments are requested only in STATE_FINISHED: a footer is shown, the list scrolls
        // to it, and the presenter is asked for the next comments, which arrive through onComments
        // or noMore.
        mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                if((currentState == STATE_FINISHED)) {

                    mAdapter.showFooter();

                    mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);

                    presenter.loadComments(questionId);

                }

            }
        });

        // The presenter has to exist before autoRefresh below, because the refresh listener calls
        // it to load the question.
        presenter = new QuestionAnswerPresenter(this);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.loadQuestion(questionId);
            }
        });

        // Triggers onRefresh without a user pull, which starts the first load of the question.
        swipeRefresh.autoRefresh();

    }

    @Override
    public void onQuestion(com.jalritec.model.question.QuestionBean data, PFGoodsBuyActivity.Options options) {

        // After the first result, pull-to-refresh is turned off; later reloads come from the
        // receivers and the presenter callbacks.
        swipeRefresh.setRefreshing(false);

        swipeRefresh.setEnabled(false);

        question = data;
        mOptions = options;

        // State and role are derived before the two refresh methods, which both read them.
        currentState = parseStatus(data.status);

        currentRole = parseRole();

        freshState();

        freshRole();

        // The share button in the header appears only when the question carries a non-empty share
        // link; onRightClicked does the sharing.
        if (data.share_link != null && data.share_link.length() > 0)
        {
            PFHeader header = (PFHeader) findSuperViewById(R.id.question_header);

            header.getmRightBtn().setVisibility(View.VISIBLE);
            header.getmRightBtn().setText("分享");

        }

        // For an answered question with known dimensions, the purchase cover is sized to the
        // answer's aspect ratio, e.g. a 1080-wide screen with a 1280x720 answer gives
        // 1080*(720/1280) = 607, and the blurred cover is loaded at that size.
        if((currentState == STATE_FINISHED || currentState == STATE_UPLOADED_UNCOMMENT) && question.answer != null
                && question.answer.width > 0 && question.answer.height > 0){

            ScreenUtils.initScreen(this);

            int width  = ScreenUtils.getScreenW();

            int height = (int)(width * ((float)question.answer.height / (float)question.answer.width));

            RelativeLayout.LayoutParams parma =new RelativeLayout.LayoutParams(width, height);


            purchaseLayout.setLayoutParams(parma);

            updateVideoImg(data, width, height);
        }

        // Hidden by default, then shown below only when the answer exists and this visitor has not
        // bought it.
        purchaseLayout.setVisibility(View.GONE);

        // The buy panel shows when the answer is uploaded and visitor_purchased is empty or not
        // above 0; comments are still loaded under the panel.
        if((currentState == STATE_FINISHED || currentState == STATE_UPLOADED_UNCOMMENT) &&
                (TextUtils.isEmpty(question.visitor_purchased) || Integer.valueOf(question.visitor_purchased) <= 0)){

            presenter.freshComments(questionId);

            purchaseLayout.setVisibility(View.VISIBLE);

            priceText.setText(Html.fromHtml("支付 <font color='" + getResources().getColor(R.color.orange_price) + "' > ¥" + question.price + "</font> 即可观看视频哦!"));

            TextView button = (TextView)findViewById(R.id.purchase_button);

            // The button text is built as HTML: a fixed title, a line break, then the price part
            // in the price color.
            String price = String.valueOf(question.price);
            String priceTitle = "购买本视频<br>";
            String priceDiscount = "<font color='"+getResources().getColor(R.color.orange_price)+"' >￥" + price + "</font>";

            // vip_free equal to "1" adds a members-free marker; otherwise a vip_discount strictly
            // between 0 and 1 adds a member price.
            if(question.vip_free!=null && question.vip_free.equalsIgnoreCase("1")){

                priceDiscount = "<font color='"+getResources().getColor(R.color.orange_price)+"' >￥" + price + "/会员免费</font>";

                priceText.setText(Html.fromHtml("会员享受更多优惠, <font color=\"#ff800f\" >成为会员</font>"));
                priceText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        startActivity(new Intent(QuestionAnswerActivity.this, VIPInfoActivity.class));

                    }
                });
                priceText.setVisibility(View.VISIBLE);

            }else if(question.vip_discount!=null && Double.valueOf(question.vip_discount)>0 && Double.valueOf(question.vip_discount)<1){

                // Member price is price times discount, shown with two decimals, e.g. price 20 and
                // discount 0.8 give 16.00; a product that is not above 0 leaves the plain price.
                float price_f = (Double.valueOf(price)).floatValue() * (Double.valueOf(question.vip_discount)).floatValue();

                if(price_f>0){

                    priceDiscount = "<font color='"+getResources().getColor(R.color.orange_price)+"' >￥"+ price +"/会员￥"+(String.format("%.2f",(Float)price_f))+"</font>";
                }

                // With either member offer the info line is replaced by a prompt that opens the
                // member page when tapped.
                priceText.setText(Html.fromHtml("会员享受更多优惠, <font color=\"#ff800f\" >成为会员</font>"));
                priceText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        startActivity(new Intent(QuestionAnswerActivity.this, VIPInfoActivity.class));

                    }
                });
                priceText.setVisibility(View.VISIBLE);
            }

            String str = String.format("%s%s", priceTitle, priceDiscount);

            button.setText(Html.fromHtml(str));


        }
        else{
            // Viewers who need not buy get the answer video and the comment list straight away.
            if(currentState == STATE_FINISHED || currentState == STATE_UPLOADED_UNCOMMENT){
                loadNetVideo();
                presenter.freshComments(questionId);
            }

            // A visitor who has bought the answer may comment, so the comment button is shown.
            if(!TextUtils.isEmpty(question.visitor_purchased) && Integer.valueOf(question.visitor_purchased) > 0){
                userCommentBtn.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Status strings are matched ignoring case; null, empty and any unlisted status fall back to
     * STATE_TORECORD, and REJECTED and CANCELED both map to STATE_CANCELED.
     */
    private int parseStatus(String status) {

        int state = STATE_TORECORD;

        if (!TextUtils.isEmpty(status)) {
            if (status.equalsIgnoreCase("PAID")) {
                state = STATE_TORECORD;
            }
            else if(status.equalsIgnoreCase("ACCEPTED")){
                state = STATE_UPLOADED_UNCOMMENT;
            }
            else if(status.equalsIgnoreCase("REJECTED") || status.equalsIgnoreCase("CANCELED")){
                state = STATE_CANCELED;
            }
            else if(status.equalsIgnoreCase("FINISHED")){
                state = STATE_FINISHED;
            }
        }

        return state;
    }

    /**
     * Upload finished: the state moves straight to UPLOADED_UNCOMMENT so the sections change at
     * once, then the question is reloaded to pick up the answer video.
     */
    @Override
    public void onAnswered() {
        currentState = STATE_UPLOADED_UNCOMMENT;
        freshState();
        dismissLoadingDialog();
        presenter.loadQuestion(questionId);
    }

    @Override
    public void onAnswerProgress(double persent) {
        Log.i("persent", "p:" + persent);
        // The fraction is turned into a percentage capped at 99, so the dialog never shows 100
        // before onAnswered closes it; e.g. 0.456 shows "45.60%" and 1.0 shows "99.00%".
        showLoadingDialog(String.format("%.2f", Math.min(persent*100, 99)) + "%");
    }

//**********************录制返回**********************// [E]


    public void startPublish(View view){
        // Uploads the clip at path, which onNewIntent set; progress arrives through
        // onAnswerProgress and completion through onAnswered.
        showLoadingDialog("加载中");
        presenter.answerQuestion(questionId, path);
    }

    /**
     * The teacher's rejection succeeded; switching to STATE_CANCELED makes freshState show the
     * canceled section with the reason and feedback stored by submitCancel.
     */
    @Override
    public void onRejected() {

        dismissLoadingDialog();

        currentState = STATE_CANCELED;

        freshState();

    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Reveals the reason picker inside the cancel section.
     */
    public void showCancel(View view){
        findInnerViewById(R.id.question_cancel_layout_animation).setVisibility(View.VISIBLE);
    }

    /**
     * Requires a tag to have been clicked, since the reason text is read from localTag. Reason and
     * feedback are copied into question first so the canceled section can show them after
     * onRejected.
     */
    public void submitCancel(View view){

        showLoadingDialog("加载中");

        EditText editText = ((EditText)findInnerViewById(R.id.question_cancel_edit));

        String reason = localTag.getText().toString();

        question.reason = reason;

        question.feedback = editText.getText().toString();

        presenter.rejectQuestion(questionId, reason, editText.getText().toString());
    }

    /**
     * The local clip starts as soon as it is prepared, at the volume taken from
     * SurfaceVideoView.getSystemVolumn, and the loading view is hidden.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        msurfaceVideoView.setVolume(SurfaceVideoView.getSystemVolumn(this));
        msurfaceVideoView.start();
        mLoading.setVisibility(View.GONE);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // adjust video height
        msurfaceVideoView.getLayoutParams().height = (int) (1.0f * DeviceUtils.getScreenWidth(this) * height / width);
        msurfaceVideoView.requestLayout();
    }

    @Override
    public void onStateChanged(boolean isPlaying) {
        // The play-status overlay is shown whenever the preview is not playing.
        mPlayerStatus.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returns false, reporting the error as not handled here.
        return false;
    }

    /**
     * Tapping the preview toggles between pause and play.
     */
    public void onSurfaceClick(View v) {
        if (msurfaceVideoView.isPlaying()) {
            msurfaceVideoView.pause();
        } else
            msurfaceVideoView.start();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            // Once the first frame renders, the background is cleared so the video shows;
            // setBackground needs API 16, so older systems use setBackgroundDrawable.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                if (DeviceUtils.hasJellyBean())
                    msurfaceVideoView.setBackground(null);
                else
                    msurfaceVideoView.setBackgroundDrawable(null);
                break;
            // Playback is paused during buffering and resumed when buffering ends, unless the
            // activity is finishing.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (!isFinishing())
                    msurfaceVideoView.pause();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (!isFinishing())
                    msurfaceVideoView.start();
                break;
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of the clip reOpen is called, unless the activity is finishing.
        if (!isFinishing())
            msurfaceVideoView.reOpen();
    }

    /**
     * Receives the asker's comment on the answer. A non-null comment replaces the comment form
     * with the teacher's rating summary and the comment itself, tagged with a fixed label; null
     * means no comment yet.
     */
    @Override
    public void onUserComment(final CommentBean userComment) {

        if(userComment != null) {
            questionCommentLayout.setVisibility(View.GONE);
            findInnerViewById(R.id.question_uploaded_title).setVisibility(View.GONE);

            final RatingBar teacher_rate = (RatingBar)findInnerViewById(R.id.teacher_rate);
            final  TextView help_num = (TextView)findInnerViewById(R.id.teacher_help_num);
            final TextView teacher_rate_num = (TextView)findInnerViewById(R.id.teacher_rate_num);
            final TextView question_usercomment_layout_price = (TextView)findInnerViewById(R.id.question_usercomment_layout_price);
            // The rating and buyer count shown here come from question, not from the comment.
            teacher_rate.setRating(question.star);
            teacher_rate_num.setText("" + question.star);
            question_usercomment_layout_price.setText("￥" + PFNumberFormat.getPrice(question.price));
            help_num.setText(question.purchased + "人购买");
            findInnerViewById(R.id.question_comments_layout).setVisibility(View.VISIBLE);

            final InstrumentedDraweeView avatar = (InstrumentedDraweeView) findInnerViewById(R.id.user_avatar);

            final TextView name = (TextView) findInnerViewById(R.id.user_name);

            final TagListView tag = (TagListView) findInnerViewById(R.id.user_tag);

            final RatingBar rate = (RatingBar) findInnerViewById(R.id.user_rate);

            final TextView time = (TextView) findInnerViewById(R.id.user_time);

            final TextView desc = (TextView) findInnerViewById(R.id.user_desc);

            desc.setText(userComment.content);

            time.setText(PFDateFormat.getTime(userComment.create_time));

            rate.setRating(userComment.star);

            tag.setTagViewBackgroundRes(R.drawable.token_vip);
            tag.setString(new String[]{"发起者"});
            name.setText(userComment.user.nickname);


            PFFrescoUtils.loadImageIconWithAttachmentId(userComment.user.portrait, avatar, this);

            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(PersonalInfoActivity.createActivity(QuestionAnswerActivity.this, userComment.user_id, userComment.user.nickname));
                }
            });
        }
        else{
            // With no comment yet, the asker (2 is ROLE_STUDENT) gets the comment form, the
            // teacher (1 is ROLE_TEACHER) gets the uploaded title, and an audience member gets
            // neither.
            if(currentRole==2)
                questionCommentLayout.setVisibility(View.VISIBLE);
            else if(currentRole==1){

                findInnerViewById(R.id.question_uploaded_title).setVisibility(View.VISIBLE);

            }

        }
    }

    @Override
    public void onComments(ArrayList<CommentBean> comments) {

        // The whole list is replaced with the given comments, then the load-more view is told
        // loading has finished.
        mAdapter.setData(comments);

        mRecyclerView.notifyMoreLoaded();

    }

    @Override
    public void freshCommend(CommendBean commendBean) {

        // The recommendation grid and its divider show only when there is at least one section;
        // the list is copied into a new ArrayList before RecommendContentUtils.parseData converts
        // it for the adapter.
        if(commendBean.datas != null && commendBean.datas.size() > 0){
            vRecommendDivide.setVisibility(View.VISIBLE);
            rvRecommendContent.setVisibility(View.VISIBLE);
            ArrayList<SectionBean> datas = new ArrayList<>();
            datas.addAll(commendBean.datas);
            recommendContentAdapter.setData(RecommendContentUtils.parseData(context, datas));
        }
        else{
            rvRecommendContent.setVisibility(View.GONE);
            vRecommendDivide.setVisibility(View.GONE);
        }
    }

    /**
     * After a comment is posted, the dialog closes if one was opened; the asker's own comment is
     * drawn in the header through onUserComment, while other users' comments trigger a reload of
     * the comment list.
     */
    @Override
    public void onAnswerComment(CommentBean data) {

        if(commentDialog!=null)
            commentDialog.dismiss();

        if(currentRole == 2){

            onUserComment(data);

        }
        else{
            presenter.freshComments(questionId);
        }
    }

    @Override
    public void onVDVideoCompletion(VDVideoInfo info, int status) {

    }

    @Override
    public void onLeftClicked() {

        onBackPressed();

    }

    /**
     * The share helper is created on first use only; nothing is shared when the link is empty.
     */
    @Override
    public void onRightClicked() {
        if (mShare == null)
            mShare = new PFShare(this);

        if (question.share_link != null && question.share_link.length() > 0)
            mShare.shareLinkUrl(question.share_link);

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        findInnerViewById(R.id.question_cancel_edit).setVisibility(View.VISIBLE);
        findInnerViewById(R.id.question_cancel_submit).setVisibility(View.VISIBLE);
    }

    /**
     * A logged-out user is sent to login first; the login broadcast then reloads the question, and
     * the order is placed on a later tap.
     */
    public void onPurchase(View view){
        if (!AccountInfoManager.sharedManager().isUserLogined()) {

            Intent intent = new Intent(getActivity(), PFPhoneLoginActivity.class);

            startActivityForResult(intent, 10);

        } else {
            presenter.questionOrder(question.id);

        }
    }

    @Override
    public void onPurchased() {

        if(alertDialog != null)
            alertDialog.dismiss();

        purchaseLayout.setVisibility(View.GONE);
        userCommentBtn.setVisibility(View.VISIBLE);
        // The question loaded before buying has no video link; reloaded, it plays (onQuestion).
        presenter.loadQuestion(questionId);

    }

    /**
     * Builds a new pay dialog for the given trade id each time; mOptions supplies the optional
     * tips HTML and the pay options listed.
     */
    @Override
    public void showPayDialog(String tradeId) {

        alertDialog = new AlertDialog.Builder(getActivity()).create();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.layout_question_pay, null);

        alertDialog.setView(dialogView);

        HtmlView payTips = (HtmlView)dialogView.findViewById(R.id.pay_tips);
        if(!TextUtils.isEmpty(mOptions.payTips)) {
            // The tips are HTML-unescaped and wrapped in a div before the HtmlView renders them;
            // empty tips hide the view.
            payTips.loadHtml("<div>"+ StringEscapeUtils.unescapeHtml4(mOptions.payTips)+"</div>");
            payTips.setVisibility(View.VISIBLE);
        }else {
            payTips.setVisibility(View.GONE);
        }

        PayAdapter adapter = new PayAdapter();

        ListView listView = (ListView)dialogView.findViewById(R.id.pay_list);

        listView.setAdapter(adapter);

        final String id = tradeId;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The clicked position indexes mOptions.payOptions directly, the same list
                // PayAdapter draws from.
                final PFGoodsBuyActivity.PayOptions option = mOptions.payOptions.get(i);

                Log.i("onItemClick", "onItemClick -> " + i + " " + option.title);

                PFInsertCoinActivity.Bean mBean = new PFInsertCoinActivity.Bean();

                mBean.id = id;

                // Channel strings choose the payment path: "alipay" and "wxpay" start a payer
                // built with the matching order URL, with the presenter as listener, so the
                // presenter must implement PFPayer.PayerListener; "CASH_RMB" pays through the
                // presenter; any other channel does nothing.
                if(option.pay_channel.equals("alipay")){
                    String url = PFInterface.questionAlipayPayUrl();

                    PFPayer mPlayer = new PFPayer.PFPayerTradeAlipay(QuestionAnswerActivity.this, mBean ,url);

                    mPlayer.setListener((PFPayer.PayerListener) presenter);

                    mPlayer.startPay();
                }
                else if(option.pay_channel.equals("wxpay")){
                    String url = PFInterface.questionWXPayUrl();

                    PFPayer mPlayer = new PFPayer.PFPayerTradeWeichat(QuestionAnswerActivity.this,mBean,url);

                    mPlayer.setListener((PFPayer.PayerListener) presenter);

                    mPlayer.startPay();

                }
                else if(option.pay_channel.equals("CASH_RMB")){

                    presenter.payWithCash(mBean.id);

                }

            }
        });

        alertDialog.show();


        // The list height is set after show so the dialog grows to fit every pay option rather
        // than scrolling.
        setListViewHeightBasedOnChildren(listView);
    }

    /**
     * Draws one row per pay option; getItem and getItemId are not used for lookup, since clicks
     * use the position.
     */
    class PayAdapter extends BaseAdapter{

        LayoutInflater mInflater;

        public PayAdapter() {

            mInflater =  LayoutInflater.from(getActivity());

        }

        @Override
        public int getCount() {
            return mOptions.payOptions.size();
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
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Rows are inflated only when no recycled view is passed in; the reused view is filled
            // again for the new position.
            if(view == null){

                view = mInflater.inflate(R.layout.list_item_question_pay, null);

            }

            InstrumentedDraweeView icon = (InstrumentedDraweeView)view.findViewById(R.id.pay_icon);

            TextView name = (TextView)view.findViewById(R.id.pay_name);

            final PFGoodsBuyActivity.PayOptions option = mOptions.payOptions.get(i);

            int photoW = (int) getActivity().getResources().getDimension(R.dimen.dp_20);

            // The option's icon is an attachment id parsed as an integer and requested as a square
            // image of dp_20 pixels.
            final String uri = PFInterface.imageAttachmentUrl(Integer.valueOf(option.icon), new PFInterface.Size(photoW, photoW));

            final ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(uri))
                    .build();

            DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(icon.getController()).setControllerListener(icon.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            icon.setController(draweeController);

            name.setText(option.title);

            // A "CASH_RMB" option with an empty title shows the account balance instead.
            if(option.pay_channel.equals("CASH_RMB") && option.title.length() <= 0){

               name.setText("余额: " + AccountInfoManager.sharedManager().userPropertyRMB()) ;

            }

            return view;
        }
    }

    /**
     * Checking any reason tag reveals the feedback box and submit button of the cancel form.
     */
    @Override
    public void onTagCheckedChanged(TagView tagView, Tag tag) {
        findInnerViewById(R.id.question_cancel_edit).setVisibility(View.VISIBLE);
        findInnerViewById(R.id.question_cancel_submit).setVisibility(View.VISIBLE);
    }

    /**
     * Keeps a single selection: the previously clicked tag is unchecked before the new one is
     * checked and remembered.
     */
    @Override
    public void onTagClick(TagView tagView, Tag tag) {
        if(localTag != null)
            localTag.setChecked(false);

        localTag = tagView;

        tagView.setChecked(true);
    }

    /**
     * Measures each row with unspecified size and sums the heights plus one divider between each
     * pair, e.g. three 120-pixel rows with a 2-pixel divider give 360 + 4 = 364.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount()-1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * Posts the comment from the inline form in the header, using the logged-in user id and the
     * star rating.
     */
    public void onAnswerComment(View view){
        presenter.commentAnswer(question.id,
                AccountInfoManager.sharedManager().loginUserId(),
                answerCommentEdit.getText().toString(),
                ratingBar.getRating());
    }

    /**
     * Button handler that opens the comment dialog; the comment model callback of the same name is
     * a separate overload.
     */
    public void onUserComment(View view){

        showCommentDialog();
    }

    /**
     * Creates a new dialog on each call and keeps it in commentDialog so onAnswerComment can
     * dismiss it after posting.
     */
    public void showCommentDialog(){

        commentDialog = new AlertDialog.Builder(getActivity()).create();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.layout_question_comment_dialog, null);

        commentDialog.setView(dialogView);

        final RatingBar ratingBar = (RatingBar)dialogView.findViewById(R.id.ratingbar);

        final EditText commentEdit = (EditText)dialogView.findViewById(R.id.answer_comment);

        final Button commentButton = (Button)dialogView.findViewById(R.id.comment_button);

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                float rating = ratingBar.getRating();

                String content = commentEdit.getText().toString();

                // The dialog's own rating and text are sent through userComment, which checks
                // login first.
                userComment(rating, content);

            }
        });

        commentDialog.show();
    }

    private LoginReceiver mLoginReveiver;

    private LogoutReceiver mLogoutReveiver;

    /**
     * Login changes which role and purchase state apply, so the question is reloaded and
     * onQuestion recomputes both.
     */
    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            presenter.loadQuestion(questionId);
        }
    }

    class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            presenter.loadQuestion(questionId);
        }
    }

    /**
     * Logged-out users are sent to login instead of posting; logged-in users post the rating and
     * text for this question.
     */
    public void userComment(float rating, String content){

        if (!AccountInfoManager.sharedManager().isUserLogined()) {

            Intent intent = new Intent(getActivity(), PFPhoneLoginActivity.class);

            startActivityForResult(intent, 10);

        } else {
            presenter.commentAnswer(question.id, AccountInfoManager.sharedManager().loginUserId(), content, rating);
        }
    }

    /**
     * Hides the comment button once this visitor has commented; with no comment it is shown only
     * if the loaded question says the visitor has bought the answer.
     */
    @Override
    public void onVisitorComment(CommentBean userComment) {

        if(userComment != null){
            userCommentBtn.setVisibility(View.GONE);
        }
        else{
            if(question!=null && !TextUtils.isEmpty(question.visitor_purchased) && Integer.valueOf(question.visitor_purchased) > 0){
                userCommentBtn.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Called when no more comments remain: the footer is removed if present and the list is told
     * not to request more.
     */
    @Override
    public void noMore() {

        if(mAdapter.isShowFooter())
            mAdapter.hideFooter();

        mRecyclerView.notifyAllLoaded();
    }

    /**
     * Loads the answer cover as the blurred background of the purchase panel, requested at half
     * the target size (e.g. 1080x607 asks for 540x303) and blurred with radius 20 before display.
     */
    public void updateVideoImg(com.jalritec.model.question.QuestionBean data, final int width, final int height){

        if(data.answer != null && data.answer.img_url != null){

            final String pic_uri = data.answer.img_url;

            // The size is appended as an extra query parameter to the cover URL.
            String picUri = pic_uri + String.format("&size=%dx%d",width/2,height/2);

            Postprocessor fastblurPostprocessor = new BasePostprocessor() {
                @Override
                public void process(Bitmap bitmap) {

                    BitmapUtils.fastblur(QuestionAnswerActivity.this.getActivity(), bitmap, 20);

                }
            };

            final ImageRequest picImageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(picUri))
                    .setPostprocessor(fastblurPostprocessor)
                    .build();



            DraweeController picDraweeController = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(picImageRequest)
                    .setOldController(videoImg.getController())
                    .setAutoPlayAnimations(true)
                    .build();

            videoImg.setController(picDraweeController);

            // Width is set to mScreenWidth and height follows the answer's aspect ratio applied to
            // the width passed in.
            videoImg.getLayoutParams().width = mScreenWidth;

            videoImg.getLayoutParams().height = (int)(width * ((float)question.answer.height / (float)question.answer.width));
        }

    }

    /**
     * Handles the "wechat_pay_success" broadcast by running the same completion path as any other
     * successful purchase.
     */
    class WechatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("onReceive", "onActivityResult onReceive");

            onPurchased();
        }
    }



}
