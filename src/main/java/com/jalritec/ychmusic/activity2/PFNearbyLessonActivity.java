/*
 * Shows a searchable, paged list of nearby courses and opens a course's detail screen on tap. A
 * single PFPage holds the rows and the paging state. It is seeded from cache in onCreate, replaced
 * by a new search, and filled in onRequestSuccess, while ContactsAdapter reads it to draw each
 * row. Loading goes through the pull-to-refresh list: a refresh callback calls loadContacts, which
 * builds the request URL from location, page, query and city. The reply comes back through
 * RoboSpiceInterface, and on the UI thread it replaces or extends the rows and toggles the empty
 * view.
 */
package com.jalritec.ychmusic.activity2;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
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
import com.jalritec.common.ContactsCompletionView;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFLessonDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFNearbyLessonActivity extends BaseActivity implements AdapterView.OnItemClickListener, RoboSpiceInterface,
        PullToRefreshBase.OnRefreshListener2<ListView>, PFHeader.PFHeaderListener
{
    private PFHeader mHeaderLayout;
    private PullToRefreshListView mListView;
    private ContactsAdapter mAdapter;
    private SearchView mSearchView;

    /**
     * Placeholder view shown whenever the adapter has no rows after a request finishes, whether
     * the request succeeded or failed.
     */
    public View mEmpty;
    /**
     * Also passed as the key to both mPage.loadCache and mPage.saveCache, so reads and writes of
     * the cached rows share it.
     */
    private static final String TAG="PFNearbyLessonFragment";


    /**
     * One course row, parsed by Gson from the reply's courses array and matched by field name, so
     * renaming a field changes what is parsed. writeToParcel and the Parcel constructor must keep
     * the same field order, because fields are read back by position.
     */
    public static class Bean implements Parcelable {
        public String id;
        public String user_id;
        public String title;
        public String content;
        public String price;
        public String create_time;
        public User user;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.user_id);
            dest.writeString(this.title);
            dest.writeString(this.content);
            dest.writeString(this.price);
            dest.writeString(this.create_time);
            // The nested User is written with writeParcelable and read back with readParcelable
            // using User's class loader; a null user comes back as null.
            dest.writeParcelable(user,flags);
        }

        public Bean() {
        }

        private Bean(Parcel in) {
            this.id = in.readString();
            this.user_id = in.readString();
            this.title = in.readString();
            this.content = in.readString();
            this.price = in.readString();
            this.create_time = in.readString();
            this.user=in.readParcelable(User.class.getClassLoader());
        }

        public static final Creator<Bean> CREATOR = new Creator<Bean>() {
            public Bean createFromParcel(Parcel source) {
                return new Bean(source);
            }

            public Bean[] newArray(int size) {
                return new Bean[size];
            }
        };
    }

    /**
     * Profile of the course owner. Gender, birthday and portrait feed the row's icon, age and
     * photo. Its parcel order (five strings, then the float grade) must match the Parcel
     * constructor.
     */
    public static class User implements Parcelable {
        public String id;
        public String nickname;
        public String gender;
        public String portrait;
        public String birthday;
        public float grade;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.portrait);
            dest.writeString(this.birthday);
            dest.writeFloat(this.grade);
        }

        public User() {
        }

        private User(Parcel in) {
            this.id = in.readString();
            this.nickname = in.readString();
            this.gender = in.readString();
            this.portrait = in.readString();
            this.birthday = in.readString();
            this.grade = in.readFloat();
        }

        public static final Creator<User> CREATOR = new Creator<User>() {
            public User createFromParcel(Parcel source) {
                return new User(source);
            }

            public User[] newArray(int size) {
                return new User[size];
            }
        };
    }

    /**
     * Shared paging state: the rows in dataArray plus page, size and time, which loadContacts uses
     * to build the next request. A new search replaces the whole object.
     */
    private PFPage<Bean> mPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfnearby_lesson);
        mPage=new PFPage<Bean>();
        // Seeds the page from the cache stored under TAG before the views exist. The TypeToken
        // supplies the ArrayList<Bean> element type. mPage must be set before initEvents, because
        // the adapter's getCount reads mPage.dataArray.
        mPage.loadCache(new TypeToken<ArrayList<Bean>>(){}.getType(), TAG);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("课程", "");
        mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mEmpty = findViewById(R.id.chatlist_emptyview);
        mSearchView = new SearchView(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mSearchView.setLayoutParams(params);
        mSearchView.setBackgroundResource(R.drawable.bg_pinglun_hd);
        // The search view becomes a list header, which is one reason item positions in onItemClick
        // are offset.
        mListView.getRefreshableView().addHeaderView(mSearchView);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // A submitted search discards all rows and paging state and redraws the empty
                // list. After LIST_DELAY_LOAD_TIME it starts a refresh, and loadContacts reads the
                // query text from the search view at that point.
                mPage = new PFPage<Bean>();
                mAdapter.notifyDataSetChanged();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mListView.setRefreshing();
                    }
                }, AppConstants.LIST_DELAY_LOAD_TIME);

                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                // Only clearing the text triggers a reload, which brings back the unfiltered list;
                // typing alone sends no request.
                if (TextUtils.isEmpty(s)) {
                    mPage = new PFPage<Bean>();
                    mAdapter.notifyDataSetChanged();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mListView.setRefreshing();
                        }
                    }, AppConstants.LIST_DELAY_LOAD_TIME);
                }
                return false;
            }
        });
        styleSearchIcon();
    }

    /**
     * Restyles the SearchView's internal plate, text field and magnifier. These views are found by
     * framework id names through getIdentifier.
     */
    private void styleSearchIcon() {
        int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View view = mSearchView.findViewById(id);
        view.setBackgroundResource(R.drawable.selector_commen_input);
        int searchHintId = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText edtext = (EditText) mSearchView.findViewById(searchHintId);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) edtext.getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        float textsize = getResources().getDimensionPixelSize(R.dimen.list_text_small_size);
        edtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
        edtext.setTextColor(getResources().getColor(R.color.black_light));

        SpannableString sp = new SpannableString(" 搜索“钢琴”、“古筝”试试");
        Drawable d = getResources().getDrawable(R.drawable.ico_sousuo_hd);
        // The icon is square at 1.3 times the text size; for example, a 20 px text size gives a 26
        // by 26 icon.
        d.setBounds(0, 0, (int)(1.3f * textsize), (int)(1.3f * textsize));
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
        // The span covers only the hint's first character, the leading space, so the icon is drawn
        // in its place before the hint words.
        sp.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        edtext.setHint(sp);

        int magId = mSearchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView magImage = (ImageView) mSearchView.findViewById(magId);
        // Zero width and height layout params hide the built-in magnifier while it stays in the
        // layout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        magImage.setLayoutParams(params);
    }

    /**
     * View references for one row, attached to the row view as its tag.
     */
    class ContactsItemHolder {
        InstrumentedDraweeView photo;
        EmojiTextView name;
        EmojiTextView about;
        ImageView genderIcon;
        TextView old;
        TextView price;
        ContactsCompletionView tag;
    }

    /**
     * Draws one course per row straight from mPage.dataArray. getItem and getItemId are
     * placeholders; onItemClick indexes dataArray itself.
     */
    class ContactsAdapter extends BaseAdapter {
        String[] itemsString = getResources().getStringArray(R.array.setting_item_string);
        LayoutInflater mInflater;

        public ContactsAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return mPage.dataArray.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactsItemHolder holder;
            // A recycled view is reused only if it carries a holder. Otherwise a new row is
            // inflated, and price is hidden and priceText shown once at that point; reused rows
            // keep that state.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ContactsItemHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.list_item_contact, null);
                convertView.findViewById(R.id.price).setVisibility(View.GONE);
                convertView.findViewById(R.id.priceText).setVisibility(View.VISIBLE);
                holder = new ContactsItemHolder();
                convertView.setTag(holder);
            }
            // Holder fields are looked up again on every call, so the tag mainly marks a row as
            // already prepared.
            holder.photo=(InstrumentedDraweeView)convertView.findViewById(R.id.photo);
            holder.name = (EmojiTextView) convertView.findViewById(R.id.name);
            holder.about = (EmojiTextView) convertView.findViewById(R.id.about);
            holder.old = (TextView) convertView.findViewById(R.id.age);
            convertView.findViewById(R.id.tag).setVisibility(View.GONE);
            holder.genderIcon = (ImageView) convertView.findViewById(R.id.gender);
            holder.price = (TextView) convertView.findViewById(R.id.price_content);
            Bean data=mPage.dataArray.get(position);
            holder.name.setText(data.title);

            holder.about.setText(data.content);
            holder.price.setText(data.price);
            // A gender of "0" selects the girl icon; any other value selects the boy icon.
            holder.genderIcon.setImageResource(data.user.gender.equals("0")?R.drawable.pic_girl_hd:R.drawable.pic_boy_hd);
            // Age is computed by PFDateFormat.getAge from the owner's birthday and shown with the
            // 岁 suffix.
            holder.old.setText(PFDateFormat.getAge(data.user.birthday)+"岁");
            InstrumentedDraweeView photo = holder.photo;
            // The photo dimension, truncated to whole pixels, is requested as both the width and
            // the height of the portrait attachment URL.
            int n=(int)getResources().getDimension(R.dimen.photo_vactor_size_normal);
            String portrait= PFInterface.imageAttachmentUrl(data.user.portrait, new PFInterface.Size(n, n));
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(portrait)).build();
            // Passing the view's old controller lets Fresco reuse it when a row is recycled; the
            // view's own listener stays attached to the new controller.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(photo.getController())
                    .setControllerListener(photo.getListener())
                    .setAutoPlayAnimations(true)  //自动播放gif动画
                    .build();
            photo.setController(controller);
            return convertView;
        }
    }

    @Override
    protected void initEvents() {
        // The adapter must exist before the list and its listeners are wired. mPage is already set
        // in onCreate, which getCount depends on.
        mAdapter=new ContactsAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        mHeaderLayout.setListener(this);
        // Starts the first refresh 300 ms after setup; the pull-to-refresh view then drives
        // loading through the refresh listener set above.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mListView.setRefreshing();
            }
        }, 300);
        Log.i(TAG,"initEvents");
    }

    private void loadContacts(){
        // Device coordinates default to 0 when the stored strings are empty. A non-numeric string
        // makes Double.valueOf throw NumberFormatException.
        double lan=0,lon=0;
        if(!TextUtils.isEmpty(AccountInfoManager.sharedManager().getDeviceLan()))
            lan = Double.valueOf(AccountInfoManager.sharedManager().getDeviceLan());
        if(!TextUtils.isEmpty(AccountInfoManager.sharedManager().getDeviceLon()))
            lon =Double.valueOf(AccountInfoManager.sharedManager().getDeviceLon());
        // A user-selected latitude above 0 replaces the device latitude.
        if(AccountInfoManager.sharedManager().getUserSelectedLatitude()>0){
            lan = AccountInfoManager.sharedManager().getUserSelectedLatitude();
        }
        if(AccountInfoManager.sharedManager().getUserSelectedLatitude()>0){
            lon = AccountInfoManager.sharedManager().getUserSelectedLongitude();
        }
        // Requests the page after mPage.page with the current size, time cursor and trimmed search
        // text. Longitude is passed before latitude.
        String requestURL= PFInterface.exploreCoursesUrl(mPage.page+1,mPage.size,mPage.time,mSearchView.getQuery().toString().trim(),lon,lan);
        int code=AccountInfoManager.sharedManager().getUserSelectedCityCode();
        AccountInfoManager.sharedManager().getCityVarCode();
        // The city filter is appended only when the city code is 0 or more and the parameter name
        // is non-empty. For example, name "city" and code 12 give "&city=12".
        if(code>-1&&AccountInfoManager.sharedManager().getCityVarCode().length()>0){
            requestURL=requestURL+"&"+AccountInfoManager.sharedManager().getCityVarCode()+"="+code;
        }
        // onRequestSuccess checks for the "freshRequestTag" tag before applying a reply; this
        // activity receives the callback.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, requestURL, false, "freshRequestTag", 0, this));
    }
    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // skip the pull-to-refresh header and the search view header
        Bean data=mPage.dataArray.get(i-1-1);
        // With two header rows, list position 2 maps to dataArray index 0; the chosen Bean is
        // handed to the detail screen.
        startActivity(PFLessonDetailActivity.createActivity(this, data));
    }





    @Override
    public void onRequestSuccess(RoboSpiceInstance request,final String msg,final String url) {
        // Parsing and every view update run on the UI thread through runOnUiThread.
        runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "size = " + url);
                Log.i(TAG, "size = " + msg);
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    // optInt returns 0 when errorCode is missing, so a reply without that field is
                    // treated as success.
                    int state = jsonObject.optInt("errorCode");
                    if (state == 0) {
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Gson gson = new Gson();
                            // A missing or null courses field leaves the rows untouched, but the
                            // cache is still saved and the list redrawn.
                            if (!jsonObject.isNull("courses")) {
                                ArrayList<Bean> array = gson.fromJson(jsonObject.optJSONArray("courses").toString(), new TypeToken<List<Bean>>() {
                                }.getType());
                                // While the page counter is 0 the result replaces the rows; after
                                // that each result is appended, so pulled-up pages accumulate.
                                if (mPage.page == 0) {
                                    mPage.dataArray = array;
                                } else {
                                    mPage.dataArray.addAll(array);
                                }
                                // mPage.step is called only when rows came back, with the reply's
                                // time value, which optLong returns as 0 if absent. An empty
                                // result leaves paging state unchanged.
                                if (array.size() > 0) {
                                    mPage.step(jsonObject.optLong("time"));
                                }
                            }
                            mPage.saveCache(TAG);
                            mAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Log.i(TAG, "errorDetail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after every outcome, including a JSON parse error or a non-zero errorCode.
                // The refresh indicator therefore always stops, and the empty view matches the row
                // count.
                mListView.onRefreshComplete();
                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }


    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        runOnUiThread(new Runnable() {
            public void run() {
                mListView.onRefreshComplete();
                Log.i(TAG, "errorDetail");
                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        // Pull-down calls mPage.fresh() before loading. Pull-up below loads from the current
        // paging state to fetch the next page.
        mPage.fresh();
        loadContacts();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        loadContacts();
    }




}
