/*
 * A compound view made of a time label, a play/pause icon and a spinner that takes the icon's
 * place while audio loads. OnPlayListener callbacks from the shared player move it between the
 * stop, prepare and playing states. setRecource picks the url from the first entry, hides the view
 * when there is none, and installs the click listener. A click pauses the player unless the view
 * is stopped, in which case it passes this view and its url to MusicApplication.player.playUrl. If
 * the player already holds the same url, the current state is kept rather than reset, so a reused
 * view keeps showing playback.
 */
package com.jalritec.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.api.PFInterface;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

public class AudioPlayButton extends RelativeLayout implements OnPlayListener {
    public static final int STATE_STOP = 0;
    public static final int STATE_PREPARE = 1;
    public static final int STATE_PLAYING = 2;
    /**
     * One of the STATE_ values; the click listener reads it to choose between pause and play.
     */
    public int currentState;
    private ImageView button;
    private TextView time;
    private ProgressBar progressBar;
    /**
     * Fixed ids so the icon and spinner layout rules can refer to the time label.
     */
    private static final int ID_BUTTON = 10;
    private static final int ID_TIME = 20;
    private static final int ID_PROGRESSBAR = 30;

    /**
     * Overwritten during construction by init with the styled attribute or its fallback drawable.
     */
    private int resPlayIcon = R.drawable.btn_bofang_zuopin_0_hd; //网络视频 播放icon
    private int resPauseIcon = R.drawable.btn_bofang_zuopin_1_hd;; //网络视频 暂停icon
    private int resLoadingProgress;
    public String url;

    public ImageView getButton() {
        return button;
    }

    public TextView getTime() {
        return time;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public AudioPlayButton(Context context) {
        this(context, null);
    }

    public AudioPlayButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * init runs first because addButton uses resPlayIcon; the ids are set before the views are
     * added so the RIGHT_OF rules resolve, and reset sets the starting state.
     */
    public AudioPlayButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);

        button = new ImageView(context);
        time = new TextView(context);
        progressBar = new ProgressBar(context);

        button.setId(ID_BUTTON);
        time.setId(ID_TIME);
        progressBar.setId(ID_PROGRESSBAR);

        setGravity(Gravity.CENTER);
        addTime();
        addButton();
        addProgressBar();
        reset();
    }

    private void init(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.PFAudioPlayButton, defStyle, 0);

        // These locals shadow the fields and are stored through the setters.
        int resPlayIcon = a.getResourceId(R.styleable.PFAudioPlayButton_play_drawable,R.drawable.btn_luyin_bofang_1);
        int resPauseIcon = a.getResourceId(R.styleable.PFAudioPlayButton_stop_drawable, R.drawable.btn_luyin_zhanting_1);

        setResPlayIcon(resPlayIcon);
        setResPauseIcon(resPauseIcon);

        // Returns the TypedArray to the system; it must not be used after this.
        a.recycle();
    }

    public void setResPlayIcon(int resPlayIcon) {
        this.resPlayIcon = resPlayIcon;
    }

    public void setResPauseIcon(int resPauseIcon) {
        this.resPauseIcon = resPauseIcon;
    }

    public void setResLoadingProgress(int resLoadingProgress) {
        this.resLoadingProgress = resLoadingProgress;
    }

    private void addButton() {
        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The icon and the spinner get the same rules, so they share one spot and only one of them
        // is visible at a time.
        lp.addRule(RelativeLayout.RIGHT_OF,ID_TIME);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        button.setLayoutParams(lp);
        button.setImageResource(resPlayIcon);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(button);
    }

    private void addTime() {
        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        // The margin and the 22 text size are raw pixels, not scaled for screen density.
        lp.rightMargin = 4;
        time.setLayoutParams(lp);
        addView(time);
        time.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22);
        time.setTextColor(Color.WHITE);
    }

    private void addProgressBar() {
        LayoutParams lp = new LayoutParams(
                35, 35);
        lp.addRule(RelativeLayout.RIGHT_OF,ID_TIME);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(lp);
        addView(progressBar);
    }

    public void reset() {
        progressBar.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
        button.setImageResource(resPlayIcon);

        currentState = STATE_STOP;
    }

    @Override public void onLoad() {
        progressBar.setVisibility(View.VISIBLE);
        button.setVisibility(View.GONE);

        currentState = STATE_PREPARE;
    }

    @Override public void onStart() {
        progressBar.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
        button.setImageResource(resPauseIcon);

        currentState = STATE_PLAYING;
    }

    /**
     * Only the icon changes; the state becomes STATE_STOP, so the next click goes through playUrl
     * rather than pause.
     */
    @Override public void onPause() {
        button.setImageResource(resPlayIcon);

        currentState = STATE_STOP;
    }

    @Override public void onStop() {
        reset();
    }

    /**
     * With sql true the first entry is used as the url as is; otherwise it is turned into a
     * download url by PFInterface. Any later entries are ignored.
     */
    public void setRecource(String[] diarySounds,final boolean sql) {
        if(diarySounds!= null && diarySounds.length > 0){
            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }
            if (sql) {
                url = diarySounds[0];
            } else {
                url = PFInterface.attachmentDownloadUrlNoSize(diarySounds[0]);
            }
            MusicApplication.shareInstance();
            Player player = MusicApplication.player;
            // Same url as the player's current one: keep the visual state and only reattach the
            // listener.
            if (player != null && player.getCurrentUrl() != null
                    && player.getCurrentUrl().equals(url)) {
                Log.d("test_4", "cancel_click" + currentState);
                setClick(sql);
                return;
            }
        }else {
            // Null or empty input hides the view, but the reset and the click listener below still
            // run.
            if(getVisibility() != View.GONE) {
                setVisibility(View.GONE);
            }
        }
        reset();
        Log.d("test_4", "set click"+ currentState);
        setClick(sql);
    }

    /**
     * Each call replaces the earlier listener. sql is captured now, but the url is read from the
     * clicked view at click time.
     */
    private void setClick(final boolean sql) {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("test_4", "state=" + currentState);
                MusicApplication.shareInstance();
                Player player = MusicApplication.player;
                // Both the prepare and the playing state lead to pause.
                if (currentState != AudioPlayButton.STATE_STOP) {
                    Log.d("test_4", "state_pause=" + currentState);
                    player.pause();
                } else {
                    Log.d("test_4", "state_start=" + currentState+""+url);
                    player.playUrl(((AudioPlayButton) v).url, (AudioPlayButton) v,sql);
                }
            }
        });
    }

}
