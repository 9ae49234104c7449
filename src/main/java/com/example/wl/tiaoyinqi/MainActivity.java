/*
 * Runs an instrument tuner: eight instrument fragments share one container, and only one is
 * visible at a time. setNoteText combines the per-instrument tables with the chosen string to set
 * the note label and the target frequency fre. That uses a 440 or 442 Hz base. AudioProcess
 * reports detected frequencies to a listener, which moves the pointer through getDegree and
 * makeAnimation and marks whether the pitch is within 20 cents. Tapping a string stores its index
 * per instrument and plays a pitch-shifted reference sample through SoundPool. Capture stops in
 * onPause and restarts in onResume, and the visible tag and string indices survive recreation.
 */
package com.example.wl.tiaoyinqi;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import com.example.wl.tiaoyinqi.audio.AudioProcess;
import com.example.wl.tiaoyinqi.yueqifragments.GuitarFragment;
import com.example.wl.tiaoyinqi.yueqifragments.GuqinFragment;
import com.example.wl.tiaoyinqi.yueqifragments.GuzhengFragment;
import com.example.wl.tiaoyinqi.yueqifragments.Lyre15Fragment;
import com.example.wl.tiaoyinqi.yueqifragments.Lyre7Fragment;
import com.example.wl.tiaoyinqi.yueqifragments.PipaFragment;
import com.example.wl.tiaoyinqi.yueqifragments.ShouboqinFragment;
import com.example.wl.tiaoyinqi.yueqifragments.YoukeliliFragment;

/**
 * 各种民族乐器调音器
 */
public class MainActivity extends FragmentActivity implements MyCallbacks,View.OnClickListener {
    /**
     * Instrument indices: each is the position of that instrument's tag in TAGs and the row used
     * in every per-instrument table below, so the order must stay the same everywhere.
     */
    public static final int TAG_NUM_guitar=0;
    public static final int TAG_NUM_shouboqin=1;
    public static final int TAG_NUM_lyre7=2;
    public static final int TAG_NUM_lyre15=3;
    public static final int TAG_NUM_guzheng=4;
    public static final int TAG_NUM_guqin=5;
    public static final int TAG_NUM_pipa=6;
    public static final int TAG_NUM_youkelili=7;
    /**
     * Twelfth root of two, the ratio of one equal-tempered semitone; Math.pow(RATE, n) shifts a
     * frequency by n semitones.
     */
    private static final double RATE = 1.05946309436;
    /**
     * Ratios of 40, 20 and 10 cents (2^(c/1200)); multiplying and dividing fre by one of them
     * gives a band symmetric in pitch around the target.
     */
    private static final double RATE_40 = 1.02337391;
    private static final double RATE_20 = 1.01161945;
    private static final double RATE_10 = 1.00579941;//指针频率检测敏感度方面
    private static final double RATE_2 = 1.12246204831;
    private static final String LAST_SHOW_FRAGMENT="last";
    private static final String LAST_SHOW_XIAN="lastXian";
    /**
     * Target frequency in Hz, recomputed by setNoteText; the start value is E4, which guitar
     * string 0 also yields.
     */
    private float fre = 329.62756f;
    private int currentFragmentTagNum;//当前乐器序号
    private TextView mNumText;
    private TextView mLetText;
    private TextView mTextView;
    private TextView mXianNum;
    private ImageView pointer;
    private FragmentManager fm;
    private SoundPool mSoundPool;
    private AudioProcess audioProcess;
    private RotateAnimation animation;
    /**
     * Absolute Y coordinate of the pointer's rotation pivot, computed once in onCreate.
     */
    private int xuanzhuandianY;
    /**
     * Angle of the last rotation, used as the start angle of the next one so the pointer continues
     * from where it stopped.
     */
    private float prePos;
    /**
     * Chooses the pointer drawable in makeAnimation and must be set before each call.
     */
    private boolean isExact;//是否在误差范围内
    /**
     * Tag of the visible fragment; showFragment hides it when switching, and it is saved in
     * onSaveInstanceState.
     */
    private String lastShowFragmentTag;
    private Fragment guitarFragment;
    private Fragment shouboqinFragment;
    private Fragment lyre7Fragment;
    private Fragment youkeliliFragment;
    private Fragment lyre15Fragment;
    private Fragment guzhengFragment;
    private Fragment guqinFragment;
    private Fragment pipaFragment;

