/*
 * Shows a group's profile, starting from the group id and name in the launching intent, which fill
 * the header at once. Two GET requests then run side by side, one for the group record and one for
 * its member list, and a single success callback tells their replies apart by request tag. The
 * group reply sets infoBean and noticeBean. These decide the labels and what a tap on the name or
 * notice row does: the owner gets the editors and others get the notice link. A receiver
 * registered in initEvents and unregistered in onDestroy fetches the group record again whenever
 * the notice-add broadcast arrives.
 */
package com.jalritec.ychmusic.activity2.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群资料: the group's portrait and name, its notice and its members. The group owner edits the
 * name and the notice from here; everyone opens the member list.
 */
public class PFGroupInfoActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        View.OnClickListener, RoboSpiceInterface {

    private static final String TAG = "PFGroupInfoActivity";

    /**
     * Extra keys shared by createActivity and onCreate.
     */
    private static final String GROUP_ID = "GROUP_ID";
    private static final String GROUP_NAME = "GROUP_NAME";

    /**
     * onRequestSuccess and onRequestFailed compare these tags case-insensitively to route each
     * reply. Both loads are in flight at once, so the tag is the only thing that tells their
     * answers apart.
     */
    private static final String freshRequestTag = "freshRequestTag";
    private static final String membersRequestTag = "membersRequestTag";

    /**
     * 群组信息, as /group and /group/check answer it under "group".
     */
    public static class InfoBean {
        /**
         * Gson fills these fields from the JSON keys of the same names. portrait is an attachment
         * id; showGroupInfo treats empty or "0" as no portrait.
         */
        public String id;
        public String name;
        public String portrait;
        /**
         * 群主
         */
        public String user_id;
        /**
         * 容联群组 id, the IM session of the group chat
         */
        public String group_id_ronglian;
    }

    /**
     * 群公告, as /group answers it under "notice". img is an attachment id ("0" or empty: none).
     */
    public static class NoticeBean implements Parcelable {
        public String id;
        public String title;
        public String content;
        public String img;
        public String link;

        public NoticeBean() {
        }

        /**
         * Reads the five strings in exactly the order writeToParcel writes them. Reordering either
         * method alone would shift every field by one.
         */
        protected NoticeBean(Parcel in) {
            id = in.readString();
            title = in.readString();
            content = in.readString();
            img = in.readString();
            link = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(title);
            dest.writeString(content);
            dest.writeString(img);
            dest.writeString(link);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android needs this to rebuild a NoticeBean from a Parcel.
         */
        public static final Creator<NoticeBean> CREATOR = new Creator<NoticeBean>() {
            @Override
            public NoticeBean createFromParcel(Parcel in) {
                return new NoticeBean(in);
            }

            @Override
            public NoticeBean[] newArray(int size) {
                return new NoticeBean[size];
            }
        };
    }

    /**
     * onCreate reads gid with a fallback of 0, so an intent built elsewhere without GROUP_ID asks
     * the server for group 0. name may be null, in which case the layout's own text stays until
     * the group record loads.
     */
    public static Intent createActivity(Context context, int gid, String name) {
        Intent intent = new Intent();
        intent.setClass(context, PFGroupInfoActivity.class);
        intent.putExtra(GROUP_ID, gid);
        intent.putExtra(GROUP_NAME, name);
        return intent;
    }

    private PFHeader mHeaderLayout;
    private InstrumentedDraweeView mPhoto;
    private TextView mGroupName;
    private TextView mNameValue;
    private TextView mNoticeValue;
    private TextView mMembersValue;

