/*
 * Gets a picture from the camera or the gallery, crops it to a square, saves it to a file and
 * passes that file's path to native code. onCreate reads the "path" and "takePic" extras and
 * starts the picker. Each external activity then returns through onActivityResult, where the
 * request code picks the next step: the CROP result starts the crop activity, and the CROP_PICTURE
 * result writes the cropped image. Every branch finishes the activity, and photoPicked runs only
 * after a file has been written. sdcardTempFile is the one output file shared by all branches.
 */
package com.eldetia.image.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.eldetia.jni.NativeHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxHelper;

@SuppressLint("WorldWriteableFiles")
public class CopyOfImageScaleActivity extends Activity implements View.OnClickListener {
 
	/**
	 * The request codes 0 to 3 are distinct, so onActivityResult can tell which activity sent each
	 * result.
	 */
	private static final int TAKE_PICTURE = 0;
	private static final int CHOOSE_PICTURE = 1;
	/**
	 * Integer division by this value shrinks each side, so a 4000x3000 photo becomes 800x600.
	 */
	private static final int SCALE = 5;//照片缩小比例
	private static final int CROP = 2;
 
	/**
	 * This first holds the "path" extra, then onCreate replaces it with the app's files directory.
	 */
	private String savePath;
	private boolean takePic;
	/**
	 * Every branch writes its output to this file, and photoPicked sends this path to native code.
	 */
	private File sdcardTempFile;
	private static final int CROP_PICTURE = 3;
 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		savePath = intent.getStringExtra("path");
		takePic = intent.getBooleanExtra("takePic", true);
		
