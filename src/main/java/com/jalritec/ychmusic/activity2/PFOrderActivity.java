/*
 * Shows the signed-in user's course orders as a pull-to-refresh list. A teacher gets two tabs, one
 * for orders by teacher id and one for orders by user id; anyone else gets a single user-id list
 * in a plain container. Each list is a StudentFragment that takes its API path and optional extra
 * query from its arguments. It builds a paged request URL, merges the JSON "courseTrades" array
 * into one PFPage of Bean records, and renders them through OrderAdapter. Broadcasts keep the list
 * current: a changed order replaces its row by id, and a new order reloads the list.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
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
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFOrderStatus;
import com.jalritec.common.PFPage;
import com.jalritec.common.PFSystemTime;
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

public class PFOrderActivity extends BaseActivity implements PFHeader.PFHeaderListener{

    /**
     * Key for the boolean extra; both createActivity overloads write it and onCreate reads it
     * back.
     */
    private static final String INTENT_PARAM_ISTEACHER = "INTENT_PARAM_ISTEACHER";

    private boolean isTeacher = false;
    private PFHeader mHeaderLayout = null;

    /**
     * Index 0 lists orders by teacher id and index 1 by user id; the pager maps tab positions onto
     * this order, and StudentFragment.isTeacher matches the first entry by its text, so changing
     * either string changes which rows show the user's photo and which show the teacher's.
     */
    final String[] apis = {"/course_trade/records?teacherId=", "/course_trade/records?userId="};
    /**
     * Query text from the "attach" extra, appended after "&" to every list request; null means
     * nothing is appended.
     */
    private String urlAttach = null;

    public static Intent createActivity(Context context, boolean isTeacher){
        Intent intent = new Intent(context, PFOrderActivity.class);
        intent.putExtra(INTENT_PARAM_ISTEACHER, isTeacher);
        return intent;
    }

    /**
     * Same as the two-argument form, plus text that is passed through to each list's request URL;
     * for example "status=1" turns "...&time=0" into "...&time=0&status=1".
     */
    public static Intent createActivity(Context context, boolean isTeacher, String attach) {
        Intent intent = new Intent(context, PFOrderActivity.class);
        intent.putExtra(INTENT_PARAM_ISTEACHER, isTeacher);
        intent.putExtra("attach", attach);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pforder);
        urlAttach = getIntent().getStringExtra("attach");
        Intent intent = getIntent();
        // Without the extra, isTeacher keeps its false default; it must be set before initViews,
        // because it picks the layout.
        if(intent.hasExtra(INTENT_PARAM_ISTEACHER))
            isTeacher = intent.getBooleanExtra(INTENT_PARAM_ISTEACHER, false);

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("课程订单", "");
        if(isTeacher){
            // Teacher layout: the pager creates one StudentFragment per apis entry, and the
            // indicator draws a tab for each page.
            FragmentPagerAdapter adapter = new GoogleMusicAdapter(getSupportFragmentManager(), urlAttach);

            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(adapter);

            TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
            indicator.setViewPager(pager);

        }
        else{
            // Non-teacher layout hides the pager and indicator and shows one user-id list in the
            // container instead.
            findViewById(R.id.pager).setVisibility(View.GONE);
            findViewById(R.id.indicator).setVisibility(View.GONE);
            findViewById(R.id.container).setVisibility(View.VISIBLE);

            getSupportFragmentManager().beginTransaction().replace(R.id.container,
                    new StudentFragment(apis[1], urlAttach)).commit();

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

    /**
     * Page count comes from apis.length, so R.array.ordertitle must hold at least that many
     * titles, or getPageTitle indexes past its end.
     */
    class GoogleMusicAdapter extends FragmentPagerAdapter {

        String[] titles = getResources().getStringArray(R.array.ordertitle);
        String urlAttach = null;

        public GoogleMusicAdapter(FragmentManager fm, String urlAttach) {
            super(fm);
            this.urlAttach = urlAttach;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page's API path is chosen by position, so position 0 makes the fragment treat
            // itself as the teacher view.
            return new StudentFragment(apis[position], urlAttach);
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
     * Teacher record as filled by Gson from the response; writeToParcel and the Parcel constructor
     * must keep the same field order and types, including grade as a float between portrait and
     * birthday, or every later field reads wrongly.
     */
    public static class Teacher implements Parcelable {

        public String id;
        public String teach_tags; // 老师标签
        public String phone; // 老师手机
        public String schedule; // 老师时间表
        public String course_price_max;
        public String course_price_min;
        public String longitude;
        public String latitude;
        public String address;
        public String nickname;
        public String gender;
        public String portrait;
        public float grade;
        public String birthday;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.teach_tags);
            dest.writeString(this.phone);
            dest.writeString(this.schedule);
            dest.writeString(this.course_price_max);
            dest.writeString(this.course_price_min);
            dest.writeString(this.longitude);
            dest.writeString(this.latitude);
            dest.writeString(this.address);
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.portrait);
            dest.writeFloat(this.grade);
            dest.writeString(this.birthday);
        }

        public Teacher() {
        }

        /**
         * Reads fields in exactly the order writeToParcel wrote them.
         */
        private Teacher(Parcel in) {
            this.id = in.readString();
            this.teach_tags = in.readString();
            this.phone = in.readString();
            this.schedule = in.readString();
            this.course_price_max = in.readString();
            this.course_price_min = in.readString();
            this.longitude = in.readString();
            this.latitude = in.readString();
            this.address = in.readString();
            this.nickname = in.readString();
            this.gender = in.readString();
            this.portrait = in.readString();
            this.grade = in.readFloat();
            this.birthday = in.readString();
        }

        public static final Parcelable.Creator<Teacher> CREATOR = new Parcelable.Creator<Teacher>() {
            public Teacher createFromParcel(Parcel source) {
                return new Teacher(source);
            }

            public Teacher[] newArray(int size) {
                return new Teacher[size];
            }
        };

    }

    /**
     * Course part of an order; the list shows title, and the same write and read order rule
     * applies to its five strings.
     */
    public static class CourseBean implements Parcelable {

        String id;
        String user_id;
        String title;
        String price;
        String content;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.user_id);
            dest.writeString(this.title);
            dest.writeString(this.price);
            dest.writeString(this.content);
        }

        public CourseBean() {
        }

        private CourseBean(Parcel in) {
            this.id = in.readString();
            this.user_id = in.readString();
            this.title = in.readString();
            this.price = in.readString();
            this.content = in.readString();
        }

        public static final Parcelable.Creator<CourseBean> CREATOR = new Parcelable.Creator<CourseBean>() {
            public CourseBean createFromParcel(Parcel source) {
                return new CourseBean(source);
            }

            public CourseBean[] newArray(int size) {
                return new CourseBean[size];
            }
        };
    }

    /**
     * One order record from the "courseTrades" array, filled by Gson through its field names and
     * passed between screens and broadcasts as a Parcelable. The nested teacher, course and user
     * are written as parcelables after the twelve strings and read back with their own class
     * loaders in the same order.
     */
    public static class Bean implements Parcelable {

        String id;
        String user_id;
        String teacher_id;
        String course_id;
        String price;
        String expire;
        String user_remark;
        String teacher_remark;
        String user_grade;
        String teacher_grade;
        String status;
        String create_time;
        /**
         * Shown in the user-id list, where the row's photo and profile link come from the teacher.
         */
        Teacher teacher;
        CourseBean course;
        /**
         * Shown in the teacher-id list, where the row's photo and profile link come from the
         * ordering user.
         */
        PFNearbyLessonActivity.User user;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.user_id);
            dest.writeString(this.teacher_id);
            dest.writeString(this.course_id);
            dest.writeString(this.price);
            dest.writeString(this.expire);
            dest.writeString(this.user_remark);
            dest.writeString(this.teacher_remark);
            dest.writeString(this.user_grade);
            dest.writeString(this.teacher_grade);
            dest.writeString(this.status);
            dest.writeString(this.create_time);
            dest.writeParcelable(this.teacher, 0);
            dest.writeParcelable(this.course, flags);
            dest.writeParcelable(this.user, 0);
        }

        public Bean() {
        }

        private Bean(Parcel in) {
            this.id = in.readString();
            this.user_id = in.readString();
            this.teacher_id = in.readString();
            this.course_id = in.readString();
            this.price = in.readString();
            this.expire = in.readString();
            this.user_remark = in.readString();
            this.teacher_remark = in.readString();
            this.user_grade = in.readString();
            this.teacher_grade = in.readString();
            this.status = in.readString();
            this.create_time = in.readString();
            this.teacher = in.readParcelable(Teacher.class.getClassLoader());
            this.course = in.readParcelable(CourseBean.class.getClassLoader());
            this.user = in.readParcelable(PFNearbyLessonActivity.User.class.getClassLoader());
        }

        public static final Parcelable.Creator<Bean> CREATOR = new Parcelable.Creator<Bean>() {
            public Bean createFromParcel(Parcel source) {
                return new Bean(source);
            }

            public Bean[] newArray(int size) {
                return new Bean[size];
            }
        };
    }

    /**
     * One paged order list, fed by the API path in its arguments. Loads run through the
     * pull-to-refresh listeners and the receivers, results come back through the
     * RoboSpiceInterface callbacks, and each row opens the order detail screen.
     */
    public static class StudentFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, RoboSpiceInterface{

        private static final String TAG = "StudentFragment";
        private View mEmpty;
        private PullToRefreshListView mListView;
        private OrderAdapter mAdapter;
        /**
         * Paging state and rows, shared by loadContacts, the success handler, OrderAdapter and
         * both receivers.
         */
        private PFPage<Bean> mPage = new PFPage<>();
        private TextView mTitle;
        private OrderReceiver mOrderReceiver;
        private OrderAddReceiver mOrderAddReceiver;
        private RatingBar mRatingBar;
        private String urlAttach = null;
        private String apiUrl;

        public StudentFragment() {
        }

        // The values go in the arguments, which a re-created fragment keeps; initViews reads them.
        public StudentFragment(String api, String attach) {
            Bundle bundle = new Bundle();
            bundle.putString("apiUrl", api);
            bundle.putString("attach", attach);
            setArguments(bundle);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_pforder, container, false);
            return rootView;
        }

        @Override
        protected void initViews() {
            apiUrl = getArguments().getString("apiUrl");
            urlAttach = getArguments().getString("attach");
            mListView = (PullToRefreshListView)findViewById(R.id.chatlist_listview);
            mListView.setMode(PullToRefreshBase.Mode.BOTH);
            mEmpty = (View)findViewById(R.id.chatlist_emptyview);

            View head = getActivity().getLayoutInflater().inflate(R.layout.rating_head, null);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            head.setLayoutParams(params);
            // Header is added as not selectable and sits above the data rows, which shifts click
            // positions in onItemClick.
            mListView.getRefreshableView().addHeaderView(head, null, false);
            mRatingBar = (RatingBar) head.findViewById(R.id.room_ratingbar);
            mTitle = (TextView) head.findViewById(R.id.room_title);
            // isTeacher reads apiUrl, so this must run after the arguments are read above.
            if(isTeacher())
                mTitle.setText("教学评星");
            else
                mTitle.setText("上课评星");
        }

        @Override
        protected void initEvents() {
            mAdapter = new OrderAdapter();
            mListView.setAdapter(mAdapter);
            mListView.getRefreshableView().setOnItemClickListener(this);
            mListView.setOnRefreshListener(this);
            // Delayed so the list is laid out before refreshing starts; the first load then goes
            // through the refresh listener set on the line above.
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    mListView.setRefreshing();
                }
            }, AppConstants.LIST_DELAY_LOAD_TIME);
        }

        private void loadContacts() {

            // Requests the page after mPage.page with the stored size and time; for example user
            // id 42, page 0, size 20 and time 0 give base +
            // "/course_trade/records?userId=42&page=1&size=20&time=0". loginUserId goes through
            // Integer.valueOf, so it must be numeric.
            String url = String.format("%s%s%d&page=%d&size=%d&time=%d",
                    AppConstants.PLATFORM_SERVER_BASE_URL,
                    apiUrl,
                    Integer.valueOf(AccountInfoManager.sharedManager().loginUserId()),
                    mPage.page + 1,
                    mPage.size,
                    mPage.time);
            if (urlAttach != null)
                url = String.format("%s&%s", url, urlAttach);
            // Tags the request "freshRequestTag", which onRequestSuccess checks before it touches
            // the list.
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(), url, 74,
                    "freshRequestTag", 0, this));
        }

        @Override
        protected void init() {
            mOrderReceiver = new OrderReceiver();
            // Order changes are watched in both views; additions only in the non-teacher view, and
            // onDestroy unregisters under the same condition.
            getActivity().registerReceiver(mOrderReceiver, new IntentFilter("NOTIFICATION_ORDER_CHANGED"));
            if(!isTeacher()){
                mOrderAddReceiver = new OrderAddReceiver();
                getActivity().registerReceiver(mOrderAddReceiver, new IntentFilter("NOTIFICATION_ORDER_ADD"));
            }
        }

        @Override
        public void onDestroy() {
            // Must mirror init: the add receiver exists only when isTeacher() is false.
            getActivity().unregisterReceiver(mOrderReceiver);
            if(!isTeacher()) {
                getActivity().unregisterReceiver(mOrderAddReceiver);
            }
            super.onDestroy();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Subtracts 2 to skip the header rows ahead of the data, one of which is the rating
            // header from initViews; the first order row arrives as i = 2 and maps to dataArray
            // index 0.
            Bean data = mPage.dataArray.get(i - 1 - 1);
            startActivity(PFOrderDetailActivity.createActivity(getActivity(), data));
        }

        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            // Pull-down calls mPage.fresh() before loading and pull-up does not, so only pull-up
            // continues from the current paging state.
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
                JSONObject response = new JSONObject(result);
                // optInt returns 0 when "errorCode" is missing, so a response without it is
                // handled as a success.
                int errorCode = response.optInt("errorCode");
                if (errorCode == 0) {
                    if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                        Gson gson = new Gson();
                        if(!response.isNull("courseTrades")) {
                            ArrayList<Bean> dataArray = gson.fromJson(response.optJSONArray("courseTrades").toString(), new TypeToken<List<Bean>>() {
                            }.getType());
                            // A pre-cached result only fills a list that is still empty, so it
                            // never overwrites rows from a live load or adds to their count.
                            if (request.isPreCache()) {
                                if (mPage.isEmpty())
                                    mPage.dataArray = dataArray;
                            } else {
                                // Page 0 replaces the rows and later pages append; step advances
                                // the page and records the server time only when rows came back,
                                // so an empty page leaves paging where it was and the next pull-up
                                // asks for the same page.
                                if (mPage.page == 0) {
                                    mPage.dataArray = dataArray;
                                } else
                                    mPage.dataArray.addAll(dataArray);
                                if (dataArray.size() > 0)
                                    mPage.step(response.optLong("time"));
                            }
                        }
                        // The overall rating comes with each page and is shown in the header bar
                        // whenever present.
                        if(!response.isNull("grade"))
                            mRatingBar.setRating((float)response.optDouble("grade"));
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    Log.i(TAG, "errorDetail");
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            // Pre-cached results arrive without a matching pull gesture, so only live results end
            // the refresh animation.
            if(!request.isPreCache()) {
                mListView.onRefreshComplete();
            }
            // Runs after the try block, so the empty view is updated even when the JSON fails to
            // parse.
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onRequestFailed(RoboSpiceInstance request, String url) {
            // Ends the refresh animation on every failure, then shows the empty view if no rows
            // are loaded.
            mListView.onRefreshComplete();
            if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        private boolean isTeacher(){
            // Decided by the API path text; only apis[0] counts as the teacher view.
            return apiUrl.equalsIgnoreCase("/course_trade/records?teacherId=");
        }

        private class OrderItemHolder {
            public InstrumentedDraweeView photo;
            /** 课程名称 */
            public EmojiTextView name;
            /** 订单状态 */
            public EmojiTextView about;
            /** 下单时间 */
            public TextView old;
            /** 课程价格 */
            public TextView price;
        }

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
            public View getView(int i, View view, ViewGroup viewGroup) {
                OrderItemHolder holder;
                // A recycled view without a holder tag is inflated again rather than reused.
                if (view == null || view.getTag() == null) {
                    view = mInflater.inflate(R.layout.list_item_order, null);
                    view.findViewById(R.id.priceText).setVisibility(View.VISIBLE);

                    holder = new OrderItemHolder();
                    view.setTag(holder);
                } else {
                    holder = (OrderItemHolder) view.getTag();
                }

                // Views are looked up on every call, so the holder always points at the view being
                // returned.
                holder.photo = (InstrumentedDraweeView) view.findViewById(R.id.photo);
                holder.name = (EmojiTextView) view.findViewById(R.id.name);
                holder.about = (EmojiTextView) view.findViewById(R.id.about);
                holder.old = (TextView) view.findViewById(R.id.age);
                holder.price = (TextView) view.findViewById(R.id.price_content);

                final Bean data = mPage.dataArray.get(i);
                holder.name.setText(data.course.title);
                // status must name a PFOrderStatus constant; the constant supplies both the label
                // and its color.
                holder.about.setText(PFOrderStatus.valueOf(data.status).toString());
                holder.about.setTextColor(getResources().getColor(PFOrderStatus.valueOf(data.status).getColorRes()));
                if(PFOrderStatus.valueOf(data.status) == PFOrderStatus.ORDER){
                    long sysTime = PFSystemTime.sysTimeInterval();
                    // An ORDER row whose expire time, parsed as a long, is earlier than
                    // PFSystemTime.sysTimeInterval() is shown as expired in a light color; for
                    // example expire 1000 against 1500 is expired, 2000 is not.
                    if(Long.valueOf(data.expire) < sysTime){
                        holder.about.setText("已过期");
                        holder.about.setTextColor(getResources().getColor(R.color.black_light));
                    }
                }
                holder.price.setText(data.price);
                holder.old.setText(PFDateFormat.getTime(data.create_time));

                InstrumentedDraweeView draweeView = holder.photo;
                int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                String url = "";
                if(isTeacher()) {
                    // In the teacher view the photo and its click target are the ordering user's;
                    // portrait and id must be numeric strings, since Integer.valueOf parses them.
                    url = PFInterface.imageAttachmentUrl(Integer.valueOf(data.user.portrait),
                            new PFInterface.Size(size, size));

                    draweeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(PersonalInfoActivity.createActivity(getActivity(),
                                    Integer.valueOf(data.user.id), data.user.nickname));
                        }
                    });
                }
                else{
                    // In the user-id view the photo and its click target are the teacher's, under
                    // the same numeric-string rule.
                    url = PFInterface.imageAttachmentUrl(Integer.valueOf(data.teacher.portrait),
                            new PFInterface.Size(size, size));

                    draweeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(PersonalInfoActivity.createActivity(getActivity(),
                                    Integer.valueOf(data.teacher.id), data.teacher.nickname));
                        }
                    });
                }

                ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(url))
                        .build();
                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                // Passing the old controller lets the recycled view hand it over to the new one,
                // and the view's own listener is kept for its instrumentation.
                DraweeController controller = builder.setImageRequest(imageRequest)
                        .setOldController(draweeView.getController())
                        .setControllerListener(draweeView.getListener())
                        .setAutoPlayAnimations(true)
                        .build();
                draweeView.setController(controller);
                return view;
            }
        }

        class OrderReceiver extends BroadcastReceiver{

            @Override
            public void onReceive(Context context, Intent intent) {
                int id = 0;
                Bean data = null;
                if(intent.hasExtra("INTENT_PARAM_ORDER_ID"))
                    id = intent.getIntExtra("INTENT_PARAM_ORDER_ID", 0);
                if(intent.hasExtra("INTENT_PARAM_ORDER"))
                    data = intent.getParcelableExtra("INTENT_PARAM_ORDER");
                // Both extras are required and an id of 0 is ignored, so a broadcast missing
                // either one changes nothing.
                if(data == null || id == 0)
                    return;

                int position = -1;
                for(int i = 0; i < mPage.dataArray.size(); i++){
                    // Row ids are numeric strings compared with the broadcast id; only the first
                    // match is replaced, and an order not in the loaded pages is skipped.
                    if(Integer.valueOf(mPage.dataArray.get(i).id) == id){
                        position = i;
                        break;
                    }
                }

                if(position != -1){
                    mPage.dataArray.set(position, data);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        class OrderAddReceiver extends BroadcastReceiver{

            @Override
            public void onReceive(Context context, Intent intent) {
                // Any new order resets paging and reloads through the same path as a pull-down.
                mPage.fresh();
                loadContacts();
            }
        }
    }
}
