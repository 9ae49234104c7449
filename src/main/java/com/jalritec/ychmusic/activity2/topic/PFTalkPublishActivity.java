/*
 * Screen for composing a discussion post on a topic: one line of text, up to nine photos and a
 * topic picked from a search screen. Photos from the gallery picker are compressed in background
 * tasks, and each result path is added to imgUris, which the grid adapter shows with a trailing
 * "add" cell. Publishing checks login and topic, uploads every local photo to Qiniu, swaps each
 * path for the returned id in a copy of the list, and posts the JSON payload once no upload is
 * pending. A successful post is broadcast as NOTIFICATION_TALK_ADD and the screen closes. A
 * NOTIFICATION_PHOTO_DELETE broadcast removes a photo by its index.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.StaticGridView;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.qiniu.Conf;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.DensityUtil;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFLocalPhotoDetailsActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 话题讨论发布窗口.
 */
public class PFTalkPublishActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {

    /**
     * Request code for the topic search screen; its result replaces topicName and topicId in
     * onActivityResult.
     */
    private static final int TOPIC_ID_REQUEST = 10;

    /**
     * Both gallery request codes are handled identically in onActivityResult by appending the
     * picked photos.
     */
    private static final int REQUEST_FIRST_FILE = 2;
    private static final int REQUEST_REPLACE_FILE = 3;

    private static final String TAG = "PFTalkPublishActivity";

    private PhotoAdapter mAdpter;

    private int topicId = 0;
    private String topicName = null;
    /**
     * Paths of the compressed photos in grid order; a grid position, the index sent in a delete
     * broadcast and the index into this list all refer to the same photo.
     */
    private ArrayList<String> imgUris = new ArrayList<String>();

