/*
 * Shows a user's works screen, choosing its layout from the logged-in state and whose works are
 * viewed. onCreate reads the user id, name and only-local flag from an Intent built by a
 * createActivity overload, then initViews picks one of three layouts: a ViewPager fed by
 * GoodsAdapter for one's own works, a MusicPersonalFragment for another user while logged in, or a
 * PFLocalWorksFragment when logged out. initEvents registers LoginReceiver so that a login
 * broadcast re-runs initViews when viewing one's own id. onDestroy unregisters that receiver.
 */
package com.jalritec.ychmusic.activity2.record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.music.MusicPersonalFragment;
import com.viewpagerindicator.TabPageIndicator;

public class PFWorksActivity extends BaseActivity implements PFHeader.PFHeaderListener, PFLocalWorksFragment.OnFragmentInteractionListener {
    /**
     * Read in onCreate into mShowLocal; when true the title becomes the drafts title and pager
     * page 0 becomes the local works fragment.
     */
    public static final String INTENT_PARAM_SHARE_ONLY_LOCAL = "only_local";
    public static final String INTENT_PARAM_SHARE_WORK = "share_work";
    public static final String INTENT_PARAM_SHARE_TOUSERID = "toUserId";
    public static final String INTENT_PARAM_USERNAME = "nickname";
    /**
     * Private key, so callers must go through createActivity to pass the viewed user's id.
     */
    private static final String INTENT_PARAM_USERID = "userId";
    private static final String TAG="PFWorksActivity";

    private PFHeader mHeaderLayout;
    private int userId;
    private String userName;
    private LoginReceiver mReveiver;
    boolean isSelf = false;
    private boolean mShowLocal = false;

    public static boolean[] needRefresh = new boolean[3];

    /**
     * Its length (2) sizes mStudentFragment, so any pager position GoodsAdapter serves must stay
     * below 2.
     */
    final String[] apis = {"/item_trade/records?",
            "/item_trade/records?status=ORDER&"};
    /**
     * Fragments cached by pager position; getItem fills a slot on first request and returns the
     * same instance afterwards.
     */
    private Fragment[] mStudentFragment = new Fragment[apis.length];

    /**
     * Puts no only_local extra, so mShowLocal keeps its default of false.
     */
    public static Intent createActivity(Context context, int userId, String userName) {
        Intent intent = new Intent();
        intent.setClass(context, PFWorksActivity.class);
        intent.putExtra(INTENT_PARAM_USERID, userId);
        intent.putExtra(INTENT_PARAM_USERNAME, userName);
        intent.putExtra(INTENT_PARAM_SHARE_WORK, false);
        return intent;
    }

    /**
     * 获取跳转到本类的Intent对象
     */
    public static Intent createActivity(Context context, int userId, String userName, boolean shareOnlyLocal) {
        Intent intent = new Intent();
        intent.setClass(context, PFWorksActivity.class);
        intent.putExtra(INTENT_PARAM_USERID, userId);
        intent.putExtra(INTENT_PARAM_USERNAME, userName);
        intent.putExtra(INTENT_PARAM_SHARE_WORK, false);
        intent.putExtra(INTENT_PARAM_SHARE_ONLY_LOCAL, shareOnlyLocal);
        return intent;
    }

