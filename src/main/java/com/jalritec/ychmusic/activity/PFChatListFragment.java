package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFDateFormat;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.util.LinkUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.group.PFGroupChatActivity;
import com.readystatesoftware.viewbadger.BadgeView;
import com.almefen.demo.group.model.IMConversation;
import com.almefen.demo.sqlite.CCPSqliteManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFChatListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	public ListView mGroupListLv;
	public IMConvAdapter mIMAdapter;
	public IMReveiver mIMReveiver;
	public LoginReceiver mLoginReceiver;
	public View mGroupListEmpty;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_chatlist, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		initConversation();
	}

	@Override
	protected void initViews() {
		// Views are looked up through getView(), so this must run after onCreateView has returned
		// the layout.
		mGroupListLv = (ListView) getView().findViewById(R.id.chatlist_listview);
		mGroupListEmpty = getView().findViewById(R.id.chatlist_emptyview);
	}

	@Override
	protected void initEvents() {
	}

	@Override
	protected void init() {
		mIMReveiver = new IMReveiver();
		// These receivers are registered here and unregistered in onDestroy, so the two must stay
		// paired.
		getActivity().registerReceiver(mIMReveiver, new IntentFilter("com.almefen.demo.INTENT_IM_RECIVE"));
		mLoginReceiver = new LoginReceiver();
		getActivity().registerReceiver(mLoginReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));
	}

	class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			initConversation();
		}
	}

	class IMReveiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			initConversation();
		}
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mIMReveiver);
		getActivity().unregisterReceiver(mLoginReceiver);
		super.onDestroy();
	}

	private void initConversation() {

		// Make sure AsyncTask is loaded before the task is created
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// This runs on every resume, login broadcast and incoming message. Each completed task
		// replaces the whole adapter.
		new IMMsgAsyncTask().executeOnExecutor(MusicApplication.IM_TASK_EXECUTOR, new Void[0]);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = null;
		IMConversation vSession = mIMAdapter.getItem(position);

		if (null != vSession) {
			// Type 2 conversations leave the intent null, so tapping them opens nothing.
			if (vSession.getType() != 2) {
				intent = new Intent(getActivity(), vSession.isGroup() ? PFGroupChatActivity.class : PFChatActivity.class);
				intent.putExtra("groupId", vSession.getId());
				intent.putExtra("groupName", vSession.getContact());

				// Groups get their user data through sortUserData. One-to-one chats get the raw
				// string.
				if (vSession.isGroup()) {
					intent.putExtra("userdata", PFChatActivity.sortUserData(vSession));
				} else {
					intent.putExtra("userdata", vSession.getUserData());
				}
			}
			if (intent != null) {
				startActivity(intent);
			}
		}
	}

	class IMConvAdapter extends ArrayAdapter<IMConversation> {

		LayoutInflater mInflater;

		public IMConvAdapter(Context context, List<IMConversation> iMList) {
			super(context, 0, iMList);
			mInflater = getActivity().getLayoutInflater();
		}

		// TODO Optimization
		@Override
		public View getView(int position, final View convertView, ViewGroup parent) {

			View v = convertView;
			IMConvHolder holder;
			
			if (v == null || v.getTag() == null) {

				v = getActivity().getLayoutInflater().inflate(R.layout.im_chat_list_item, null);
				holder = new IMConvHolder();
				holder.avatar = (InstrumentedDraweeView) v.findViewById(R.id.avatar);
				holder.name = (TextView) v.findViewById(R.id.name);
				holder.updateTime = (TextView) v.findViewById(R.id.update_time);
				holder.iLastMessage = (EmojiTextView) v.findViewById(R.id.im_last_msg);
				holder.newCount = (BadgeView) v.findViewById(R.id.im_unread_count);
				holder.newCountLy = (LinearLayout) v.findViewById(R.id.unread_count_ly);
			} else {
				// Views without a holder tag are inflated fresh, so the holder is only reused for
				// views carrying an IMConvHolder tag.
				holder = (IMConvHolder) v.getTag();
			}

			IMConversation iSession = getItem(position);
			iSession.getContact();

			String c_nickname = CCPSqliteManager.getInstance().queryNicknameOfVoip(iSession.getContact());
			String c_portrait = "" + CCPSqliteManager.getInstance().queryPortraitOfVoip(iSession.getContact());

			int c_userId = CCPSqliteManager.getInstance().queryUserIdOfVoip(iSession.getContact());

			// Values saved with the conversation are only a fallback. Each one is used only when
			// the local lookup gave an empty string or a zero id. If the user data is not valid
			// JSON, the local values stay as they are.
			try {

				JSONObject jsonObject = new JSONObject(iSession.getUserData());
				// The user data is keyed by the contact id, and each entry holds nickname,
				// portrait and userId.
				JSONObject contacter = jsonObject.optJSONObject(iSession.getContact());

				if (contacter != null) {
					if (TextUtils.isEmpty(c_nickname) && !TextUtils.isEmpty(contacter.optString("nickname"))) {
						c_nickname = contacter.optString("nickname");
					}

					if (TextUtils.isEmpty(c_portrait) && !TextUtils.isEmpty(contacter.optString("portrait"))) {
						c_portrait = contacter.optString("portrait");
					}
					if (c_userId == 0 && contacter.optInt("userId") > 0) {
						c_userId = contacter.optInt("userId");
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (null != iSession) {
				InstrumentedDraweeView portrait = holder.avatar;
				int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
				Uri uri = Uri.parse(PFInterface.imageAttachmentUrl(c_portrait, new PFInterface.Size(size, size)));
				ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();

				// Passing the old controller lets Fresco reuse it for this row instead of building
				// a new one.
				DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request)
						.setOldController(portrait.getController()).setControllerListener(portrait.getListener())
						.setAutoPlayAnimations(true).build();
				portrait.setController(controller);

				holder.name.setText(c_nickname);

				// The default color is set on every bind so a reused row does not keep the orange
				// from an earlier item.
				holder.name.setTextColor(getResources().getColor(R.color.black_deep));
				// A contact with no user id from either source is shown in orange.
				if (c_userId == 0) {
					holder.name.setTextColor(getResources().getColor(R.color.orange));
				}

				holder.updateTime.setText(PFDateFormat.getTime(iSession.getDateCreated()));

				// The unread count is a string. Both an empty string and "0" hide the badge.
				if (TextUtils.isEmpty(iSession.getUnReadNum()) || "0".equals(iSession.getUnReadNum())) {
					holder.newCount.setVisibility(View.GONE);
				} else {
					holder.newCount.setText(iSession.getUnReadNum());
					holder.newCount.setVisibility(View.VISIBLE);
				}
				holder.iLastMessage.setText(Html.fromHtml(LinkUtils.Html2Text(iSession.getRecentMessage())));
				// The last-message view is made non-interactive so taps fall through to the list's
				// item click.
				holder.iLastMessage.setClickable(false);
				holder.iLastMessage.setFocusable(false);
				holder.iLastMessage.setEnabled(false);
				holder.iLastMessage.setFocusableInTouchMode(false);
			}

			return v;
		}

		class IMConvHolder {

			InstrumentedDraweeView avatar;
			TextView name;
			TextView updateTime;
			EmojiTextView iLastMessage;
			BadgeView newCount;
			LinearLayout newCountLy;
		}

	}

	class IMMsgAsyncTask extends AsyncTask<Void, Void, ArrayList<IMConversation>> {

		@Override
		protected ArrayList<IMConversation> doInBackground(Void... params) {

			ArrayList<IMConversation> rawIMConversation = null;
			try {
				// Any query failure yields null, which the list shows as empty.
				rawIMConversation = CCPSqliteManager.getInstance().queryIMConversation();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rawIMConversation;
		}

		@Override
		protected void onPostExecute(ArrayList<IMConversation> result) {

			super.onPostExecute(result);

			// If the fragment has detached, there is no activity to build the adapter from, so the
			// empty view is shown instead.
			if (null == result || result.isEmpty() || getActivity() == null) {
				mGroupListLv.setAdapter(null);
				mGroupListEmpty.setVisibility(View.VISIBLE);
			} else {

				// The adapter gets the application context, but rows are inflated with the
				// activity's inflater.
				mIMAdapter = new IMConvAdapter(getActivity().getApplicationContext(), result);
				mGroupListLv.setAdapter(mIMAdapter);
				mGroupListLv.setOnItemClickListener(PFChatListFragment.this);
				mGroupListEmpty.setVisibility(View.GONE);
			}
		}
	}
}
