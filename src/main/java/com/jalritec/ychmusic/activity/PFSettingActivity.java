/*
 * Shows the account settings list and carries out the action behind each row. onCreate finds the
 * header and a pull list with refresh turned off, then attaches SettingAdapter. The adapter's rows
 * come from a string array, and their subtitles read the bound phone, call price and app version
 * from AccountInfoManager and MusicApplication. Taps go through onItemClick to other screens, a
 * feedback mail, the store page, the price sheet or logout. A price change runs selectPrice, then
 * modifyPrice, then a POST; on success the saved price is updated and the list is redrawn, which
 * onResume also does.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFBlackListActivity;
import com.jalritec.ychmusic.activity2.PFModifyPasswordActivity;
import com.yuntongxun.ecsdk.ECDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles taps on its own list rows and on its header buttons; only the left header button does
 * anything, closing the screen.
 */
public class PFSettingActivity extends BaseActivity implements  AdapterView.OnItemClickListener,PFHeader.PFHeaderListener {

	private PFHeader mHeaderLayout;
	private PullToRefreshListView mListView;
	/**
	 * Created in initEvents, so onResume relies on onCreate having run initEvents first.
	 */
	private SettingAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personalcenter);
        // Must run before initEvents, which sets the adapter on the list that initViews looks up.
        initViews();
        initEvents();
	}



	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows so that a phone bound or unbound in another screen, or a newly saved
		// price, shows when the user comes back.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Caches the three child views of a row so that a recycled row skips findViewById.
	 */
	class SettingItemHolder
	{
		TextView title;
		TextView subTitle;
		ImageView arrow;
	}

	/**
	 * The row count is the length of the setting string array. The last row is logout and the one
	 * before it is the version row; both are found by counting from the end, not by a fixed index.
	 */
	class SettingAdapter extends BaseAdapter{
		 String[] itemsString;
		private LayoutInflater mInflater;
		public SettingAdapter() {
			itemsString = getResources().getStringArray(R.array.setting_item_string);
			mInflater = LayoutInflater.from(getApplicationContext());
		}
		@Override
		public int getCount() {
			return itemsString.length;
		}

		@Override
		public Object getItem(int position) {
			// Rows are identified only by position; onItemClick uses the position alone.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}


		@Override
		public boolean isEnabled(int position) {
			// Only the second-to-last row, the version row, ignores taps; with eight rows that is
			// row 6.
			return position == (getCount() - 2) ? false : true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingItemHolder holder;

			// A view without a tag holds no holder, so a new one is inflated instead of being
			// cast.
			if (convertView == null || convertView.getTag() == null){
				convertView = mInflater.inflate(R.layout.item_setting,null);
				holder = new SettingItemHolder();
				convertView.setTag(holder);
				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.subTitle = (TextView)convertView.findViewById(R.id.subtitle);
			}else{
				holder = (SettingItemHolder) convertView.getTag();
			}

			// Every property a branch below may change is reset first, because a recycled view may
			// come from the logout or version row with red text, a hidden arrow or a visible
			// subtitle.
			holder.title.setText(itemsString[position]);
			holder.title.setTextColor(getResources().getColor(R.color.black_deep));
			holder.arrow.setVisibility(View.VISIBLE);
			holder.subTitle.setVisibility(View.GONE);

			// Row 0 shows whether a phone is bound: an empty number gives the red unbound label,
			// otherwise the masked number, e.g. 13812345678 shows as 13*******78.
			if(position == 0) {
				holder.subTitle.setVisibility(View.VISIBLE);
				String num = AccountInfoManager.sharedManager().loginUserPhoneNum();
				if(TextUtils.isEmpty(num))
				{
					holder.subTitle.setText("未绑定");
					holder.subTitle.setTextColor(getResources().getColor(R.color.state_red));
				}else
				{
					holder.subTitle.setText("已绑定 "+  PFUnbindPhoneActivity.getHidePhoneNum(num));
					holder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
				}

			}else if(position == 2) {//定价
				holder.subTitle.setVisibility(View.VISIBLE);
				holder.subTitle.setTextColor(getResources().getColor(R.color.black_deep));

				float price = AccountInfoManager.sharedManager().userPropertyCallPrice();
				// %.0f rounds to whole units, e.g. 1.0 gives "1约豆/分钟"; a zero or negative price is
				// replaced by the free label.
				String string_price = String.format("%.0f约豆/分钟", price);

				if(price <= 0)
				{
					string_price = "免费";
				}
				holder.subTitle.setText(string_price);

			}
			else if (position == this.getCount() - 1) {// 退出
				holder.title.setTextColor(getResources().getColor(R.color.state_red));
				holder.arrow.setVisibility(View.GONE);
			} else if (position == this.getCount() -2){//version
				// Version row: shows "v" plus the app version, with no arrow because the row is
				// disabled.
				holder.subTitle.setVisibility(View.VISIBLE);
				holder.subTitle.setText("v" + MusicApplication.shareInstance().getVersion());
				holder.subTitle.setTextColor(getResources().getColor(R.color.black_light));

				holder.arrow.setVisibility(View.GONE);
			}

			// Rows 2, 4 and the last get top padding of list_empty_cell, leaving a gap that splits
			// the list into groups; every other row is reset to zero because a recycled view may
			// still carry that padding.
			if(position == 2 || position == 4 || position == this.getCount() - 1)
			{
				convertView.setPadding(0, (int)getResources().getDimension(R.dimen.list_empty_cell), 0, 0);
			}
			else
			{
				convertView.setPadding(0, 0, 0, 0);
			}

			return convertView;
		}
	}


	@Override
	protected void initViews() {

		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("设置", "");
		mHeaderLayout.setListener(this);
		mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
		// Pull-to-refresh is switched off, so the widget acts as a plain list.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);

	}

	@Override
	protected void initEvents() {
		mAdapter = new SettingAdapter();
		mListView.setAdapter(mAdapter);
		// The listener is set on the inner ListView, whose click positions onItemClick shifts down
		// by one.
		mListView.getRefreshableView().setOnItemClickListener(this);

	}




	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cases use position minus one so they match the adapter rows built in getView, e.g. a
		// tap on the phone row (adapter row 0) arrives as 1. The version row has no case and falls
		// to default.
		switch(position - 1)
		{
		case 0:{//绑定手机
			String num = AccountInfoManager.sharedManager().loginUserPhoneNum();

			Intent intent = null;
			// The screen chosen depends on whether a phone number is stored: bind when there is
			// none, unbind otherwise.
			if(TextUtils.isEmpty(num))
			{
				intent = new Intent(PFSettingActivity.this,PFBindPhoneActivity.class);
			}else
			{
				intent = new Intent(PFSettingActivity.this,PFUnbindPhoneActivity.class);
			}
			startActivity(intent);


		}break;
		case 1:{//修改密码
			startActivity(PFModifyPasswordActivity.class);
		}
		break;
		case 2:// 定价
		{
			selectPrice();
		}
		break;

		case 3: {//黑名单
			startActivity(PFBlackListActivity.class);
		} break;
		case 4: {//意见反馈
			// Builds a pre-filled feedback mail. The HTML body opens with two blank lines for the
			// user's text, followed by a divider, the nickname, package name, version and user
			// agent.
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
			//设置邮件默认地址
			String emailReciver = "support@mail.example";

			email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailReciver});

			//设置邮件默认标题
			String emailSubject = "用户反馈";
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);


			String nickname = String.format("昵称:%s",
					AccountInfoManager.sharedManager().loginUserNickname());

			String from = String.format("客户端:%s",
					getPackageName());


			String fromVersion = String.format("客户端版本号:%s",
					MusicApplication.shareInstance().getVersion());

			String device = String.format("设备型号:%s",
					MusicApplication.shareInstance().getUser_Agent());

			String emailBody = 		"<div><br></div><div><br></div>"
					+ "<div><div>------------------</div><div>"
					+ "<div></div>"
					+ "<div>" + nickname + "</div>"
					+ "<div>" + from + "</div>"
					+ "<div>" + fromVersion + "</div>"
					+ "<div>" + device + "</div>";

			//设置邮件默认内容
			email.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
			//设置邮件格式
			email.setType("message/rfc822");

			//调用系统的邮件系统
			startActivity(Intent.createChooser(email, "请选择邮件发送软件"));

		}break;

		case 5:  {//软件评分
			// Opens this app's own store page through a market URI built from the package name.
			Uri uri = Uri.parse("market://details?id="+getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, "安装应用"));



		} break;

		case 7:  {//安全退出

			// Ends the ECDevice session with an empty callback. The stored account is then cleared
			// before the logout broadcast goes out, so receivers of the broadcast find no
			// logged-in user.
			ECDevice.logout(new ECDevice.OnLogoutListener() {
				@Override
				public void onLogout() {

				}
			});
			AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
			Intent  intent =  new Intent("NOTIFICATION_USER_LOG_OUT");
			sendBroadcast(intent);
			Intent intent2= new Intent(this, MainActivity.class);
			// CLEAR_TOP finishes the activities above an existing MainActivity, this screen
			// included; the action and the extra mark the intent as a logout.
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent2.setAction("logout");
			intent2.putExtra("userAction","logout");
			startActivity(intent2);

		} break;

		default:break;
		}
	}

	@Override
	public void onLeftClicked() {
		finish();

	}

	@Override
	public void onRightClicked() {

	}



	private void selectPrice()
	{

		// The theme is set before the sheet is built so that the sheet picks up the iOS 7 style.
		setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet.createBuilder(this, getSupportFragmentManager())
		.setCancelButtonTitle("取消")
		.setOtherButtonTitles("1约豆/分钟", "免费")
		.setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
			@Override
			public void onDismiss(ActionSheet actionSheet,
					boolean isCancel) {

			}

			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				// Button 0 sets the price to 1 per minute and button 1 makes calls free (0);
				// cancel and taps outside the sheet do nothing.
				switch(index)
				{
				case 0:{
					modifyPrice(1);
				}break;
				case 1:{
					modifyPrice(0);
				}
				break;
				}

			}
		}).show();


	}


	private void modifyPrice(final int price)
	{

		// The int price is widened to float for the comparison. The request is skipped when the
		// choice equals the stored price, e.g. picking free while the price is already 0.
		if(price ==  AccountInfoManager.sharedManager().userPropertyCallPrice())
			return;

		String modifyUrl = PFInterface.userModifyPropertyUrl();

		// A user who is not logged in is sent to phone login instead of having the change posted.
		if(!AccountInfoManager.sharedManager().isUserLogined())
		{
			startActivity(PFPhoneLoginActivity.class);
		}else
		{
			String postData = "";
			try {
				JSONObject reqObject = new JSONObject();
				reqObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
				reqObject.put("callPrice", price);

				postData = reqObject.toString();
			} catch (Exception e)
			{

			}

			// An empty postData means building the JSON failed, so no request is sent.
			if(!postData.equals(""))
			{
				RoboSpiceInstance req =
						RoboSpiceManager.getInstance().startPostRequest(PFSettingActivity.this,modifyUrl, postData, "like",
								new RoboSpiceInterface() {

							@Override
							public void onRequestSuccess(RoboSpiceInstance request,
									String responceString, String url) {

								try {
									JSONObject resObject = new JSONObject(responceString);
									// optInt returns 0 when errorCode is absent, so such a
									// response counts as success. Only then is the price saved
									// locally and the list redrawn, which updates the row 2
									// subtitle; a body that is not JSON takes the failure path.
									int errorcode = resObject.optInt("errorCode");
									if(errorcode == 0)
									{
										showCustomToast("成功");
										AccountInfoManager.sharedManager().saveUserPropertyCallPrice(price);
										mAdapter.notifyDataSetChanged();
									}else
									{
										showCustomToast("失败");
									}

								} catch (JSONException e) {
									showCustomToast("失败");
								}
							}

							@Override
							public void onRequestFailed(RoboSpiceInstance request, String url) {
								showCustomToast("失败");

							}

						});
				putNetworkTask(req);
			}
		}
	}

}