    private final String TAG_shuomingDialog="shuoming";
    private final String TAG_selectDialog="select";
    private final String TAG_tipDialog="tip";
    private ShuomingDialog mShuomingDialog;
    private TipDialog mTipDialog;
    private SelectDialog mSelectDialog;
    /**
     * Fragment tags indexed by the TAG_NUM_* constants; onCreate maps a restored tag back to its
     * index through this array.
     */
    private final String[] TAGs = {"guitar","shouboqin","lyre7","lyre15","guzheng","guqin","pipa","youkelili"};

    /**
     * Twelve pitch names starting at C; setNoteText indexes it with letNum % 12, so index 9 is A.
     */
    private final String STR_LET[]={"C","♯C","D","♯D","E","F","♯F","G","♯G","A","♯A","B"};
    /**
     * Indexed [instrument][position / 5]: every group of five strings has its own reference note,
     * and this gives that note's pitch class.
     */
    private final int num_first_letter[][]={{9,4},{7,4,0},{7,2},{0,4,7},{4,4,4,4,2},{5,0},{9},{0}};//首音对应字母
    /**
     * Octave number of each group's reference note; setNoteText adds the octaves carried by the
     * string offset.
     */
    private final int first_num[][]={{2,2},{4,5,6},{4,4},{5,4,3},{5,4,3,2,2},{2,2},{3},{4}};//首音对应序号
    /**
     * Reference samples per instrument and string group, loaded by loadBiaoZhunYin and played at a
     * shifted rate.
     */
    private final int midPath[][]={{R.raw.g3_196,R.raw.e2_82},{R.raw.f4_349,R.raw.d5sheng_622,R.raw.g5sheng_831},
            {R.raw.f4_349,R.raw.c4_262},
            {R.raw.a4sheng_466,R.raw.c4_262,R.raw.g3_196},
            {R.raw.d5sheng_622,R.raw.f4_349,R.raw.d3_147,R.raw.e2_82,R.raw.b1_62},
            {R.raw.e2_82,R.raw.b1_62},
            {R.raw.c4_262},
            {R.raw.c4_262}};
    /**
     * Semitones added to the group's sample before the string's own offset when computing the
     * playback rate.
     */
    private final int num_first[][]={{-10,0},{2,1,4},{2,2},{2,4,0},{1,-1,2,0,3},{1,1},{-3},{0}};//序号
    /**
     * Indexed [instrument][string position]; the row length is the string count, and position / 5
     * must stay within the rows above.
     */
    private final int num_xians[][] ={{19,14,10,5,0,0},{0,2,4,5,7,0,1,3,5,7,0,2,4,5,7},{9,7,4,2,0,2,0},
            {7,5,4,2,0,7,5,3,1,0,7,5,4,2,0},{10,7,5,2,0,10,7,5,2,0,10,7,5,2,0,10,7,5,2,0,0},
            {9,7,4,2,0,2,0},{12,7,5,0},{9,4,0,7}};//距首音半音数
    /**
     * k holds the two latest accepted readings, written alternately by i % 2; j is the reading to
     * show when input drops out, with -1 meaning none.
     */
    private float[] k={-1.0f,-1.0f};
    private int i = 0;
    private float j=-1.0f;
    /**
     * Selected string position per instrument, in TAGs order, so switching instruments restores
     * each one's last string.
     */
    private int[] lastShowXian={0,0,0,0,0,0,0,0};
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor editor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_string);

        // Pool with up to five streams; showFragment replaces it and onDestroy releases it.
        mSoundPool = new SoundPool(5,AudioManager.STREAM_MUSIC, 0);
        fm=getSupportFragmentManager();
        // After recreation the FragmentManager has already restored all eight tagged fragments.
        // They are looked up rather than created again, all are hidden, and the saved one is
        // shown.
        if(savedInstanceState!=null){
            guitarFragment=fm.findFragmentByTag(TAGs[TAG_NUM_guitar]);
            pipaFragment=fm.findFragmentByTag(TAGs[TAG_NUM_pipa]);
            guzhengFragment=fm.findFragmentByTag(TAGs[TAG_NUM_guzheng]);
            shouboqinFragment=fm.findFragmentByTag(TAGs[TAG_NUM_shouboqin]);
            guqinFragment=fm.findFragmentByTag(TAGs[TAG_NUM_guqin]);
            lyre7Fragment=fm.findFragmentByTag(TAGs[TAG_NUM_lyre7]);
            lyre15Fragment=fm.findFragmentByTag(TAGs[TAG_NUM_lyre15]);
            youkeliliFragment=fm.findFragmentByTag(TAGs[TAG_NUM_youkelili]);

            lastShowFragmentTag=savedInstanceState.getString(LAST_SHOW_FRAGMENT);
            fm.beginTransaction().hide(guitarFragment).hide(pipaFragment)
                    .hide(guzhengFragment).hide(shouboqinFragment).hide(lyre7Fragment)
                    .hide(lyre15Fragment).hide(guqinFragment).hide(youkeliliFragment)
                    .show(fm.findFragmentByTag(lastShowFragmentTag)).commit();
        }else {
            guitarFragment = new GuitarFragment();
            pipaFragment=new PipaFragment();
            guzhengFragment=new GuzhengFragment();
            shouboqinFragment=new ShouboqinFragment();
            guqinFragment=new GuqinFragment();
            lyre7Fragment=new Lyre7Fragment();
            lyre15Fragment=new Lyre15Fragment();
            youkeliliFragment=new YoukeliliFragment();

            // Adds the fragments only when the container is empty; guitar is left as the visible
            // one.
            Fragment fragment = fm.findFragmentById(R.id.fragment_container);
            if (fragment == null) {
                fm.beginTransaction()
                        .add(R.id.fragment_container, guitarFragment,TAGs[TAG_NUM_guitar])
                        .add(R.id.fragment_container, pipaFragment,TAGs[TAG_NUM_pipa])
                        .add(R.id.fragment_container, guzhengFragment,TAGs[TAG_NUM_guzheng])
                        .add(R.id.fragment_container, shouboqinFragment,TAGs[TAG_NUM_shouboqin])
                        .add(R.id.fragment_container, guqinFragment,TAGs[TAG_NUM_guqin])
                        .add(R.id.fragment_container, lyre7Fragment,TAGs[TAG_NUM_lyre7])
                        .add(R.id.fragment_container, lyre15Fragment,TAGs[TAG_NUM_lyre15])
                        .add(R.id.fragment_container, youkeliliFragment,TAGs[TAG_NUM_youkelili])
                        .hide(lyre15Fragment).hide(lyre7Fragment).hide(guzhengFragment).hide(pipaFragment).hide(shouboqinFragment)
                        .hide(guqinFragment).hide(youkeliliFragment).commit();
            }
            lastShowFragmentTag=TAGs[TAG_NUM_guitar];//记录最后一个fragment的tag，便于找到横竖屏切换前显示中的fragment
        }


        // Back, help and change buttons all go to onClick, which routes by view id.
        int[] ibIds={R.id.activity_btn_back,R.id.activity_btn_help,R.id.activity_btn_change};
        for (int id:
             ibIds) {
            ImageButton ib=(ImageButton) findViewById(id);
            ib.setOnClickListener(this);
        }
        mXianNum=(TextView) findViewById(R.id.xian_num);
        mTextView= (TextView) findViewById(R.id.activity_textView);
        mLetText = (TextView) findViewById(R.id.activity_textView_big);
        mNumText = (TextView) findViewById(R.id.activity_textView_small);
        pointer = (ImageView) findViewById(R.id.pointer);
        //获取控件运行时的layoutparams
        ViewGroup.MarginLayoutParams mLayoutParams=(ViewGroup.MarginLayoutParams)pointer.getLayoutParams();
        // 52dp converted to pixels for this screen's density.
        int offset=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,52,getResources().getDisplayMetrics());//加上距离顶部的距离
        xuanzhuandianY = mLayoutParams.height/2+offset;

        //显示对话框
        mSharedPreferences = getSharedPreferences("tiaoyinqi", MODE_PRIVATE);
        editor = mSharedPreferences.edit();
        // After recreation the FragmentManager has restored any open dialog, so it is reused.
        mShuomingDialog=(ShuomingDialog) fm.findFragmentByTag(TAG_shuomingDialog);
        if(mShuomingDialog==null) mShuomingDialog=new ShuomingDialog();
        mSelectDialog=(SelectDialog) fm.findFragmentByTag(TAG_selectDialog);
        if(mSelectDialog==null) mSelectDialog=new SelectDialog();
        mTipDialog=(TipDialog) fm.findFragmentByTag(TAG_tipDialog);
        if(mTipDialog==null) mTipDialog=new TipDialog();
        // On first launch, with the stored value 0, shows the tip and help dialogs once and stores
        // 1.
        int isFirst=mSharedPreferences.getInt("isFirst", 0);
        if(isFirst==0){
            mTipDialog.show(fm,TAG_tipDialog);
            mShuomingDialog.show(fm,TAG_shuomingDialog);
            editor.putInt("isFirst",1).apply();
        }

        // Restores string indices and derives the instrument index from the saved tag; this relies
        // on TAGs order matching the TAG_NUM_* constants.
        if(savedInstanceState!=null){
            lastShowXian=savedInstanceState.getIntArray(LAST_SHOW_XIAN);
            currentFragmentTagNum=Arrays.asList(TAGs).indexOf(lastShowFragmentTag);
            mXianNum.setText(String.valueOf(lastShowXian[currentFragmentTagNum]+1));
        } else currentFragmentTagNum=0;
        // Computes fre for the current string's group before capture starts, so the first readings
        // are compared against the right target.
        setNoteText(lastShowXian[currentFragmentTagNum]/5);
        // A failure to start capture is logged so the activity still opens.
        try{
            startShiyin();
        }catch (IllegalStateException e){
            Log.e("startShiyin",e.toString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(LAST_SHOW_FRAGMENT,lastShowFragmentTag);
        outState.putIntArray(LAST_SHOW_XIAN,lastShowXian);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            // onCreate already started capture, so the first resume does nothing; onPause sets
            // audioProcess to null, which makes later resumes restart it.
            if(audioProcess==null) startShiyin();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops capture and cancels the pointer animation while the activity is not in the
        // foreground.
        stopShiyin();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mSoundPool!=null){
            mSoundPool.release();
            mSoundPool=null;
        }
    }

    @Override
    public void onButtonOffClick(int position) {
        // Position 0 closes the help dialog; any other value closes the tip dialog.
        if(position==0) mShuomingDialog.dismiss();
        else {
            mTipDialog.dismiss();
        }
    }

    @Override
    public void onYueqiSelect(View v) {
        // currentFragmentTagNum is set before showFragment because showFragment reads it for the
        // string label and note; any other id only closes the selection dialog.
        int id = v.getId();
        if (id == R.id.btn_guitar) {
            mTextView.setText(getString(R.string.guitar));
            currentFragmentTagNum=TAG_NUM_guitar;
            showFragment(guitarFragment);
        } else if (id == R.id.btn_shouboqin) {
            mTextView.setText(getString(R.string.shouboqin));
            currentFragmentTagNum=TAG_NUM_shouboqin;
            showFragment(shouboqinFragment);
        } else if (id == R.id.btn_lyre7) {
            mTextView.setText(getString(R.string.lyre7));
            currentFragmentTagNum=TAG_NUM_lyre7;
            showFragment(lyre7Fragment);
        } else if (id == R.id.btn_lyre15) {
            mTextView.setText(getString(R.string.lyre15));
            currentFragmentTagNum=TAG_NUM_lyre15;
            showFragment(lyre15Fragment);
        } else if (id == R.id.btn_guzheng) {
            mTextView.setText(getString(R.string.guzheng));
            currentFragmentTagNum=TAG_NUM_guzheng;
            showFragment(guzhengFragment);
        } else if (id == R.id.btn_guqin) {
            mTextView.setText(getString(R.string.guqin));
            currentFragmentTagNum=TAG_NUM_guqin;
            showFragment(guqinFragment);
        } else if (id == R.id.btn_pipa) {
            mTextView.setText(getString(R.string.pipa));
            currentFragmentTagNum=TAG_NUM_pipa;
            showFragment(pipaFragment);
        } else if (id == R.id.btn_youkelili) {
            mTextView.setText(getString(R.string.youkelili));
            currentFragmentTagNum=TAG_NUM_youkelili;
            showFragment(youkeliliFragment);
        } else {
            mSelectDialog.dismiss();
        }
    }

    @Override
    public void onXianClick(int position) {
        // Strings come in groups of five, and col selects the group's reference note and sample.
        int col=position/5;
        lastShowXian[currentFragmentTagNum]=position;
        mXianNum.setText(String.valueOf((position+1)));

        // Without record permission, a request is issued and no reference tone plays for this tap.
        if(hasRecordingPermission()) loadBiaoZhunYin(col, position);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any other id, which is the change button, opens the instrument selection dialog.
        if (id == R.id.activity_btn_back) {
            finish();
        } else if (id == R.id.activity_btn_help) {
            mShuomingDialog.show(fm,TAG_shuomingDialog);//使用getSupportFrangmentManager()且平放参数为参数要传入android.support.v4.app.FragmentManager
        } else {
            mSelectDialog.show(fm,TAG_selectDialog);//使用getSupportFrangmentManager()且平放参数为参数要传入android.support.v4.app.FragmentManager
        }
    }

    private void showFragment(Fragment f){
        // The pool is released and rebuilt, so samples loaded for the previous instrument are
        // dropped.
        if(mSoundPool!=null){
            mSoundPool.release();
            mSoundPool=null;
        }
        // Resets the pointer to 0 degrees with the in-tune drawable.
        isExact=true;
        makeAnimation(0);
        mSoundPool = new SoundPool(5,AudioManager.STREAM_MUSIC, 0);
        // Recomputes the note and target for the newly chosen instrument's remembered string.
        int tablaturePause=lastShowXian[currentFragmentTagNum]/5;
        mXianNum.setText(String.valueOf((lastShowXian[currentFragmentTagNum]+1)));
        setNoteText(tablaturePause);
        // Only runs a transaction when f is not already visible; it hides the previous tag, shows
        // f and records f's tag.
        if(f.isVisible()){} else {
            fm.beginTransaction().hide(fm.findFragmentByTag(lastShowFragmentTag)).show(f).commit();
            lastShowFragmentTag=f.getTag();
        }

        mSelectDialog.dismiss();

    }

    /**
     * Parameter i is the string group and hides the field i inside this method. Each call loads
     * one sample and replaces the completion listener, which plays it as soon as it is ready.
     */
    private void loadBiaoZhunYin(final int i,final int position){
        setNoteText(i);
        mSoundPool.load(this, midPath[currentFragmentTagNum][i], 1);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Shifts the sample by num_first + string offset semitones, scaled by jzFre / 440
                // (442 Hz gives ×1.0045). SoundPool limits rate to 0.5–2.0, i.e. 12 semitones
                // either way.
                float rate=(float) (Math.pow(RATE,num_first[currentFragmentTagNum][i]+num_xians[currentFragmentTagNum][position]) * (jzFre / 440));
                // Example: guitar position 0 shifts by -10 + 19 = 9 semitones, giving a rate of
                // 2^(9/12) ≈ 1.682 at the 440 base. It plays at full volume on both channels,
                // priority 0, with no loop.
                mSoundPool.play(sampleId, 1, 1, 0, 0, rate);
            }
        });
    }
    /**
     * Base A frequency, written by setNoteText and read in the load callback.
     */
    private double jzFre=440;
    /**
     * tablaturePause is the group index; the string comes from lastShowXian, so callers must store
     * the new position first. Example, guitar position 0: letNum = 9 + 19 = 28, giving E and
     * octave 28 / 12 + 2 = 4, then x = -5 and fre ≈ 329.63.
     */
    private void setNoteText(final int tablaturePause){
        int letNum = num_first_letter[currentFragmentTagNum][tablaturePause] + num_xians[currentFragmentTagNum][lastShowXian[currentFragmentTagNum]];
        mLetText.setText(STR_LET[letNum%12]);
        mNumText.setText(String.valueOf(letNum / 12 + first_num[currentFragmentTagNum][tablaturePause]));
        // Semitones from A4: (octave - 4) * 12 plus the pitch class minus 9. Guitar position 5
        // gives letNum 4, E2, x = -29 and about 82.4 Hz.
        double x = (letNum/12 + first_num[currentFragmentTagNum][tablaturePause] - 4) * 12 + (letNum%12-9);

        //莱雅琴以442Hz为基准，其余乐器以440Hz为基准
        if(currentFragmentTagNum==TAG_NUM_lyre7||currentFragmentTagNum==TAG_NUM_lyre15) jzFre=442;
        else jzFre=440;
        fre = (float) (Math.pow(RATE, x) * jzFre);
    }

    private void makeAnimation(float pos){
        //旋转中心：水平方向为自身中点，垂直方向为绝对坐标xuanzhuandianY
        animation = new RotateAnimation(prePos,pos,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.ABSOLUTE, xuanzhuandianY);
        // fillAfter keeps the final angle after the 200 ms rotation, so the pointer stays put
        // between readings.
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());

        // Posting to the UI thread lets the frequency listener call this as well as UI code.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pointer.startAnimation(animation);
                if(!isExact){
                    pointer.setBackgroundResource(R.drawable.pic_pointer2);
                }else {
                    pointer.setBackgroundResource(R.drawable.pic_pointer);
                }
            }
        });
        // Updated at once, not when the animation ends, so a rotation started mid-animation begins
        // from the intended angle.
        prePos=pos;
    }


    private void startShiyin(){
        audioProcess = new AudioProcess();
        audioProcess.setOnFreqChangedListener(new AudioProcess.OnFreqChangedListener() {
            @Override
            public void onFreqChanged(float freq) {

                // Readings are accepted only above 20 Hz and below twice the target; anything else
                // counts as a dropout.
                if (freq>20 && freq<2*fre) {
                    isExact=freq > fre / RATE_20 && freq < fre * RATE_20;
                    makeAnimation(getDegree(freq));//这是一个会操作UI的方法
                    k[i%2]=freq;
                    // When the two latest readings are within 10 cents of each other, j keeps
                    // whichever is closer to fre.
                    if(k[0]<k[1]*RATE_10
                            && k[0] >k[1]/RATE_10){
                        if(Math.abs(k[0]-fre)<Math.abs(k[1]-fre)) j=k[0];
                        else {
                            j=k[1];
                        }
                    }
                    i++;
                    // Wraps the counter so the parity index into k stays small.
                    if(i>100000 ) {
                        i = 0;
                    }
                } else if(j != -1){
                    isExact = j > fre / RATE_20
                            && j < fre * RATE_20;
                    makeAnimation(getDegree(j));
                    j = -1;
                    i=0;
                }
            }
        });
        audioProcess.start();

    }

    private void stopShiyin(){
        if(audioProcess!= null){
            audioProcess.stop();
            audioProcess=null;
        }
        // Cancelling the animation leaves the pointer where it is.
        if(animation!=null) animation.cancel();
    }


    /**
     * Maps a frequency to a pointer angle. Below 40 cents flat, it rises linearly from -56.5 at 20
     * Hz to about -36.5. Above 40 cents sharp, it runs from 36.5 to 56.5 at twice the target.
     * Within 10 cents it returns 0. Otherwise it is proportional: with fre 440 the band is about
     * 20.33 Hz, so 445 Hz gives about 8.98 degrees.
     */
    private float getDegree(float freq){
        float deg;
        if (freq<=fre/ RATE_40) {
            Log.d("MainActivity", "频率为"+freq+"，太小，中心频率为"+fre);
            deg = (float) (-56.5+20*(freq-20)/(fre/ RATE_40));
        } else if(freq>fre*RATE_40){
            Log.d("MainActivity", "频率为"+freq+"，太大，中心频率为"+fre);
            deg = (float) (20*(freq-fre* RATE_40)/(fre*(2-RATE_40))+36.5);
        } else {
            if(freq<fre* RATE_10 && freq>fre/ RATE_10){
                Log.d("MainActivity", "频率为"+freq+"，中心频率为"+fre);
                deg=0;
            }
            else {
                Log.d("MainActivity", "频率为"+freq+"，中心频率为"+fre);
                deg = (float) ((freq - fre) * 36.5 / (fre * RATE_40 - fre / RATE_40));
            }
        }
        return deg;
    }


    /**
     * Request code passed with the RECORD_AUDIO permission request.
     */
    private final int REQUEST_RECORD_AUDIO=0;

    /**
     * On API 23 and above, checks the runtime permission; if it is missing, it requests it and
     * returns false. Earlier versions return true.
     */
    private boolean hasRecordingPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!(checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED)){
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
                return false;
            }
            return true;
        }
        return true;
    }

}
