/*
 * Starts the camera or a gallery picker according to the "takePic" extra (default true), then
 * onActivityResult decodes the result, shrinks it through ImageTools, saves it at photoFile and
 * posts that path to the game on the GL thread before finishing.
 */
package com.eldetia.image.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.eldetia.jni.NativeHelper;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Picks a photo from the camera or the album without cropping (CopyOfImageScaleActivity crops),
 * scales it down, writes it to the given path + "photo.jpg" and reports that path to the game.
 */
public class CopyOfImageActivity extends Activity {

	private static final int TAKE_PICTURE = 0;
	private static final int CHOOSE_PICTURE = 1;
	/**
	 * Divisor for both sides, so a 4000x3000 photo is saved at 800x600.
	 */
	private static final int SCALE = 5;

	private File photoFile;
	private File cameraFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The "path" extra is joined by plain concatenation, so it must already end with a
		// separator.
		photoFile = new File(intent.getStringExtra("path") + "photo.jpg");
		if (intent.getBooleanExtra("takePic", true)) {
			// Kept in a field because onActivityResult reads the camera photo back from this file,
			// not from the result intent.
			cameraFile = new File(Environment.getExternalStorageDirectory(), "image.jpg");
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
			startActivityForResult(camera, TAKE_PICTURE);
		} else {
			Intent album = new Intent(Intent.ACTION_GET_CONTENT);
			album.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(album, CHOOSE_PICTURE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Bitmap photo = null;
			try {
				if (requestCode == TAKE_PICTURE) {
					photo = BitmapFactory.decodeFile(cameraFile.getPath());
				} else if (data != null && data.getData() != null) {
					photo = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (photo != null) {
				// Math.max keeps each side at least 1 pixel; a 3-pixel-wide image would otherwise
				// scale to width 0.
				Bitmap small = ImageTools.zoomBitmap(photo, Math.max(1, photo.getWidth() / SCALE),
						Math.max(1, photo.getHeight() / SCALE));
				// The full-size bitmap is released once the smaller copy exists.
				photo.recycle();
				ImageTools.savePhotoToSDCard(small, photoFile.getParent(), photoFile.getName());
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						// Reports photoFile's path, the same parent and name savePhotoToSDCard was
						// given.
						NativeHelper.getInstance().onPhotoPicked(photoFile.getPath());
					}
				});
			} else {
				Toast.makeText(this, "获取头像失败", Toast.LENGTH_SHORT).show();
			}
		}
		// Also reached on cancel, so the activity closes without any callback to the game.
		finish();
	}
}
