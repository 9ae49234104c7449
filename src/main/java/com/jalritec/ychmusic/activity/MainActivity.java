package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.almefen.demo.group.model.IMConversation;
import com.almefen.demo.sqlite.CCPSqliteManager;
import com.almefen.demo.tools.CCPUtil;
import com.almefen.demo.ui.CCPHelper;
import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.message.MessageNotificationManager;
import com.jalritec.push.PushHelper;
import com.jalritec.model.AlbumConfigBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.readystatesoftware.viewbadger.BadgeView;
import com.yuntongxun.ecsdk.ECDevice;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFIMFragment;
import com.jalritec.ychmusic.activity2.record.PFRecordGuideFragment;
import com.jalritec.ychmusic.activity3.dynamics.DynamicsFragment;
import com.jalritec.ychmusic.activity3.music.MusicsFragment;
import com.jalritec.ychmusic.presenter.BasePresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 主界面: the tab host. Each tab is a fragment with a button in the bottom bar.
 */
public class MainActivity extends BaseActivity<BasePresenter> implements RoboSpiceInterface {

    public static MainActivity instance;

    public int currentTabIndex = -1;

    /** Unread chat messages of the logged-in user, from the app's IM database. */
    public int messageUnreadCount;

    private PushHelper pushHelper;

    private final BroadcastReceiver imReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMessageUnreadCount();
        }
    };

    /** Users followed from the feeds in this run (user id -> "followed"), so their follow buttons stay hidden. */
    public static HashMap<String, String> followedUsers = new HashMap<String, String>();

    /** Set by a screen that leads the user back to the questions (求教) page of tab 1. */
    public static boolean jumpToQuestions;

    /** Answers loaded ahead for screens not yet open: the dating map's teachers under "request_yueke". */
    public static HashMap<String, String> dateHashMap = new HashMap<String, String>();

    /** The course limits (works per course, price range, difficulty tags), loaded by the course screens. */
    public static AlbumConfigBean albumConfigBean;

    private final List<Fragment> fragments = new ArrayList<Fragment>();
    private final List<RadioButton> tabButtons = new ArrayList<RadioButton>();
    private RadioGroup tabBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        initViews();
        initEvents();
        if (!fragments.isEmpty()) {
            onTabClicked(getIntent().getIntExtra("index", 0));
        }
        // the device's place is looked for once the app opens (the nearby lists read it)
        BaiduLBSManager.getInstance();
        RoboSpiceManager.getInstance().startGetRequest(null, PFInterface.albumConfigUrl(), 74, "albumConfigTag", 0, this);
        registerReceiver(imReceiver, new IntentFilter("com.almefen.demo.INTENT_IM_RECIVE"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(imReceiver);
        if (pushHelper != null) {
            pushHelper.onDestroy();
        }
        super.onDestroy();
    }

    /** Counts the unread messages of all chats. */
    private void updateMessageUnreadCount() {
        int count = 0;
        if (AccountInfoManager.sharedManager().isUserLogined()) {
            try {
                for (IMConversation conversation : CCPSqliteManager.getInstance().queryIMConversation()) {
                    count += Integer.valueOf(conversation.getUnReadNum());
                }
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        messageUnreadCount = count;
    }

    /** A badge position has been seen (the caller tells the other screens by NOTIFICATION_REDDOT). */
    public static void onBadgeRead(String position) {
        MessageNotificationManager.getInstance().saveReadMessage(position);
    }

    /**
     * Loads the teachers around the user's place (the dating map's first search, 5 km) into
     * dateHashMap, so the map opens with them.
     */
    public void preloadDate() {
        String uri = PFInterface.datingTeacherUrl("", Float.valueOf(BaiduLBSManager.getInstance().getLongitude()),
                Float.valueOf(BaiduLBSManager.getInstance().getLatitude()), 5000.0f);
        int cityCode = AccountInfoManager.sharedManager().getUserSelectedCityCode();
        if (cityCode > -1 && AccountInfoManager.sharedManager().getCityVarCode().length() > 0) {
            uri += "&" + AccountInfoManager.sharedManager().getCityVarCode() + "=" + cityCode;
        }
        RoboSpiceManager.getInstance().startGetRequest(null, uri, 74, "request_yueke", 0, this);
    }

    /** The course limits from the server's /album/conf; the preloaded dating answer. */
    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String string, String url) {
        if ("request_yueke".equals(request.getTag())) {
            dateHashMap.put("request_yueke", string);
            return;
        }
        JSONObject conf = null;
        try {
            conf = new JSONObject(string).optJSONObject("conf");
        } catch (org.json.JSONException e) {
            // not an answer: the limits stay as they were
        }
        if (conf != null) {
            albumConfigBean = new Gson().fromJson(conf.toString(), AlbumConfigBean.class);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
    }

    /**
     * Started again with the action "logout" after the user logged out: back to the first tab.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if ("logout".equals(intent.getAction())) {
            // the IM session ends with the account; the next login signs its own IM account in
            CCPUtil.exitCCPDemo();
            onTabClicked(0);
        } else if (intent.hasExtra("index")) {
            // a screen that leads back here names the tab to show
            onTabClicked(intent.getIntExtra("index", 0));
        }
    }

    /**
     * A screen that set jumpToQuestions leads back to the questions (求教) page of tab 1.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // the logged-in user's IM account signs in to the IM platform (at start and after a login)
        if (AccountInfoManager.sharedManager().isUserLogined() && !ECDevice.isInitialized()) {
            CCPHelper.getInstance().registerCCP(null);
        }
        // push is started for a logged-in user: its binding goes up with the user's id
        if (AccountInfoManager.sharedManager().isUserLogined() && pushHelper == null) {
            pushHelper = new PushHelper(this, getApplicationContext());
        }
        updateMessageUnreadCount();
        if (jumpToQuestions) {
            jumpToQuestions = false;
            onTabClicked(1);
            getSupportFragmentManager().executePendingTransactions();
            ((RadioGroup) fragments.get(1).getView().findViewById(R.id.segment_text)).check(R.id.button_two);
        }
    }

    @Override
    protected void initViews() {
        tabBar = (RadioGroup) findViewById(R.id.main_tab_bar);
        addTab(new DynamicsFragment(), R.string.tab_dynamics);
        addTab(new MusicsFragment(), R.string.tab_musics);
        addTab(new PFRecordGuideFragment(), R.string.tab_record);
        addTab(new PFIMFragment(), R.string.tab_im);
        addTab(new PFNearbyFragment(), R.string.tab_nearby);
    }

    @Override
    protected void initEvents() {
        for (int i = 0; i < tabButtons.size(); i++) {
            final int index = i;
            tabButtons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the messages tab needs a login: a logged-out user goes to the login screen
                    if (index == 3 && !checkLogin("", MainActivity.this)) {
                        tabButtons.get(currentTabIndex).setChecked(true);
                        return;
                    }
                    onTabClicked(index);
                }
            });
        }
    }

    /**
     * Adds a tab: its fragment and its button in the bottom bar.
     */
    private void addTab(Fragment fragment, int titleRes) {
        RadioButton button = (RadioButton) getLayoutInflater().inflate(R.layout.main_tab_button, tabBar, false);
        button.setText(titleRes);
        tabBar.addView(button);
        tabButtons.add(button);
        fragments.add(fragment);
    }

    /**
     * A badge with text (a count, or a dot when empty) on target; the caller shows it.
     */
    public static BadgeView getBadgeV(View target, String text, Context context) {
        BadgeView badge = new BadgeView(context, target);
        badge.setTextStr(text);
        return badge;
    }

    /**
     * Shows the tab at index and hides the one that was showing.
     */
    public void onTabClicked(int index) {
        if (index == currentTabIndex || index < 0 || index >= fragments.size()) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentTabIndex >= 0) {
            transaction.hide(fragments.get(currentTabIndex));
        }
        Fragment fragment = fragments.get(index);
        if (!fragment.isAdded()) {
            transaction.add(R.id.main_content, fragment);
        }
        transaction.show(fragment).commitAllowingStateLoss();
        tabButtons.get(index).setChecked(true);
        currentTabIndex = index;
    }
}