		// This line must run before savePath is replaced, so the output file uses the caller's
		// prefix. A prefix of "/a/b/" gives "/a/b/photo.jpg".
		sdcardTempFile = new File(savePath + "photo.jpg");
		File dir = this.getBaseContext().getFilesDir();
		savePath = dir.getPath();
		Log.i("Path", "Path -> " + sdcardTempFile.getPath());
		Log.i("Path", "Path -> " + sdcardTempFile.getName());
		Log.i("Path", "Path -> " + dir.getPath());
		// The picker opens as soon as the activity is created, with isCrop true, so picks go
		// through the CROP flow.
		showPicturePicker(this, true);
	}
 
	public void onClick(View v) {
		showPicturePicker(this, true);
	}
 
	/**
	 * 选择照片后结束
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On cancel or failure the activity closes at once, and native code gets no callback.
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		Bitmap bitmap = null;
		switch (requestCode) {
		case TAKE_PICTURE:
			// This branch reads image.jpg from the app files directory and shrinks it by SCALE.
			bitmap = BitmapFactory.decodeFile(savePath + "/image.jpg");
			Bitmap newBitmap = ImageTools.zoomBitmap(bitmap, bitmap.getWidth() / SCALE, bitmap.getHeight() / SCALE);
			
				
			// The full-size bitmap is recycled once the scaled bitmap exists, to free its memory.
			bitmap.recycle();
			
			ImageTools.savePhotoToSDCard(newBitmap, sdcardTempFile.getParent(), sdcardTempFile.getName());
			File myCaptureFile = new File(sdcardTempFile.getPath());
			FileOutputStream bitmapWtriter;
			try {
				bitmapWtriter = new FileOutputStream(myCaptureFile);
				// The file written above is overwritten here as a PNG at the same path.
				newBitmap.compress(Bitmap.CompressFormat.PNG, 90, bitmapWtriter);
				bitmapWtriter.close();
				Log.i("Path", "TAKE_PICTURE -> " + sdcardTempFile.getPath());
				// The native callback runs only after the write succeeds. On an IOException the
				// user sees a toast instead.
				this.photoPicked();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "获取头像失败", Toast.LENGTH_SHORT).show();
			}
			finish();
			break;
 
		case CHOOSE_PICTURE:
			ContentResolver resolver = getContentResolver();
			Uri uri = data.getData();
			try {
				// This loads the picked image at full size from the content URI.
				Bitmap photo = MediaStore.Images.Media.getBitmap(resolver, uri);
				// If no bitmap is returned, nothing is written and no callback happens. The
				// activity still finishes.
				if (photo != null) {
					Bitmap smallBitmap = ImageTools.zoomBitmap(photo,
							photo.getWidth() / SCALE, photo.getHeight() / SCALE);
					photo.recycle();
					File myCaptureFile2 = new File(sdcardTempFile.getPath());
					FileOutputStream bitmapWtriter2;
					bitmapWtriter2 = new FileOutputStream(myCaptureFile2);
					smallBitmap.compress(Bitmap.CompressFormat.PNG, 90, bitmapWtriter2);
					bitmapWtriter2.close();
					Log.i("Path", "CHOOSE_PICTURE -> " + sdcardTempFile.getPath());
					this.photoPicked();
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				Toast.makeText(this, "获取头像失败", Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "获取头像失败", Toast.LENGTH_SHORT).show();
			}
			finish();
			break;
			
            case CROP:
            	  Uri cropUri;
                  // A gallery pick returns a URI in data. A camera capture with EXTRA_OUTPUT may
                  // return none, so the URI is rebuilt from the temp name that showPicturePicker
                  // saved.
                  if(data != null && data.getData() != null) {
                 	cropUri = data.getData();
                      System.out.println("Data");
                  } else {
                 	 System.out.println("File");
                 	 SharedPreferences shp =this.getSharedPreferences("temp", MODE_PRIVATE);
                 	 String tempFileName = shp.getString("tempName", "");
                      cropUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), tempFileName));
                  }
                  // This asks for a square 100x100 crop, and its result comes back as
                  // CROP_PICTURE.
                  cropImage(cropUri,100,100,CROP_PICTURE);
                 break;

            case CROP_PICTURE: // 取得裁剪后的图片
            	Log.i("CROP_PICTURE", "CROP_PICTURE 1");
            	Bitmap cropPhoto = null;
            	Log.i("CROP_PICTURE", "CROP_PICTURE 2");
            	{
                    Uri photoUri = data.getData();
                	Log.i("CROP_PICTURE", "CROP_PICTURE 3");
                    if(photoUri != null) {
                        // BitmapFactory.decodeFile returns null when the path can't be decoded.
                        // The code then falls back to the bitmap in the extras.
                        cropPhoto = BitmapFactory.decodeFile(photoUri.getPath());
                        if(cropPhoto != null) {
                        File myCaptureFile3 = new File(sdcardTempFile.getPath());
                        FileOutputStream bitmapWtriter3;
                        try {
							bitmapWtriter3 = new FileOutputStream(myCaptureFile3);
							cropPhoto.compress(Bitmap.CompressFormat.PNG, 90, bitmapWtriter3);
							bitmapWtriter3.close();
							Log.i("Path", "CROP_PICTURE -> " + sdcardTempFile.getPath());
							this.photoPicked();
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(this, "获取头像失败", Toast.LENGTH_SHORT).show();
						}
                        }
                    }


                    // Because cropImage sets return-data, the cropper may return the bitmap in the
                    // "data" extra instead of a URI.
                    if(cropPhoto == null) {
                        Bundle extra = data.getExtras();
                        if(extra != null && extra.get("data") != null) {
                            cropPhoto = (Bitmap) extra.get("data");
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            cropPhoto.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            File myCaptureFile4 = new File(sdcardTempFile.getPath());
                            FileOutputStream bitmapWtriter4;
							try {
								bitmapWtriter4 = new FileOutputStream(myCaptureFile4);
								// This branch writes a JPEG at quality 100, while the other
								// branches write PNG at quality 90, to the same path.
								cropPhoto.compress(Bitmap.CompressFormat.JPEG, 100, bitmapWtriter4);
								bitmapWtriter4.close();
								Log.i("Path", "CROP_PICTURE photo == null -> " + sdcardTempFile.getPath());
								this.photoPicked();
							} catch (IOException e) {
								e.printStackTrace();
							}
                        }
                    }
                }
                // The activity closes whether or not either source produced a bitmap.
                finish();
                break;
            default:
              finish();
              break;
		}
	}
 
	/**
	 * 处理用户选择
	 */
	public void showPicturePicker(Context ctx, boolean isCrop) {
		if(takePic){
			//拍照
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			int code = TAKE_PICTURE;
			String photoName = "image.jpg";
			// For a crop, the previous temp capture is deleted and a new name from
			// currentTimeMillis is saved. The CROP result can then find the file. commit stores
			// the name before the camera starts.
			if (isCrop) {
				code = CROP;
				SharedPreferences shp =this.getSharedPreferences("temp", MODE_PRIVATE);
				String tempName = shp.getString("tempName", "");
				ImageTools.deletePhotoAtPathAndName(Environment.getExternalStorageDirectory().getPath(), tempName);
				photoName = String.valueOf(System.currentTimeMillis()) + ".jpg";
				SharedPreferences.Editor editor = shp.edit();
				editor.putString("tempName", photoName);
				editor.commit();
			}
			// The camera writes its full image to the external storage root under photoName.
			Uri cameraFileUri = Uri.fromFile( new File(Environment.getExternalStorageDirectory(), photoName));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
			
			
			
			startActivityForResult(intent, code);
		}else{
			//相册
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			int code = CHOOSE_PICTURE;
			if (isCrop) {
				code = CROP;
			}
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, code);
		}
	}
 

	/**
	 * This starts the system crop action with a 1:1 aspect ratio and the given output size.
	 * return-data asks for the bitmap in the result extras.
	 */
	public void cropImage(Uri uri, int outputX, int outputY, int requestCode){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scaleUpIfNeeded", true);
        startActivityForResult(intent, requestCode);
    }
	
	
	/**
	 * The callback is posted to the Cocos2d-x GL thread, so native code gets the path on the
	 * engine's render thread.
	 */
	public void photoPicked()
	{
		Log.i("Image Pick", "photoPicked");
		Cocos2dxHelper.runOnGLThread(new Runnable(){
        @Override
        public void run() {
            NativeHelper.getInstance().onPhotoPicked(sdcardTempFile.getPath());
            }
        });
	}
	
}
