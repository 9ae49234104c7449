/*
 * Shows the logged-in user's reward records in two tabs, one for rewards received and one for
 * rewards sent. The activity sets up the header and a ViewPager whose adapter creates one
 * StudentFragment per path in apis, with tab titles taken from a string array. Each fragment keeps
 * its path in its arguments and fetches pages of records from the server through RoboSpice. Gson
 * parses each page into Bean objects, which accumulate in a PFPage and are bound to a recycler
 * list. Whether the path is the send one decides which user each row shows, the wording, the JSON
 * node that is parsed, and the avatar's click target.
 */
package com.jalritec.ychmusic.activity2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFDateFormat;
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
import com.jalritec.ychmusic.activity3.music.MusicActivity;
import com.jalritec.ychmusic.activity3.music.MusicPreloader;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFRewardHistoryActivity extends BaseActivity implements PFHeader.PFHeaderListener {


    /**
     * The order of these paths sets the tab order, and their count is the page count. Each path
     * ends with "userId=" so loadContacts can append the user id directly, and isSend matches the
     * second path exactly.
     */
    final String[] apis = new String[]{
            "/reward/receive?userId=",
            "/reward/send?userId=",
    };

    private static final String INTENT_PARAM_ISTEACHER = "INTENT_PARAM_ISTEACHER";
    private PFHeader mHeaderLayout;

    public static Intent createActivity(Context context,boolean mType) {
        Intent intent = new Intent(context, PFRewardHistoryActivity.class);
        intent.putExtra(INTENT_PARAM_ISTEACHER, mType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pfreward_history);

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        // The right button is hidden because onRightClicked has nothing to do here.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("打赏记录", "");

        // The indicator builds its tabs from the pager's adapter and page titles, so the adapter
        // is attached to the pager before setViewPager is called.
        FragmentPagerAdapter adapter = new GoogleMusicAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);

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





    /**
     * Beans are filled by Gson from the JSON field names, so the field names must match the
     * server's keys. All fields are strings; ids are turned into numbers with Integer.valueOf
     * where they are used.
     */
    class MusicBean {
        String id;
        String title;
    }
    class UserBean {
        String id;
        String nickname;
        String gender;
        String portrait;
    }

    class Bean {
        String id;
        String user_id;
        String to_user_id;
        String music_id;
        String create_time;
        String coin;
        UserBean user;
        /**
         * In the sent tab a row shows to_user, and in the received tab it shows user.
         */
        UserBean to_user;
        MusicBean music;

    }

    class GoogleMusicAdapter extends FragmentPagerAdapter {

        /**
         * Indexed by the same position as apis, so R.array.rewardtitle needs at least as many
         * entries as there are paths.
         */
        String[] titles;

        public GoogleMusicAdapter(FragmentManager fm) {
            super(fm);
            titles=getResources().getStringArray(R.array.rewardtitle);
        }

        @Override
        public Fragment getItem(int position) {
            // The path for this position is handed to the fragment, which decides from it whether
            // it is the sent tab.
            return new StudentFragment(apis[position]);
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


    @SuppressLint("ValidFragment")
    public static class StudentFragment extends BaseFragment implements
            AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, RoboSpiceInterface {

        private static final String TAG = "StudentFragment";

        private PullToRefreshListView mListView;
        private View mEmpty;


        private PFPage<Bean> mPage = new PFPage<Bean>();

        private String apiUrl;

        private AutoSwipeRefreshLayout swipeRefresh;
        private AutoLoadMoreRecyclerView mRecyclerView;
        private BaseRecyclerAdapter<Bean> mDataAdapter;

        /**
         * The framework uses this no-argument constructor when it re-creates the fragment; the
         * path then still comes from the saved arguments.
         */
        public StudentFragment() {
        }

        // apiUrl goes in the arguments, which a re-created fragment keeps; initViews reads it.
        @SuppressLint("ValidFragment")
        public StudentFragment(String apiUrl) {
            super();
            Bundle bundle = new Bundle();
            bundle.putString("apiUrl", apiUrl);
            setArguments(bundle);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            final View rootView = inflater.inflate(
                    R.layout.fragment_pfreoward, container, false);

            return rootView;
        }

        @Override
        protected void initViews() {
            // apiUrl must be set before any row is bound or any request is made, because isSend
            // and loadContacts both read it.
            apiUrl = getArguments().getString("apiUrl");
            mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
            // The pull-to-refresh list stays hidden and the recycler shows the rows, but
            // onItemClick keeps that list's position convention.
            mListView.setVisibility(View.GONE);
            mEmpty = findViewById(R.id.chatlist_emptyview);

            mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
            swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);

            // Starts with no data; rows appear once onRequestSuccess calls setData.
            mDataAdapter = new BaseRecyclerAdapter<Bean>(getActivity(), null) {

                @Override
                public int getItemLayoutId(int viewType) {
                    return R.layout.list_item_reward;
                }

                @Override
                public void bindData(BaseRecyclerViewHolder holder, int position,
                                     final Bean data) {
                    InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.findViewById(R.id.photo);

                    ImageView arrow=(ImageView)holder.findViewById(R.id.arrow);
                    EmojiTextView name = (EmojiTextView) holder.findViewById(R.id.name);
                    EmojiTextView about = (EmojiTextView) holder.findViewById(R.id.about);
                    TextView old = (TextView) holder.findViewById(R.id.age);


                    // The row shows the other side of the reward: the recipient in the sent tab
                    // and the giver in the received tab.
                    UserBean user=isSend()?data.to_user:data.user;
                    name.setText(user.nickname);

                    // An empty music_id or one of 0 or less gets the plain reward wording with the
                    // arrow hidden. For example, "0" takes this branch, while "12" takes the music
                    // wording with the arrow shown, matching onItemClick, which opens music only
                    // for positive ids.
                    if(TextUtils.isEmpty(data.music_id)||Integer.valueOf(data.music_id)<=0){
                        // The coin amount is wrapped in a font tag coloured with
                        // R.color.price_cubi, and Html.fromHtml turns that into styled text.
                        about.setText(Html.fromHtml("给"+(isSend()? "Ta":"你")+"赏了"+ "<font color='"+getActivity().getResources().getColor(R.color.price_cubi)+"' >"+data.coin+"约豆</font>"));
                        arrow.setVisibility(View.INVISIBLE);
                    }else{
                        about.setText(Html.fromHtml("听了"+(isSend()? "Ta":"你")+"的作品, 赏了"+ "<font color='"+getActivity().getResources().getColor(R.color.price_cubi)+"' >"+data.coin+"约豆</font>"));
                        arrow.setVisibility(View.VISIBLE);
                    }


                    old.setText(PFDateFormat.getTime(data.create_time));


                    InstrumentedDraweeView view = photo;
                    // The square avatar size in pixels, used as both width and height of the
                    // requested image.
                    int photoW = (int)getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    String uri = null;
                    // portrait holds a numeric attachment id that PFInterface turns into an image
                    // URL. The click handler opens the profile of the same user whose avatar is
                    // shown.
                    if (isSend()) {
                        uri =  PFInterface.imageAttachmentUrl(Integer.valueOf(data.to_user.portrait), new PFInterface.Size(photoW, photoW));
                        photo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PersonalInfoActivity.createActivity(getActivity(), Integer.valueOf(data.to_user.id), data.to_user.nickname));
                            }
                        });
                    } else {
                        uri =  PFInterface.imageAttachmentUrl(Integer.valueOf(data.user.portrait), new PFInterface.Size(photoW, photoW));
                        photo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PersonalInfoActivity.createActivity(getActivity(), Integer.valueOf(data.user.id), data.user.nickname));
                            }
                        });
                    }

                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri))
                            .build();

                    // Passing the old controller lets Fresco reuse it when the row is recycled,
                    // and the view's own listener is kept on the new controller.
                    DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setOldController(view.getController())
                            .setControllerListener(view.getListener())
                            .setAutoPlayAnimations(true)
                            .build();
                    view.setController(draweeController);


                }

            };

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            mRecyclerView.setAutoLayoutManager(linearLayoutManager)
                    .setAutoHasFixedSize(true)
                    .setAutoItemAnimator(new DefaultItemAnimator())
                    .setAutoAdapter(mDataAdapter);


            // A pull-to-refresh resets the page state so that the next response replaces the list
            // instead of appending to it.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mPage.fresh();
                    loadContacts();
                }
            });

            // The footer is shown and the list scrolled to its last item so the footer stays
            // visible while the next page loads. That page is requested from mPage's current
            // state.
            mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
                @Override
                public void loadMore() {
                    mDataAdapter.showFooter();
                    mRecyclerView.scrollToPosition(mDataAdapter.getItemCount() - 1); //假是底部footer view已显示
                    loadContacts();
                }
            });

        }


        @Override
        protected void initEvents() {
            // Taps on the recycler's rows go to onItemClick below, whose position counts the old
            // list's header row.
            mDataAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Adding one here and subtracting one in onItemClick maps adapter position 0
                    // to dataArray index 0. The parent argument is passed as null because
                    // onItemClick does not read it.
                    StudentFragment.this.onItemClick(null, view, position + 1, 0);
                }

                @Override
                public void onItemLongClick(View view, int position) {
                }
            });
            // The first load is left to swipeRefresh.autoRefresh, run once after
            // AppConstants.LIST_DELAY_LOAD_TIME.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.autoRefresh();
                }
            }, AppConstants.LIST_DELAY_LOAD_TIME);
        }

        @Override
        protected void init() {

        }

        private void loadContacts() {

            // The URL is the base URL, the path, the user id, and then page, size and time. For
            // example, with user 42 on page state 0 it becomes base +
            // "/reward/send?userId=42&page=1&size=...". The page is sent as mPage.page + 1, so
            // page 0 asks for the first page. Each %d needs an integer value.
            String url = String.format("%s%s%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL, apiUrl, AccountInfoManager.sharedManager()
                    .loginUserId(), mPage.page + 1, mPage.size, mPage.time);

            // The tag "freshRequestTag" is what onRequestSuccess and onRequestFailed check before
            // handling the response.
            RoboSpiceInstance roboSpice = RoboSpiceManager.getInstance().startGetRequest(getActivity(), url,
                74, "freshRequestTag", 0, this);

            putNetworkTask(roboSpice);

        }


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // mPage.dataArray holds the rows in display order, so position - 1 is the row that was
            // tapped.
            final Bean data= mPage.dataArray.get(position - 1);
            // Only rows with a positive music id open anything, which matches the rows where
            // bindData shows the arrow.
            if(!TextUtils.isEmpty(data.music_id)&&Integer.valueOf(data.music_id)>0){



                MusicPreloader musicPreloader = new MusicPreloader(this.getActivity(), Integer.valueOf(data.music_id), new MusicPreloader.MusicProloaderListener() {
                    @Override
                    public void onMusicLoad(com.jalritec.model.MusicBean info) {
                        // The two branches differ only in the last argument to createIntent,
                        // chosen by whether info.video is above 0.
                        if (info.video > 0) {
                            Intent intent = MusicActivity.createIntent(mContext, null,
                                    info.id, false);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            mContext.startActivity(intent);

                        } else {
                            Intent intent = MusicActivity.createIntent(mContext, null,
                                    info.id, true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            mContext.startActivity(intent);
                        }
                    }
                });
                musicPreloader.loadMusic();
            }


        }

        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            mPage.fresh();
            loadContacts();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            loadContacts();
        }

        @Override
        public void onRequestSuccess(RoboSpiceInstance request, String response, String errorDetail) {

            try {
                // optInt returns 0 when errorCode is absent, so a response without that key is
                // handled as a success.
                JSONObject data = new JSONObject(response);
                int ec = data.optInt("errorCode");

                if (ec == 0) {

                    if (request.getTag().equalsIgnoreCase(
                            "freshRequestTag")) {
                        Gson gson = new Gson();

                        // The records sit under "send" or "receive", depending on which tab this
                        // fragment shows.
                        String node=null;

                        if(isSend()){
                            node="send";
                        }
                        else{
                            node="receive";
                        }
                        // isNull is true both when the node is missing and when it is JSON null.
                        // Either way this is taken as the end of the data: the recycler is told
                        // everything is loaded and the footer is hidden.
                        if (data.isNull(node)) {
                            mRecyclerView.notifyAllLoaded();
                            if (mDataAdapter.isShowFooter()) {
                                mDataAdapter.hideFooter();
                            }
                        } else {
                            JSONArray dataArray = data.optJSONArray(node);
                            ArrayList<Bean> array = (ArrayList<Bean>) gson.fromJson(dataArray.toString(),
                                new TypeToken<List<Bean>>() {
                                }.getType());

                            // A pre-cached response only fills an empty page and never advances
                            // the page state, so the live response that follows still loads the
                            // first page.
                            if (request.isPreCache()) {
                                if (mPage.isEmpty()) {
                                    mPage.dataArray = array;
                                }

                            } else {

                                // Page 0 means a fresh load, so its rows replace the list; later
                                // pages are appended.
                                if (mPage.page == 0) {
                                    mPage.dataArray = array;
                                } else {
                                    mPage.dataArray.addAll(array);
                                }

                                // The page state advances, using the server's time value, only
                                // when rows came back. An empty page therefore leaves the same
                                // page to be requested again.
                                if (array.size() > 0) {
                                    long t = data.optLong("time");
                                    mPage.step(t);
                                }
                            }

                            mDataAdapter.setData(mPage.dataArray);
                            mRecyclerView.notifyMoreLoaded();
                        }

                        mDataAdapter.notifyDataSetChanged();

                    }

                } else {
                    Log.i(TAG, "errorDetail");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // Only a live response stops the refresh spinner, so a pre-cached one leaves it
            // running until the network reply arrives.
            if (!request.isPreCache()) {
                swipeRefresh.setRefreshing(false);
            }

            // The empty view shows exactly when the adapter has no items, whether the request
            // succeeded, failed to parse or returned an error code.
            mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE
                : View.GONE);

        }

        @Override
        public void onRequestFailed(RoboSpiceInstance request, String errorDetail) {
            // On failure the spinner is stopped and the list keeps its current rows; only the
            // empty view is updated.
            swipeRefresh.setRefreshing(false);

            if (request.getTag().equalsIgnoreCase(
                    "freshRequestTag")) {

                mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE
                    : View.GONE);
            }

            mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE
                : View.GONE);

        }



        private boolean isSend(){
            // The comparison ignores case, and any path other than the send one, including the
            // receive path, counts as the received tab.
            return apiUrl.equalsIgnoreCase("/reward/send?userId=");
        }
        private class OrderItemHolder {
            public EmojiTextView about;
            public TextView old;
            public EmojiTextView name;
            public InstrumentedDraweeView photo;
            public ImageView arrow;
        }

    }
}