    /**
     * Sharing variant: share_work is true and the target user id goes under toUserId.
     */
    public static Intent createActivity(Context context, int userId, String userName, int toUserId) {
        Intent intent = new Intent();
        intent.setClass(context, PFWorksActivity.class);
        intent.putExtra(INTENT_PARAM_USERID, userId);
        intent.putExtra(INTENT_PARAM_USERNAME, userName);
        intent.putExtra(INTENT_PARAM_SHARE_WORK, true);
        intent.putExtra(INTENT_PARAM_SHARE_TOUSERID, toUserId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without this extra userId stays 0, and isSelf compares 0 with the logged-in id.
        if(intent.hasExtra(INTENT_PARAM_USERID)) {
            userId = intent.getIntExtra(INTENT_PARAM_USERID, 0);
            userName = intent.getStringExtra(INTENT_PARAM_USERNAME);
        }
        if(intent.hasExtra(INTENT_PARAM_SHARE_ONLY_LOCAL)){
            mShowLocal = intent.getBooleanExtra(INTENT_PARAM_SHARE_ONLY_LOCAL, false);
        }
        // Set before setContentView; initViews recomputes it from the same extras.
        isSelf = (userId == AccountInfoManager.sharedManager().loginUserId());
        setContentView(R.layout.activity_pfworks2);
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in initEvents, which onCreate runs before any
        // destroy.
        unregisterReceiver(mReveiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        // Extras are read again so a rebuild started by LoginReceiver works from the same userId.
        Intent intent = getIntent();
        if(intent.hasExtra(INTENT_PARAM_USERID)) {
            userId = intent.getIntExtra(INTENT_PARAM_USERID, 0);
            userName = intent.getStringExtra(INTENT_PARAM_USERNAME);
        }
        isSelf = (userId == AccountInfoManager.sharedManager().loginUserId());
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle(isSelf ? "我的作品" : "作品", "");
        // Applied after the self/other title, so the drafts title wins whenever mShowLocal is set.
        if(mShowLocal){
            mHeaderLayout.setDefaultTitle("草稿箱", "");
        }
        mHeaderLayout.setListener(this);
        boolean logined = AccountInfoManager.sharedManager().isUserLogined();
        // Own works plus logged in gets the pager; otherwise the container holds one fragment
        // chosen by login state.
        if(isSelf && logined) {
            findViewById(R.id.pager).setVisibility(View.VISIBLE);
            // Indicator hidden because GoodsAdapter.getCount returns 1, so there is a single page.
            findViewById(R.id.indicator).setVisibility(View.GONE);
            findViewById(R.id.container).setVisibility(View.GONE);

            FragmentPagerAdapter adapter = new GoodsAdapter(getSupportFragmentManager());

            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(adapter);

            TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
            indicator.setViewPager(pager);
            // Asks for index 1, yet the adapter exposes only page 0.
            indicator.setCurrentItem(1);
        } else {
            if(logined) {
                findViewById(R.id.pager).setVisibility(View.GONE);
                findViewById(R.id.indicator).setVisibility(View.GONE);
                findViewById(R.id.container).setVisibility(View.VISIBLE);

                // Another user's works while logged in, loaded by their userId.
                Fragment f = MusicPersonalFragment.newInstance(userId);
                getSupportFragmentManager().beginTransaction().add(R.id.container, f).commit();
            } else {
                findViewById(R.id.pager).setVisibility(View.GONE);
                findViewById(R.id.indicator).setVisibility(View.GONE);
                findViewById(R.id.container).setVisibility(View.VISIBLE);

                // Logged out: only the local works fragment is shown.
                Fragment f = new PFLocalWorksFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.container, f).commit();
            }

        }
    }

    @Override
    protected void initEvents() {
        mReveiver = new LoginReceiver();
        // Matched by exact action string, so the login broadcast must use this same action.
        IntentFilter intentFilter = new IntentFilter("NOTIFICATION_USER_LOG_IN");
        registerReceiver(mReveiver, intentFilter);
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        return;
    }
    /**
     * Pager adapter for one's own works; pages come lazily from mStudentFragment and titles from
     * the worktitle array.
     */
    class GoodsAdapter extends FragmentPagerAdapter {
        /**
         * getPageTitle indexes this array by position, so it needs at least getCount entries.
         */
        String[] titles = getResources().getStringArray(R.array.worktitle);

        public GoodsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            String s = apis[position];
            if(mStudentFragment[position] == null){
                // Page 0 is local drafts when mShowLocal is set and the user's personal music
                // otherwise; page 1 is always local works.
                if(position == 0) {
                    if(mShowLocal) {
                        mStudentFragment[position] = new PFLocalWorksFragment();
                    } else {
                        mStudentFragment[position] = MusicPersonalFragment.newInstance(userId);
                    }
                } else if(position == 1){
                    mStudentFragment[position] = new PFLocalWorksFragment();
                }
            }
            return mStudentFragment[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            // Only page 0 is exposed, so the pager never requests slot 1 of mStudentFragment.
            return 1;
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses isSelf as last computed, so only viewing one's own id triggers a rebuild after
            // login.
            if(isSelf) {
                initViews();
            }
        }
    }
}
