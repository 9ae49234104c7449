/*
 * Shows one work and handles everything a viewer does with it. The activity reads the work, album
 * and cover image from its intent, builds the views, then creates a MusicPresenter whose callbacks
 * (the IMusicActivity methods) fill the screen as each load returns. Playback takes one of two
 * paths chosen by selectedTone. Tone 0 streams the recording through the app-wide
 * MusicApplication.player, with isOurMedia checked before pausing, seeking or stopping it. Any
 * other tone plays the score through the activity's own PFMusicXmlPlayer. Paid items are unlocked
 * with coins, with the account balance (CASH_RMB), or through an external payer, and every success
 * reloads the work.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.common.PFPayer;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.CommendBean;
import com.jalritec.model.CommentBean;
import com.jalritec.model.MusicBean;
import com.jalritec.model.RewardCoinBean;
import com.jalritec.model.RewardsBean;
import com.jalritec.player.Player;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFMusicXmlPlayer;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFWorkDetailActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.presenter.MusicPresenter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One work (music or video, on its own or as a track of an album): its title, cover and author,
 * playing it with its progress, the tones its score can be played with, likes, rewards, comments,
 * following the author, and unlocking a paid work or album. MusicPresenter loads everything and
 * answers through IMusicActivity.
 */
public class MusicActivity extends BaseActivity<MusicPresenter> implements IMusicActivity,
        PFHeader.PFHeaderListener, View.OnClickListener, PFMusicXmlPlayer.XmlPlayerListener,
        PFPayer.PayerListener {

    /**
     * onCreate reads these keys with fallbacks: a missing music id becomes 0, a missing album id
     * -1, and a missing isMusic true.
     */
    private static final String EXTRA_IMG = "img";
    private static final String EXTRA_MUSIC_ID = "musicId";
    private static final String EXTRA_IS_MUSIC = "isMusic";
    private static final String EXTRA_ALBUM_ID = "albumId";
    /**
     * Matched in onActivityResult to refresh rewards and balance after the reward screen closes.
     */
    private static final int REQUEST_REWARD = 11;
    /**
     * Marks the chosen tone chip and the current album track.
     */
    private static final int COLOR_SELECTED = Color.parseColor("#C0392B");
    private static final int COLOR_TEXT = Color.parseColor("#333333");
    private static final int COLOR_MINOR = Color.parseColor("#999999");

    /** The music screen on show, null when there is none (MusicCommentsActivity updates it). */
    public static MusicActivity instance;

    /** The album's tracks when a work is shown as part of an album; MusicPresenter fills it. */
    public PFPage<MusicBean> musics = new PFPage<MusicBean>();
    /** How many tracks the album has. */
    public int albumTotal = 0;
    /** Where the shown track is in musics, -1 outside an album. */
    public int albumIndex = -1;

    /**
     * Replaced in freshMusic by the loaded work's id. It is 0 when the screen was opened through
     * createIntentWithAlbum.
     */
    private int musicId;
    /**
     * Stays -1 without an album. Only a positive value is handed to the presenter, and freshAlbum
     * overwrites it with the loaded album's id.
     */
    private int albumId = -1;
    /** false for a video work: its video track is played */
    private boolean isMusic = true;
    /**
     * The intent's picture, shown by initViews until freshMusic has a cover of its own.
     */
    private String coverImg;

    /**
     * Null until the first successful load. While it is null, onClick ignores every tap except the
     * retry tap on the title.
     */
    private MusicBean musicBean;
    /**
     * Set only in freshAlbum. Once set, it switches the title, lock rules and track list to album
     * mode.
     */
    private AlbumBean albumBean;
    /**
     * Reward options passed to the reward screen. Null until freshRewardList has run.
     */
    private ArrayList<RewardCoinBean> coins;
    private ArrayList<PFWorkDetailActivity.ToneBean> toneBeans;
    /** The work the tones were loaded for; the score they play is that work's. */
    private int toneMusicId = -1;
    /** 0 plays the work's own recording, i > 0 its score with toneBeans[i - 1]. */
    private int selectedTone = 0;
    private boolean following = false;
    /**
     * Id of the comment being answered, or 0 for a top-level comment. It is reset after each send
     * and whenever the track changes.
     */
    private int parentId = 0;
    /**
     * True from a send until the next comment list arrives. That reply is then used to check
     * whether the count grew, not to decide the "more" link.
     */
    private boolean commentPending = false;
    /**
     * Number of real comments shown when the last comment was sent.
     */
    private int commentCountBefore = 0;
    /**
     * Real comments in the last list drawn. Each new result is compared with it to see how many
     * that reply added.
     */
    private int shownComments = 0;
    /** true while an Alipay/WeChat payment pays the album, false for the work */
    private boolean payingAlbum = false;

    /**
     * Owned by this screen and destroyed in onDestroy.
     */
    private final PFMusicXmlPlayer xmlPlayer = new PFMusicXmlPlayer();
    /**
     * URL this screen last asked the shared player for. isOurMedia compares it with what the
     * player is actually playing.
     */
    private String mediaUrl;
    /**
     * Duration and position in milliseconds, from the shared player's callbacks. Both are reset to
     * 0 by stopMedia.
     */
    private int mediaDuration = 0;
    private int mediaPosition = 0;
    private boolean mediaPlaying = false;
    /**
     * True while the user drags the seek bar, so playback updates do not move the thumb under
     * their finger.
     */
    private boolean seeking = false;
    /**
     * Work id for which album progress "begin" was last sent. It keeps pause-and-resume of the
     * same track from sending it again.
     */
    private int progressBegunFor = -1;
    /** The work whose recording was just loaded: its start is reported to the server as a play. */
    private int playToReport = -1;

    private PFHeader mHeader;
    private InstrumentedDraweeView cover;
    private InstrumentedDraweeView authorPortrait;
    private TextView titleView;
    private TextView authorName;
    private Button followBtn;
    private Button playBtn;
    private SeekBar progressBar;
    private TextView timeView;
    private View toneScroll;
    private LinearLayout toneContainer;
    private View lockLayout;
    private TextView lockTips;
    private View albumLayout;
    private TextView albumTitle;
    private TextView albumInfo;
    private Button prevBtn;
    private Button nextBtn;
    private Button albumBuyBtn;
    private Button albumDetailBtn;
    private LinearLayout albumTracks;
    private Button likeBtn;
    private Button rewardBtn;
    private Button commentBtn;
    private TextView rewardInfo;
    private TextView coinInfo;
    private TextView commentTitle;
    private LinearLayout commentList;
    private TextView commentMore;
    private TextView commendTitle;
    private LinearLayout commendList;
    private EditText commentInput;

    /**
     * Opens a work. img is its picture (an attachment id or a url, may be null) shown until the
     * work has loaded; isMusic is false for a video work.
     */
    public static Intent createIntent(Context context, String img, int musicId, boolean isMusic) {
        Intent intent = new Intent(context, MusicActivity.class);
        intent.putExtra(EXTRA_IMG, img);
        intent.putExtra(EXTRA_MUSIC_ID, musicId);
        intent.putExtra(EXTRA_IS_MUSIC, isMusic);
        return intent;
    }

    /**
     * Opens a track of an album, in the album.
     */
    public static Intent createIntent(Context context, String img, int musicId, int albumId, boolean isMusic) {
        // Adds the album id to the single-work intent, so onCreate opens in album mode.
        Intent intent = createIntent(context, img, musicId, isMusic);
        intent.putExtra(EXTRA_ALBUM_ID, albumId);
        return intent;
    }

    /**
     * Opens an album at its first track (the server chooses it).
     */
    public static Intent createIntentWithAlbum(Context context, int albumId) {
        // Carries no music id, so onCreate reads 0 and isMusic falls back to true.
        Intent intent = new Intent(context, MusicActivity.class);
        intent.putExtra(EXTRA_ALBUM_ID, albumId);
        return intent;
    }

    /**
     * A comment was posted on the shown work from the comments screen: one more in its count, and
     * the list here is loaded again.
     */
    public static void updateCommentNum() {
        // With no music screen open, the call does nothing.
        if (instance != null) {
            instance.onCommentPosted();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        // A newer music screen overwrites this. onDestroy clears it only if it still points at
        // this screen.
        instance = this;

        Intent intent = getIntent();
        musicId = intent.getIntExtra(EXTRA_MUSIC_ID, 0);
        // Must be read before initViews, which picks the header title from it.
        albumId = intent.getIntExtra(EXTRA_ALBUM_ID, -1);
        isMusic = intent.getBooleanExtra(EXTRA_IS_MUSIC, true);
        coverImg = intent.getStringExtra(EXTRA_IMG);

        initViews();
        initEvents();

        // Created after the views, which its answers fill.
        presenter = new MusicPresenter(this, musicId);
        // Only a real album id is passed on, so a plain work is loaded without an album.
        if (albumId > 0) {
            presenter.albumId = albumId;
        }
        loadMusic();
    }

    @Override
    protected void initViews() {
        mHeader = (PFHeader) findViewById(R.id.header);
        // The title is provisional; setTitle replaces it with the album or work title once loaded.
        mHeader.setDefaultTitle(albumId > 0 ? "专辑" : "作品", "");
        mHeader.getmRightBtn().setText("分享");
        mHeader.setListener(this);

        cover = (InstrumentedDraweeView) findViewById(R.id.music_cover);
        titleView = (TextView) findViewById(R.id.music_title);
        authorPortrait = (InstrumentedDraweeView) findViewById(R.id.music_author_portrait);
        authorName = (TextView) findViewById(R.id.music_author_name);
        followBtn = (Button) findViewById(R.id.music_follow_btn);
        playBtn = (Button) findViewById(R.id.music_play_btn);
        progressBar = (SeekBar) findViewById(R.id.music_progress);
        timeView = (TextView) findViewById(R.id.music_time);
        toneScroll = findViewById(R.id.music_tone_scroll);
        toneContainer = (LinearLayout) findViewById(R.id.music_tone_container);
        lockLayout = findViewById(R.id.music_lock_layout);
        lockTips = (TextView) findViewById(R.id.music_lock_tips);
        albumLayout = findViewById(R.id.music_album_layout);
        albumTitle = (TextView) findViewById(R.id.music_album_title);
        albumInfo = (TextView) findViewById(R.id.music_album_info);
        prevBtn = (Button) findViewById(R.id.music_prev_btn);
        nextBtn = (Button) findViewById(R.id.music_next_btn);
        albumBuyBtn = (Button) findViewById(R.id.music_album_buy_btn);
        albumDetailBtn = (Button) findViewById(R.id.music_album_detail_btn);
        albumTracks = (LinearLayout) findViewById(R.id.music_album_tracks);
        likeBtn = (Button) findViewById(R.id.music_like_btn);
        rewardBtn = (Button) findViewById(R.id.music_reward_btn);
        commentBtn = (Button) findViewById(R.id.music_comment_btn);
        rewardInfo = (TextView) findViewById(R.id.music_reward_info);
        coinInfo = (TextView) findViewById(R.id.music_coin_info);
        commentTitle = (TextView) findViewById(R.id.music_comment_title);
        commentList = (LinearLayout) findViewById(R.id.music_comment_list);
        commentMore = (TextView) findViewById(R.id.music_comment_more);
        commendTitle = (TextView) findViewById(R.id.music_commend_title);
        commendList = (LinearLayout) findViewById(R.id.music_commend_list);
        commentInput = (EditText) findViewById(R.id.music_comment_input);

        // The intent picture is shown right away; showCover ignores null, "0" and "null".
        showCover(coverImg);
        timeView.setText(formatTime(0) + "/" + formatTime(0));
    }

    @Override
    protected void initEvents() {
        // Every id here must exist in the layout. findViewById would otherwise return null and the
        // next line would throw.
        int[] clickable = {R.id.music_follow_btn, R.id.music_play_btn, R.id.music_unlock_btn,
                R.id.music_prev_btn, R.id.music_next_btn, R.id.music_album_buy_btn,
                R.id.music_album_detail_btn, R.id.music_like_btn, R.id.music_reward_btn,
                R.id.music_comment_btn, R.id.music_comment_more, R.id.music_comment_send,
                R.id.music_author_portrait, R.id.music_author_name, R.id.music_title};
        for (int id : clickable) {
            findViewById(id).setOnClickListener(this);
        }
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                // Only the work's own recording can be moved in; a score plays from its start.
                if (selectedTone == 0 && mediaDuration > 0 && isOurMedia()) {
                    // The math is done in long because duration times progress can overflow int.
                    // For example, 240000 ms at progress 50 of 100 gives 120000 ms.
                    int position = (int) ((long) mediaDuration * seekBar.getProgress() / seekBar.getMax());
                    MusicApplication.player.mediaPlayer.seekTo(position);
                    // Playback resumes after a seek even if it was paused.
                    MusicApplication.player.play();
                }
            }
        });
    }

    private void loadMusic() {
        // The dialog is dismissed by freshMusic or onLoadingFailed, whichever answers.
        showLoadingDialog("加载中");
        presenter.loadMusicInfo(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The balance may have changed while another screen, such as the top-up screen opened from
        // here, was in front.
        freshYuedou();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from rewarding: the rewards and the balance may have changed.
        if (requestCode == REQUEST_REWARD && musicBean != null) {
            presenter.loadMusicInfo(null);
            freshYuedou();
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // stopMedia stops the shared player only if it is playing this screen's URL.
        stopMedia();
        if (MusicApplication.player != null) {
            // Detaches this screen's listener so the shared player no longer calls into a
            // destroyed activity.
            MusicApplication.player.setOnPlayListener(null);
        }
        xmlPlayer.destroy();
        super.onDestroy();
    }

    /* ------------------------------------------------------------------------------------------
     * IMusicActivity
     * ------------------------------------------------------------------------------------------ */

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public PFMusicXmlPlayer getPlayer() {
        return xmlPlayer;
    }

    @Override
    public void setTitle(String title) {
        mHeader.setDefaultTitle(title != null ? title : "", "");
    }

    @Override
    public void freshMusic(MusicBean result) {
        dismissLoadingDialog();
        // A null result is handled as a failed load.
        if (result == null) {
            onLoadingFailed();
            return;
        }
        // True on the first load or when a different work arrived. A reload of the same work,
        // after rewarding or paying, keeps playback and the comments as they are.
        boolean trackChanged = musicBean == null || musicBean.id != result.id;
        if (trackChanged && musicBean != null) {
            // Stops only when an earlier track existed, such as when moving within an album.
            stopPlaying();
        }
        musicBean = result;
        musicId = result.id;

        titleView.setText(result.title != null ? result.title : "");
        // Inside an album the album title wins over the work title.
        setTitle(albumBean != null && albumBean.title != null ? albumBean.title : result.title);
        // A full URL is preferred; otherwise the numeric attachment id is used.
        if (!TextUtils.isEmpty(result.img_url)) {
            showCover(result.img_url);
        } else if (result.img > 0) {
            showCover(String.valueOf(result.img));
        }

        if (result.user != null) {
            authorName.setText(result.user.nickname);
            if (result.user.portrait > 0) {
                PFFrescoUtils.loadImageIconWithAttachmentId(String.valueOf(result.user.portrait),
                        authorPortrait, this);
            }
        }
        // An initial guess from the shared followed-users map, keyed by the string user id.
        // setFollowAndBlackState corrects it once the presenter answers.
        following = MainActivity.followedUsers.get(String.valueOf(result.user_id)) != null;
        followBtn.setVisibility(isOwnWork() ? View.GONE : View.VISIBLE);
        followBtn.setEnabled(true);
        showFollowState();

        freshLike(result);
        showCommentCount();
        // Runs only until the player reports its own duration. For example, "245" seconds becomes
        // 245000 ms and shows "00:00/04:05"; text that does not parse is shown as it is.
        if (!TextUtils.isEmpty(result.duration) && mediaDuration == 0) {
            // the length the server knows, in seconds, until the player has its own
            double seconds = toDouble(result.duration);
            timeView.setText(formatTime(0) + "/"
                    + (seconds > 0 ? formatTime((int) (seconds * 1000)) : result.duration));
        }

        if (isLocked(result)) {
            showUnlockTips(result);
        } else {
            lockLayout.setVisibility(View.GONE);
        }

        // The tones (and the score their player holds) belong to the work they were loaded for.
        toneScroll.setVisibility(toneBeans != null && toneMusicId == result.id && !toneBeans.isEmpty()
                ? View.VISIBLE : View.GONE);

        // With the album and its tracks loaded, the full album panel is drawn. A work that only
        // names an album gets a reduced panel whose detail button opens it.
        if (albumBean != null && !musics.dataArray.isEmpty()) {
            showAlbumTracks();
        } else if (albumBean == null && !TextUtils.isEmpty(result.album_id) && !"0".equals(result.album_id)) {
            // A work of an album, opened on its own: the album is one tap away.
            albumLayout.setVisibility(View.VISIBLE);
            albumTitle.setText("所属专辑");
            albumInfo.setVisibility(View.GONE);
            prevBtn.setVisibility(View.GONE);
            nextBtn.setVisibility(View.GONE);
            albumBuyBtn.setVisibility(View.GONE);
        }

        // Comments and purchase permission are fetched only for a new track. Permission is skipped
        // for guests and for the author.
        if (trackChanged) {
            loadComments();
            if (AccountInfoManager.sharedManager().isUserLogined() && !isOwnWork()) {
                presenter.loadPermission();
            }
        }
    }

    @Override
    public void freshAlbum(AlbumBean bean) {
        // presenter.albumId is set too, so later loads, such as moving to another track, stay in
        // the album.
        albumBean = bean;
        albumId = bean.id;
        presenter.albumId = bean.id;
        albumLayout.setVisibility(View.VISIBLE);
        albumInfo.setVisibility(View.VISIBLE);
        prevBtn.setVisibility(View.VISIBLE);
        nextBtn.setVisibility(View.VISIBLE);
        albumTitle.setText(bean.title != null ? bean.title : "");
        setTitle(bean.title);
        showAlbumTracks();
    }

    @Override
    public void freshCommend(CommendBean bean) {
        commendList.removeAllViews();
        int count = 0;
        if (bean != null && bean.musics != null) {
            for (final MusicBean music : bean.musics) {
                // The work on show is left out of its own recommendations.
                if (music == null || music.id == musicId) {
                    continue;
                }
                TextView row = newRow("♪ " + (music.title != null ? music.title : ""), COLOR_TEXT);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A work with no video attachment (video <= 0) is opened as music, with
                        // its image id as the picture.
                        startActivity(createIntent(MusicActivity.this, String.valueOf(music.img),
                                music.id, music.video <= 0));
                    }
                });
                commendList.addView(row);
                count++;
            }
        }
        if (bean != null && bean.albums != null) {
            for (final AlbumBean album : bean.albums) {
                if (album == null) {
                    continue;
                }
                TextView row = newRow("专辑 · " + (album.title != null ? album.title : ""), COLOR_TEXT);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(createIntentWithAlbum(MusicActivity.this, album.id));
                    }
                });
                commendList.addView(row);
                count++;
            }
        }
        // The heading is hidden when no row was added.
        commendTitle.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the comment list again from its first page.
     */
    @Override
    public void freshComment() {
        // Resetting shownComments and the page makes the next list count as a first page.
        shownComments = 0;
        presenter.mPage.clear();
        presenter.loadMusicComments();
    }

    @Override
    public void freshCommentList(ArrayList<CommentBean> result) {
        // A null result means nothing more loaded. The "more" link goes, and the empty hint
        // appears only if nothing is on show.
        if (result == null) {
            // nothing (more) to show
            commentMore.setVisibility(View.GONE);
            if (shownComments == 0) {
                showNoComment();
            }
            return;
        }
        // Section headers are not counted; only real comments are.
        int real = countComments(result);
        if (commentPending) {
            commentPending = false;
            // The count grows only if the reload holds more comments than before the send. For
            // example, 5 before and 6 after adds one, while a reload still showing 5 leaves the
            // count alone.
            if (real > commentCountBefore && musicBean != null) {
                musicBean.comment_num++;
                showCommentCount();
            }
        } else {
            // a full page may have more after it
            commentMore.setVisibility(real - shownComments >= presenter.mPage.size ? View.VISIBLE : View.GONE);
        }
        shownComments = real;
        // The list is redrawn in full from result each time.
        commentList.removeAllViews();
        if (real == 0) {
            showNoComment();
            return;
        }
        for (final CommentBean comment : result) {
            // Header markers in the result become section titles rather than comment rows.
            if (comment.type == CommentBean.TYPE_TEACHER_COMMENT_TITLE) {
                commentList.addView(newSection("老师点评"));
            } else if (comment.type == CommentBean.TYPE_USER_COMMENT_TITLE) {
                commentList.addView(newSection("全部评论"));
            } else {
                commentList.addView(newCommentRow(comment));
            }
        }
    }

    @Override
    public void freshLike(MusicBean result) {
        // Once liked, the button is disabled, so this screen offers no unlike.
        boolean liked = "1".equals(result.visitor_like);
        likeBtn.setText((liked ? "已赞 " : "赞 ") + result.like_num);
        likeBtn.setEnabled(!liked);
    }

    @Override
    public void freshRewards(RewardsBean result) {
        if (result == null || result.isEmpty()) {
            rewardInfo.setText("还没有人打赏，快来支持一下吧");
        } else {
            // For example, 3 rewards totalling 50 coins show "3人打赏 · 共50约豆".
            rewardInfo.setText(String.format("%d人打赏 · 共%d约豆", result.size(), result.getTotalRewardCoins()));
        }
    }

    @Override
    public void freshRewardList(ArrayList<RewardCoinBean> result) {
        coins = result;
    }

    /**
     * Shows the user's coin balance (what rewards are paid with).
     */
    @Override
    public void freshYuedou() {
        if (AccountInfoManager.sharedManager().isUserLogined()) {
            coinInfo.setText("我的约豆：" + AccountInfoManager.sharedManager().userPropertyCoin());
            coinInfo.setVisibility(View.VISIBLE);
        } else {
            coinInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void freshCD(ArrayList<PFWorkDetailActivity.ToneBean> arrayList) {
        // A null list is stored as empty, so playScore and selectTone can index it safely.
        toneBeans = arrayList != null ? arrayList : new ArrayList<PFWorkDetailActivity.ToneBean>();
        // Ties the tones to the work now shown. freshMusic hides the tone row for any other work.
        toneMusicId = musicBean != null ? musicBean.id : -1;
        selectedTone = 0;
        toneContainer.removeAllViews();
        // Chip 0 is the recording, so chip i + 1 stands for toneBeans[i]. This is the same mapping
        // selectedTone uses.
        toneContainer.addView(newToneChip("原声", 0));
        for (int i = 0; i < toneBeans.size(); i++) {
            PFWorkDetailActivity.ToneBean tone = toneBeans.get(i);
            String title = tone.title != null ? tone.title : "";
            // Tones whose free flag is "0" are shown plainly; the others are marked as
            // member-only.
            toneContainer.addView(newToneChip(isFreeTone(tone) ? title : title + "(会员)", i + 1));
        }
        showSelectedTone();
        toneScroll.setVisibility(toneBeans.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLoadingFailed() {
        dismissLoadingDialog();
        // Only when nothing has loaded does the title turn into a retry prompt, which the title
        // tap handles.
        if (musicBean == null) {
            titleView.setText("加载失败，点击重试");
        }
    }

    /**
     * The follow and blacklist state between the viewer and the author (MusicPresenter passes the
     * blacklist state first).
     */
    @Override
    public void setFollowAndBlackState(int blackState, int followState) {
        if (isOwnWork()) {
            return;
        }
        // Follow states 1 and 3 both show as following.
        following = followState == 1 || followState == 3;
        // With a block either way, following is not offered.
        followBtn.setVisibility(blackState != 0 ? View.GONE : View.VISIBLE);
        showFollowState();
    }

    @Override
    public void showPayDialog(PFGoodsBuyActivity.Options result, String reward) {
        // The second argument is the trade id that payWith hands to the payment.
        showPayChannels(result, reward, false);
    }

    @Override
    public void showPayAlbumDialog(PFGoodsBuyActivity.Options options, String explain) {
        showPayChannels(options, explain, true);
    }

    @Override
    public void followed(int uid) {
        // The shared map is updated so a later screen starts from the right follow state.
        following = true;
        followBtn.setEnabled(true);
        MainActivity.followedUsers.put(String.valueOf(uid), "followed");
        showFollowState();
    }

    @Override
    public void unfollowed(int uid) {
        following = false;
        followBtn.setEnabled(true);
        MainActivity.followedUsers.remove(String.valueOf(uid));
        showFollowState();
    }

    @Override
    public void unlocked(MusicBean result) {
        // The returned work replaces the old one, and the lock is hidden without a reload.
        musicBean = result;
        lockLayout.setVisibility(View.GONE);
        freshYuedou();
    }

    @Override
    public void showUnlockTips(MusicBean result) {
        String tips;
        // The same order as onUnlockClicked: album lock, then a cash price, then a coin price. For
        // example, price_rmb "6" on a music work gives "付费作品，解锁后可收听（¥6）".
        if (isAlbumLocked()) {
            tips = String.format("本作品属于付费专辑，购买专辑后可%s（¥%s）", isMusic ? "收听" : "观看", albumBean.price);
        } else if (toDouble(result.price_rmb) > 0) {
            tips = String.format("付费作品，解锁后可%s（¥%s）", isMusic ? "收听" : "观看", result.price_rmb);
        } else {
            tips = String.format("付费作品，解锁需要%d约豆", result.price);
        }
        if ("1".equals(result.vip_free)) {
            tips += "，会员免费";
        }
        lockTips.setText(tips);
        lockLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The album was paid: its tracks are loaded again, now unlocked.
     */
    public void onPayAlbumSeccuss() {
        if (albumBean != null) {
            // Marked bought locally, so isAlbumLocked is false even before the reload returns.
            albumBean.purchased = "1";
        }
        albumBuyBtn.setVisibility(View.GONE);
        lockLayout.setVisibility(View.GONE);
        freshYuedou();
        presenter.loadMusicInfo(null);
    }

    /* ------------------------------------------------------------------------------------------
     * clicks
     * ------------------------------------------------------------------------------------------ */

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Tapping the title retries the load only when nothing has loaded yet.
        if (id == R.id.music_title) {
            if (musicBean == null) {
                loadMusic();
            }
            return;
        }
        if (musicBean == null) {
            return;
        }
        if (id == R.id.music_play_btn) {
            onPlayClicked();
        } else if (id == R.id.music_unlock_btn) {
            onUnlockClicked();
        } else if (id == R.id.music_follow_btn) {
            if (BaseActivity.checkLogin("登录后才能关注", this)) {
                // Re-enabled by followed or unfollowed.
                followBtn.setEnabled(false);
                if (following) {
                    presenter.cancelAttention();
                } else {
                    presenter.payAttention();
                }
            }
        } else if (id == R.id.music_like_btn) {
            if (BaseActivity.checkLogin("登录后才能点赞", this)) {
                presenter.likeMusic();
            }
        } else if (id == R.id.music_reward_btn) {
            if (BaseActivity.checkLogin("登录后才能打赏", this)) {
                if (isOwnWork()) {
                    showCustomToast("不能打赏自己的作品");
                } else {
                    // coins may still be null here if freshRewardList has not run.
                    startActivityForResult(MusicDashangActivity.createIntent(this, coins, musicId), REQUEST_REWARD);
                }
            }
        } else if (id == R.id.music_comment_btn) {
            startActivity(MusicCommentsActivity.createIntent(this, musicId));
        } else if (id == R.id.music_comment_more) {
            // Clearing commentPending makes the reply count as the next page.
            commentPending = false;
            presenter.loadMusicComments();
        } else if (id == R.id.music_comment_send) {
            sendComment();
        } else if (id == R.id.music_author_portrait || id == R.id.music_author_name) {
            String nickname = musicBean.user != null ? musicBean.user.nickname : "";
            startActivity(PersonalInfoActivity.createActivity(this, musicBean.user_id, nickname));
        } else if (id == R.id.music_prev_btn) {
            // playAlbumTrack ignores indexes outside the loaded tracks.
            playAlbumTrack(albumIndex - 1);
        } else if (id == R.id.music_next_btn) {
            playAlbumTrack(albumIndex + 1);
        } else if (id == R.id.music_album_buy_btn) {
            if (BaseActivity.checkLogin("登录后才能购买", this) && albumBean != null) {
                presenter.buyAlbum(albumBean.id);
            }
        } else if (id == R.id.music_album_detail_btn) {
            // Outside a loaded album, the work's album_id string is parsed. Text that does not
            // parse gives 0, and nothing opens.
            int album = albumBean != null ? albumBean.id : (int) toDouble(musicBean.album_id);
            if (album > 0) {
                startActivity(MusicAlbumActivity.createIntent(this, album));
            }
        }
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {
        if (musicBean == null) {
            return;
        }
        // Falls back to the work's web page when the server sent no share link.
        String link = !TextUtils.isEmpty(musicBean.share_link) ? musicBean.share_link
                : PFInterface.musicWebUrl(String.valueOf(musicBean.id));
        presenter.shareUrl(this, link);
    }

    private void sendComment() {
        if (!BaseActivity.checkLogin("登录后才能评论", this)) {
            return;
        }
        String comment = commentInput.getText().toString().trim();
        // Accepts 1 to 200 characters after trimming.
        if (comment.isEmpty() || comment.length() > 200) {
            showCustomToast("请输入1到200字的评论");
            return;
        }
        commentPending = true;
        // Taken before sending, so freshCommentList can tell whether the new comment appears.
        commentCountBefore = countComments(presenter.mPage.dataArray);
        presenter.sendComment(comment, parentId);
        parentId = 0;
        commentInput.setText("");
        commentInput.setHint("评论");
    }

    /**
     * Unlike a send from here, a post from the comments screen raises the count at once and then
     * reloads.
     */
    private void onCommentPosted() {
        if (musicBean != null) {
            musicBean.comment_num++;
            showCommentCount();
        }
        freshComment();
    }

    private void loadComments() {
        // Resets per track, so a reply target from the previous work is not carried over.
        commentPending = false;
        parentId = 0;
        commentList.removeAllViews();
        commentMore.setVisibility(View.GONE);
        freshComment();
    }

    /* ------------------------------------------------------------------------------------------
     * buying
     * ------------------------------------------------------------------------------------------ */

    private void onUnlockClicked() {
        if (!BaseActivity.checkLogin("登录后才能解锁", this)) {
            return;
        }
        // The album's price takes precedence over the work's own prices.
        if (isAlbumLocked()) {
            presenter.buyAlbum(albumBean.id);
        } else if (toDouble(musicBean.price_rmb) > 0) {
            presenter.buyMusic(musicBean.id);
        } else {
            unlockWithCoins();
        }
    }

    /**
     * A work priced in coins: after the user agrees, the coins are paid on the server, whose answer
     * MusicPresenter handles ("unlockMusicRequestTag").
     */
    private void unlockWithCoins() {
        final int price = musicBean.price;
        // Price and balance are read when the dialog opens. The balance check runs only after the
        // user agrees.
        final int left = AccountInfoManager.sharedManager().userPropertyCoin();
        showAlertDialog("提示", String.format("解锁需要%d约豆，当前余额%d约豆", price, left), "解锁",
                new OnEnsureListener() {
                    @Override
                    public void ensure(boolean sure) {
                        if (!sure) {
                            return;
                        }
                        if (left < price) {
                            showCustomToast("约豆余额不足");
                            startActivity(PFInsertCoinActivity.class);
                            return;
                        }
                        JSONObject data = new JSONObject();
                        try {
                            data.put("userId", AccountInfoManager.sharedManager().loginUserId());
                            data.put("musicId", musicBean.id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        // The presenter is the request listener, so the unlock result reaches it
                        // rather than this screen.
                        presenter.putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(
                                MusicActivity.this, PFInterface.musicPurchaseUrl(), data.toString(),
                                PFPage.unlockMusicRequestTag, presenter));
                    }
                });
    }

    private void showPayChannels(final PFGoodsBuyActivity.Options options, final String tradeId,
                                 final boolean album) {
        dismissLoadingDialog();
        // Without any option or without a trade id, nothing can be paid.
        if (options == null || TextUtils.isEmpty(tradeId) || options.payOptions == null
                || options.payOptions.size() == 0) {
            showCustomToast("暂时无法购买，请稍后再试");
            return;
        }
        final int count = options.payOptions.size();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            PFGoodsBuyActivity.PayOptions option = options.payOptions.get(i);
            names[i] = option.title != null ? option.title : "";
            // An untitled balance option is labelled with the current balance.
            if ("CASH_RMB".equals(option.pay_channel) && names[i].length() == 0) {
                names[i] = "余额: " + AccountInfoManager.sharedManager().userPropertyRMB();
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // the tips come as escaped HTML
        builder.setTitle(!TextUtils.isEmpty(options.payTips)
                ? Html.fromHtml(StringEscapeUtils.unescapeHtml4(options.payTips))
                : (album ? "购买专辑" : "解锁作品"));
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The item index matches payOptions, since names was built in the same order.
                payWith(options.payOptions.get(which), tradeId, album);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    private void payWith(PFGoodsBuyActivity.PayOptions option, String tradeId, boolean album) {
        String channel = option.pay_channel != null ? option.pay_channel : "";
        // Paying from the balance goes through the presenter with the trade id; no external payer
        // is involved.
        if ("CASH_RMB".equals(channel)) {
            if (album) {
                presenter.unlockAlbum(tradeId);
            } else {
                presenter.unlockMusic(tradeId);
            }
            return;
        }
        PFInsertCoinActivity.Bean bean = new PFInsertCoinActivity.Bean();
        bean.id = tradeId;
        PFPayer payer;
        if ("alipay".equals(channel)) {
            payer = new PFPayer.PFPayerTradeAlipay(this, bean,
                    album ? PFInterface.albumPayAlipayUrl() : PFInterface.musicAlipayUrl());
        } else if ("wxpay".equals(channel)) {
            payer = new PFPayer.PFPayerTradeWeichat(this, bean,
                    album ? PFInterface.albumPayWechatUrl() : PFInterface.musicWechatUrl());
        } else {
            showCustomToast("暂不支持该支付方式");
            return;
        }
        // Set just before starting, so onPaySeccuss knows whether to reload as an album or as a
        // single work.
        payingAlbum = album;
        payer.setListener(this);
        payer.startPay();
    }

    @Override
    public void onPayFailed(PFPayer payer, Error error) {
        // Falls back to a generic message when the error has no text.
        showAlertDialog("支付结果", error != null && error.getMessage() != null ? error.getMessage() : "支付失败");
    }

    @Override
    public void onPaySeccuss(PFPayer payer) {
        showCustomToast("支付成功");
        if (payingAlbum) {
            onPayAlbumSeccuss();
        } else {
            // the server knows the work is paid: it is loaded again to show it unlocked
            presenter.loadMusicInfo(null);
        }
    }

    /* ------------------------------------------------------------------------------------------
     * playing
     * ------------------------------------------------------------------------------------------ */

    private void onPlayClicked() {
        // The order matters: a lock blocks everything, a chosen tone plays the score, and only
        // then does the recording toggle.
        if (isLocked(musicBean)) {
            showUnlockTips(musicBean);
            showCustomToast("请先解锁");
            return;
        }
        if (selectedTone > 0) {
            playScore();
            return;
        }
        // A tap while this screen's recording plays pauses it. Once paused, mediaPlaying is false,
        // so the next tap asks for the URL again.
        if (mediaPlaying && isOurMedia()) {
            MusicApplication.player.pause();
            return;
        }
        String url = mediaUrlOf(musicBean);
        if (url == null) {
            showCustomToast("没有可播放的内容");
            return;
        }
        mediaUrl = url;
        // The play is reported once, when the player confirms it has started.
        playToReport = musicBean.id;
        MusicApplication.player.setOnPlayListener(playListener);
        MusicApplication.player.playUrl(url, null, false);
    }

    /** The work's score with the chosen tone, through the note player. */
    private void playScore() {
        // A second tap while the score plays stops it.
        if (xmlPlayer.isPlaying()) {
            xmlPlayer.stopThread();
            playBtn.setText("播放");
            return;
        }
        // Stops the recording first so the score and the recording never overlap from this screen.
        stopMedia();
        PFWorkDetailActivity.ToneBean tone = toneBeans.get(selectedTone - 1);
        xmlPlayer.setTag(selectedTone);
        xmlPlayer.listener = this;
        xmlPlayer.resetSoundSourcePathUrl(toneUrl(tone));
        xmlPlayer.play(null);
        xmlPlayer.start(this);
        playBtn.setText("停止");
    }

    @Override
    public void onProgress(float progress) {
        // The score's progress is ignored while the recording is selected.
        if (selectedTone == 0) {
            return;
        }
        if (!seeking) {
            // Progress is a fraction. For example, 0.25 with a bar maximum of 100 sets 25 and
            // shows "25%".
            progressBar.setProgress((int) (progress * progressBar.getMax()));
        }
        timeView.setText(String.format("%d%%", (int) (progress * 100)));
        // When the note player has finished, the button and bar are reset.
        if (!xmlPlayer.isPlaying()) {
            playBtn.setText("播放");
            progressBar.setProgress(0);
        }
    }

    private final Player.OnPlayListener playListener = new Player.OnPlayListener() {
        @Override
        public void onPrepared(int duration) {
            mediaDuration = duration;
            timeView.setText(formatTime(0) + "/" + formatTime(duration));
        }

        @Override
        public void onStarted() {
            mediaPlaying = true;
            playBtn.setText("暂停");
            // Matched against the loaded work, so resuming after a pause does not report another
            // play.
            if (musicBean != null && playToReport == musicBean.id) {
                playToReport = -1;
                reportPlay(musicBean.id);
            }
            // an album's course counts the tracks begun and finished
            if (albumBean != null && musicBean != null && progressBegunFor != musicBean.id) {
                progressBegunFor = musicBean.id;
                presenter.albumProgressBegin(AccountInfoManager.sharedManager().loginUserId(),
                        albumBean.id, musicBean.id);
            }
        }

        @Override
        public void onPaused() {
            mediaPlaying = false;
            playBtn.setText("播放");
        }

        @Override
        public void onEnded() {
            mediaPlaying = false;
            playBtn.setText("播放");
            // Counts as finished when the last position was within 1 s of the end. For example,
            // 179500 of 180000 ms counts, while 150000 does not.
            boolean finished = mediaDuration > 0 && mediaPosition >= mediaDuration - 1000;
            if (finished && albumBean != null && musicBean != null) {
                presenter.albumProgressEnd(AccountInfoManager.sharedManager().loginUserId(),
                        albumBean.id, musicBean.id);
            }
            mediaPosition = 0;
            progressBar.setProgress(0);
            timeView.setText(formatTime(0) + "/" + formatTime(mediaDuration));
        }

        @Override
        public void onUpdate(int position) {
            mediaPosition = position;
            if (!seeking && mediaDuration > 0) {
                // Long math, as in the seek handler, so the product cannot overflow int.
                progressBar.setProgress((int) ((long) position * progressBar.getMax() / mediaDuration));
            }
            timeView.setText(formatTime(position) + "/" + formatTime(mediaDuration));
        }
    };

    /** The server counts the plays of a work (MusicPresenter posts them to /analysis/music). */
    private void reportPlay(int id) {
        JSONObject data = new JSONObject();
        try {
            data.put("musicId", id);
            data.put("userId", AccountInfoManager.sharedManager().loginUserId());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        presenter.uploadMusicAnalysis(data);
    }

    private boolean isOurMedia() {
        // False when another screen has started something else on the shared player.
        return MusicApplication.player != null && mediaUrl != null
                && mediaUrl.equals(MusicApplication.player.getCurrentUrl());
    }

    private void stopMedia() {
        if (isOurMedia()) {
            MusicApplication.player.stop();
        }
        mediaPlaying = false;
        mediaDuration = 0;
        mediaPosition = 0;
    }

    /** Stops whatever plays, before another track or tone. */
    private void stopPlaying() {
        stopMedia();
        if (xmlPlayer.isPlaying()) {
            xmlPlayer.stopThread();
        }
        playBtn.setText("播放");
        progressBar.setProgress(0);
        timeView.setText(formatTime(0) + "/" + formatTime(0));
    }

    /** The recording (or, for a video work, the video) of the work; null when it has none. */
    private String mediaUrlOf(MusicBean bean) {
        // A music work prefers the a_normal URL, then the audio attachment, then any video. A
        // video work prefers v_normal, then v_m3u8, then the video attachment, then any audio.
        String audio = !TextUtils.isEmpty(bean.a_normal) ? bean.a_normal
                : (bean.audio > 0 ? PFInterface.attachmentDownloadUrlWithNoSize(bean.audio) : null);
        String video = !TextUtils.isEmpty(bean.v_normal) ? bean.v_normal
                : (!TextUtils.isEmpty(bean.v_m3u8) ? bean.v_m3u8
                : (bean.video > 0 ? PFInterface.attachmentDownloadUrlWithNoSize(bean.video) : null));
        if (isMusic) {
            return audio != null ? audio : video;
        }
        return video != null ? video : audio;
    }

    private String toneUrl(PFWorkDetailActivity.ToneBean tone) {
        // A tone file is either a full URL or a numeric attachment id. Anything else gives null.
        if (tone.file == null) {
            return null;
        }
        if (tone.file.startsWith("http://") || tone.file.startsWith("https://")) {
            return tone.file;
        }
        try {
            return PFInterface.attachmentDownloadUrlWithNoSize(Integer.valueOf(tone.file.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void selectTone(int index) {
        // Member-only tones are offered only to VIP users; others get the purchase prompt.
        if (index > 0) {
            PFWorkDetailActivity.ToneBean tone = toneBeans.get(index - 1);
            if (!isFreeTone(tone) && !AccountInfoManager.sharedManager().isVip()) {
                showAlertDialog("提示", "购买会员才可以收听", "去购买", new OnEnsureListener() {
                    @Override
                    public void ensure(boolean sure) {
                        if (sure) {
                            startActivity(PFInsertCoinActivity.class);
                        }
                    }
                });
                return;
            }
        }
        // Tapping the chip already selected changes nothing and keeps playback going.
        if (index != selectedTone) {
            stopPlaying();
            selectedTone = index;
            showSelectedTone();
        }
    }

    private boolean isFreeTone(PFWorkDetailActivity.ToneBean tone) {
        return "0".equals(tone.free);
    }

    private void showSelectedTone() {
        // Child index equals tone index because chip 0 is the recording.
        for (int i = 0; i < toneContainer.getChildCount(); i++) {
            ((TextView) toneContainer.getChildAt(i)).setTextColor(i == selectedTone ? COLOR_SELECTED : COLOR_TEXT);
        }
    }

    /* ------------------------------------------------------------------------------------------
     * album
     * ------------------------------------------------------------------------------------------ */

    private void playAlbumTrack(int index) {
        // Out-of-range indexes and the current track are ignored, which covers prev on the first
        // track and next on the last.
        if (index < 0 || index >= musics.dataArray.size() || index == albumIndex) {
            return;
        }
        stopPlaying();
        albumIndex = index;
        // The presenter's musicId must change before loadMusic, which loads whatever id it holds.
        presenter.musicId = musics.dataArray.get(index).id;
        loadMusic();
    }

    private void showAlbumTracks() {
        if (albumBean == null) {
            return;
        }
        // Prefers the album's own total over the tracks loaded so far. For example, albumIndex 2
        // of 8 reads "共8首 · 第3首".
        int total = albumTotal > 0 ? albumTotal : musics.dataArray.size();
        StringBuilder info = new StringBuilder();
        info.append("共").append(total).append("首");
        if (albumIndex >= 0 && total > 0) {
            info.append(" · 第").append(albumIndex + 1).append("首");
        }
        if (toDouble(albumBean.price) > 0) {
            info.append(" · ¥").append(albumBean.price);
            info.append("1".equals(albumBean.purchased) ? "（已购买）" : "");
        }
        albumInfo.setText(info.toString());
        prevBtn.setEnabled(albumIndex > 0);
        // Next is enabled only while a loaded track follows the current one.
        nextBtn.setEnabled(albumIndex >= 0 && albumIndex + 1 < musics.dataArray.size());
        albumBuyBtn.setVisibility(isAlbumLocked() ? View.VISIBLE : View.GONE);

        albumTracks.removeAllViews();
        for (int i = 0; i < musics.dataArray.size(); i++) {
            MusicBean track = musics.dataArray.get(i);
            TextView row = newRow((i + 1) + ". " + (track.title != null ? track.title : ""),
                    i == albumIndex ? COLOR_SELECTED : COLOR_TEXT);
            final int index = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAlbumTrack(index);
                }
            });
            albumTracks.addView(row);
        }
    }

    /* ------------------------------------------------------------------------------------------
     * state
     * ------------------------------------------------------------------------------------------ */

    private boolean isOwnWork() {
        // Guests never own a work.
        return musicBean != null && AccountInfoManager.sharedManager().isUserLogined()
                && AccountInfoManager.sharedManager().loginUserId() == musicBean.user_id;
    }

    private boolean isVipFree(String vipFree) {
        return "1".equals(vipFree) && AccountInfoManager.sharedManager().isVip();
    }

    /** The album is paid and not bought (nor free to the viewer). */
    private boolean isAlbumLocked() {
        // Free, bought or unpriced albums are never locked.
        if (albumBean == null || "1".equals(albumBean.purchased) || toDouble(albumBean.price) <= 0) {
            return false;
        }
        boolean ownAlbum = AccountInfoManager.sharedManager().isUserLogined()
                && String.valueOf(AccountInfoManager.sharedManager().loginUserId()).equals(albumBean.user_id);
        return !ownAlbum && !isVipFree(albumBean.vip_free);
    }

    /** Whether the work needs paying for before it plays. */
    private boolean isLocked(MusicBean bean) {
        // Bought works, the author's own works and VIP-free works are open before any price is
        // checked.
        if (bean == null || "1".equals(bean.purchased) || isOwnWork() || isVipFree(bean.vip_free)) {
            return false;
        }
        if (isAlbumLocked()) {
            return true;
        }
        // A bought album opens all of its tracks, whatever their own prices.
        if (albumBean != null && "1".equals(albumBean.purchased)) {
            return false;
        }
        return bean.price > 0 || toDouble(bean.price_rmb) > 0;
    }

    private void showFollowState() {
        followBtn.setText(following ? "已关注" : "关注");
    }

    private void showCommentCount() {
        if (musicBean == null) {
            return;
        }
        commentBtn.setText("评论 " + musicBean.comment_num);
        commentTitle.setText("评论 (" + musicBean.comment_num + ")");
    }

    private void showNoComment() {
        commentList.removeAllViews();
        commentList.addView(newRow("还没有评论，快来抢沙发吧", COLOR_MINOR));
    }

    /**
     * Counts only real comments, skipping both header types. A null list counts 0.
     */
    private static int countComments(List<CommentBean> list) {
        int n = 0;
        if (list != null) {
            for (CommentBean bean : list) {
                if (bean.type != CommentBean.TYPE_TEACHER_COMMENT_TITLE
                        && bean.type != CommentBean.TYPE_USER_COMMENT_TITLE) {
                    n++;
                }
            }
        }
        return n;
    }

    private void showCover(String img) {
        // Empty, "0" and "null" all mean no picture.
        if (TextUtils.isEmpty(img) || "0".equals(img) || "null".equals(img)) {
            return;
        }
        if (img.startsWith("http://") || img.startsWith("https://")) {
            PFFrescoUtils.loadImageWithUrl(img, cover);
        } else {
            PFFrescoUtils.loadImageBannerWithAttachmentId(img, cover, this);
        }
    }

    /* ------------------------------------------------------------------------------------------
     * rows
     * ------------------------------------------------------------------------------------------ */

    private TextView newRow(String text, int color) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setTextColor(color);
        row.setTextSize(14);
        // Padding is given in dp and scaled by mDensity. For example, 10 at density 2 is 20 px.
        int padding = (int) (10 * mDensity);
        row.setPadding((int) (12 * mDensity), padding, (int) (12 * mDensity), padding);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView newSection(String text) {
        TextView row = newRow(text, COLOR_MINOR);
        row.setTextSize(13);
        return row;
    }

    private TextView newCommentRow(final CommentBean comment) {
        final String nickname = comment.user != null && comment.user.getNickname() != null
                ? comment.user.getNickname() : "";
        StringBuilder text = new StringBuilder(nickname).append("：");
        // A reply is shown as "name：回复 parent : content".
        if (comment.parent_id != null && comment.parent != null && comment.parent.nickname != null) {
            text.append("回复 ").append(comment.parent.nickname).append(" : ");
        }
        text.append(comment.content != null ? comment.content : "");
        TextView row = newRow(text.toString(), COLOR_TEXT);
        // Tapping another user's comment answers it.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping your own comment does nothing. Another user's comment becomes the reply
                // target for the next send.
                int me = AccountInfoManager.sharedManager().loginUserId();
                int commentId = (int) toDouble(comment.id);
                if (commentId > 0 && (int) toDouble(comment.user_id) != me) {
                    parentId = commentId;
                    commentInput.setHint("回复 " + nickname + ": ");
                    commentInput.requestFocus();
                }
            }
        });
        return row;
    }

    private TextView newToneChip(String title, final int index) {
        TextView chip = new TextView(this);
        chip.setText(title);
        chip.setTextSize(14);
        int padding = (int) (8 * mDensity);
        chip.setPadding(padding, padding, padding, padding);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTone(index);
            }
        });
        return chip;
    }

    private static String formatTime(int ms) {
        // For example, 125400 ms gives "02:05". Negative values show "00:00".
        int seconds = Math.max(0, ms / 1000);
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Null or text that does not parse gives 0, so callers treat it as "no price" or "no id".
     */
    private static double toDouble(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