    // header
    private PFHeader mHeaderLayout = null;
    // 编辑框
    private EmojiEditText workEdit = null;
    // 选择话题
    private ImageButton selectTopicButton = null;
    private TextView topicNameView = null;
    // 照片区
    private StaticGridView photoGrid = null;
    /**
     * Registered in initEvents and unregistered in onDestroy, so the two calls must stay paired.
     */
    private DeleteReceiver deleteReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pftalk_publish);

        // Extras override the defaults (id 0, name null) only when present, so a screen opened
        // without a topic keeps both unset and publishing asks for one.
        Intent i = getIntent();
        if (i.hasExtra("TOPIC_ID"))
            topicId = i.getIntExtra("TOPIC_ID", topicId);
        if (i.hasExtra("TOPIC_NAME"))
            topicName = i.getStringExtra("TOPIC_NAME");

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        // init header
        mHeaderLayout = (PFHeader) findViewById(R.id.publish_work_header);
        mHeaderLayout.setDefaultTitle("发布话题", "");
        mHeaderLayout.getmRightBtn().setText("发布");
        mHeaderLayout.getmRightBtn().setTextColor(getResources().getColor(R.color.state_red));
        mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
        mHeaderLayout.setListener(this);

        workEdit = (EmojiEditText) findViewById(R.id.work_edit);
        workEdit.addTextChangedListener(mTextWatcher);

        topicNameView = (TextView) findViewById(R.id.slected_topic_name);
        // With no preset topic the label stays empty; after a pick, an empty name shows the
        // placeholder instead.
        topicNameView.setText((!TextUtils.isEmpty(topicName) ? topicName : ""));

        selectTopicButton = (ImageButton) findViewById(R.id.select_topic);
        selectTopicButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 选择话题
                Intent i = new Intent(PFTalkPublishActivity.this, PFTopicSearchActivity.class);
                startActivityForResult(i, TOPIC_ID_REQUEST);
            }
        });

        // The selected state marks the button as having a topic chosen; the same flag is set after
        // a pick from the search screen.
        if (!TextUtils.isEmpty(topicName))
            selectTopicButton.setSelected(true);

        photoGrid = (StaticGridView) findViewById(R.id.talk_content_grid);

        // Pan keeps the edit box visible above the keyboard, and the hidden state stops the
        // keyboard from opening when the screen starts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    /**
     * Keeps the post to a single line: the two before/on callbacks only log, and afterTextChanged
     * removes line breaks.
     */
    TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d("sunbwin", "onTextChanged is: s is " + s + ",start is " + start + ",before is " + before + ",count is " + count);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d("sunbwin", "beforeTextChanged is: s is " + s + ",start is " + start + ",count is " + count + ",after is " + after);
        }

        @Override
        public void afterTextChanged(Editable s) {
            String content = s.toString();
            // setText fires afterTextChanged again, but the new text has no newline, so the second
            // call changes nothing and the loop ends; e.g. typing Enter after "ab" leaves "ab" and
            // scrolls to its end.
            if (content.contains("\n")) {
                content = content.replaceAll("\n", "");
                workEdit.setText(content);
                workEdit.bringPointIntoView(content.length());
            }
        }
    };

    @Override
    protected void initEvents() {
        // The adapter reads imgUris directly, so each change to that list must be followed by
        // notifyDataSetChanged.
        mAdpter = new PhotoAdapter();
        photoGrid.setAdapter(mAdpter);
        // 注册删除照片
        deleteReceiver = new DeleteReceiver();
        registerReceiver(deleteReceiver, new IntentFilter("NOTIFICATION_PHOTO_DELETE"));
    }

    @Override
    protected void onDestroy() {
    	unregisterReceiver(deleteReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case TOPIC_ID_REQUEST:
            if (resultCode == RESULT_OK) {
                // The picked topic's name and id (a String; "0" for a new topic, which the server
                // finds by its name) replace the ones the screen opened with. An empty name shows
                // the placeholder "话题".
                if (data.hasExtra("TOPIC_NAME")) {
                    topicName = data.getStringExtra("TOPIC_NAME");
                    topicId = Integer.valueOf(data.getStringExtra("TOPIC_ID"));
                    topicNameView.setText((!TextUtils.isEmpty(topicName) ? topicName : "话题"));
                    selectTopicButton.setSelected(true);
                } else if (data.hasExtra("TOPIC_ID")) {
                    topicId = data.getIntExtra("TOPIC_ID", topicId);
                }
            }
            break;
        default:
            break;
        }

        // Photo results are checked apart from the switch because they share this path through
        // onSelectFromSelfGallery.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_FIRST_FILE) {
                onSelectFromSelfGallery(data);
            } else if (requestCode == REQUEST_REPLACE_FILE) {
                onSelectFromSelfGallery(data);
            }
        }
    }

    /**
     * Starts one compression task per returned path, showing the loading dialog each time; every
     * task's result dismisses it, and photos are appended in the order the tasks finish.
     */
    private void onSelectFromSelfGallery(Intent data) {
        ArrayList<String> paths = data.getStringArrayListExtra("paths");
        if (paths != null && paths.size() > 0)
            for (int i = 0; i < paths.size(); i++) {
                Uri imageUri = Uri.fromFile(new File(paths.get(i)));
                BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {

                    @Override
                    public void onResult(BitmapCompressTask.CompressBean bean) {
                        dismissLoadingDialog();
                        // A null path means compression gave no file, so that photo is silently
                        // dropped from the list.
                        if (bean.path != null) {
                            imgUris.add(bean.path);
                            mAdpter.notifyDataSetChanged();
                        }
                    }
                });
                putAsyncTask(task.executeOnExecutor(MusicApplication.TWO_TASK_EXECUTOR, imageUri));
                showLoadingDialog("图片处理中");
            }
    }

    // headerclicked

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {
        // A visible dialog means an upload or request is already running, so a second tap is
        // ignored.
        if (isDialogShowing())
            return;// 防止多次点击
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }
        // Publishing needs a name or a non-zero id; a topic picked from search always sets the
        // name, even when the id is 0.
        if (topicName == null && topicId == 0) {
            showCustomToast("请选择话题");
            return;
        }
        showLoadingDialog("正在上传,请稍后...");
        uploadPhoto();
    }

    private UploadManager uploadManager;

    /**
     * Copy of imgUris whose local paths are replaced in place by uploaded ids, so imgUris keeps
     * the file paths the grid displays.
     */
    private ArrayList<String> tempUris;
    /**
     * Count of uploads still running; it is raised while the loop starts uploads and lowered in
     * each successful callback.
     */
    private int preUploadNum;

    private void uploadPhoto() {
        tempUris = new ArrayList<String>(imgUris);
        preUploadNum = 0;

        UploadManager uploadManager = new UploadManager();
        // Uploads are sent with the image/jpeg MIME type.
        UploadOptions options = new UploadOptions(null, "image/jpeg", true, null, null);

        final int size = tempUris.size();
        for (int i = 0; i < size; i++) {
            final int index = i;
            String pid = tempUris.get(i);
            // entries that are already numeric ids need no upload
            try {
                Integer.valueOf(pid.toString()).intValue();
            } catch (Exception e) {
                preUploadNum++;
                String token = Conf.getImgToken();
                // A null key leaves the object name to the service; the id used in the post comes
                // from the "id" field of the response JSON.
                uploadManager.put(pid, null, token, new UpCompletionHandler() {
                    @Override
                    public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                        Log.i("qiniu", responseInfo.toString());
                        if (responseInfo.isOK()) {
                            Log.i("qiniu", jsonObject.toString());
                            // Removing and then inserting at the same index keeps the list length
                            // and order, so position i still matches photo i; e.g. ["a.jpg",
                            // "b.jpg"] becomes ["12", "b.jpg"] after the first upload returns id
                            // 12.
                            tempUris.remove(index);
                            tempUris.add(index, jsonObject.optString("id"));
                            preUploadNum--;
                            // Only the last successful upload to finish sends the post, so it is
                            // sent once, after every path has been replaced.
                            if (preUploadNum <= 0)
                                saveProfile();
                        } else {
                        	// A failed upload never lowers the count, so the post is not sent; the
                        	// user sees an alert and can tap publish again, which restarts from
                        	// imgUris.
                        	showAlertDialog("提示", "图片上传失败");
                        	dismissLoadingDialog();
                        }
                    }
                }, options);
            }
        }
        // With no photos, or only numeric ids, no callback will fire, so the post is sent here
        // directly.
        if (preUploadNum == 0) {
            saveProfile();
        }
    }

    /**
     * Copies tempUris in order into the payload's imgs array; after uploadPhoto these are the ids,
     * not file paths.
     */
    public JSONArray getAttachmentsIntsArray() {
        JSONArray poem = new JSONArray();
        for (int i = 0; i < tempUris.size(); i++) {
            poem.put(tempUris.get(i));
        }
        return poem;
    }

    /**
     * Builds the JSON body (user id, topic name, image ids, text, and the topic id only when it is
     * positive) and starts a POST; topic id 0 is left out and only the name is sent.
     */
    private void saveProfile() {
        String requestUrl = PFInterface.topicTalkUrl();
        String postData = "";
        try {
            JSONObject dic = new JSONObject();
            dic.put("userId", AccountInfoManager.sharedManager().loginUserId());
            dic.put("topicName", topicName);
            dic.put("imgs", getAttachmentsIntsArray());
            dic.put("content", workEdit.getText().toString());
            // 可能不存在有topic_id

            if (topicId > 0)
                dic.put("topicId", topicId);

            postData = dic.toString();
        } catch (JSONException e) {

        }
        // postData stays empty only when building the JSON threw, and then no request is sent.
        if (!postData.equals("")) {
            showLoadingDialog("保存中");
            RoboSpiceInstance request = RoboSpiceManager.getInstance().startPostRequest(this, requestUrl, postData, "loadRequestTag", this);
            putNetworkTask(request);
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result, String requestTag) {
        Log.i("onRequestSuccess", "onRequestSuccess : " + result);
        try {
            JSONObject resultJson = new JSONObject(result);
            // optInt returns 0 when errorCode is missing, so a reply without that field is treated
            // as success.
            int iErrorCode = resultJson.optInt("errorCode");
            if (iErrorCode == 0) {
                Gson gson = new Gson();
                // When the reply carries the created talk, it is parsed with Gson and broadcast
                // with its topic id so other screens can add it; otherwise the screen just closes.
                if (!resultJson.isNull("talk")) {
                    PFTalksActivity.Bean talk = (PFTalksActivity.Bean) gson.fromJson(resultJson.optJSONObject("talk").toString(), new TypeToken<PFTalksActivity.Bean>() {
                    }.getType());

                    dismissLoadingDialog();
                    //发送广播
                    Intent i = new Intent("NOTIFICATION_TALK_ADD");
                    i.putExtra("topicId", Integer.valueOf(talk.topic_id));
                    i.putExtra("topic", talk);
                    sendBroadcast(i);
                    
                    onBackPressed();

                } else {
                    // Success without a talk object closes the screen without sending any
                    // broadcast.
                    dismissLoadingDialog();
                    onBackPressed();
                }
            } else {
                // A non-zero error code keeps the screen open with the text and photos intact, so
                // publishing can be retried.
                dismissLoadingDialog();
                showCustomToast("发布失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String requestTag) {
        // A network failure also keeps the composed post for a retry.
        dismissLoadingDialog();
        showCustomToast("发布失败");
    }

    private void autoPick() {
        // Asks the picker for only the remaining slots out of nine; e.g. with 3 photos it may
        // return at most 6.
        Intent t = PhotoWallActivity.createIntent(this, false, 0, (9 - imgUris.size()));
        startActivityForResult(t, REQUEST_FIRST_FILE);
    }

    class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The extra cell is the add button; e.g. 3 photos give 4 cells, while 9 photos give
            // exactly 9 photo cells and no add cell.
            return isFull() ? 9 : imgUris.size() + 1;
        }

        boolean isFull() {
            return imgUris.size() >= 9;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a photo and type 1 is the add button, which only the last cell of a list
            // that is not full can be.
            if (isFull() || position != getCount() - 1) {
                return 0;
            } else {
                return 1;
            }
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            PhotoHolder photoHolder = null;
            AddHolder addHolder = null;

            final int type = getItemViewType(position);

            // With two view types declared, a recycled view always has the layout of the requested
            // type, so its tag can be cast directly.
            if (convertView == null || convertView.getTag() == null) {
                switch (type) {
                case 0:
                    convertView = LayoutInflater.from(PFTalkPublishActivity.this).inflate(R.layout.talk_photo_item, null);
                    photoHolder = new PhotoHolder();
                    photoHolder.imageView = (InstrumentedDraweeView) convertView.findViewById(R.id.photo_talk);

                    convertView.setTag(photoHolder);
                    break;
                case 1:
                    convertView = LayoutInflater.from(PFTalkPublishActivity.this).inflate(R.layout.talk_photo_add, null);
                    addHolder = new AddHolder();
                    addHolder.addButton = (ImageButton) convertView.findViewById(R.id.btn_add);
                    convertView.setTag(addHolder);
                    break;
                }
            } else {
                switch (type) {
                case 0:
                    photoHolder = (PhotoHolder) convertView.getTag();
                    break;
                case 1:
                    addHolder = (AddHolder) convertView.getTag();
                    break;
                }
            }
            int width = getWindowManager().getDefaultDisplay().getWidth();
            // Cell side is (screen width - 30dp) / 4 in integer pixels; e.g. a 1080px screen where
            // 30dp is 90px gives 990 / 4 = 247px.
            int w = (width - (DensityUtil.dip2px(PFTalkPublishActivity.this, 30))) / 4;
            switch (type) {
            case 0:
                photoHolder.imageView.getLayoutParams().height = w;
                photoHolder.imageView.getLayoutParams().width = w;
                // The position indexes imgUris directly; this only holds for type 0, which is
                // never the trailing add cell.
                photoHolder.imageView.setImageURI(Uri.fromFile(new File(imgUris.get(position))));
                photoHolder.imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String[] paths = new String[imgUris.size()];
                        // Opens the full-size viewer on every current path, starting at the tapped
                        // photo.
                        Intent intent = PFLocalPhotoDetailsActivity.createIntent(PFTalkPublishActivity.this, imgUris.toArray(paths), position);
                        startActivity(intent);
                    }
                });
                break;
            case 1:
                addHolder.addButton.getLayoutParams().height = w;
                addHolder.addButton.getLayoutParams().width = w;
                addHolder.addButton.setFocusable(false);

                addHolder.addButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        autoPick();
                    }
                });
                break;
            }

            return convertView;
        }
    }

    static class PhotoHolder {
        InstrumentedDraweeView imageView;
    }

    static class AddHolder {
        ImageButton addButton;
    }

    class DeleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The bounds check ignores a missing index (default -1) or one past the current list,
            // which would otherwise throw on remove.
            int index = intent.getIntExtra("index", -1);
            if (index >= 0 && index < imgUris.size()) {
                imgUris.remove(index);
                mAdpter.notifyDataSetChanged();
            }
        }
    }
}
