package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.message.MessageNotificationManager;
import com.jalritec.util.BitmapUtils;
import com.jalritec.util.DensityUtil;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFChatListFragment;
import com.jalritec.ychmusic.activity.PFPersonalCenterFragment;
import com.readystatesoftware.viewbadger.BadgeView;

public class PFIMFragment extends BaseFragment implements PFHeader.PFHeaderListener{
    private static String TAG = "PFIMFragment";

    private PFHeader mHeaderLayout;
    private ViewPager pager;
    /**
     * -1 makes the first onResume reload the portrait, unless loginUserId() itself returns -1.
     */
    private int preUserid = -1;
    private InstrumentedDraweeView userHead;
    private BadgeView personBadge = null;
    private BadgeView msgBadge = null;
    private RedDotReceiver mRedDotReceiver;
    private GoogleMusicAdapter adapter;
    /**
     * Index of the visible page (0 messages, 1 friends); updateRedDot shows the message badge only
     * while it is 1.
     */
    private int currentPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_im, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void init() {

    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader)getView().findViewById(R.id.chatlist_header);
        mHeaderLayout.getmLeftBtn().setVisibility(View.GONE);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("作品", "");
        mHeaderLayout.findViewById(R.id.segment_text).setVisibility(View.VISIBLE);
        ((TextView) mHeaderLayout.findViewById(R.id.button_one)).setText("消息");
        ((TextView) mHeaderLayout.findViewById(R.id.button_two)).setText("好友");
        mHeaderLayout.findViewById(R.id.header_stv_title).setVisibility(View.GONE);
        mHeaderLayout.findViewById(R.id.head_button_tools).setVisibility(View.GONE);
        mHeaderLayout.setListener(this);
        // Pager, segment listeners and portrait are all wired here, so they exist once the header
        // views are found.
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void reload(){
        adapter = new GoogleMusicAdapter(getChildFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Keeps the segment in step with swipes. The check fires onCheckedChanged, which
                // asks for the page that is already selected, so the round trip stops there.
                mHeaderLayout.segmentText.check((position == 0 ? R.id.button_one : R.id.button_two));
                updateRedDot();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mHeaderLayout.segmentText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any id other than button_one maps to page 1, matching the two-page adapter.
                int pageIndex = (checkedId == R.id.button_one ? 0 : 1);
                pager.setCurrentItem(pageIndex);
            }
        });

        // Clicks go through check() rather than the pager, so the checked-change listener stays
        // the one place that moves pages.
        mHeaderLayout.findViewById(R.id.button_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHeaderLayout.segmentText.check(R.id.button_one);
            }
        });

        mHeaderLayout.findViewById(R.id.button_two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHeaderLayout.segmentText.check(R.id.button_two);
            }
        });

        LinearLayout userButton = (LinearLayout) mHeaderLayout.findViewById(R.id.head_button_user);
        userButton.setVisibility(View.VISIBLE);

        userHead = (InstrumentedDraweeView) userButton.findViewById(R.id.user_button);

        updateUserPortrait();
    }

    /**
     * Requests the portrait at the header button's size, e.g. dp_40 at density 2.0 asks the server
     * for an 80x80 image.
     */
    public void updateUserPortrait() {
        int portraitLength = (int) getActivity().getResources().getDimension(R.dimen.dp_40);
        String portrait = PFInterface.imageAttachmentUrl(AccountInfoManager.sharedManager().loginUserPortrait(), new PFInterface.Size(portraitLength, portraitLength));

        BasePostprocessor mBasePostprocessor = new BasePostprocessor() {
            @Override
            public void process(Bitmap bitmap) {
                BitmapUtils.fastblur(getActivity(), bitmap, 20);
            }
        };

        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(portrait))
                .build();
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(userHead.getController())
                .setAutoPlayAnimations(true)
                .build();
        userHead.setController(controller);

        userHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PFPersonalCenterFragment.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The portrait is reloaded only when the logged-in id changed since the last resume.
        if (AccountInfoManager.sharedManager().loginUserId() != preUserid) {
            preUserid = AccountInfoManager.sharedManager().loginUserId();

            updateUserPortrait();
        }

        // When nobody is logged in and the main activity is on tab 3, it is sent back to tab 0.
        if (!AccountInfoManager.sharedManager().isUserLogined() && MainActivity.instance.currentTabIndex == 3) {
            MainActivity.instance.onTabClicked(0);
        }
    }

    @Override
    protected void initEvents() {
        mRedDotReceiver = new RedDotReceiver();
        // Paired with unregisterReceiver in onDestroy; every "NOTIFICATION_REDDOT" broadcast
        // recomputes both badges.
        getActivity().registerReceiver(mRedDotReceiver, new IntentFilter("NOTIFICATION_REDDOT"));
        updateRedDot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().unregisterReceiver(mRedDotReceiver);
    }

    @Override
    public void onLeftClicked() {

    }

    @Override
    public void onRightClicked() {
        Log.i(TAG, "onRightClicked");
    }

    /**
     * Personal badge: a count of -1 hides it, 0 shows it with empty text, and n > 0 shows n, e.g.
     * 3 gives "3". Each badge is created on first need and reused after that.
     */
    private void updateRedDot() {
        int typeNumber = MessageNotificationManager.getInstance().getTypeOrNumberOfPosition("b_personal");
        if (typeNumber > -1) {
            if (personBadge != null) {
                personBadge.setTextStr((typeNumber > 0 ? String.valueOf(typeNumber) : ""));
                personBadge.show();
            } else {
                personBadge = MainActivity.getBadgeV(mHeaderLayout.findViewById(R.id.head_button_user),
                        (typeNumber > 0 ? String.valueOf(typeNumber) : ""), getContext());
                personBadge.setBadgeMargin(DensityUtil.dip2px(mContext, 3), 0);
                personBadge.show();
            }
        } else {
            if (personBadge != null) {
                personBadge.hide();
            }
        }
        // The unread-message badge sits on the messages button but shows only while the friends
        // page is open and the count is above 0. Otherwise it is hidden.
        if (MainActivity.instance.messageUnreadCount > 0 && currentPage == 1) {
            if (msgBadge != null) {
                msgBadge.setTextStr((MainActivity.instance.messageUnreadCount > 0 ? String.valueOf(
                        MainActivity.instance.messageUnreadCount) : ""));
                msgBadge.show();
            } else {
                msgBadge = MainActivity.getBadgeV(mHeaderLayout.segmentText.findViewById(R.id.button_one),
                        (MainActivity.instance.messageUnreadCount > 0 ? String.valueOf(
                                MainActivity.instance.messageUnreadCount) : ""), getContext());
                msgBadge.setBadgeMargin((int) getResources().getDimension(R.dimen.dp_12));
                msgBadge.show();
            }
        } else {
            if (msgBadge != null) {
                msgBadge.hide();
            }
        }
    }

    class RedDotReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateRedDot();
        }
    }

    //适配器
    private class GoogleMusicAdapter extends FragmentPagerAdapter {
        /**
         * The length of this array sets the page count to 2; getPageTitle takes only positions 0
         * and 1.
         */
        private String[] titles = new String[] {"消息", "好友"};

        private GoogleMusicAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the chat list; every other position gets the friend list.
            switch (position) {
                case 0:
                    return new PFChatListFragment();
                default:
                    return new PFFriendListFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }
    }
}
