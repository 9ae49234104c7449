/*
 * A banner carousel that requests an ad list over the network, or reads a cached one, turns the
 * JSON into Bean items, drops those whose link can't be clicked, and pages them in an
 * auto-scrolling ViewPager. Its height follows the width-to-height ratio w_h, which comes from the
 * server response or, if none arrived, from the narrowest banner bitmap that AdsLoadTask loads.
 * onMeasure and onLayout size the view from that ratio. Network loads hide the view first, and
 * AdsLoadTask shows it and notifies the listener only when at least one item remains.
 */
package com.jalritec.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

public class PFAdvertiseView extends RelativeLayout implements RoboSpiceInterface {

	public class Bean {

		public String	ad_id;
		public String	position;
		public String	banner;
		public String	title;
		public String	link;
		public String	description;
	}

	private AutoScrollViewPager		defaultViewpager;
	private final CircleIndicator	defaultIndicator;
	private SamplePagerAdapter		mAdapter;
	private final Context			mContext;
	private PFPage<Bean>			mPage;
	private DisplayImageOptions		options;
	protected ImageLoader			imageLoader	= ImageLoader.getInstance();
	private AdvertiseLoadListener	listener;
	static private final String		TAG			= "PFAdvertiseView";
	private int						state;												// viewpager是否滑动，1为滑动
	private boolean					isExplore;

	public PFAdvertiseView(Context context) {
		this(context, null);
	}