    /**
     * Used in every request URL and passed on to the name editor, notice editor and members
     * screen.
     */
    private int gid;
    /**
     * Starts as the intent's name and is replaced by the server's name whenever that is non-empty.
     * The name editor is opened with the current value.
     */
    private String name;
    private InfoBean infoBean;
    private NoticeBean noticeBean;
    /**
     * Never null: it starts empty and is replaced only when a reply carries a "members" array. The
     * member count and the members screen always have a list to use, even before the reply.
     */
    private ArrayList<UserBean> members = new ArrayList<UserBean>();
    private GroupChangedReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gid = getIntent().getIntExtra(GROUP_ID, 0);
        name = getIntent().getStringExtra(GROUP_NAME);
        setContentView(R.layout.activity_pfgroup_info);
        initViews();
        initEvents();
        // The two loads may answer in either order. Each reply only touches its own fields and
        // views, so no ordering between them is needed.
        loadGroupInfo();
        loadMembers();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        // The right header button is hidden, which is why onRightClicked does nothing.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("群资料", "");
        mPhoto = (InstrumentedDraweeView) findViewById(R.id.group_photo);
        mGroupName = (TextView) findViewById(R.id.group_name);
        mNameValue = (TextView) findViewById(R.id.tv_group_name);
        mNoticeValue = (TextView) findViewById(R.id.tv_group_notice);
        mMembersValue = (TextView) findViewById(R.id.tv_group_members);
        // Without an intent name the name views keep their layout text until showGroupInfo runs.
        if (!TextUtils.isEmpty(name)) {
            mGroupName.setText(name);
            mNameValue.setText(name);
        }
        // Placeholders that the replies overwrite.
        mNoticeValue.setText("暂无公告");
        mMembersValue.setText("0人");
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        findViewById(R.id.rl_group_name).setOnClickListener(this);
        findViewById(R.id.rl_group_notice).setOnClickListener(this);
        findViewById(R.id.rl_group_members).setOnClickListener(this);
        // The name and notice editors send this after a save.
        mReceiver = new GroupChangedReceiver();
        registerReceiver(mReceiver, new IntentFilter("NOTIFICATION_GROUP_NOTICE_ADD"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in initEvents, which onCreate always runs, so mReceiver is
        // set by the time the activity is destroyed.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    /**
     * True when the logged-in user owns the group, as the loaded group info says.
     */
    private boolean isOwner() {
        // Compares strings because user_id arrives as a JSON string while the login id is turned
        // into its string form. Before the group record has loaded, infoBean is null and this is
        // false.
        return infoBean != null && infoBean.user_id != null
                && infoBean.user_id.equals(String.valueOf(AccountInfoManager.sharedManager().loginUserId()));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_group_name) {
            // Before the group has loaded, isOwner is false and infoBean is null, so a tap does
            // nothing at all rather than showing the toast.
            if (isOwner()) {
                startActivity(PFGroupNameEditActivity.createActivity(this, gid, name));
            } else if (infoBean != null) {
                showCustomToast("只有群主可以修改群名称");
            }
        } else if (id == R.id.rl_group_notice) {
            if (isOwner()) {
                // The owner opens the editor even when noticeBean is null, which is the case for a
                // group with no notice yet.
                startActivity(PFGroupNoticeEditActivity.createActivity(this, gid, noticeBean));
            } else if (noticeBean != null && !TextUtils.isEmpty(noticeBean.link)) {
                startActivity(WebViewActivity.createActivity(this, noticeBean.link));
            }
        } else if (id == R.id.rl_group_members) {
            // If the members reply has not arrived, the members screen receives the empty starting
            // list.
            startActivity(PFGroupMembersActivity.createActivity(this, gid, members));
        }
    }

    private void loadGroupInfo() {
        String url = PFInterface.groupUrl(gid);
        // The tag given here is what onRequestSuccess matches to parse the reply as group info.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false, freshRequestTag, 0, this));
    }

    private void loadMembers() {
        String url = PFInterface.groupMemberUrl(gid);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false, membersRequestTag, 0, this));
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String result, String url) {
        // The reply is handled on the UI thread because it sets fields that click handlers read
        // and updates views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject(result);
                    // A non-zero errorCode leaves all state as it was. optInt returns 0 when the
                    // key is missing, so a reply without errorCode counts as success.
                    if (object.optInt("errorCode") != 0) {
                        Log.i(TAG, "errorDetail " + object.optString("errorDetail"));
                        return;
                    }
                    Gson gson = new Gson();
                    if (request.getTag().equalsIgnoreCase(freshRequestTag)) {
                        // isNull is true for a missing key as well as a JSON null. In either case
                        // infoBean keeps its earlier value, so a reload never clears the group.
                        if (!object.isNull("group")) {
                            infoBean = gson.fromJson(object.optJSONObject("group").toString(), InfoBean.class);
                        }
                        // A group without a notice answers no "notice"; a removed notice is gone
                        // here too.
                        noticeBean = object.isNull("notice") ? null
                                : gson.fromJson(object.optJSONObject("notice").toString(), NoticeBean.class);
                        showGroupInfo();
                    } else if (request.getTag().equalsIgnoreCase(membersRequestTag)) {
                        if (!object.isNull("members")) {
                            // The TypeToken supplies the generic List<UserBean> type that Gson
                            // cannot get from a plain class.
                            List<UserBean> list = gson.fromJson(object.optJSONArray("members").toString(),
                                    new TypeToken<List<UserBean>>() {
                                    }.getType());
                            // An empty array sets an empty list, and the count then shows "0人".
                            members = new ArrayList<UserBean>(list);
                        }
                        // For example, 12 members gives "12人".
                        mMembersValue.setText(String.format("%d人", members.size()));
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only printed; the views keep what they showed.
                    e.printStackTrace();
                }
            }
        });
    }

    private void showGroupInfo() {
        if (infoBean != null) {
            if (!TextUtils.isEmpty(infoBean.name)) {
                name = infoBean.name;
                mGroupName.setText(name);
                mNameValue.setText(name);
            }
            // Without a real portrait id the drawee keeps its current or placeholder image.
            if (!TextUtils.isEmpty(infoBean.portrait) && !"0".equals(infoBean.portrait)) {
                // The same dimension is used for width and height, so a square image is requested
                // at the on-screen size.
                int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                String imgUrl = PFInterface.imageAttachmentUrl(infoBean.portrait, new PFInterface.Size(photoW, photoW));
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imgUrl)).build();
                // Passing the old controller lets Fresco reuse it instead of building the view's
                // pipeline from scratch on each reload.
                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request).setOldController(mPhoto.getController());
                // The instrumented view's own listener is kept, and animated images start playing
                // by themselves.
                DraweeController controller = builder.setControllerListener(mPhoto.getListener())
                        .setAutoPlayAnimations(true).build();
                mPhoto.setController(controller);
            }
        }
        // Without a notice title, the owner sees a prompt to publish and everyone else sees
        // "暂无公告". That is why isOwner must already reflect the new infoBean here.
        if (noticeBean != null && !TextUtils.isEmpty(noticeBean.title)) {
            mNoticeValue.setText(noticeBean.title);
        } else {
            mNoticeValue.setText(isOwner() ? "点击发布群公告" : "暂无公告");
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        Log.i(TAG, "request failed " + url);
        // Only a failed group load is reported to the user. A failed members load leaves the count
        // at its last value.
        if (request.getTag().equalsIgnoreCase(freshRequestTag)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCustomToast("群资料加载失败");
                }
            });
        }
    }

    class GroupChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the group record is fetched again; the member list is not.
            loadGroupInfo();
        }
    }
}
