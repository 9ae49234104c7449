/*
 * Shows the "discover" list of recommended content, which refreshes on pull and loads further
 * pages as the user scrolls. Sections from the server are stored in mPage. Each render flattens
 * them into adapter items, and pageBean holds the next-page link and whether one exists. Both the
 * first-page and next-page requests use the tag "freshRequestTag"; mPage.page decides whether a
 * reply replaces or extends the stored sections. Two broadcast receivers are registered in init
 * and unregistered in onDestroy. A city change clears the list and defers the reload to the next
 * onResume.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.model.PageBean;
import com.jalritec.model.SectionBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.RecommendContentUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFCityActivity;
import com.jalritec.ychmusic.activity2.QRScanActrivity;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFNearbyFragment extends BaseFragment implements
		PFHeader.PFHeaderListener, RoboSpiceInterface {
	private PFHeader mHeaderLayout;
	private static final String TAG = "PFNearbyFragmentNEW";
	private NestedScrollView scroller;
	private AutoLoadMoreRecyclerView mRecyclerView;
	private BaseRecyclerAdapter<SectionBean.NearbyBean> mAdapter;
	private PageBean pageBean;
	private AutoSwipeRefreshLayout swipeRefresh;
	private PFPage<SectionBean> mPage;
	LocationReceiver mLocationReceiver;
	private boolean cityChanged;

	/**
	 * Stored sections are loaded from the cache under TAG before any view exists, so a first
	 * render can show cached content before the network reply arrives.
	 */
	public PFNearbyFragment() {
		mPage = new PFPage<SectionBean>();
		mPage.loadCache(new TypeToken<ArrayList<SectionBean>>() {
		}.getType(), TAG);
		PFAdvertiseView view = new PFAdvertiseView(
				MusicApplication.shareInstance());
		view.loadStoreAds();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_pfnearby, container, false);
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) getView().findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
		mHeaderLayout.setDefaultTitle("发现", "");
		mHeaderLayout.setListener(this);
		mHeaderLayout.setRightButtonSrc(R.drawable.icon_saoyisao_selector);
		mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
		mHeaderLayout.getmLeftBtn().setVisibility(View.GONE);
		mRecyclerView = (AutoLoadMoreRecyclerView) getView().findViewById(
				R.id.rlist);
		swipeRefresh = (AutoSwipeRefreshLayout) getView().findViewById(
				R.id.swipRefresh);
		initRecommendContentList();
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);

		// A pull-to-refresh resets paging before the first page is requested, so the reply
		// replaces the stored sections rather than appending to them.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mPage.fresh();
				loadContacts();
			}
		});
		mRecyclerView
				.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {

					@Override
					public void loadMore() {
						// More is loaded only when the last reply reported a next page with a
						// non-empty URL. The footer is shown and the list scrolled to its last
						// item so the footer becomes visible.
						if (pageBean != null && pageBean.next
								&& !TextUtils.isEmpty(pageBean.url)) {
							mAdapter.showFooter();
							mRecyclerView.scrollToPosition(mAdapter
									.getItemCount() - 1);
							loadContacts(pageBean.url);
						}
					}
				});

	}

	private void initRecommendContentList() {
		mAdapter = RecommendContentUtils.getAdapter(mActivity);
		mAdapter.setOnItemClickListener(RecommendContentUtils
				.getOnItemClickListener(mContext, mAdapter));
		mRecyclerView.setLayoutManager(RecommendContentUtils
				.getGridLayoutManager(mContext, mAdapter));
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mRecyclerView
				.addItemDecoration(new HorizontalDividerItemDecoration.Builder(
						getContext()).colorResId(R.color.transparent).build());
		mRecyclerView.setAdapter(mAdapter);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * Registers both receivers and then triggers an automatic refresh, which fetches the first
	 * page.
	 */
	@Override
	protected void init() {
		mLocationReceiver = new LocationReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("NOTIFICATION_DEVICE_LOCATION_LOADED");
		filter.addAction("NOTIFICATION_SYS_CONFIG_LOADED");
		getActivity().registerReceiver(mLocationReceiver, filter);
		getActivity().registerReceiver(locationChangeReceiver,
				new IntentFilter("NOTIFICATION_LOCATION_CHANGE"));
		swipeRefresh.autoRefresh();
	}

	/**
	 * Requests the first page from the explore URL; loadContacts(String) requests a later page
	 * from the URL the server supplied in "page".
	 */
	private void loadContacts() {
		String urlStr = PFInterface.exploreUrl();
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(
				getActivity(), urlStr,
				72, "freshRequestTag", 0,
				this));

	}

	private void loadContacts(String uri) {
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(
				getActivity(), uri,
				72, "freshRequestTag", 0,
				this));
	}

	@Override
	public void onDestroy() {
		// Both receivers from init must be unregistered here, or the activity would keep
		// delivering broadcasts to a destroyed fragment.
		getActivity().unregisterReceiver(mLocationReceiver);
		getActivity().unregisterReceiver(locationChangeReceiver);
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onLeftClicked() {
	}

	@Override
	public void onRightClicked() {
		startActivity(QRScanActrivity.class);
	}

	/**
	 * Created with the fragment so it already exists when init registers it.
	 */
	private LocationChangeReceiver locationChangeReceiver = new LocationChangeReceiver();

	@Override
	public void onRequestSuccess(
			RoboSpiceInstance request, String msg,
			String url) {

		try {
			JSONObject object = new JSONObject(msg);
			int errorCode = object.optInt("errorCode");
			if (errorCode == 0) {
				if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
					Gson gson = new Gson();
					// A missing "sections" leaves the stored data unchanged, but "page" is still
					// read and the list re-rendered.
					if (!object.isNull("sections")) {
						ArrayList<SectionBean> arrayList = gson.fromJson(object.optJSONArray("sections").toString(),
								new TypeToken<List<SectionBean>>() {
								}.getType());

						// On page 0 the adapter is emptied as well as the stored data, so
						// notifyDataSetChanged sees 0 old items and re-adds the whole new list.
						if (mPage.page == 0) {
							mPage.dataArray = arrayList;
							mAdapter.setData(new ArrayList<SectionBean.NearbyBean>());
						} else {
							mPage.dataArray.addAll(arrayList);
						}
						// Paging advances only when the reply held sections, using the reply's
						// "time" value.
						if (arrayList.size() > 0) {
							mPage.step(object.optLong("time"));
						}
					}
					if (!object.isNull("page")) {
						pageBean = gson.fromJson(object.optJSONObject("page").toString(), PageBean.class);
					} else {
						pageBean = null;
					}
					notifyDataSetChanged();
				}
			} else {
				onRequestFailed(request, msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(request, msg);
		}

	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request,
			String msg) {
		// Stops the refresh spinner, hides the footer if it is showing and re-enables load-more,
		// so the user can retry either way.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				swipeRefresh.setRefreshing(false);
				if (mAdapter.isShowFooter())
					mAdapter.hideFooter();
				mRecyclerView.notifyMoreLoaded();
				showCustomToast("网络请求失败");
			}
		});
	}

	/**
	 * Rebuilds the full item list from the stored sections and compares it with what the adapter
	 * shows. With 10 items shown and 16 built, only items 10 to 15 are appended. If the new list
	 * is the same length or shorter, it replaces the adapter data. Load-more stays active only
	 * while pageBean reports a next page.
	 */
	private void notifyDataSetChanged() {
		List<SectionBean.NearbyBean> oldbeans = mAdapter.getData();
		List<SectionBean.NearbyBean> newbeans = RecommendContentUtils.parseData(mContext, mPage.dataArray);
		if (oldbeans != null && newbeans != null) {
			if (newbeans.size() > oldbeans.size()) {
				mAdapter.addMoreData(newbeans.subList(oldbeans.size(),
						newbeans.size()));
			} else {
				mAdapter.setData(newbeans);
			}
		}
		swipeRefresh.setRefreshing(false);
		mAdapter.hideFooter();
		if (pageBean != null && pageBean.next) {
			mRecyclerView.notifyMoreLoaded();
		} else {
			mRecyclerView.notifyAllLoaded();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The reload after a city change is put off until the fragment resumes, and the flag is
		// cleared so it happens only once.
		if (cityChanged) {
			swipeRefresh.setRefreshing(true);
			loadContacts();
			cityChanged = false;
		}
	}

	private class LocationChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// When the broadcast carries a city, paging and data are reset and the empty list is
			// drawn. The ad view is then told about the change. Preloading in MainActivity runs
			// for every broadcast, with or without a city.
			PFCityActivity.City city = intent.getParcelableExtra("city");
			if (city != null) {
				mPage.fresh();
				mPage.clear();
				notifyDataSetChanged();
				mPage.fresh();
				cityChanged = true;
				Intent intent2 = new Intent("NOTIFICATION_LOCATION_CHANGE_AD");
				getActivity().sendBroadcast(intent2);
			} else if (AccountInfoManager.sharedManager().getUserSelectedCityCode() == -1
					&& AccountInfoManager.sharedManager().getLocationCity().length() > 0) {
			}
			MainActivity.instance.preloadDate();
		}

	}

	class LocationReceiver extends BroadcastReceiver {

		public LocationReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A location or system-config broadcast only re-renders the list from the sections
			// already stored; it does not request new data.
			notifyDataSetChanged();
		}

	}
}
