/*
 * Shows a pull-to-refresh list of the users who liked a post, whose int id arrives in the
 * launching Intent. onCreate may seed the shared PFPage with users passed in the Intent.
 * initEvents then starts a refresh after a delay. Refreshes go through loadLikeList to a RoboSpice
 * GET, and onRequestSuccess either replaces or appends the page's data before notifying
 * LikeAdapter. LikeAdapter and onItemClick both read mPage.dataArray, and tapping a row opens
 * PersonalInfoActivity for that user.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import com.jalritec.common.ContactsCompletionView;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFTalkLikeUsersActivity extends BaseActivity implements
        PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface,
        PullToRefreshBase.OnRefreshListener2<ListView> {
    /**
     * Also used as the key when the page is saved with saveCache.
     */
    private static final String TAG = "PFTalkLikeUsersActivity";
    /**
     * Stays 0 when the extra is missing, and loadLikeList then sends no request.
     */
    private int postId = 0;
    private PFHeader mHeaderLayout = null;

    /**
     * Holds the list that the adapter and the click handler index into, plus the page, size and
     * time values sent with each request.
     */
    private PFPage<UserBean> mPage = null;
    private PullToRefreshListView mList = null;
    private LikeAdapter mAdapter = null;

    public static Intent createIntent(Context context, int postId) {
        Intent intent = new Intent();
        intent.setClass(context, PFTalkLikeUsersActivity.class);
        intent.putExtra("postId", postId);

        return intent;
    }

    /**
     * Passes already-known users so the list has rows before the first network response arrives.
     */
    public static Intent createIntent(Context context, int postId, ArrayList<PFTalkActivity.LikeUserBean> users) {
        Intent intent = new Intent();
        intent.setClass(context, PFTalkLikeUsersActivity.class);
        intent.putExtra("postId", postId);
        intent.putParcelableArrayListExtra("users", users);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the extras are read so that a passed "users" list can replace its
        // dataArray.
        mPage = new PFPage<UserBean>();

        Intent intent = getIntent();
        postId = intent.getIntExtra("postId", 0);

        if (intent.hasExtra("users")) {
            mPage.dataArray = intent.getParcelableArrayListExtra("users");
        }

        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_classroom_like);

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mHeaderLayout.setDefaultTitle("参与的人", "");
        mHeaderLayout.setListener(this);

        mList = (PullToRefreshListView)findViewById(R.id.comment_list);
        // The listener sits on the inner ListView, so its positions count the pull-to-refresh
        // header row.
        mList.getRefreshableView().setOnItemClickListener(this);
        mList.setOnRefreshListener(this);

        mAdapter = new LikeAdapter();
        mList.setAdapter(mAdapter);
    }

    @Override
    protected void initEvents() {
        // Defers the first load by AppConstants.LIST_DELAY_LOAD_TIME milliseconds, after which
        // setRefreshing shows the indicator and notifies this refresh listener.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mList.setRefreshing();
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME.intValue());
    }

    /**
     * Asks for page 1 + mPage.page, so a page value of 0 requests page 1; request code 74 and the
     * tag are handed to RoboSpiceManager with this activity as callback.
     */
    private void loadLikeList(int postId) {
        if (postId > 0)  {
            String commentsUrl = PFInterface.topicLikeUserListUrl(postId, 1 + mPage.page, mPage.size, mPage.time);
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, commentsUrl, 74, "freshRequestTag", 0, this));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.i(TAG, "position = " + position);
        // list positions are shifted by one for the pull-to-refresh header
        UserBean user = mPage.dataArray.get(position - 1);

        // A non-empty user_id is preferred over id; for example, user_id "12" opens user 12.
        // Either string must be numeric or Integer.valueOf throws NumberFormatException.
        boolean isTeacher = !TextUtils.isEmpty(user.user_id);
        int userId = 0;
        if (isTeacher) {
            userId = Integer.valueOf(user.user_id);
        } else {
            userId = Integer.valueOf(user.id);
        }

        String userName = user.nickname;

        startActivity(PersonalInfoActivity.createActivity(this, userId, userName));
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {}

    /**
     * Parses errorCode first; only 0 updates the list, and every non-pre-cache success ends at
     * onRefreshComplete.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
        Log.i(TAG, "msg = " + result);

        try {
            JSONObject obj = new JSONObject(result);
            int errorCode = obj.optInt("errorCode");

            if (errorCode == 0) {
                Gson gson = new Gson();
                // A null or missing likeUsers skips the list update, but the cache is still saved
                // and the adapter notified.
                if (!obj.isNull("likeUsers")) {
                    ArrayList<UserBean> users = gson.fromJson(obj.optJSONArray("likeUsers").toString(),
                            new TypeToken<List<UserBean>>() {}.getType());

                    // A pre-cached response fills only an empty page and returns early, leaving
                    // the refresh indicator to the real response.
                    if (request.isPreCache()) {
                        if (mPage.isEmpty()) {
                            mPage.dataArray = users;
                            mAdapter.notifyDataSetChanged();
                        }
                        return;
                    }

                    // Page 0 means a fresh load, so the batch replaces the list; any other page
                    // appends to it.
                    if (mPage.page == 0) {
                        mPage.dataArray = users;
                    } else {
                        mPage.dataArray.addAll(users);
                    }

                    if (!mPage.dataArray.isEmpty()) {
                        UserBean u = mPage.dataArray.get(0);
                        Log.i(TAG, "size = " + mPage.dataArray.size() + u.birthday + u.gender + u.nickname);
                    }

                    // Only a non-empty batch calls step with the response's time, so an empty
                    // batch leaves mPage unchanged and the next pull-up repeats the same request.
                    int size = users.size();
                    if (size > 0) {
                        mPage.step(obj.optLong("time"));
                    }
                }

                mPage.saveCache(TAG);
                mAdapter.notifyDataSetChanged();
            } else {
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mList.onRefreshComplete();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // Only a failed real request stops the indicator; a failed pre-cache request is ignored.
        if (!request.isPreCache()) {
            mList.onRefreshComplete();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Resets the page state before reloading so that the success handler replaces the list
        // instead of appending.
        mPage.fresh();
        loadLikeList(postId);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Loads with the page state left by the last successful batch.
        loadLikeList(postId);
    }

    class LikeAdapter extends BaseAdapter {
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());

        @Override
        public int getCount() {
            // Reads the shared page directly, so notifyDataSetChanged must follow every dataArray
            // replacement or append.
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

            // Reuses a row only if it carries a holder; otherwise it inflates a new row and tags
            // it.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ContactsItemHolder) convertView.getTag();
            } else {
                convertView  = mInflater.inflate(R.layout.list_item_contact, null);
                holder = new ContactsItemHolder();
                convertView.setTag(holder);
            }

            // Child views are looked up on every call, including for reused rows.
            holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.about = (EmojiTextView) convertView.findViewById(R.id.about);
            holder.priceIcon = (ImageView) convertView.findViewById(R.id.price);
            holder.tag = (ContactsCompletionView) convertView.findViewById(R.id.tag);
            holder.old = (TextView) convertView.findViewById(R.id.age);
            holder.genderIcon = (ImageView)convertView.findViewById(R.id.gender);
            holder.teacherIcon = (ImageView)convertView.findViewById(R.id.teacher);

            UserBean user = mPage.dataArray.get(position);
            holder.name.setText(user.nickname);
            holder.about.setText(user.description);
            // The price icon is hidden only when call_price is exactly "0"; any other string shows
            // it.
            holder.priceIcon.setVisibility(user.call_price.equals("0")?View.INVISIBLE:View.VISIBLE);
            // Teachers show teach_tags from their teacher record, and everyone else shows their
            // own tags, both split on spaces.
            boolean isTeacher = user.teacher != null;
            if (isTeacher) {
                holder.tag.setString(user.teacher.teach_tags, " ");
            } else {
                holder.tag.setString(user.tags, " ");
            }
            holder.teacherIcon.setVisibility(isTeacher ? View.VISIBLE : View.GONE);
            // The tag view is made non-focusable and disabled so that it does not take the touch
            // and block the row's item click.
            holder.tag.setFocusable(false);
            holder.tag.setFocusableInTouchMode(false);
            holder.tag.setEnabled(false);
            holder.tag.setClickable(false);
            holder.old.setText(PFDateFormat.getAge(user.birthday)+"岁");
            // A gender of "0" shows the girl icon; any other value shows the boy icon.
            holder.genderIcon.setImageResource(user.gender.equals("0")?R.drawable.pic_girl_hd:R.drawable.pic_boy_hd);

            InstrumentedDraweeView draweeView = holder.photo;
            // Requests a square image whose side is this dimension converted to pixels.
            int size = (int)getResources().getDimension(R.dimen.photo_vactor_size_normal);
            String url = PFInterface.imageAttachmentUrl(user.portrait, new PFInterface.Size(size, size));
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
            // Passing the old controller lets Fresco reuse it when a recycled row gets a new
            // image.
            PipelineDraweeControllerBuilder builder =
                    Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setOldController(draweeView.getController());
            DraweeController draweeController =
                    builder.setControllerListener(draweeView.getListener())
                            .setAutoPlayAnimations(true)
                            .build();
            draweeView.setController(draweeController);

            return convertView;
        }
    }

    /**
     * Caches a row's child views as its tag, although getView still refreshes them on each bind.
     */
    class ContactsItemHolder {
        InstrumentedDraweeView photo;
        TextView name;
        EmojiTextView about;
        ImageView priceIcon;
        ContactsCompletionView tag;
        TextView old;
        ImageView genderIcon;
        ImageView teacherIcon;
    }
}
