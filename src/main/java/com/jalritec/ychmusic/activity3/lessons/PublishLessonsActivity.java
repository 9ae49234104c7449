/*
 * Lets the user fill in a lesson album (cover, title, description, price, difficulty and a list of
 * music) and either publish it as new or save edits to an existing one. In publish mode the music
 * list comes through the static dataArray, filled by createIntentForPublish. In modify mode only
 * an album id comes in, and loadAlbuminfo fills the form and dataArray from the server. A cover
 * from the camera, the gallery or the in-app picker is compressed in the background and its local
 * path kept. The header's right button validates the form, uploads a changed cover to get an image
 * id, then posts the album JSON. On success, other lesson screens close and the album's music
 * screen opens.
 */
package com.jalritec.ychmusic.activity3.lessons;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.MusicBean;
import com.jalritec.qiniu.Conf;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity3.music.MusicActivity;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.hybridsquad.android.library.CropParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishLessonsActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface{
    private static final String TAG = "PublishLessonsActivity";

    private PFHeader mHeader;
    /**
     * Static so it outlives any one instance; onCreate sets it and onDestroy clears it. Its
     * messages carry a Bitmap in obj, which goes to updateCover.
     */
    private static Handler mHandler;
    private RelativeLayout coverLayout;
    private InstrumentedDraweeView coverImage;
    private View orderLayout;
    private View difficultyLayout;
    private TextView orderNum;
    private EditText albumTitle;
    private EditText albumDes;
    private EditText albumPrice;
    private Uri imageUri;
    /**
     * Intent extra key for the album id; when absent, onCreate reads -1, which keeps the screen in
     * publish mode.
     */
    private static final String MODIFY_ALBUM_ID = "MODIFY_ALBUM_ID";
    /**
     * Shared across instances and with other screens: filled by createIntentForPublish or by
     * loadAlbuminfo, and handed to OrderLessonsActivity. Its size drives the count label, and its
     * ids form the "musics" array on commit.
     */
    public static ArrayList<MusicBean> dataArray = new ArrayList<>();
    /**
     * -1 means publish a new album; any positive id switches labels, URL and the commit body to
     * modify mode.
     */
    private int mAlbumId = -1;
    /**
     * Cover id sent as "cover" in commitAlbum. It is set from the upload response's "id", or from
     * the loaded album's cover so an unchanged cover is reused.
     */
    private String imageId;
    /**
     * Stays empty until a difficulty is picked or loaded; checkAlbum rejects an empty value.
     */
    private String albumDifficulty = "";
    private PFShare mShare;
    private UploadManager uploadManager;
    private CropParams mCropParams = new CropParams(MusicApplication.shareInstance());
    /**
     * Request codes for onActivityResult: 0 camera, 1 system gallery, 2 and 3 both go to
     * onSelectFromSelfGallery, and cancelling 2 also leaves the screen.
     */
    private int REQUEST_CAMERA = 0;
    private int SELECT_FILE = 1;
    private int REQUEST_FIRST_FILE = 2;
    private int REQUEST_REPLACE_FILE = 3;
    /**
     * Local path of the last compressed cover; it stays empty until a compression returns a
     * non-null path.
     */
    private String workImagePath = "";
    private int imgId = 0;
    private int imgWidth = 0;
    private int imgHeight = 0;
    /**
     * Set to true as soon as any image result arrives, even before compression finishes;
     * uploadPhoto uses it to choose between uploading and committing directly.
     */
    private boolean imageChanged = false;
    private AlbumBean mAlbumBean;
    /**
     * Snapshot of the loaded album written by updateAlbumUI. preAlbumMusics joins the music ids
     * with no separator, so ids 12 and 3 give "123".
     */
    private String preAlbumTitle;
    private String preAlbumDes;
    private String preAlbumDifficulty;
    private String preAlbumMusics;
    private String preAlbumPrice;

    /**
     * Only the album id travels in the intent; all album data is fetched after the screen starts.
     */
    public static Intent createIntentForModify(final Context context, int albumId){
        Intent intent = new Intent(context, PublishLessonsActivity.class);
        intent.putExtra(MODIFY_ALBUM_ID, albumId);
        return intent;
    }
    /**
     * Replaces the shared list's contents before the activity exists, so onCreate's count label
     * already sees the new music.
     */
    public static Intent createIntentForPublish(final Context context, ArrayList<MusicBean> musics){
        Intent intent = new Intent(context, PublishLessonsActivity.class);
        dataArray.clear();
        dataArray.addAll(musics);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initViews, which uses it to pick the right button's label.
        mAlbumId = getIntent().getIntExtra(MODIFY_ALBUM_ID,-1);
        setContentView(R.layout.activity_publish_lessons);
        // The camera writes the full photo to this fixed file, and onCaptureImageResult compresses
        // from the same URI instead of using the returned intent.
        imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
        uploadManager = new UploadManager();
        mShare = new PFShare(this);

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bitmap bitmap = (Bitmap) msg.obj;
                updateCover(bitmap);
            }
        };
        // Order matters: initEvents may call loadAlbuminfo, whose result is written into the views
        // that initViews looks up.
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static reference so the handler of a destroyed instance isn't kept alive.
        mHandler = null;
    }

    @Override
    protected void initViews() {
        mHeader = (PFHeader) this.findViewById(R.id.layout_header);
        mHeader.setListener(this);
        mHeader.setDefaultTitle("内容填写","");
        mHeader.getmRightBtn().setVisibility(View.VISIBLE);
        mHeader.getmRightBtn().setText("发布");
        // In modify mode the same button saves instead of publishing.
        if(mAlbumId > 0){
            mHeader.getmRightBtn().setText("保存");
        }
        mHeader.getmRightBtn().setTextColor(getResources().getColor(R.color.white));
        mHeader.getmRightBtn().setBackgroundResource(R.drawable.btn_common_normal_hd);
        mHeader.getmRightBtn().setGravity(Gravity.CENTER);
        mHeader.getmRightBtn().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)getResources().getDimension(R.dimen.dp_32)));

        coverLayout = (RelativeLayout)findViewById(R.id.cover_layout);
        // Cover height is 0.48 of the screen width; for a 1080 px screen that is (int)518.4 = 518
        // px.
        int height = (int)(0.48f*mScreenWidth);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mScreenWidth, height);
        coverLayout.setLayoutParams(params);

        coverImage = (InstrumentedDraweeView)coverLayout.findViewById(R.id.cover_image);
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChoseCover(view);
            }
        });

        orderLayout = findViewById(R.id.order_layout);
        orderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOrderMusic(view);
            }
        });
        orderNum = (TextView)orderLayout.findViewById(R.id.order_num);
        orderNum.setText(String.format("课程作品(%d)", dataArray.size()));

        difficultyLayout = findViewById(R.id.difficulty_layout);
        difficultyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChoseDifficulty(view);
            }
        });
        albumTitle = (EditText)findViewById(R.id.album_title);
        albumDes = (EditText)findViewById(R.id.album_des);
        albumPrice = (EditText)findViewById(R.id.album_price);

        // The price hint shows the configured "min~max" range. If no config is loaded yet, no hint
        // is shown.
        if(MainActivity.albumConfigBean != null) {
            albumPrice.setHint(MainActivity.albumConfigBean.priceMin + "~" + MainActivity.albumConfigBean.priceMax);
        }

    }

    @Override
    protected void initEvents() {
        if(mAlbumId>0){
            loadAlbuminfo();
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        // Only a form that passes validation goes on to upload and commit.
        if(checkAlbum()){
            uploadPhoto();
        }
    }

    public void onChoseCover (View view){
        selectImage();
    }

    public void onOrderMusic (View view){
        // Passes the shared list, the album id and a true flag; on return onResume refreshes the
        // count from dataArray.
        startActivity(OrderLessonsActivity.createIntent(PublishLessonsActivity.this, dataArray, mAlbumId,true));
    }

    public void onChoseDifficulty (View view){
        // The theme is set before building the sheet so it picks up that style.
        setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheet.Builder actionSheet = ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        albumDifficulty = MainActivity.albumConfigBean.difficultyTags[index];
                        ((TextView)difficultyLayout.findViewById(R.id.difficulty)).setText(albumDifficulty);
                    }
                });
        actionSheet.setOtherButtonTitles(MainActivity.albumConfigBean.difficultyTags);
        actionSheet.show();

    }

    /**
     * The cover rule passes when a compressed path exists, or when no new image was chosen (for
     * example, a loaded cover is kept). After that, fields are checked in order; the first empty
     * one shows a toast and the method returns false. Only emptiness is checked, not content.
     */
    private boolean checkAlbum(){
        boolean pass = false;
        if((workImagePath != null && workImagePath.length() >0) || !imageChanged) {
            if (albumTitle.getText().toString().length() <= 0) {
                showCustomToast("请输入标题");
            } else if (albumDes.getText().toString().length() <= 0) {
                showCustomToast("请填写描述");
            } else if (albumPrice.getText().toString().length() <= 0) {
                showCustomToast("请输入价格");
            } else if (albumDifficulty.length() <= 0) {
                showCustomToast("请选择难度");
            }else{
                pass = true;
            }
        }else {
            showCustomToast("请选择封面");
        }
        return pass;
    }

    private void commitAlbum(){
        Log.i("commitAlbum", "commitAlbum");
        Log.i("commitAlbum", workImagePath);
        Log.i("commitAlbum", "" + imageId);

        showLoadingDialog("课程发布中...");
        // The body holds "musics" (ids in dataArray order), title, description, "cover" (imageId),
        // price as the raw text and difficultyTag. JSON errors are only printed, so a partial body
        // may still be sent.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < dataArray.size(); i++) {
                array.put(dataArray.get(i).id);
            }
            jsonObject.put("musics", array);
            jsonObject.put("title", albumTitle.getText().toString());
            jsonObject.put("description", albumDes.getText().toString());
            jsonObject.put("cover", imageId);
            jsonObject.put("price", albumPrice.getText().toString());
            jsonObject.put("difficultyTag", albumDifficulty);
        }catch (JSONException e){
            e.printStackTrace();
        }

        Log.i("commitAlbum", "jsonObject = " + jsonObject.toString());


        // Modify mode switches to the modify URL and adds albumId to the same body.
        String url = PFInterface.albumPublishUrl();
        if(mAlbumId>0){
            url = PFInterface.albumModifyUrl();
            try {
                jsonObject.put("albumId", mAlbumId);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        // This activity is the callback, so the server reply arrives in onRequestSuccess or
        // onRequestFailed below.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), "questionPublishTag", this));
    }

    private void selectImage() {
        setTheme(R.style.ActionSheetStyleIOS7);
        // Button index 0 opens the camera and 1 opens the gallery; cancel or outside touch does
        // nothing.
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "相册")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        switch (index) {
                            case 0: {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // EXTRA_OUTPUT makes the camera save to imageUri, where
                                // onCaptureImageResult reads it.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                startActivityForResult(intent, REQUEST_CAMERA);
                            } break;
                            case 1: {
                                Intent intent = new Intent(
                                        Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.setType("image/*");
                                startActivityForResult(
                                        Intent.createChooser(intent, "相册"),
                                        SELECT_FILE);
                            } break;
                            default: break;
                        }
                    }
                }).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(orderNum != null){
            // Refreshes the count after returning from the order screen, which shares dataArray;
            // the null check covers a call before initViews.
            orderNum.setText(String.format("课程作品(%d)", dataArray.size()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results load an image. A cancelled first-file request calls onBackPressed
        // and leaves this screen.
        if (resultCode == RESULT_OK)  {
            if (requestCode == SELECT_FILE) {
                onSelectFromGalleryResult(data);
            }else if (requestCode == REQUEST_CAMERA) {
                onCaptureImageResult(data);
            }else if(requestCode == REQUEST_FIRST_FILE){
                onSelectFromSelfGallery(data);
            }else if(requestCode == REQUEST_REPLACE_FILE){
                onSelectFromSelfGallery(data);
            }
        }else if(resultCode == RESULT_CANCELED){
            if(requestCode == REQUEST_FIRST_FILE){
                onBackPressed();
            }
            if(requestCode == REQUEST_REPLACE_FILE){

            }
        }
    }

    /**
     * The photo is read from imageUri, not from data. Compression runs on the shared two-task
     * executor with a loading dialog that onResult dismisses. A null result path keeps the
     * previous cover and workImagePath.
     */
    private void onCaptureImageResult(Intent data) {
        imageChanged = true;
        BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
            @Override
            public void onResult(BitmapCompressTask.CompressBean bean) {
                dismissLoadingDialog();
                if(bean.path != null) {
                    coverImage.setImageURI(Uri.fromFile(new File(bean.path)));
                    coverLayout.findViewById(R.id.cover_tips).setVisibility(View.VISIBLE);
                    workImagePath = bean.path;
                    imgHeight = bean.height;
                    imgWidth = bean.width;
                }
            }
        });
        putAsyncTask(task.executeOnExecutor(MusicApplication.TWO_TASK_EXECUTOR, imageUri));
        showLoadingDialog("图片处理中");

    }

    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent data) {
        imageChanged = true;
        Uri selectedImageUri = data.getData();
        String[] projection ={MediaStore.MediaColumns.DATA};
        Cursor cursor = managedQuery(selectedImageUri, projection, null, null, null);
        Uri uri;
        if(cursor==null){
            uri = selectedImageUri;
        } else{
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            String selectedImagePath = cursor.moveToFirst() ? cursor.getString(column_index) : null;
            if (selectedImagePath == null)
                return;
            uri = Uri.fromFile(new File(selectedImagePath));
        }
        BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
            @Override
            public void onResult(BitmapCompressTask.CompressBean bean) {
                dismissLoadingDialog();
                if(bean.path != null) {
                    coverImage.setImageURI(Uri.fromFile(new File(bean.path)));
                    coverLayout.findViewById(R.id.cover_tips).setVisibility(View.VISIBLE);
                    workImagePath = bean.path;
                    imgHeight = bean.height;
                    imgWidth = bean.width;
                }
            }
        });
        putAsyncTask(task.executeOnExecutor(MusicApplication.TWO_TASK_EXECUTOR, uri));
        showLoadingDialog("图片处理中");
    }

    /**
     * The in-app picker reports success with code 100 and a list of paths; only the first path is
     * used, and any other code is ignored.
     */
    private void onSelectFromSelfGallery(Intent data){
        int code = data.getIntExtra("code",-1);
        if(code == 100){
            imageChanged = true;
            ArrayList<String> paths = data.getStringArrayListExtra("paths");
            Uri uri = Uri.fromFile(new File(paths.get(0)));
            BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
                @Override
                public void onResult(BitmapCompressTask.CompressBean bean) {
                    dismissLoadingDialog();
                    if(bean.path != null) {
                        coverImage.setImageURI(Uri.fromFile(new File(bean.path)));
                        coverLayout.findViewById(R.id.cover_tips).setVisibility(View.VISIBLE);
                        workImagePath = bean.path;
                        imgHeight = bean.height;
                        imgWidth = bean.width;
                    }
                }
            });
            putAsyncTask(task.executeOnExecutor(MusicApplication.TWO_TASK_EXECUTOR, uri));
            showLoadingDialog("图片处理中");
        }
    }

    /**
     * An unchanged cover goes straight to commitAlbum with the existing imageId. Otherwise the
     * file at workImagePath is uploaded, and the commit happens only in the completion handler,
     * after imageId is set from the response.
     */
    private void uploadPhoto(){

        checkAlbum();
        if (!imageChanged) {
            commitAlbum();
        } else {
            showLoadingDialog("上传图片");
            UploadManager uploadManager = new UploadManager();
            HashMap<String, String> params = new HashMap<String, String>();
            // The upload is sent as image/jpeg with the boolean flag set to true; the other
            // options are left null.
            UploadOptions options = new UploadOptions(null, "image/jpeg", true, null, null);
            String pid = workImagePath;
            // The upload sits in the catch branch, so it runs only when workImagePath does not
            // parse as an integer. A file path with separators never parses.
            try{
                int aid = Integer.valueOf(pid).intValue();
            }catch (Exception e){
                String token = Conf.getImgToken();
                // A null key lets the storage service assign one. The token from Conf authorizes
                // the upload.
                uploadManager.put(pid, null, token,
                        new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo respInfo, JSONObject jsonData) {
                                Log.i("qiniu", respInfo.toString());
                                // On failure, only a retry toast is shown; imageId keeps its old
                                // value and nothing is committed.
                                if (respInfo.isOK()) {
                                    Log.i("qiniu", jsonData.toString());
                                    imageId = jsonData.optString("id");
                                    dismissLoadingDialog();
                                    commitAlbum();
                                } else {
                                    dismissLoadingDialog();
                                    showCustomToast("上传失败，请重试");
                                }
                            }
                        }, options);
            }
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        try {
            JSONObject obj = new JSONObject(msg);
            int errorcode = obj.optInt("errorCode");
            if(errorcode == 0){
                Gson gson = new Gson();
                if (obj.isNull("album") != true) {
                    showCustomToast("发布成功");
                    AlbumBean albumBean = gson.fromJson(obj.optJSONObject("album").toString(), new TypeToken<AlbumBean>(){}.getType());
                    if(MakeLessonsActivity.instance != null){
                        MakeLessonsActivity.instance.finish();
                    }
                    if(OrderLessonsActivity.instance != null){
                        OrderLessonsActivity.instance.finish();
                    }
                    startActivity(MusicActivity.createIntentWithAlbum(this, albumBean.id));
                    finish();
                } else {
                    onRequestFailed(request, url);
                }
            }else{
                Log.i("PublishLessonsActivity", "errorDetail");
                onRequestFailed(request, url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        dismissLoadingDialog();
        showCustomToast("课程发布失败");
    }

    /**
     * Fetches the album in modify mode with a request tagged "freshRequestTag", and the success
     * handler checks that tag. The album goes into mAlbumBean, and the music list replaces
     * dataArray. On network failure the screen finishes, since editing can't go on without data.
     */
    private void loadAlbuminfo(){
        showLoadingDialog("请稍后...");
        String url = PFInterface.albumUrl(mAlbumId);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                dismissLoadingDialog();
                try {
                    JSONObject obj = new JSONObject(msg);
                    int errorcode = obj.optInt("errorCode");
                    if(errorcode == 0){
                        if(request.getTag().equalsIgnoreCase("freshRequestTag")){
                            Gson gson = new Gson();
                            if (obj.isNull("album") != true) {
                                  AlbumBean albumBean = gson.fromJson(obj.optJSONObject("album").toString(), new TypeToken<AlbumBean>(){}.getType());
                                mAlbumBean = albumBean;
                            }
                            if (obj.isNull("musics") != true) {
                                ArrayList<MusicBean> list = gson.fromJson(obj.optJSONArray("musics").toString(), new TypeToken<List<MusicBean>>(){}.getType());
                                dataArray.clear();
                                dataArray.addAll(list);
                            }
                            // Runs even when "album" is null; updateAlbumUI then does nothing
                            // because of its null check.
                            updateAlbumUI(mAlbumBean);
                        }
                    }else{
                        onRequestFailed(request, url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismissLoadingDialog();
            }
            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {
                dismissLoadingDialog();
                showCustomToast("读取失败,请检查网络...");
                finish();
            }
        }));
    }
    /**
     * Fills the form from a loaded album and takes the snapshot fields. The cover is requested at
     * screen width by width × 1.778; for 1080 px that is (int)1920.24 = 1920. A cover URL with no
     * query gets "?size=1080x1920", one with a query gets "&size=1080x1920", and the result is
     * written back to the bean. Without a cover URL, the attachment URL is built from the cover
     * id.
     */
    public void updateAlbumUI(AlbumBean albumBean){
        if(albumBean != null) {
            int width = mScreenWidth;
            int height = (int)(width*1.778f);
            String cover_url = "";
            if( albumBean.cover_url != null){
                cover_url = albumBean.cover_url + (Uri.parse(albumBean.cover_url).getQuery() == null ? "?" : "&") + String.format("size=%dx%d", width, height);
                albumBean.cover_url = cover_url;
            }else{
                cover_url = PFInterface.imageAttachmentUrl("" + albumBean.cover, new PFInterface.Size(width, height));
            }
            PFFrescoUtils.loadImageWithUrl(cover_url, coverImage);
            coverLayout.findViewById(R.id.cover_tips).setVisibility(View.VISIBLE);
            // Reads mAlbumBean while the parameter is albumBean; they are the same object only
            // when called from loadAlbuminfo.
            if(mAlbumBean.title != null){
                albumTitle.setText(mAlbumBean.title);
            }
            if(mAlbumBean.description != null){
                albumDes.setText(mAlbumBean.description);
            }
            orderNum.setText(String.format("课程作品(%d)", dataArray.size()));
            albumPrice.setText(mAlbumBean.price);
            if(mAlbumBean.difficulty_tag != null){
                albumDifficulty = mAlbumBean.difficulty_tag;
                ((TextView)difficultyLayout.findViewById(R.id.difficulty)).setText(albumDifficulty);
            }
            // Keeps the existing cover id, so a save without a new image sends the same cover.
            imageId = "" + mAlbumBean.cover;

            StringBuilder ids=new StringBuilder();
            for(int i=0;i<dataArray.size();i++){
                ids.append(dataArray.get(i).id);
            }
            preAlbumMusics = ids.toString();
            preAlbumTitle = albumBean.title;
            preAlbumDes = albumBean.description;
            preAlbumPrice = albumBean.price;
            preAlbumDifficulty = albumBean.difficulty_tag;

        }
    }

    /**
     * Blocking HTTP download; Android throws if this runs on the main thread. The connect timeout
     * is 6 s and no read timeout is set. Any exception is printed and null is returned, as it also
     * is when the stream can't be decoded.
     */
    public static Bitmap getHttpBitmap(String url)
    {
        URL myFileURL;
        Bitmap bitmap = null;
        try
        {
            myFileURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) myFileURL
                    .openConnection();
            conn.setConnectTimeout(6000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Posts to the UI thread, so it may be called from any thread, including from the handler's
     * messages.
     */
    private void updateCover(final Bitmap bitmap){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                coverImage.setImageBitmap(bitmap);
            }
        });
    }

}
