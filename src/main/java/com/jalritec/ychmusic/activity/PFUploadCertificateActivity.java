/*
 * Lets the user edit a set of certificate and teaching photos held in a PhotoCell. createIntent
 * passes the starting photo strings as the albums extra, and initViews loads them into the cell,
 * in edit mode, when the cell has no attachments yet. Tapping the cell adds a photo from the
 * camera or the gallery through an action sheet; tapping a photo deletes it after a confirmation.
 * Each added image goes through BitmapCompressTask before it joins the cell. After every add or
 * delete, the current photo list is set as the activity result under morePhotos, with photoChanged
 * true.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.baoyz.actionsheet.ActionSheet;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PhotoCell;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

import java.io.File;

public class PFUploadCertificateActivity extends BaseActivity implements PFHeader.PFHeaderListener{

    private static final String TAG = "PFUploadCerticateActivity";
    private static final int REQUEST_ABOUT = 200;
    private static final int REQUEST_TAGS = 300;

    private PFHeader mHeaderLayout;

    public static Intent createIntent(Context context, String[] albums) {
        Intent intent = new Intent(context, PFUploadCertificateActivity.class);
        intent.putExtra("albums", albums);
        return intent;
    }

    /**
     * Fixed file image.jpg at the root of external storage, set in onCreate. The camera writes
     * there and onCaptureImageResult reads it back, so each capture overwrites the last one.
     */
    Uri imageUri;

    PhotoCell photoCell;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    int REQUEST_CAMERA = 0;
    int SELECT_FILE = 1;

    private String[] albums;

    /**
     * Holds the two listeners that initViews attaches to photoCell; both read the activity's
     * photoCell field, which initViews assigns before attaching them.
     */
    class PhotoItemHolder {

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Log.i(TAG, "click at : " + position);
                Log.i(TAG, "size:" + photoCell.getAttachments().size());
                // Deletion is offered only when more than one photo exists, so the last photo
                // cannot be removed here.
                if (photoCell.getAttachments().size() > 1) {
                    showAlertDialog("提示", "删除照片", new OnEnsureListener() {

                        @Override
                        public void ensure(boolean sure) {
                            if (sure) {
                                // The result is set again after the removal so that the caller
                                // receives the list without the deleted photo.
                                photoCell.removeViewAt(position);
                                Intent intent = new Intent();
                                intent.putExtra("morePhotos",
                                        photoCell.getAttachmentsString());
                                intent.putExtra("photoChanged", true);
                                setResult(RESULT_OK, intent);
                            }
                        }
                    });
                }
            }
        };
        android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Caps the set at eight photos; further taps on the cell are ignored.
                if(photoCell.getAttachments().size() < 8) {
                    selectImage();
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_certificate);
        imageUri =  Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                "image.jpg"));

        // Read before initViews, which uses it to fill an empty cell.
        albums = getIntent().getStringArrayExtra("albums");

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);

        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("其他证件、教学照片", "");
        mHeaderLayout.setListener(this);

        PhotoCell cell = (PhotoCell) findViewById(R.id.photocell);

        PhotoItemHolder photoItemHolder = new PhotoItemHolder();
        // Edit mode is set here and returned to Normal in onDestroy.
        cell.setMode(PhotoCell.Mode.Edit);
        photoCell = cell;
        photoCell.setOnItemClickListener(photoItemHolder.itemClickListener);
        photoCell.setOnClickListener(photoItemHolder.clickListener);
        // The cell is filled from albums only when it is empty, so any attachments it already
        // holds are kept.
        if (photoCell.getAttachments() == null) {
            photoCell.setAttachmentsWithStrngs(albums);
        }
    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    private void selectImage() {
        Log.i(TAG, "attachments: " + photoCell.getAttachmentsString());
        // The theme is set before the sheet is built so that the sheet takes the iOS 7 style.
        setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "相册")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        switch (index) {
                            case 0:{//拍照
                                Intent intent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                // EXTRA_OUTPUT makes the camera save the full image to imageUri,
                                // which is why the capture handler ignores the returned data.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                        imageUri);
                                startActivityForResult(intent, REQUEST_CAMERA);
                            }break;
                            case 1:{//相册
                                Intent intent = new Intent(
                                        Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.setType("image/*");
                                startActivityForResult(
                                        Intent.createChooser(intent, "相册"),
                                        SELECT_FILE);
                            }break;
                        }
                    }

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {


                    }
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored; otherwise the request code decides which handler runs.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data);
        }
    }

    private void onCaptureImageResult(Intent data) {

        // The captured file is compressed on TWO_TASK_EXECUTOR. The loading dialog shown after the
        // start is dismissed in onResult whether or not a path came back.
        BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
            @Override
            public void onResult(BitmapCompressTask.CompressBean result) {
                dismissLoadingDialog();
                // A null path adds nothing and leaves the previous result in place.
                if (result.path != null) {
                    photoCell.addLocalItem(result.path);
                    Intent intent = new Intent();
                    intent.putExtra("morePhotos",
                            photoCell.getAttachmentsString());
                    intent.putExtra("photoChanged", true);
                    setResult(RESULT_OK, intent);
                }
            }

        });
        putAsyncTask(task.executeOnExecutor(MusicApplication.TWO_TASK_EXECUTOR, new Uri[]{imageUri}));
        showLoadingDialog("图片处理中");
    }

    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent data) {

        Uri selectedImageUri = data.getData();
        // Resolves the picked content URI to a file path through the DATA column; a null cursor,
        // no rows or a null path each return quietly, without a dialog and without changing
        // anything.
        String[] projection = {MediaStore.Images.Media.DATA};

        Cursor cursor = managedQuery(selectedImageUri, projection, null, null,
                null);
        if (cursor == null) {
            return;
        }

        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        if (!cursor.moveToFirst()) {
            return;
        }

        String selectedImagePath = cursor.getString(column_index);
        if (selectedImagePath == null) {
            return;
        }

        // The path is turned into a file URI so the compress task receives the same kind of input
        // as in the camera case.
        Uri uri = Uri.fromFile(new File(selectedImagePath));

        BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
            @Override
            public void onResult(BitmapCompressTask.CompressBean result) {
                dismissLoadingDialog();
                if (result.path != null) {
                    photoCell.addLocalItem(result.path);
                    Intent intent = new Intent();
                    intent.putExtra("morePhotos",
                            photoCell.getAttachmentsString());
                    intent.putExtra("photoChanged", true);
                    setResult(RESULT_OK, intent);
                }
            }

        });
        putAsyncTask(task.executeOnExecutor(MusicApplication.TWO_TASK_EXECUTOR, new Uri[]{uri}));
        showLoadingDialog("图片处理中");
    }

    @Override
    protected void onDestroy() {
        // Puts the cell back into Normal mode before the activity is torn down.
        photoCell.setMode(PhotoCell.Mode.Normal);
        super.onDestroy();
    }

}
