/*
 * Shows a picker of flowers the user can send in a chat, each costing coins from the account
 * balance. Construction first fills the list from local resource arrays, then requests the flower
 * list from the server. A successful response swaps in an adapter over the downloaded items and a
 * click handler that charges each item's own coin price. Every pick goes through checkCubi, which
 * either opens an alert offering a top-up screen or lets the listener receive onSendFlower and
 * closes the dialog. When the dialog leaves its window, the pending request is released and
 * cancelled.
 */
package com.jalritec.ychmusic.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.OnChattingListener;
import com.jalritec.common.PFPage;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFSendFlowDialog extends Dialog implements AdapterView.OnItemClickListener, RoboSpiceInterface {
	private static final String TAG = "PFContactsActivity";
	ListView mListView;
	/**
	 * Holds the downloaded items; its page value decides whether a response replaces or extends
	 * dataArray.
	 */
	PFPage<Bean> mPage;// 分页功能
	OnChattingListener mLinstener;
	BaseActivity mContext;
	private RoboSpiceInstance request;

	/**
	 * init must run before loadContacts because the response handler replaces the adapter and
	 * click listener on mListView.
	 */
	public PFSendFlowDialog(BaseActivity context, OnChattingListener listener) {
		super(context, R.style.MyAlertDialog);
		mContext = context;
		mLinstener = listener;
		init();
		loadContacts();
	}

	private void init() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.common_sendflow_dialog);
		mListView = (ListView) this.findViewById(R.id.chatlist_listview);
		// The resource-backed list stays in place until a successful response arrives, and its
		// clicks go to this dialog's own onItemClick.
		mListView.setAdapter(new FlowerAdapter());
		mListView.setOnItemClickListener(this);
		mPage = new PFPage<Bean>();
	}

	private void loadContacts() {
		String url = PFInterface.giftFlowerUrl();
		// The tag passed here is the one onRequestSuccess compares against before handling the
		// body.
		request = RoboSpiceManager.getInstance().startGetRequest(mContext, url, false, "freshRequestTag", 0, this);
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance req, String content, String message) {
		try {
			JSONObject result = new JSONObject(content);
			Log.i(TAG, "errorDetail" + content);
			// optInt yields 0 when errorCode is absent, so a body without that key is handled as
			// success.
			int code = result.optInt("errorCode");
			if (code == 0) {
				if (req.getTag().equalsIgnoreCase("freshRequestTag")) {
					Gson gson = new Gson();
					if (!result.isNull("flowers")) {
						List<Bean> array = gson.fromJson(result.optJSONArray("flowers").toString(), new TypeToken<List<Bean>>() {
						}.getType());
						// On page 0 the downloaded list replaces dataArray; on later pages it is
						// appended, and step receives the response's time value only when the
						// batch is non-empty.
						if (mPage.page == 0) {
							mPage.dataArray = (ArrayList<Bean>) array;
						} else {
							mPage.dataArray.addAll(array);
						}

						Bean bean = mPage.dataArray.isEmpty() ? null : mPage.dataArray.get(0);
						if (array.size() > 0) {
							mPage.step(result.optLong("time"));
						}

					}
					// The adapter and click listener are replaced even when the flowers key is
					// missing or null, so the list then shows whatever dataArray already holds.
					mListView.setAdapter(new NetFlowerAdapter());
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// coin and id arrive as strings and are parsed here, so a non-numeric
							// value throws NumberFormatException; for a title X the sent text is
							// "送你1朵X".
							if (checkCubi(Integer.valueOf(mPage.dataArray.get(position).coin))) {
								if (mLinstener != null)
									mLinstener.onSendFlower(Integer.valueOf(mPage.dataArray.get(position).id),
											String.format("送你1朵%s", mPage.dataArray.get(position).title));
								PFSendFlowDialog.this.dismiss();
							}
						}
					});
				}

			} else {
				// A non-zero errorCode shows the same failure toast as malformed JSON and network
				// failure.
				Log.i(TAG, "errorDetail");
				mContext.showCustomToast("失败");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mContext.showCustomToast("失败");
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance req, String message) {
		mContext.showCustomToast("失败");
	}

	/**
	 * Clicks on the resource-backed list check against a price of 0, so they pass unless the
	 * balance is negative; the first row sends id 1, the second id 2, and so on.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (checkCubi(0)) {
			if (mLinstener != null) {
				String[] itemsString = mContext.getResources().getStringArray(R.array.flower_item_string);
				mLinstener.onSendFlower(position + 1, String.format("送你1朵%s", itemsString[position]));
			}
			this.dismiss();
		}
	}

	/**
	 * Returns true when the balance is at least num; with a balance of 5 and num 10 it shows the
	 * alert and returns false, leaving the dialog open.
	 */
	private boolean checkCubi(int num) {
		boolean bRet = false;
		if (AccountInfoManager.sharedManager().userPropertyCoin() < num) {
			mContext.showAlertDialog("提示", String.format("你的约豆不足,请充值"), new OnEnsureListener() {

				@Override
				public void ensure(boolean sure) {
					if (sure) {
						// Opens the top-up screen only when the user confirms the alert.
						mContext.startActivity(new Intent(mContext, PFInsertCoinActivity.class));
					}
				}
			});
		} else {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * The request stored by loadContacts is released and cancelled here, each time the dialog is
	 * detached from its window.
	 */
	@Override
	public void onDetachedFromWindow() {
		request.setNullListener();
		request.cancel();
		super.onDetachedFromWindow();
	}

	/**
	 * Rows come from parallel resource arrays indexed by position, with the count taken from the
	 * string array; icons has five entries, so the prices, percents and icons arrays must be at
	 * least as long as the string array.
	 */
	class FlowerAdapter extends BaseAdapter {
		int[] icons = { R.drawable.pic_whiterose_hd, R.drawable.pic_yellowrose_hd, R.drawable.pic_redrose_hd,
				R.drawable.pic_pinkrose_hd, R.drawable.pic_bluerose_hd };
		String[] itemsString = mContext.getResources().getStringArray(R.array.flower_item_string);
		int[] prices = mContext.getResources().getIntArray(R.array.flower_item_string_price);
		int[] percents = mContext.getResources().getIntArray(R.array.flower_item_string_percent);

		LayoutInflater mInflater = LayoutInflater.from(mContext.getApplicationContext());

		public FlowerAdapter() {
		}

		@Override
		public int getCount() {
			return itemsString.length;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FlowerItemHolder holder = null;
			// A recycled row carries its holder as its tag; otherwise a new row is inflated and
			// tagged, so findViewById runs once per row view.
			if (convertView != null && convertView.getTag() != null) {
				holder = (FlowerItemHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.flower_item, null);
				holder = new FlowerItemHolder();
				convertView.setTag(holder);
				holder.photo = (ImageView) convertView.findViewById(R.id.flower);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
				holder.price = (TextView) convertView.findViewById(R.id.price);
			}
			holder.title.setText(itemsString[position]);
			holder.price.setText(prices[position] + "约豆");
			// The intimacy bonus is rendered through HTML so the number appears bold and coloured.
			holder.subTitle.setText(Html.fromHtml("亲密度+<b><font color='#ff757f'>" + percents[position] + "</b>"));
			holder.photo.setImageResource(icons[position]);
			return convertView;
		}
	}

	/**
	 * Rows show the downloaded beans; the resource string, price and percent arrays are loaded but
	 * the rows read only bean fields.
	 */
	class NetFlowerAdapter extends BaseAdapter {
		String[] itemsString = mContext.getResources().getStringArray(R.array.flower_item_string);
		int[] prices = mContext.getResources().getIntArray(R.array.flower_item_string_price);
		int[] percents = mContext.getResources().getIntArray(R.array.flower_item_string_percent);

		int[] icons = { R.drawable.pic_whiterose_hd, R.drawable.pic_yellowrose_hd, R.drawable.pic_redrose_hd,
				R.drawable.pic_pinkrose_hd, R.drawable.pic_bluerose_hd };
		LayoutInflater mInflater = LayoutInflater.from(mContext.getApplicationContext());

		public NetFlowerAdapter() {
		}

		@Override
		public int getCount() {
			return mPage.dataArray.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Bean data = mPage.dataArray.get(position);
			FlowerItemHolder holder = null;
			if (convertView != null && convertView.getTag() != null) {
				holder = (FlowerItemHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.flower_item, null);
				holder = new FlowerItemHolder();
				convertView.setTag(holder);
				holder.photo = (ImageView) convertView.findViewById(R.id.flower);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
				holder.price = (TextView) convertView.findViewById(R.id.price);
			}
			holder.title.setText(data.title);
			holder.price.setText(data.coin + "约豆");
			holder.subTitle.setText(Html.fromHtml("亲密度+<b><font color='#ff757f'>" + data.favor + "</b>"));
			// Only the first five rows get an icon set here; any later row keeps the image its
			// recycled view or layout already had.
			if (position < icons.length) {
				holder.photo.setImageResource(icons[position]);
			}
			return convertView;
		}
	}

	class FlowerItemHolder {
		ImageView photo;
		TextView title;
		TextView subTitle;
		TextView price;
	}

	/**
	 * Gson fills these fields by name from each element of the flowers array; every field is a
	 * string, and id and coin are parsed to int only at click time.
	 */
	public static class Bean {
		public String id;
		public String title;
		public String coin;
		public String favor;
		public String point;
	}
}
