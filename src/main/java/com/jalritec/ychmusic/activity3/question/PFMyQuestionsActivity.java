package com.jalritec.ychmusic.activity3.question;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.viewpagerindicator.TabPageIndicator;

/**
 * 我的问答: the questions of the logged-in user, each list a QuestionFragment. A teacher gets two
 * tabs, the questions asked of him (position 0) and the questions he asked (position 1); anyone
 * else gets the list of the questions he asked alone. Opened from the right header button of the
 * question pages (MusicsFragment, QuestionsFragment).
 */
public class PFMyQuestionsActivity extends BaseActivity implements PFHeader.PFHeaderListener {

    private static final String INTENT_PARAM_ISTEACHER = "INTENT_PARAM_ISTEACHER";

    /**
     * The list requests of QuestionFragment, indexed by its position: 0 lists the questions asked
     * of the user (a teacher), 1 the questions the user asked. Each ends with "?" or "&" because the
     * fragment appends "userId=..." directly.
     */
    final String[] apis = {"/question/records?teacher=1&",
            "/question/records?"};

    final String[] titles = {"向我提问", "我的提问"};

    private PFHeader mHeaderLayout;
    /**
     * One slot per api. The pager adapter fills a slot on first use and returns the same fragment
     * afterwards.
     */
    private QuestionFragment[] mFragments = new QuestionFragment[apis.length];
    private boolean isTeacher = false;

    /**
     * The boolean chooses between the tabbed teacher view and the single list of asked questions.
     */
    public static Intent createActivity(Context context, boolean isTeacher) {
        Intent intent = new Intent(context, PFMyQuestionsActivity.class);
        intent.putExtra(INTENT_PARAM_ISTEACHER, isTeacher);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_questions);
        Intent intent = getIntent();
        if (intent.hasExtra(INTENT_PARAM_ISTEACHER)) {
            isTeacher = intent.getBooleanExtra(INTENT_PARAM_ISTEACHER, false);
        }
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("我的问答", "");
        if (isTeacher) {
            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(new QuestionsAdapter(getSupportFragmentManager()));

            TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
            indicator.setViewPager(pager);
        } else {
            // Only the questions the user asked, without tabs.
            findViewById(R.id.pager).setVisibility(View.GONE);
            findViewById(R.id.indicator).setVisibility(View.GONE);
            findViewById(R.id.container).setVisibility(View.VISIBLE);
            if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, QuestionFragment.newInstance(apis[1], 1)).commit();
            }
        }
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    class QuestionsAdapter extends FragmentPagerAdapter {

        public QuestionsAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The fragment is built once per position, with that api and that index.
         */
        @Override
        public Fragment getItem(int position) {
            if (mFragments[position] == null) {
                mFragments[position] = QuestionFragment.newInstance(apis[position], position);
            }
            return mFragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return apis.length;
        }
    }
}
