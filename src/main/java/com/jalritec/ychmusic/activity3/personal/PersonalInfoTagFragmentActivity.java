/*
 * Shows a single profile page whose content is chosen by an integer type from the launching
 * Intent, together with the user, teacher and flag extras that the page needs. onCreate reads the
 * extras, then initViews sets the header title and builds a one-page pager whose only fragment is
 * picked by that type. For type 0 viewed by its own logged-in user, the header's right button
 * opens an edit screen. When that screen returns, the activity relaunches itself with the edited
 * fields and finishes, so the page is rebuilt from the updated bean.
 */
package com.jalritec.ychmusic.activity3.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.model.UserBean;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFEditInfoActivity;
import com.jalritec.ychmusic.activity3.music.MusicPersonalFragment;
import com.viewpagerindicator.TabPageIndicator;

public class PersonalInfoTagFragmentActivity extends BaseActivity implements
        PFHeader.PFHeaderListener {
    /**
     * Request code passed with the edit screen in onRightClicked and matched again in
     * onActivityResult.
     */
    private final int REQUEST_EDIT = 20;
    private PFHeader mHeaderLayout;
    private ViewPager pager;
    /**
     * Page type: 0 or any value above 3 gives the info page, 1 the question list, 2
     * KechengPersonalFragment, 3 MusicPersonalFragment; it also picks the header title.
     */
    private int mType = 2;
    private MusicAdapter adapter;
    private boolean isTeacher;
    private UserBean data;
    private int userId;
    private String userName;
    private UserBean.Teacher teacher;

    /**
     * Launch Intent without a userName extra, so the started activity reads userName as null;
     * userName is only passed on to the edit screen.
     */
    public static Intent createIntent(Context context, int type,
                                      boolean isTeacher, UserBean data, int userId,
                                      UserBean.Teacher teacher) {
        Intent intent = new Intent(context,
                PersonalInfoTagFragmentActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("isTeacher", isTeacher);
        intent.putExtra("data", data);
        intent.putExtra("userId", userId);
        intent.putExtra("teacher", teacher);
        return intent;
    }

    /**
     * Same as the other overload but also carries userName; onActivityResult uses this one so the
     * relaunch keeps every extra.
     */
    public static Intent createIntent(Context context, int type,
                                      boolean isTeacher, UserBean data, int userId, String userName,
                                      UserBean.Teacher teacher) {
        Intent intent = new Intent(context,
                PersonalInfoTagFragmentActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("isTeacher", isTeacher);
        intent.putExtra("data", data);
        intent.putExtra("userId", userId);
        intent.putExtra("teacher", teacher);
        intent.putExtra("userName", userName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Missing extras fall back to type 2 and userId 0.
        mType = intent.getIntExtra("type", 2);
        isTeacher = intent.getBooleanExtra("isTeacher", false);
        data = intent.getParcelableExtra("data");
        userId = intent.getIntExtra("userId", 0);
        userName = intent.getStringExtra("userName");
        teacher = intent.getParcelableExtra("teacher");
        // The layout must be set before initViews, which looks up the header, pager and indicator
        // in it.
        setContentView(R.layout.activity_new_talks);
        initViews();
        initEvents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_EDIT:
            // The edit screen answers with what it saved; the page is shown again with it.
            if (resultCode == RESULT_OK && data != null && this.data != null) {
                // Only these three fields are overwritten from the result; every other field of
                // the bean keeps its value.
                this.data.nickname = data.getStringExtra("nickname");
                this.data.description = data.getStringExtra("description");
                this.data.tags = data.getStringExtra("tags");
                // Relaunching with the edited bean and finishing replaces this screen, because the
                // pager's fragment was built from the old bean and is not updated in place.
                startActivity(createIntent(this, mType, isTeacher, this.data, userId, userName, teacher));
                finish();
            }
            break;
        }
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmLeftBtn().setVisibility(View.VISIBLE);
        mHeaderLayout.setVisibility(View.VISIBLE);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        String title;
        switch (mType) {
        case 1:
            title = "求教";
            break;
        case 2:
            title = "课程";
            break;
        case 3:
            title = "作品";
            break;
        default:
            title = "资料";
            // The edit button appears only when the profile's userId equals the logged-in user's
            // id; for types 1 to 3 it stays hidden.
            if (userId == AccountInfoManager.sharedManager().loginUserId()) {
                mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
                mHeaderLayout.getmRightBtn().setText("编辑");
            }
            break;
        }
        mHeaderLayout.setDefaultTitle(title, "");
        mHeaderLayout.setListener(this);
        // The adapter keeps its own copies of the type and profile fields; it has to be built
        // here, after the activity exists, because its titles field calls getResources during
        // construction.
        adapter = new MusicAdapter(getSupportFragmentManager(), mType,
                isTeacher, data, userId, teacher);
        pager = (ViewPager) findViewById(R.id.pager_talks);
        pager.setAdapter(adapter);
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        // The tab strip is bound to the pager but hidden, so the header's segment buttons are the
        // only visible page switch.
        indicator.setVisibility(View.GONE);
        mHeaderLayout.segmentText
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // 显示内容
                        int index = 0;
                        if (checkedId == R.id.button_one) {
                            index = 0;
                        } else if (checkedId == R.id.button_two) {
                            index = 1;
                        } else {
                            // Any checked id other than the first two buttons, including the -1 a
                            // cleared RadioGroup reports, maps to index 2.
                            index = 2;
                        }
                        pager.setCurrentItem(index);
                    }
                });
    }

    /**
     * Single-page adapter whose one fragment is picked by type, not by position.
     */
    class MusicAdapter extends FragmentPagerAdapter {
        private int mType = 0;
        private boolean isTeacher;
        private UserBean data;
        private int userId;
        private UserBean.Teacher teacher;

        public MusicAdapter(FragmentManager fm, int type, boolean is_teacher,
                            UserBean bean, int id, UserBean.Teacher teacher) {
            super(fm);
            mType = type;
            isTeacher = is_teacher;
            data = bean;
            userId = id;
            this.teacher = teacher;
        }

        /**
         * Field initializer that runs during construction, after super(fm) and before the
         * constructor body, reading the outer activity's resources; getPageTitle indexes it by
         * position, which is 0 with one page.
         */
        String[] titles = getResources().getStringArray(R.array.musictitle);// 标题

        @Override
        public Fragment getItem(int position) {
            // Nested conditions read from the inside out: type 0 gives InfoFragment, 1 the
            // question list built from the teacher's service text, 2 KechengPersonalFragment, 3
            // MusicPersonalFragment, and any other value InfoFragment again.
            return mType != 0 ? mType != 1 ? mType != 2 ? mType != 3 ? InfoFragment
                    .newInstance(data, data.teacher, isTeacher)
                    : MusicPersonalFragment.newInstance(userId)
                    : KechengPersonalFragment.newInstance(userId)
                    : QuestionPersonalFragment.newInstance(teacher.service,
                    userId)
                    : InfoFragment.newInstance(data, data.teacher, isTeacher);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];// 显示标题
        }

        @Override
        public int getCount() {
            return 1;// 显示数
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // 取消销毁操作
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }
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
        // Only type 0 opens the edit screen; its result comes back to onActivityResult under
        // REQUEST_EDIT.
        switch (mType) {
        case 0:
            Intent it = PFEditInfoActivity.createActivity(this, userId,
                    userName, data);
            startActivityForResult(it, REQUEST_EDIT);
            break;
        default:
            break;
        }
    }

}
