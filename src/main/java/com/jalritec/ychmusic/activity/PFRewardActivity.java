/*
 * Shows a list of reward amounts for one music work and sends a reward of the chosen amount for
 * the logged-in user. createIntent stores the coin list and music id in static fields rather than
 * in the intent, so it must be called before this screen starts; the adapter and click handler
 * read them from there. The list has a recharge header row with the current balance, a title row,
 * then one row per coin amount. Tapping an amount posts a reward request, and a success response
 * lowers the stored balance and redraws the list. Login and logout broadcasts also redraw it so
 * the header balance stays current.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PFRewardActivity extends BaseActivity implements
		PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface {
	/**
	 * Shared by every instance and set only by createIntent; each list row n with n >= 2 maps to
	 * coins.get(n - 2).
	 */
	private static ArrayList<PFWorkDetailActivity.RewardCoin> coins = null;
	private static int musicId = 0;
	private static int currentCoin = 0;

	private LoginReceiver mLoginReveiver;
	private LogoutReceiver mLogoutReveiver;

	private PFHeader mHeaderLayout = null;
	private ListView mList = null;
	private RewardAdapter mAdapter = null;

	/**
	 * rewardingCoins holds the amount of the request in flight so the success handler can subtract
	 * it; rewarding blocks a second tap until a response or failure resets it.
	 */
	private int rewardingCoins = 0;
	private boolean rewarding = false;

	public static Intent createIntent(Context context,
			ArrayList<PFWorkDetailActivity.RewardCoin> coinslist, int music_id) {
		Intent intent = new Intent();
		intent.setClass(context, PFRewardActivity.class);

		coins = coinslist;
		musicId = music_id;
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reward);

		currentCoin = AccountInfoManager.sharedManager().userPropertyCoin();

		getIntent();

		mLoginReveiver = new LoginReceiver();
		// Each receiver registered here is unregistered in onDestroy; both only redraw the list.
		registerReceiver(mLoginReveiver, new IntentFilter(
				"NOTIFICATION_USER_LOG_IN"));
		mLogoutReveiver = new LogoutReceiver();
		registerReceiver(mLogoutReveiver, new IntentFilter(
				"NOTIFICATION_USER_LOG_OUT"));

		initViews();
		initEvents();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mLoginReveiver);
		unregisterReceiver(mLogoutReveiver);

		super.onDestroy();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.work_detail_header);
		mHeaderLayout.setDefaultTitle("作品打赏", "");
		mHeaderLayout.setListener(this);

		mList = (ListView) findViewById(R.id.reward_list);
		mList.setOnItemClickListener(this);

	}

	@Override
	protected void initEvents() {
		mAdapter = new RewardAdapter();
		mList.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i("PFRewardActivity", "position = " + position);
		// Row 0 opens recharge; row 1 is the title and does nothing when tapped.
		if (position == 0) { // 充值
			Intent intent = new Intent(this, PFInsertCoinActivity.class);
			startActivity(intent);
		}
		
		if (position > 1) { // 打赏约豆
			if (!AccountInfoManager.sharedManager().isUserLogined()) { // 如果未登录，跳转至登录界面
				Intent intent = new Intent(this, PFPhoneLoginActivity.class);
				startActivity(intent);
			} else {
				// Further taps are ignored while a reward is pending. For coins [10, 50, 100],
				// tapping row 3 picks coins.get(1) and sends 50.
				if (!rewarding) {
					rewarding = true;

					PFWorkDetailActivity.RewardCoin reward = coins.get(position - 2);
					rewardingCoins = reward.value;

					String rewardUrl = PFInterface.musicRewardUrl();

					JSONObject jsonObject = new JSONObject();
					String data = null;

					try {
						jsonObject.put("userId", AccountInfoManager
								.sharedManager().loginUserId());
						jsonObject.put("musicId", musicId);
						jsonObject.put("coin", rewardingCoins);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					data = jsonObject.toString();
					RoboSpiceInstance task = RoboSpiceManager.getInstance()
							.startPostRequest(this, rewardUrl, data,
									"reward", this);
					putNetworkTask(task);

					// The dialog shows after the request starts; both response handlers dismiss
					// it.
					showLoadingDialog(getString(R.string.loading_wait));
				}
			}
		}
	}

	@Override
	public void onLeftClicked() {
		this.finish();
	}

	@Override
	public void onRightClicked() {
	}

	class RewardAdapter extends BaseAdapter {
		final int TypeHeader = 0;
		final int TypeRewardTitle = 1;
		final int TypeItem = 2;

		private LayoutInflater mInflater;

		public RewardAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		/**
		 * Three view types let ListView hand each row a recycled view of its own type, so the
		 * holder taken from the tag in getView matches the layout.
		 */
		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			int type = TypeItem;

			switch (position) {
			case 0:
				type = TypeHeader;
				break;
			case 1:
				type = TypeRewardTitle;
				break;
			default:
				break;
			}

			return type;
		}

		@Override
		public int getCount() {
			// Two fixed rows plus one per coin, so a 3-coin list gives 5 rows. With no coins
			// there are no rows.
			if (coins == null || coins.size() == 0)
				return 0;
			return coins.size() + 2;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RewardHolder holder = null;

			if (coins == null || coins.size() == 0)
				return convertView;

			int type = getItemViewType(position);

			Log.i("RewardAdapter", "position = " + position + " type = " + type);

			// A view with no tag is inflated fresh along with its holder; otherwise the holder
			// stored by setTag is reused.
			if (convertView == null || convertView.getTag() == null) {
				switch (type) {
				case TypeHeader:
					convertView = mInflater.inflate(
							R.layout.list_reward_top_button, null);
					holder = new RewardHolder();
					holder.text = (TextView) convertView
							.findViewById(R.id.current_coin);
					convertView.setTag(holder);
					break;
				case TypeRewardTitle:
					convertView = mInflater.inflate(
							R.layout.list_reward_title, null);
					holder = new RewardHolder();
					holder.text = (TextView) convertView
							.findViewById(R.id.work_detail_title);
					convertView.setTag(holder);
					break;
				case TypeItem:
					convertView = mInflater.inflate(
							R.layout.list_reward_coin_item, null);
					holder = new RewardHolder();
					holder.text = (TextView) convertView
							.findViewById(R.id.coin_num);
					convertView.setTag(holder);
					break;
				}
			} else
				holder = (RewardHolder) convertView.getTag();

			switch (type) {
			case TypeHeader:
				// The header balance is read from the account store on every bind, so
				// notifyDataSetChanged after a reward or a login shows the new value.
				holder.text
						.setText(String.valueOf(AccountInfoManager
								.sharedManager().userPropertyCoin()));
				break;
			case TypeRewardTitle:
				holder.text.setText("打赏金额");
				break;
			case TypeItem:
				PFWorkDetailActivity.RewardCoin rewardCoin = coins
						.get(position - 2);
				holder.text.setText(String.valueOf(rewardCoin.value) + "约豆");
				// The first amount keeps the layout's text color; every later amount is set to
				// black.
				if (position - 2 != 0)
					holder.text.setTextColor(Color.BLACK);
				break;
			}

			return convertView;
		}
	}

	class RewardHolder {
		TextView text;
	}

	class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.notifyDataSetChanged();
		}
	}

	class LogoutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result,
			String requestURL) {
		Log.i("onRequestSuccess", "msg = " + result);
		dismissLoadingDialog();

		boolean success = false;

		try {
			JSONObject resObj = new JSONObject(result);

			int errorCode = resObj.getInt("errorCode");
			if (errorCode == 0) {
				// The local balance is lowered by the amount sent rather than reloaded: a balance
				// of 200 minus a 50 reward stores 150.
				AccountInfoManager.sharedManager().saveUserPropertyCoin(
						AccountInfoManager.sharedManager().userPropertyCoin()
								- rewardingCoins);
				showCustomToast(getString(R.string.reward_success));
				mAdapter.notifyDataSetChanged();
				// Set only for errorCode 0. The failure toast therefore shows for any other code, or
				// when the body isn't JSON or lacks errorCode, since getInt throws in that case.
				success = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!success) {
			showCustomToast(getString(R.string.reward_failed));
		}
		// Cleared on every response path so the next tap can send another reward.
		rewarding = false;
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String requestURL) {
		// A network failure gets the same reset as a rejected reward: dialog off, failure toast,
		// rewarding cleared.
		dismissLoadingDialog();
		showCustomToast(getString(R.string.reward_failed));
		rewarding = false;
	}
}