	public PFAdvertiseView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PFAdvertiseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mPage = new PFPage<Bean>();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(MusicApplication.shareInstance()));
		}
		// The same options serve the pager's display calls and AdsLoadTask's synchronous loads:
		// disk caching, exact scaling and RGB_565 decoding.
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading().cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		inflate(mContext, R.layout.common_advertise_layout, this);
		defaultViewpager = (AutoScrollViewPager) findViewById(R.id.viewpager_default);
		defaultIndicator = (CircleIndicator) findViewById(R.id.indicator_default);
		mAdapter = new SamplePagerAdapter();
		defaultViewpager.setAdapter(mAdapter);
		defaultViewpager.setCycle(true);
		// Pages advance every 5000 ms and, with cycling on, wrap from the last page to the first.
		defaultViewpager.setInterval(5000);
		setLayoutTransition(null);
	}

	public boolean checkCanDoRefresh() {
		// state holds the last scroll state reported by the indicator's page listener. A value of
		// 1 is ViewPager's dragging state, so this returns false while the user drags the banner.
		return state != 1;
	}

	public void setW_h(double w_h) {
		this.w_h = w_h;
	}

	public double getW_h() {
		return w_h;
	}

	/**
	 * Double.MAX_VALUE marks the ratio as unknown. While it is unknown, onMeasure keeps the
	 * default measured size and onPostExecute may fill it in from the bitmaps. A ratio set through
	 * setW_h or by the server is kept.
	 */
	private double	w_h	= Double.MAX_VALUE;

	public void filtMenu(ArrayList<Bean> menuList) {

		// Walks from the end so that removing an entry doesn't shift the indices still to be
		// visited; the list is changed in place.
		for (int i = menuList.size() - 1; i >= 0; i--) {
			Bean menu = menuList.get(i);

			boolean clickable = DefaultRequestHandler.isClickAble(menu.link, mContext);
			if (!clickable) {
				menuList.remove(i);
			}
		}
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String problemUrl) {
		if (MainActivity.instance != null) {
			// Parsing and view updates run on the main activity's UI thread. If no MainActivity
			// instance exists, the response is dropped without any success or failure callback.
			MainActivity.instance.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					try {

						JSONObject joMsg = new JSONObject(msg);
						// optInt yields 0 when errorCode is absent, so a response without it takes
						// the success path.
						int errorCode = joMsg.optInt("errorCode");
						if (errorCode == 0) {
							if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
								Log.i(TAG, "size = " + msg);
								if (joMsg.has("width") && joMsg.has("height")) {
									try {
									int width = Integer.valueOf(joMsg.optString("width"));
									int height = Integer.valueOf(joMsg.optString("height"));
									if (width > 0 && height > 0) {
										// For example, width 750 and height 300 give a w_h of 2.5.
										// Zero, negative or unparsable sizes leave the previous
										// ratio in place.
										w_h = width / (height * 1.0f);
									}
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
								}
								if (!joMsg.isNull("ads")) {
									Gson gson = new Gson();
									ArrayList<Bean> mArrayList0 = gson.fromJson(joMsg.optJSONArray("ads").toString(), new TypeToken<List<Bean>>() {
									}.getType());
									filtMenu(mArrayList0);
									loadPostAds(mArrayList0);
									if (isExplore) {
										// Only explore lists are written to the cache that
										// loadExploreCache reads back.
										mPage.saveCache(TAG);
									}
								} else {
									// A missing or null ads array counts as a failure only for
									// requests that are not pre-cache requests.
									if (!request.isPreCache()) {
										onRequestFailed(request, problemUrl);
									}
								}
							}
						} else {
							onRequestFailed(request, problemUrl);
							Log.i(TAG, "errorDetail");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						onRequestFailed(request, problemUrl);
					}

				}
			});
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String problemUrl) {
		if (listener != null) {
			listener.onAdvertiseLoadFailed();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, final int top, int right, int bottom) {

		int layout_w = right - left;
		// While the ratio is still Double.MAX_VALUE, layout_w / w_h is near zero and the int cast
		// gives a height of 0. A width of 1080 with a w_h of 2.5 gives 432.
		int layout_h = (int) (layout_w / w_h);
		if (changed) {
			getLayoutParams().height = layout_h;
			// On a change the layout params are rewritten as well, so later layout passes request
			// the same ratio-based height.
			layout(left, top, right, top + layout_h);
			super.onLayout(changed, left, top, right, top + layout_h);
		} else {
			super.onLayout(changed, left, top, right, top + layout_h);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int layout_w = MeasureSpec.getSize(widthMeasureSpec);
		int layout_h = (int) (layout_w / w_h);
		if (w_h != Double.MAX_VALUE) {
			setMeasuredDimension(layout_w, (int) (layout_w / w_h));
		}
	}

	public void loadStoreAds() {
		setVisibility(View.GONE);
		loadStoreAdsFromNet();
	}

	public void loadStoreAdsCache() {
	}

	public void loadExploreAds(String cityCode) {
		isExplore = true;
		setVisibility(View.GONE);
		loadContacts(cityCode);

	}

	public void loadExploreCache() {
		isExplore = true;
		mPage.loadCache(new TypeToken<ArrayList<Bean>>() {
		}.getType(), TAG);
		setVisibility(View.GONE);
		loadPostAds(mPage.dataArray);
	}

	public void loadPostAds(Bean mBean) {
		setVisibility(View.GONE);
		// This form replaces the whole list, so exactly one banner is shown.
		mPage.dataArray.clear();
		mPage.dataArray.add(mBean);
		mPage.step(0);
		mAdapter.notifyDataSetChanged();
		new AdsLoadTask().execute();
	}

	public void loadPostAds(ArrayList<Bean> mArrayList) {
		// The caller's list is stored without copying, so later changes to it reach the adapter.
		// An empty list never makes the view visible or calls the listener.
		mPage.dataArray = mArrayList;
		mPage.step(0);
		mAdapter.notifyDataSetChanged();
		new AdsLoadTask().execute();
	}

	private void loadStoreAdsFromNet() {
		String url = PFInterface.adsStoreUrl();
		// Every request uses the tag freshRequestTag, which onRequestSuccess checks before
		// handling the body.
		RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "freshRequestTag", 0, this);
	}

	private void loadContacts(String cityCode) {
		String url = PFInterface.adsExploreUrl();
		// The city parameter is appended only when both the city code and the parameter name from
		// AccountInfoManager are non-empty, giving url?<name>=<cityCode>. Otherwise the plain
		// explore URL is requested.
		if (cityCode != null && !cityCode.isEmpty() && cityCode.length() > 0 && AccountInfoManager.sharedManager().getCityVarCode().length() > 0) {
			url = url + "?" + AccountInfoManager.sharedManager().getCityVarCode() + "=" + cityCode;
		}
		RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "freshRequestTag", 0, this);
	}

	private void loadContacts(int pid) {
		String url = PFInterface.adsPostUrl(pid);
		RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "freshRequestTag", 0, this);
	}

	class SamplePagerAdapter extends PagerAdapter {

		private int	mChildCount	= 0;

		@Override
		public void notifyDataSetChanged() {
			// Records how many pages existed at refresh time, so getItemPosition can answer
			// POSITION_NONE that many times.
			mChildCount = getCount();
			super.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes ViewPager destroy and recreate the page, so after a
			// data change each existing page is rebuilt from the new list. Once the counter
			// reaches zero, the default answer keeps pages as they are.
			if (mChildCount > 0) {
				mChildCount--;
				return POSITION_NONE;
			}

			return super.getItemPosition(object);
		}

		@Override
		public int getCount() {
			return mPage.dataArray.size();
		}

		@Override
		public View instantiateItem(ViewGroup view, final int position) {

			final Bean data = mPage.dataArray.get(position);
			View imageLayout = LayoutInflater.from(mContext).inflate(R.layout.advertise_item, view, false);
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.banner);
			Button btn = (Button) imageLayout.findViewById(R.id.btn1);
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d("PFAdvertiseView", "click at: " + position);
					DefaultRequestHandler.webViewUrlPressed(data.link, mContext);
				}
			});

			int photoW = (int) MusicApplication.shareInstance().getResources().getDimension(R.dimen.photo_banner_size_normal);
			// The banner width requested is the screen width when the main activity exists, and
			// the banner dimension otherwise. AdsLoadTask builds the same URL.
			if (MainActivity.instance != null)
				photoW = MainActivity.instance.getWindowManager().getDefaultDisplay().getWidth();
			String url = PFInterface.imageAttachmentUrl(data.banner, new PFInterface.Size(photoW, 0));
			imageLoader.displayImage(url, imageView, options);
			((AutoScrollViewPager) view).addView(imageLayout, 0);

			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	class AdsLoadTask extends AsyncTask<Void, Void, Bitmap[]> {

		/**
		 * The list is copied when the task is created, on the caller's thread, so doInBackground
		 * iterates a snapshot even if mPage.dataArray is replaced meanwhile.
		 */
		private final List<Bean>	mData		= new ArrayList<Bean>(mPage.dataArray);
		private double				mBmpW_h		= Double.MAX_VALUE;

		@Override
		protected Bitmap[] doInBackground(Void... params) {

			double w_h_bmp = Double.MAX_VALUE;
			for (int i = 0; i < mData.size(); i++) {
				Bean data = mData.get(i);
				int photoW = (int) MusicApplication.shareInstance().getResources().getDimension(R.dimen.photo_banner_size_normal);
				if (MainActivity.instance != null)
					photoW = MainActivity.instance.getWindowManager().getDefaultDisplay().getWidth();
				String url = PFInterface.imageAttachmentUrl(data.banner, new PFInterface.Size(photoW, 0));
				Bitmap bm = imageLoader.loadImageSync(url.toString(), options);
				if (bm != null) {
					// Keeps the smallest width/height ratio, which is the tallest banner. For
					// example, 1080x400 (2.7) and 1080x540 (2.0) give 2.0. If no bitmap loads, the
					// ratio stays at Double.MAX_VALUE.
					w_h_bmp = Math.min(w_h_bmp, bm.getWidth() / (bm.getHeight() * 1.0));
				}

			}
			mBmpW_h = w_h_bmp;
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap[] result) {
			// A ratio from the server or from setW_h is kept; the bitmap ratio only fills in an
			// unknown one.
			if (w_h == Double.MAX_VALUE) {
				w_h = mBmpW_h;
			}
			mAdapter.notifyDataSetChanged();
			if (mPage.dataArray.size() > 0) {
				// The indicator, auto-scroll and scroll-state listener are wired only for two or
				// more banners; a single banner is shown without paging.
				if (mPage.dataArray.size() > 1) {
					defaultIndicator.setViewPager(defaultViewpager);
					defaultViewpager.startAutoScroll();
					defaultIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageSelected(int position) {
						}

						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

						}

						@Override
						public void onPageScrollStateChanged(int state) {
							PFAdvertiseView.this.state = state;
						}
					});
				}
				defaultIndicator.setVisibility(View.VISIBLE);
				setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
				// The listener receives the ratio only when items remain, and an empty list
				// triggers no callback at all.
				if (listener != null)
					listener.onAdvertiseLoadSuccess((float) w_h);
			}

		}

	}

	public void setListener(AdvertiseLoadListener listener) {
		this.listener = listener;
	}

	public interface AdvertiseLoadListener {

		public void onAdvertiseLoadSuccess(float w_h);

		public void onAdvertiseLoadFailed();
	}

}
