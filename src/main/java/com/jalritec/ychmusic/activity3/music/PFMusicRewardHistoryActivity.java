/*
 * Shows a paged ranking of reward contributors, keyed to a user id passed in the launching intent.
 * The activity reads that id, sets up the header, and builds a ViewPager with one StudentFragment
 * per entry in apis, keeping the tab indicator hidden. Each fragment builds a request URL from its
 * api path, its PFPage counters and the user id, then sends it through RoboSpiceManager. In
 * onRequestSuccess it parses the "top" array into Bean objects with Gson and stores them in
 * mPage.dataArray, which OrderAdapter renders as ranked rows. Pulling down restarts the paging,
 * and pulling up asks for the next page.
 */
package com.jalritec.ychmusic.activity3.music;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFMusicRewardHistoryActivity extends BaseActivity
        implements PFHeader.PFHeaderListener{

    /**
     * Extra key shared by createActivity, which writes it, and onCreate, which reads it.
     */
    private static final String INTENT_PARAM_USERID = "INTENT_PARAM_USERID";

    private PFHeader mHeaderLayout;
    /**
     * Each entry becomes one pager page, and its path is inserted between the server base URL and
     * the query string. The titles array in GoogleMusicAdapter is indexed by the same positions,
     * so it needs at least as many entries as this array.
     */
    final String[] apis = new String[] {
            "/reward/top",
    };

    /**
     * Stays 0 when the launching intent carries no user id, and 0 is then sent as userId in every
     * request.
     */
    public int mUserId = 0;

    /**
     * Callers should start the activity with this intent so the user id reaches onCreate under the
     * expected key.
     */
    public static Intent createActivity(Context context, int userId) {
        Intent intent = new Intent(context, PFMusicRewardHistoryActivity.class);
        intent.putExtra(INTENT_PARAM_USERID, userId);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pfreward_history);

        Intent intent = getIntent();
        // getIntExtra would default to 0 anyway, so without the extra mUserId keeps its initial 0.
        if (intent.hasExtra(INTENT_PARAM_USERID))
            mUserId = intent.getIntExtra(INTENT_PARAM_USERID, 0);

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("约豆贡献榜", "");

        FragmentPagerAdapter adapter = new GoogleMusicAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        // With only one api entry there is a single page, so the hidden indicator would have just
        // one tab to show.
        indicator.setVisibility(View.GONE);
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

    class UserBean {
        String id;
        String nickname;
        String portrait; // 后台是String类型，中间有转换为int类型
        String birthday;
        String gender;  // 0 - 女   1 - 男
    }

    class MusicBean {
        String id;
        String title;
    }

    class Bean {
        String id;
        String user_id;
        String to_user_id;
        String coin;
        String create_time;
        String music_id;

        UserBean user;
        UserBean to_user;
        MusicBean music;
    }

    class GoogleMusicAdapter extends FragmentPagerAdapter {
        /**
         * Resolved when the adapter is constructed, which happens in initViews after
         * setContentView, so resources are already available.
         */
        String[] titles = getResources().getStringArray(R.array.rewardtitle);

        public GoogleMusicAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the fragment for that position is not
            // already held by the FragmentManager, so one fragment normally serves its page for
            // the life of the activity.
            return new StudentFragment(apis[position], mUserId);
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
    /**
     * Declared static with a public no-argument constructor so the framework can re-create it, and
     * the state it needs comes back from the arguments Bundle.
     */
    public static class StudentFragment extends BaseFragment
            implements AdapterView.OnItemClickListener,
            PullToRefreshBase.OnRefreshListener2<ListView>, RoboSpiceInterface{
        private int mUserId = 0;
        private static final String TAG = "StudentFragment";
        private PullToRefreshListView mListView;
        private OrderAdapter mAdapter;
        private View mEmpty;
        /**
         * Holds the paging cursor and the loaded rows. It is read by loadContacts for the query,
         * by onRequestSuccess for merging, and by OrderAdapter for display.
         */
        private PFPage<Bean> mPage = new PFPage<Bean>();
        private String apiUrl;

        /**
         * With "/reward/top" as the only entry in apis, this returns false, so rows use data.user
         * rather than data.to_user.
         */
        private boolean isSend() {
            return apiUrl.equalsIgnoreCase("/reward/send?userId=");
        }

        public StudentFragment() {
        }

        // The values go in the arguments, which a re-created fragment keeps; initViews reads them.
        public StudentFragment(String api, int userId) {
            Bundle bundle = new Bundle();
            bundle.putString("apiUrl", api);
            bundle.putInt("userId", userId);
            setArguments(bundle);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_pfreoward, container, false);
            return rootView;
        }

        @Override
        protected void initViews(){
            // These values must be restored here before loadContacts runs, because the URL is
            // built from both.
            apiUrl = getArguments().getString("apiUrl");
            mUserId = getArguments().getInt("userId");
            mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
            // BOTH allows a pull from the top, which reloads, and a pull from the bottom, which
            // fetches more rows.
            mListView.setMode(PullToRefreshBase.Mode.BOTH);
            mEmpty = findViewById(R.id.chatlist_emptyview);
        }

        @Override
        protected void initEvents(){
            mAdapter = new OrderAdapter();
            mListView.setAdapter(mAdapter);
            mListView.getRefreshableView().setOnItemClickListener(this);
            mListView.setOnRefreshListener(this);
            // initEvents reads mListView, so it depends on initViews having run first. Calling
            // setRefreshing after the delay makes the pull-to-refresh library invoke the refresh
            // listener, so the first load takes the same path as a user pull-down.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.setRefreshing();
                }
            }, AppConstants.LIST_DELAY_LOAD_TIME);
        }

        @Override
        protected void init() {}

        private void loadContacts(){
            // The page sent is one past the stored page. For example, if mPage.page is 2, the
            // query asks for page=3, along with the stored size and time and the fragment's user
            // id.
            final String url = String.format("%s%s?page=%d&size=%d&time=%d&userId=%d",
                    AppConstants.PLATFORM_SERVER_BASE_URL, apiUrl,
                    mPage.page + 1, mPage.size, mPage.time, mUserId);
            // The tag "freshRequestTag" is what onRequestSuccess and onRequestFailed check before
            // handling the response.
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(), url,
                    74, "freshRequestTag", 0, this));
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        }

        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            // Only pull-down resets the page state before loading. Pull-up keeps it, so the same
            // loadContacts call then requests the next page.
            mPage.fresh();
            loadContacts();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            loadContacts();
        }

        @Override
        public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
            try {
                JSONObject responsJson = new JSONObject(result);
                // optInt returns 0 when errorCode is missing, so a response without that key is
                // treated as a success.
                int errorCode = responsJson.optInt("errorCode");
                if (errorCode == 0) {
                    if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                        // 是刷新动作返回的信息
                        Gson gson = new Gson();
                        String dataKey3 = "top";
                        ArrayList<Bean> arrayNew = null;
                        // isNull is also true when "top" is absent, so the rows stay unchanged but
                        // the adapter is still notified.
                        if (!responsJson.isNull(dataKey3)) {
                            String jsonObjectsList = responsJson.optJSONArray(dataKey3)
                                    .toString();
                            // 解析带泛型的List<T>类型的数据，需要TypeToken
                            arrayNew = gson.fromJson(jsonObjectsList, new TypeToken<List<Bean>>(){}.getType());

                            // A pre-cached response only fills an empty page, and it never
                            // advances the cursor, so a later network response can still replace
                            // it.
                            if (request.isPreCache()) {
                                if (mPage.isEmpty())
                                    mPage.dataArray = arrayNew;
                            }
                            else {
                                // Page 0 means this is the first page, so its rows replace the
                                // list. Later pages are appended in order, which keeps each row's
                                // position equal to its rank minus one.
                                if (mPage.page == 0)
                                    mPage.dataArray = arrayNew;
                                else
                                    mPage.dataArray.addAll(arrayNew);

                                Bean b = mPage.dataArray.isEmpty() ? null : mPage.dataArray.get(0);

                                // The cursor moves only when rows arrive, and it takes the
                                // server's time value. An empty page leaves it unchanged, so the
                                // next pull-up asks for the same page again.
                                if (arrayNew.size() > 0) {
                                    mPage.step(responsJson.optLong("time"));
                                }
                            }
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Log.i(TAG, "errorDetail");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The refresh spinner is stopped only for network responses, so a pre-cached reply
            // leaves it running until the real reply arrives.
            if (!request.isPreCache())
                mListView.onRefreshComplete();

            // This runs whether or not parsing succeeded, so the empty view always matches the
            // current row count.
            mEmpty.setVisibility((mAdapter.getCount() == 0) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onRequestFailed(RoboSpiceInstance request, String url) {
            // The spinner is always stopped on failure. Rows already loaded stay visible, and the
            // empty view appears only when none exist.
            mListView.onRefreshComplete();

            if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                // 若第一次加载的时候，显示空或者异常界面
                mEmpty.setVisibility((mAdapter.getCount() == 0) ? View.VISIBLE : View.GONE);
            }
            mEmpty.setVisibility((mAdapter.getCount() == 0) ? View.VISIBLE : View.GONE);
        }

        /**
         * Row count and row data come straight from mPage.dataArray, so any change to that list
         * must be followed by notifyDataSetChanged, as onRequestSuccess does.
         */
        private class OrderAdapter extends BaseAdapter {

            LayoutInflater mInflater;

            public OrderAdapter() {
                mInflater = LayoutInflater.from(getActivity().getApplicationContext());
            }

            @Override
            public int getCount() {
                return mPage.dataArray.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                OrderItemHolder orderItemHolder = null;
                // A recycled view without a holder tag is treated like a new one and re-inflated,
                // so every view past this point carries a holder.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = mInflater.inflate(R.layout.item_reward_top_item, null);

                    //根据自定义的布局来加载，自己处理相关空间。然后设置Tag.
                    orderItemHolder = new OrderItemHolder();
                    convertView.setTag(orderItemHolder);
                }
                else {
                    orderItemHolder = (OrderItemHolder) convertView.getTag();
                }

                orderItemHolder.rank = (TextView) convertView.findViewById(R.id.reward_rank);
                orderItemHolder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                orderItemHolder.name = (EmojiTextView) convertView.findViewById(R.id.name);
                orderItemHolder.about = (EmojiTextView) convertView.findViewById(R.id.about);
                orderItemHolder.old = (TextView) convertView.findViewById(R.id.age);
                orderItemHolder.gender = (ImageView) convertView.findViewById(R.id.gender);

                final Bean data = mPage.dataArray.get(position);
                // Chooses whose profile the row shows. In send mode it shows the recipient, and
                // otherwise it shows the giver.
                UserBean user = (isSend() ? data.to_user : data.user);

                orderItemHolder.name.setText(user.nickname);
                // The color is inserted as the int that getColor returns, and data.coin is
                // inserted without escaping.
                orderItemHolder.about.setText(Html.fromHtml("贡献 <font color='" +
                        getActivity().getResources().getColor(R.color.orange_coin) +
                        "' >" + data.coin + "</font> 约豆"));
                String uri;
                InstrumentedDraweeView setDraweeView = orderItemHolder.photo;
                int photoW = (int) (getResources().getDimension(R.dimen.photo_vactor_size_normal));

                if (isSend()) {
                    // portrait must be a decimal integer string, because Integer.valueOf throws
                    // NumberFormatException on anything else. The image size is a square whose
                    // side is the normal photo dimension.
                    uri = PFInterface.imageAttachmentUrl(Integer.valueOf(data.to_user.portrait),
                            new PFInterface.Size(photoW, photoW));
                    // The listener is replaced on every bind, so a recycled row opens the profile
                    // of its current user and never a previous one. The user id must also parse as
                    // an integer.
                    orderItemHolder.photo.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            startActivity(PersonalInfoActivity.createActivity(getActivity(),
                                    Integer.valueOf(data.to_user.id), data.to_user.nickname));
                        }
                    });
                }
                else {
                    uri = PFInterface.imageAttachmentUrl(Integer.valueOf(data.user.portrait),
                            new PFInterface.Size(photoW, photoW));
                    orderItemHolder.photo.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            startActivity(PersonalInfoActivity.createActivity(getActivity(),
                                    Integer.valueOf(data.user.id), data.user.nickname));
                        }
                    });
                }

                // 头像动画
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri))
                        .build();
                // Passing the view's current controller as the old controller lets Fresco reuse it
                // when a recycled row is bound to a new image.
                PipelineDraweeControllerBuilder controllerBuilder = (PipelineDraweeControllerBuilder)
                        Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(setDraweeView.getController());
                controllerBuilder.setControllerListener(setDraweeView.getListener());
                DraweeController controller = controllerBuilder
                        .setAutoPlayAnimations(true)
                        .build();
                setDraweeView.setController(controller);

                // The first three rows show medal backgrounds with no text, and later rows show
                // their 1-based rank; for example, position 3 shows "4".
                orderItemHolder.rank.setText("");
                switch (position) {
                    case 0:
                        orderItemHolder.rank.setBackgroundResource(R.drawable.icon_paihang_1);
                        break;

                    case 1:
                        orderItemHolder.rank.setBackgroundResource(R.drawable.icon_paihang_2);
                        break;

                    case 2:
                        orderItemHolder.rank.setBackgroundResource(R.drawable.icon_paihang_3);
                        break;

                    default:
                        // Recycled rows may have shown a medal before, so this case resets the
                        // background to transparent, just as the setText("") call above clears any
                        // old rank number.
                        orderItemHolder.rank.setBackgroundResource(R.color.transparent);
                        orderItemHolder.rank.setText(String.valueOf(position + 1));
                        break;
                }

                // The icon always comes from data.user, even when isSend chose to_user for the
                // name and photo. Any value other than "0" shows the boy drawable.
                int resId = data.user.gender.equals("0") ?
                        R.drawable.pic_girl_hd :R.drawable.pic_boy_hd;
                orderItemHolder.gender.setImageResource(resId);

                return convertView;
            }

            /**
             * Caches the row's views in the convertView tag. getView still looks each one up again
             * on every bind.
             */
            private class OrderItemHolder{
                public TextView rank;
                public InstrumentedDraweeView photo;
                public EmojiTextView name;
                public EmojiTextView about;
                public TextView old;
                public ImageView gender;
            }
        }
    }
}
