/*
 * A compound view showing a disc image, a name, a VIP marker and a play button that swaps with a
 * progress spinner. The disc image is a local drawable background with a remotely loaded picture
 * over it through Fresco. The state field decides which of button and spinner is visible, and
 * setState changes that visibility and notifies the listener. downloadTone fetches the audio on a
 * background thread into app-private storage, named by the MD5 of its URL, and the handler brings
 * the result back to the handler's thread as a state change. toneFile must hold a numeric id
 * before downloadTone or getFile runs.
 */
package com.jalritec.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.player.PTTJDownLoadUtil;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

public class PFCDStyleButton extends RelativeLayout{

    public InstrumentedDraweeView cdDraweeView;
    private ImageView cdImage;
    private ProgressBar progressBar;
    public ImageView button;
    private TextView name,vipIcon;
    /**
     * When non-null, downloadTone uses this URL instead of the one built from toneFile, and the
     * cached file is named after it.
     */
    public String toneFileUrl;
    private int res_stop = R.drawable.btn_stop_hd;
    private int res_play = R.drawable.btn_play_hd;
    /**
     * Starts as STOP after construction; afterwards it is changed through setState.
     */
    public CDState state;
    public boolean isfree = true;
    /**
     * Attachment id as a decimal string; Integer.valueOf throws NumberFormatException if it is
     * null or not numeric.
     */
    public String toneFile;
    CDStateLisener lisener;
    public static enum CDState {
        STATE_STOP,
        STATE_PREPARE,
        STATE_PLAYING,
        STATE_SELECTED,
        STATE_UNSELETED,
    }
    public static interface CDStateLisener{
        public void onStateChaged(PFCDStyleButton ptb , CDState s);
    }
    public CDState getState(){
        return state;
    }
    /**
     * The changed flag is computed before the assignment so the comparison sees the previous
     * state.
     */
    public void setState(CDState s){
        boolean changed = false;
        if (state!=s){
            changed = true;
        }
        state = s;
        if (button!=null&&s==CDState.STATE_PLAYING){
        }else if (button!=null&&s==CDState.STATE_STOP){
        }
        // PREPARE shows the spinner in place of the button; any other state shows the button. Both
        // views come from the constructor, so this runs only after construction.
        if (state==CDState.STATE_PREPARE){
            button.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }else {
            progressBar.setVisibility(View.GONE);
            button.setVisibility(View.VISIBLE);
        }
        // The listener fires on a real change, and also every time STOP is set even when already
        // STOP, so repeated stops are reported each time.
        if (lisener!=null&&(changed||state==CDState.STATE_STOP)){
            lisener.onStateChaged(this,s);
        }
    }
    public PFCDStyleButton(Context context) {
        this(context, null);
    }
    public void setCdImageDrawable(int cdbg){
        cdImage.setBackgroundResource(cdbg);
    }
    public PFCDStyleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public void setCDName(String str){
        if (!TextUtils.isEmpty(str)){
            name.setText(str);
        }
    }
    public void setLisener(CDStateLisener l){
        lisener = l;
    }
    public PFCDStyleButton(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.common_cd_layout, this);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        name = (TextView) findViewById(R.id.name);
        cdDraweeView = (InstrumentedDraweeView) findViewById(R.id.bg_img_draw);
        vipIcon = (TextView) findViewById(R.id.vip_icon);
        button = (ImageView) findViewById(R.id.button);
        // A click in STOP moves to PREPARE, which swaps the button for the spinner and notifies
        // the listener.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state==CDState.STATE_PLAYING){

                }else if (state == CDState.STATE_STOP) {
                    setState(CDState.STATE_PREPARE);
                }
            }
        });
        cdImage = (ImageView) findViewById(R.id.bg_img);
        // Reads the XML attributes after the child views exist, since init writes into name and
        // cdImage.
        init(attrs, defStyle);
        // Assigned directly rather than through setState, so no listener is notified; none can be
        // set yet during construction anyway.
        state = CDState.STATE_STOP;
        toneFileUrl = null;
    }
    /**
     * Builds an 80x80 image URL for the id, reuses the view's current controller so Fresco can
     * recycle it, and keeps the view's own listener attached.
     */
    public void setCdDraweeViewUri(String pid){
        String url  = PFInterface.imageAttachmentUrl(pid, new PFInterface.Size(80,80));
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(url))
                .build();

        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(cdDraweeView.getController());

        DraweeController controller = controllerBuilder
                .setControllerListener(cdDraweeView.getListener())
                .setAutoPlayAnimations(true)
                .build();
        cdDraweeView.setController(controller);
    }
    /**
     * A missing cd_name gives empty text, and a missing cd_drawable falls back to
     * btn_yuansheng_normal; the TypedArray is recycled once both are read.
     */
    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs, R.styleable.PFCDStyleButton, defStyle, 0);
        String cdname = typedArray.getString(R.styleable.PFCDStyleButton_cd_name);
        if (!TextUtils.isEmpty(cdname)){
            name.setText(cdname);
        }else {
            name.setText("");
        }
        int cdbg = typedArray.getResourceId(R.styleable.PFCDStyleButton_cd_drawable, R.drawable.btn_yuansheng_normal);
        cdImage.setBackgroundResource(cdbg);
        typedArray.recycle();
    }
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, so the
     * worker thread's messages are handled there. what 0 means PLAYING and 1 means STOP; case 1
     * falls into default, which only breaks.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    setState(CDState.STATE_PLAYING);
                    break;
                case 1:
                    setState(CDState.STATE_STOP);
                default:
                    break;
            }
        }
    };
    /**
     * Example: with toneFile "12" and toneFileUrl null, the URL comes from id 12, and the file is
     * getFileStreamPath(MD5 of that URL), so the same URL always maps to the same file. A cached
     * file skips PREPARE and still reaches PLAYING only through the handler, after this method
     * returns.
     */
    public void downloadTone(){
        String url = PFInterface.attachmentDownloadUrlWithNoSize(Integer.valueOf(toneFile));
        if (toneFileUrl!=null){
            url = toneFileUrl;
        }
        final String url2 = url;
        String filepath = MusicApplication.shareInstance().getFileStreamPath(PTTJDownLoadUtil.MD5Encode(url2)).getAbsolutePath();
        if ( !PTTJDownLoadUtil.fileexits( filepath ) ){
            setState(CDState.STATE_PREPARE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PTTJDownLoadUtil downLoadUtil = new PTTJDownLoadUtil(MusicApplication.shareInstance());
                    // Runs off the main thread; success posts 0 (PLAYING), failure posts 1 (STOP).
                    boolean isfinished = downLoadUtil.downFiletoDecive(url2, PTTJDownLoadUtil.MD5Encode(url2));
                    if (isfinished){
                        handler.sendEmptyMessage(0);
                    }else {
                        handler.sendEmptyMessage(1);
                    }
                }
            }).start();
        }else {
            handler.sendEmptyMessage(0);
        }
    };
    /**
     * Builds the path from toneFile alone; it matches the file downloadTone wrote only when
     * toneFileUrl was null.
     */
    public String getFile(){
        String url = PFInterface.attachmentDownloadUrlWithNoSize(Integer.valueOf(toneFile));
        String filepath = MusicApplication.shareInstance().getFileStreamPath(PTTJDownLoadUtil.MD5Encode(url)).getAbsolutePath();
        PTTJDownLoadUtil.fileexits( filepath );
        return filepath;
    }

    public void setFree(boolean b){
        isfree = b;
        // The VIP marker shows only for items that are not free.
        vipIcon.setVisibility(isfree?View.GONE:View.VISIBLE);
    }

    public void setRes_stop(int res_stop) {
        this.res_stop = res_stop;
        if (state==CDState.STATE_PLAYING){
        }
    }
    public void setRes_play(int res_play) {
        this.res_play = res_play;
        if (state==CDState.STATE_STOP){
        }
    }
    /**
     * Sets the pause icon directly without touching state or notifying the listener; setUnSelected
     * does the same with the play icon.
     */
    public void setSelected(){
        this.button.setImageResource(R.drawable.icon_workpublished_pause_normal);
    }
    public void setUnSelected(){
        this.button.setImageResource(R.drawable.icon_workpublished_play_normal);
    }
}
