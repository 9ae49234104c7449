/*
 * Shows the logged-in user's published content on two swipeable pages picked by a radio group.
 * onCreate inflates the layout, and initViews sets up the header with only the back button visible
 * and then calls reload. reload builds a fragment pager whose page 0 is the published-albums list
 * and page 1 is a personal music fragment, both for the login user id. The checked radio button
 * sets the pager's current page. onResume moves the main screen back to tab 0 when no user is
 * logged in and tab 3 is showing.
 */
package com.jalritec.ychmusic.activity3.published;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity3.music.MusicPersonalFragment;

public class PublishedActivity extends BaseActivity implements PFHeader.PFHeaderListener {
    private static String TAG = "PublishedActivity";

    private PFHeader mHeaderLayout;
    private RadioGroup mSegmentText;
    private ViewPager pager;
    private GoogleMusicAdapter adapter;

    private InstrumentedDraweeView userHead;
    private int preUserid = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_published);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmLeftBtn().setVisibility(View.VISIBLE);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("发布内容", "");
        mHeaderLayout.findViewById(R.id.head_button_tools).setVisibility(View.GONE);
        mHeaderLayout.setListener(this);

        mSegmentText = (RadioGroup) findViewById(R.id.segment_text2);

        // mSegmentText must be assigned before this call, because reload installs its
        // checked-change listener on it.
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void reload() {
        // Each call makes a fresh adapter and replaces the radio group's listener, so calling
        // reload again rebuilds both pages from scratch.
        adapter = new GoogleMusicAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager2);
        pager.setAdapter(adapter);
        mSegmentText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                //获取id，设置ViewPager当前的页面
                int index = 0;
                // Checking button_one shows the albums page (index 0); any other checked id shows
                // page 1.
                if (checkedId == R.id.button_one) {
                    index = 0;
                } else {
                    index = 1;
                }

                pager.setCurrentItem(index);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This reads MainActivity.instance statically, so it depends on that instance being set
        // whenever this activity resumes.
        if(!AccountInfoManager.sharedManager().isUserLogined() && MainActivity.instance.currentTabIndex==3)
            MainActivity.instance.onTabClicked(0);
    }

    @Override
    protected void initEvents() {
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    /**
     * Titles come from the imtitle string array when the adapter is built, and getPageTitle
     * indexes it directly, so the array needs at least two entries for the two pages.
     */
    class GoogleMusicAdapter extends FragmentPagerAdapter {
        String[] titles = getResources().getStringArray(R.array.imtitle);
        public GoogleMusicAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            if (position==0) {
                // The login user id is read when the pager creates the fragment, so each page is
                // bound to whoever is logged in at that moment.
                return PublishedAlbumsFragment.newInstance(AccountInfoManager.sharedManager().loginUserId());
            }else {
                return MusicPersonalFragment.newInstance(AccountInfoManager.sharedManager().loginUserId());
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
