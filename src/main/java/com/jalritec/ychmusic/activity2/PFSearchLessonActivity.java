/*
 * Shows a lesson search screen and returns the chosen keyword to the caller as an activity result.
 * onCreate reads longitude, latitude and preset keywords from the intent, initViews builds the
 * search box and the recommendation list, and initEvents requests recommended keyword groups for
 * those coordinates. onRequestSuccess replaces recommendList with the parsed groups, and
 * RecommendAdapter renders each group as a title plus a row of tags. Submitting a query, pressing
 * the confirm button or tapping a tag all end in onSearchTextInput. That method finishes with
 * RESULT_OK carrying the keyword and the same coordinates; cancel does the same with an empty
 * keyword.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.niceapp.lib.tagview.widget.Tag;
import com.niceapp.lib.tagview.widget.TagListView;
import com.niceapp.lib.tagview.widget.TagView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFSearchLessonActivity extends BaseActivity implements RoboSpiceInterface{

    private static final String TAG = "PFSearchLessonActivity";
    /**
     * Read by RecommendAdapter through the outer field. It starts empty, so the list shows no rows
     * until a response arrives, and a successful response replaces the reference rather than
     * adding to it.
     */
    private ArrayList<Keywords> recommendList;
    /**
     * Taken from the intent (0 when absent), used for the recommendation request and echoed back
     * unchanged in every result intent.
     */
    private float mLon,mLat;
    /**
     * Preset query from the caller, written into the search text field by styleSearchIcon.
     */
    private String mKeyWords = "";

    private ListView mListView = null;
    private SearchView mSearchView ;

    private RecommendAdapter mAdapter = null;
    /**
     * The extra keys here must match the ones onCreate reads ("lon", "lat", "keyWords"). Results
     * come back under the lowercase key "keywords".
     */
    public static Intent createIntent(Context context,float lon,float lat,String keywords){
        Intent intent = new Intent(context, PFSearchLessonActivity.class);
        intent.putExtra("lon",lon);
        intent.putExtra("lat",lat);
        intent.putExtra("keyWords",keywords);
        return intent;
    }
    /**
     * The list is allocated here so the adapter's getCount works before onCreate's request
     * completes.
     */
    public PFSearchLessonActivity() {
        super();
        recommendList = new ArrayList<Keywords>();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mLon = intent.getFloatExtra("lon", 0);
        mLat = intent.getFloatExtra("lat",0);
        mKeyWords = intent.getStringExtra("keyWords");
        // The layout must be set before initViews, because initViews looks up views by id.
        setContentView(R.layout.activity_search_lesson);
        initViews();
        initEvents();
        // Entry animation; finish() plays the matching exit animation, so every way out of the
        // screen animates the same.
        overridePendingTransition(R.anim.abc_grow_fade_in_from_bottom,R.anim.hold);
    }
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold,R.anim.abc_shrink_fade_out_from_bottom);
    }
    @Override
    protected void initViews() {
        final Button cancelButton = (Button)findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button has two roles decided by its current label, which onQueryTextChange
                // keeps in sync. With an empty query it cancels; otherwise it submits whatever is
                // currently typed.
                if(("取消").equalsIgnoreCase(cancelButton.getText().toString()))
                    onCancelButton();
                else
                    onSearchTextInput(mSearchView.getQuery().toString());
            }
        });
        mSearchView = (SearchView)findViewById(R.id.search_view);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setQueryHint("试试搜索钢琴、古筝");
        mSearchView.setBackgroundResource(R.drawable.bg_pinglun_hd);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false after this still lets the SearchView run its default submit
                // handling. The activity is already finishing by then.
                onSearchTextInput(query);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text gives the cancel label and any other text the confirm label. The
                // click handler above compares against the cancel label, so both strings must stay
                // identical.
                if(TextUtils.isEmpty(newText)){
                    cancelButton.setText("取消");
                }else{
                    cancelButton.setText("确认");
                }
                return false;
            }
        });

        styleSearchIcon();

        mListView = (ListView)findViewById(R.id.recomment_list);
        mAdapter = new RecommendAdapter();
        mListView.setAdapter(mAdapter);
    }
    /**
     * Cancelling still reports RESULT_OK, with an empty keyword, so the caller receives its
     * coordinates back and can treat it as a cleared search.
     */
    private void onCancelButton(){
        Intent intent = new Intent();
        intent.putExtra("keywords","");
        intent.putExtra("lon",mLon);
        intent.putExtra("lat",mLat);
        setResult(RESULT_OK, intent);
        finish();
    }
    @Override
    protected void initEvents() {
        getSearchRecommend(mLon,mLat);
    }
    private void styleSearchIcon(){
        // Reaches into the SearchView's internal child views through their framework id names,
        // resolved at runtime with getIdentifier.
        int searchPlateId = mSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = (View)mSearchView.findViewById(searchPlateId);
        searchPlate.setBackgroundResource(R.drawable.selector_commen_input);
        int searchHintId = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText searchText = (EditText) mSearchView.findViewById(searchHintId);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchText.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // getDimensionPixelSize already returns pixels, so setTextSize below uses COMPLEX_UNIT_PX
        // to avoid scaling the size a second time.
        float textsize = getResources().getDimensionPixelSize(R.dimen.list_text_small_size);
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
        searchText.setTextColor(getResources().getColor(R.color.black_light));
        // the leading spaces leave room for the search icon span
        SpannableString spannableString = new SpannableString("   搜索“钢琴”、“古筝”试试");

        Drawable drawable = getResources().getDrawable(R.drawable.ico_sousuo_hd);
        // The icon is a square 1.3 times the text size. For example, a 30 px text size gives a 39
        // by 39 px icon.
        drawable.setBounds(0, 0,(int)(1.3f*textsize),(int)(1.3f*textsize));
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        // The span covers only index 0, so the first leading space is drawn as the icon and the
        // other two act as a gap before the text.
        spannableString.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        searchText.setHint(spannableString);

        if(!mKeyWords.isEmpty())
            searchText.setText(mKeyWords);
        int searchIconId = mSearchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView searchHintIcon = (ImageView)mSearchView.findViewById(searchIconId);
        // Zero-size layout params hide the SearchView's own magnifier icon without removing it;
        // the image span in the hint takes its place.
        searchHintIcon.setLayoutParams(new LinearLayout.LayoutParams(0,0));
    }
    /**
     * Common exit for every search path. It puts the keyword and the unchanged coordinates in the
     * result and closes the screen.
     */
    private void   onSearchTextInput(String keywords){
        Intent intent = new Intent();
        intent.putExtra("keywords",keywords);
        intent.putExtra("lon", mLon);
        intent.putExtra("lat",mLat);
        setResult(RESULT_OK, intent);
        finish();
    }
    private void getSearchRecommend(float lon,float lat){
        String url = PFInterface.datingSearchRecommendUrl(lon, lat, AccountInfoManager.sharedManager().loginUserId());
        // The request is given the constant 74 and an empty tag; this class is the callback.
        // putNetworkTask hands the request to BaseActivity.
        RoboSpiceInstance request = RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "", 0, this);
        this.putNetworkTask(request);

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance requestInstance,String result, String url) {
        try {
            JSONObject response = new JSONObject(result);
            int errorId = response.optInt("errorCode");
            if (errorId == 0) {
                Gson gson = new Gson();
                if (!response.isNull("keywords")) {
                    // Gson maps each array element onto Keywords by field name (title, type,
                    // words). The adapter then reads the new list on notifyDataSetChanged.
                    recommendList = gson.fromJson(response.optJSONArray("keywords").toString(), new TypeToken<List<Keywords>>() {
                    }.getType());
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance requestInstance, String url) {
        // On failure only a toast is shown; the recommendation list keeps its previous contents.
        showCustomToast("似乎已断开与互联网的连接");
    }

    private class RecommendAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        public RecommendAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return recommendList.size();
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
            // Reuses the holder stored in a recycled row's tag. A row with no tag, or no row at
            // all, is inflated fresh and given a new holder.
            RecommendHolder holder = null;
            if (convertView != null) {
                Object tag = convertView.getTag();
                if (tag != null)
                    holder = (RecommendHolder) tag;
                else {
                    convertView = mInflater.inflate(R.layout.list_item_search_recommend, null);
                    holder = new RecommendHolder();
                    holder.title = (TextView)convertView.findViewById(R.id.recommend_title);
                    holder.tagListView = (TagListView) convertView.findViewById(R.id.recommend_tags);
                    convertView.setTag(holder);
                }
            } else {
                convertView = mInflater.inflate(R.layout.list_item_search_recommend, null);
                holder = new RecommendHolder();
                holder.title = (TextView)convertView.findViewById(R.id.recommend_title);
                holder.tagListView = (TagListView)convertView.findViewById(R.id.recommend_tags);
                convertView.setTag(holder);
            }
            final Keywords keywords = recommendList.get(position);
            if(null != keywords.title)
                holder.title.setText(keywords.title);
            holder.tagListView.setTagViewLayoutRes(R.layout.layout_search_course_sug);
            holder.tagListView.setTagViewBackgroundRes(R.drawable.btn_biaoqian_red);
            holder.tagListView.setTagViewTextColorRes(R.color.red_botton_text_color);
            // Tapping any tag uses that tag's text as the search keyword and closes the screen
            // through onSearchTextInput.
            holder.tagListView.setOnTagClickListener(new TagListView.OnTagClickListener() {
                @Override
                public void onTagClick(TagView view, Tag tag) {
                    Log.i(TAG, "TagView text = " + view.getText().toString());
                    onSearchTextInput(view.getText().toString());
                }
            });
            final RecommendHolder holderRef = holder;
            // Records which item this holder now shows. A recycled row gets a new value here,
            // which lets the background result below detect that it is stale.
            holderRef.boundKeywords = keywords;
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // The words are joined with single spaces on a background thread and the final
                    // trailing space is trimmed. For example, {"a","b"} becomes "a b".
                    StringBuilder stringBuilder = new StringBuilder("");
                    for(int i = 0;i < keywords.words.length;i++){
                        stringBuilder.append(keywords.words[i]);
                        stringBuilder.append(" ");
                    }
                    final String content = stringBuilder.toString().trim();
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            // If the row has been rebound to another item while the thread ran,
                            // the result is dropped so old tags don't overwrite the new row.
                            if (holderRef.boundKeywords != keywords)
                                return;
                            // Hands the joined words to the tag view together with the same space
                            // separator used to build them.
                            holderRef.tagListView.setString(content, " ");
                        }
                    });
                }
            })).start();
            return convertView;
        }
    }
    /**
     * Caches a row's child views together with the item currently bound to it.
     */
    class RecommendHolder{
        TextView title;
        TagListView tagListView;
        Keywords boundKeywords;
    }
    /**
     * Gson target for one recommendation group. The tag text comes from words, and title is the
     * group heading.
     */
    public class Keywords implements Serializable {
        String title = "";
        String type = "";
        String[] words;
    }

}
