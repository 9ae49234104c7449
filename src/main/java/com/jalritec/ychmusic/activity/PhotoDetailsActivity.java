/*
 * Full-screen swipeable image viewer for an array of image references passed in the "album" extra,
 * opening at the "index" extra. Each page resolves its entry to a local file URI, a server
 * attachment URL for a positive integer id, or a parsed URI. It then loads the image with
 * Universal Image Loader while a sector progress view shows download progress. Tapping the photo
 * or the area around it backs out. Long-pressing a server image offers to copy its disk-cached
 * file into the pictures folder and asks the media scanner to index it. A "n/total" label follows
 * the current page.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalritec.api.PFInterface;
import com.jalritec.common.HackyViewPager;
import com.jalritec.util.BitmapUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.timqi.sectorprogressview.SectorProgressView;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoDetailsActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {
	private static final String TAG = "PhotoDetailsActivity";
	/**
	 * Broadcast action that scanDirAsync uses to ask for a whole directory to be scanned.
	 */
	public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";

	SamplePagerAdapter mAdapter;
	int index = 0;
	TextView pageText;
	private String[] album;
	private DisplayImageOptions options;
	/**
	 * ImageLoader is a process-wide singleton; onCreate initialises it with the default
	 * configuration only when it has not been initialised yet.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(MusicApplication.shareInstance()));
		}

		// Disk caching is on because doSave copies the downloaded image out of the disk cache.
		// Memory caching is off, and RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4.
		// resetViewBeforeLoading clears a view before its new image arrives.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.pic_load_hd)
				.showImageOnFail(R.drawable.ic_delete)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
				.resetViewBeforeLoading(true).cacheInMemory(false)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();
		album = getIntent().getStringArrayExtra("album");
		index = getIntent().getIntExtra("index", 0);
		setContentView(R.layout.activity_image_brower);
		// Without an "album" extra pageText is never looked up and stays null; onPageSelected
		// checks album the same way before touching it.
		if (album != null) {
			pageText = (TextView) findViewById(R.id.pageText);
			// The label is 1-based: index 0 of a 5-image album shows "1/5".
			pageText.setText(String.format("%d/%d", index + 1, album.length));
		}
		ViewPager mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
		mAdapter = new SamplePagerAdapter(album);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mViewPager.setClickable(true);
		// Passing false jumps straight to the start page instead of animating through the earlier
		// pages.
		mViewPager.setCurrentItem(index, false);
		mViewPager.setOnPageChangeListener(this);

		// Enter animation; finish() plays the matching exit animation.
		overridePendingTransition(R.anim.abc_grow_fade_in_from_bottom, R.anim.hold);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.abc_shrink_fade_out_from_bottom);
	}


	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}



	/**
	 * Builds one page view per album entry, inflating a fresh layout each time; destroyItem
	 * removes it from the pager again.
	 */
	class SamplePagerAdapter extends PagerAdapter {
		String[] album;

		public SamplePagerAdapter(String[] al) {
			album = al;
		}

		@Override
		public int getCount() {
			return album.length;
		}

		@Override

		public View instantiateItem(ViewGroup container, int position) {
			boolean isNetPhoto = false;
			String uri = album[position];
			// Resolution order: an existing local path becomes a file URI; otherwise a string that
			// parses to an integer above 0, such as "123", becomes a server attachment URL and is
			// marked savable. Any non-numeric string throws NumberFormatException and is kept via
			// Uri.parse. An integer of 0 or below keeps its raw text and is not savable.
			try {
				if((new File(uri)).exists())
				{
					uri = Uri.fromFile(new File(uri)).toString();
					isNetPhoto = false;
				}
				else if(Integer.parseInt(uri)>0)
				{
					uri = PFInterface.imageAttachmentUrl(album[position]);
					isNetPhoto = true;
				}
			} catch(Exception e){
				uri = Uri.parse(uri).toString();
			}
			View imageLayout = getLayoutInflater().inflate(
					R.layout.pro_imageshow, container, false);

			PhotoView photoView = (PhotoView) imageLayout
					.findViewById(R.id.image);
			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

				@Override
				public void onViewTap(View view, float x, float y) {
					Log.i(TAG,"viewTap");
					onBackPressed();
				}
			});
			photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					Log.i(TAG,"photoTap");
					onBackPressed();
				}
			});
			// Copies held as finals so the long-click listener keeps this page's URI and savable
			// flag.
			final boolean finalIsNetPhoto = isNetPhoto;
			final String finalUri = uri;
			photoView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Only server images offer the save dialog; returning false for local ones
					// leaves the long press unconsumed.
					if(finalIsNetPhoto)
					{
						CharSequence[] items = {"保存图片"};
						AlertDialog.Builder builder = new AlertDialog.Builder(PhotoDetailsActivity.this);
						builder.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which)
								{
									case 0:
										doSave(finalUri);
										break;
								}
							}
						})
						.show();
						return true;
					}
					return false;
				}
			});
			final SectorProgressView spinner = (SectorProgressView) imageLayout
					.findViewById(R.id.spv);
			final String imgUrl = uri;
			imageLoader.displayImage(imgUrl, photoView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							// Each listed failure type maps to its own toast text; the spinner is
							// hidden on failure and on completion alike.
							String message = null;
							switch (failReason.getType()) {
								case IO_ERROR:
									message = "下载错误";
									break;
								case DECODING_ERROR:
									message = "图片无法显示";
									break;
								case NETWORK_DENIED:
									message = "网络有问题，无法下载";
									break;
								case OUT_OF_MEMORY:
									message = "图片太大无法显示";
									break;
								case UNKNOWN:
									message = "未知的错误";
									break;
							}
							showCustomToast(message);
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri, View view,
								int i, int i2) {
							Log.d(TAG, "i:"+i+" i1:"+i2);
							// Progress becomes a percentage of bytes read to total, so 512 of 2048
							// gives 25.0.
							spinner.setPercent(100.0f * i / i2);
						}
					});

			((ViewPager) container).addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by the view itself, because instantiateItem returns the inflated
			// layout as the page object.
			return view == object;
		}

	}

	@Override
	public void onPageScrolled(int i, float v, int i2) {

	}

	@Override
	public void onPageSelected(int i) {
		if (album != null) {
			pageText.setText(String.format("%d/%d", i + 1, album.length));
		}
	}

	@Override
	public void onPageScrollStateChanged(int i) {

	}

	/**
	 * Looks up the disk-cache file for the exact URI that was displayed; the destination name
	 * takes the current time in milliseconds, so each save gets a new file name.
	 */
	private void doSave(String uri) {
		File file = ImageLoader.getInstance().getDiscCache().get(uri);
		String filename = "IMG_YYPaPa_" + System.currentTimeMillis() + ".jpg";
		File dest = new File(BitmapUtils.getPictureDir(this),filename);
		// When the destination already exists, the success message and both scans run without
		// copying again.
		if(dest.exists())
		{
			showCustomToast("照片已保存到 "+dest.getAbsolutePath());
			scanDirAsync(PhotoDetailsActivity.this, BitmapUtils.getPictureDir(this).getAbsolutePath());
			scanFileAsync(PhotoDetailsActivity.this, dest.getAbsolutePath());
			return;
		}
		// The copy's boolean result decides success; if it returns false, no message is shown.
		if(BitmapUtils.copyFile(file, dest))
		{
			showCustomToast("照片已保存到 "+dest.getAbsolutePath());
			scanDirAsync(PhotoDetailsActivity.this, BitmapUtils.getPictureDir(this).getAbsolutePath());
			scanFileAsync(PhotoDetailsActivity.this, dest.getAbsolutePath());
		}
	}

	/**
	 * Broadcasts a media-scanner request for one file so the saved image is indexed; sendBroadcast
	 * returns without waiting for the scan.
	 */
	public void scanFileAsync(Context ctx, String filePath) {
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.fromFile(new File(filePath)));
		ctx.sendBroadcast(scanIntent);
	}

	public void scanDirAsync(Context ctx, String dir) {
		Intent scanIntent = new Intent(ACTION_MEDIA_SCANNER_SCAN_DIR);
		scanIntent.setData(Uri.fromFile(new File(dir)));
		ctx.sendBroadcast(scanIntent);
	}

	/**
	 * Builds the viewer intent for a whole album, opening at curIndex.
	 */
	public static Intent createIntent(Context context, String[] album, int curIndex) {
		Intent intent = new Intent();
		intent.setClass(context, PhotoDetailsActivity.class);
		intent.putExtra("album", album);
		intent.putExtra("index", curIndex);
		return intent;
	}

	/**
	 * Wraps a single image reference in a one-element album opened at index 0.
	 */
	public static Intent createIntent(Context context, String albumUrl) {
		String[] album = new String[]{albumUrl};
		Intent intent = new Intent();
		intent.setClass(context, PhotoDetailsActivity.class);
		intent.putExtra("album", album);
		intent.putExtra("index", 0);
		return intent;
	}
}
