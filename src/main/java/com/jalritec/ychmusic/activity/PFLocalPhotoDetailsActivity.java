/*
 * Full-screen pager over local image files passed as an array of paths, opening at a given index.
 * Each page loads its file through Universal Image Loader and shows progress in a sector spinner.
 * The header shows a 1-based "n/total" count and a delete button. Delete drops the current path,
 * broadcasts "NOTIFICATION_PHOTO_DELETE" with its index, and rebuilds the pager; the screen
 * finishes when no paths remain. Tapping a photo goes back, and opening and closing use grow and
 * shrink animations.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.jalritec.common.HackyViewPager;
import com.jalritec.common.PFHeader;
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
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PFLocalPhotoDetailsActivity extends BaseActivity implements  ViewPager.OnPageChangeListener, PFHeader.PFHeaderListener{
	private static final String TAG = "PhotoDetailsActivity";

	private HackyViewPager mViewPager;
	private String[] album;
	SamplePagerAdapter mAdapter;
	PFHeader mHeader;
	int index = 0;
	/**
	 * The loader is a shared singleton, initialized in onCreate if needed before any image is
	 * shown.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!imageLoader.isInited()) {
			// Create global configuration and initialize ImageLoader with this
			// configuration
			imageLoader.init(ImageLoaderConfiguration
					.createDefault(MusicApplication.shareInstance()));
		}
		
		// Caches on disk but not in memory, and decodes as RGB_565, which uses two bytes per pixel
		// instead of the four of ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.pic_load_hd)
		.showImageOnFail(R.drawable.ic_delete)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheOnDisk(true).resetViewBeforeLoading(true)
		.cacheInMemory(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true).build();

		album = getIntent().getStringArrayExtra("album");
		index = getIntent().getIntExtra("index", 0);
		setContentView(R.layout.activity_pflocal_photo_details);
		mHeader = (PFHeader) findViewById(R.id.photo_header);
		if(null != album)
		{
			// Shown 1-based: index 2 of 5 paths displays "3/5".
			mHeader.setDefaultTitle(String.format("%d/%d", index+1, album.length), "");
			mHeader.setRightButtonSrc(R.drawable.btn_shanchu_2_1);
			mHeader.setListener(this);
		}
		mViewPager = (HackyViewPager) findViewById(R.id.view_pager);

		mAdapter = new SamplePagerAdapter();
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		mViewPager.setClickable(true);
		// Jumps without scrolling, so the screen opens directly on the requested photo.
		mViewPager.setCurrentItem(index, false);
		mViewPager.setOnPageChangeListener(this);
		// Sets the enter animation; the overridden finish sets the matching exit animation.
		overridePendingTransition(R.anim.abc_grow_fade_in_from_bottom, R.anim.hold);
	}

	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.abc_shrink_fade_out_from_bottom);
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}

	class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return album.length;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			String uri = album[position];
			
			View imageLayout = getLayoutInflater().inflate(R.layout.pro_imageshow, container, false);
			PhotoView photoView = (PhotoView) imageLayout
					.findViewById(R.id.image);
			// Both the view-tap and photo-tap listeners call onBackPressed, so a tap on or around
			// the image closes the screen.
			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					Log.i(TAG, "viewTap");
					onBackPressed();
				}
			});
			
			photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					Log.i(TAG, "photoTap");
					onBackPressed();
				}
			});
			final SectorProgressView spinner = (SectorProgressView) imageLayout.findViewById(R.id.spv);
			

			String imgUrl = Uri.fromFile(new File(uri)).toString();
			
			imageLoader.displayImage(imgUrl, photoView, options, new SimpleImageLoadingListener() {
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}

				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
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

				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			}, new ImageLoadingProgressListener() {
				@Override
				public void onProgressUpdate(String imageUri, View view, int current,
						int total) {
					Log.d(TAG, "i:" + current + " i1:" + total);
					// Percent is computed in float; for example, 256 of 1024 gives 25.0.
					spinner.setPercent(current * 100.0F / total);
				}
			});
			
			((ViewPager) container).addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View layout = (View) object;
			  container.removeView(layout);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	public static Intent createIntent(Context context, String[] array, int index)
	{
		Intent intent = new Intent();
		intent.setClass(context, PFLocalPhotoDetailsActivity.class);
		intent.putExtra("album", array);
		intent.putExtra("index", index);
		return intent;
	}

	/**
	 * Wraps a single path in a one-element album opened at index 0.
	 */
	public static Intent createIntent(Context context, String item)
	{
		String[] array = new String[]{item};
		Intent intent = new Intent();
		intent.setClass(context, PFLocalPhotoDetailsActivity.class);
		intent.putExtra("album", array);
		intent.putExtra("index", 0);
		return intent;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Keeps index in step with the visible page, because the delete button removes
		// album[index].
		index = position;
		if(null != album)
			mHeader.setDefaultTitle(String.format("%d/%d", position+1, album.length), "");
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onLeftClicked() {
		onBackPressed();
	}

	@Override
	public void onRightClicked() {
		// Example: with 3 paths and index 1, paths 0 and 2 remain, index 1 is broadcast, index
		// becomes 0, and the header shows "1/2". Deleting index 0 keeps index 0, so the next photo
		// is shown.
		if(null != album && album.length > index)
		{
			ArrayList<String> al = new ArrayList<String>();
			for (int i = 0; i < album.length; i++)
			{
				if(i != index)
					al.add(album[i]);
			}
			album = new String[al.size()];
			al.toArray(album);
			Intent intent = new Intent("NOTIFICATION_PHOTO_DELETE");
			// The broadcast index is taken before the decrement, so it is the position in the
			// array as it was before removal.
			intent.putExtra("index", index);
			sendBroadcast(intent);

			if(index != 0)
				index--;

			// A new adapter rebuilds every page from the shortened array instead of reusing pages
			// keyed to old positions.
			mAdapter = new SamplePagerAdapter();
			mViewPager.setAdapter(mAdapter);
			mViewPager.setCurrentItem(index, false);
			mHeader.setDefaultTitle(String.format("%d/%d", index+1, album.length), "");

			// Removing the last remaining path leaves an empty album, so the screen closes.
			if(album.length == 0)
				finish();
		}
		else
			finish();
	}
}
