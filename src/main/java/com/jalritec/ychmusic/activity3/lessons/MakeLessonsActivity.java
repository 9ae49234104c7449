/*
 * Lets the user tick music items from a paged album list, up to
 * MainActivity.albumConfigBean.musicMax, and passes the ticked items on for ordering. Selection
 * lives in two static lists: items in preSelectedMusicArray show as ticked and move into
 * selectedMusicArray when their row is bound. Pull-to-refresh and scroll-to-end both call
 * loadAlbumMusics. Its reply in onRequestSuccess updates the config, the page cursor and the data,
 * then freshList updates the adapter, footer and spinner. The right header button either starts
 * OrderLessonsActivity or, in edit mode, overwrites its dataArray, while an upload receiver drives
 * a progress bar and requests a refresh when an upload completes.
 */
package com.jalritec.ychmusic.activity3.lessons;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.model.AlbumConfigBean;
import com.jalritec.model.MusicBean;
import com.jalritec.model.lesson.LessonPageBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener;
import com.yixia.camera.demo.ui.record.MediaRecorderActivity;
import com.yixia.camera.util.Log;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *制作教材  添加课程
 */
public class MakeLessonsActivity extends BaseActivity implements PFHeader.PFHeaderListener,RoboSpiceInterface,OnItemClickListener{
	/**
	 * Static, so its contents persist across instances of this screen; the checkbox listener
	 * enforces the musicMax cap, while binding a pre-selected row adds its bean without that
	 * check.
	 */
	public static ArrayList<MusicBean> selectedMusicArray=new ArrayList<MusicBean>();
	/**
	 * Items to show as already ticked. Each one moves into selectedMusicArray when its row is
	 * bound; an edit screen's refresh moves the selection back here.
	 */
	public static ArrayList<MusicBean> preSelectedMusicArray=new ArrayList<MusicBean>();
	/**
	 * Paging cursor and loaded items: while page is 0 the next reply replaces dataArray, and after
	 * that replies append to it; the request always asks for page+1.
	 */
	private PFPage<MusicBean> mPage = new PFPage<MusicBean>();
	/**
	 * Last page object from the server; if it carries a non-empty url, loadAlbumMusics requests
	 * that url instead of building one; the refresh listener sets it back to null.
	 */
	private LessonPageBean lessonPageBean;
	private PFHeader mHeader;
	private AutoLoadMoreRecyclerView mRecyclerView;
	private BaseRecyclerAdapter<MusicBean> mAdapter;
	private AutoSwipeRefreshLayout swipeRefresh;
	private View mEmpty;
	private UploadReciever mReciever;
	private View uploading_layout;
	private RoundCornerProgressBar progress_uploading;
	private TextView progress_text;
	/**
	 * Value last pushed to the progress bar: 100 on completion, 0 on cancel or error.
	 */
	private int percent;
	/**
	 * Read from the "albumId" extra, which defaults to -1 when absent; a positive id makes the
	 * right button close this screen.
	 */
	private int mAlbumId=0;//专辑Id
	/**
	 * Edit mode labels the button 确定 instead of 下一步, keeps the left button's default look, leaves
	 * the static instance unset and writes into OrderLessonsActivity.dataArray instead of starting
	 * it.
	 */
	private boolean mIsEdit=false;
	/**
	 * Set only by non-edit screens and cleared only by them in onDestroy.
	 */
	public static MakeLessonsActivity instance=null;
	/**
	 * onCreate reads both extras back under these same keys.
	 */
	public static Intent createIntent(Context context, int albumId,boolean isEdit) {
		Intent intent = new Intent(context, MakeLessonsActivity.class);
		intent.putExtra("albumId", albumId);
		intent.putExtra("isEdit", isEdit);
		return intent;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		// The extras must be read before initViews, which branches on mIsEdit.
		mAlbumId=intent.getIntExtra("albumId", -1);
		mIsEdit=intent.getBooleanExtra("isEdit", false);
		setContentView(R.layout.activity_make_lessons);
		if(!mIsEdit)
			instance=this; 
		initViews();
		// initEvents must follow initViews because it uses swipeRefresh, which initListAndAdapter
		// looks up.
		initEvents();
	}
	@Override
	public void onDestroy(){
		 if(!mIsEdit)instance=null;
		 // Pairs with mReciever.register(this) in initEvents.
		 unregisterReceiver(mReciever);
		 super.onDestroy();
	}
	@Override
	protected void initViews() {
		mHeader=(PFHeader)findViewById(R.id.layout_header);
		mHeader.setListener(this);
		mHeader.setDefaultTitle("制作课程", "");
		mHeader.getmLeftBtn().setVisibility(View.VISIBLE);
		if(!mIsEdit){
			mHeader.getmLeftBtn().setText("取消");
			mHeader.getmLeftBtn().setCompoundDrawables(null, null, null, null);
		}
	
		mHeader.getmRightBtn().setVisibility(View.VISIBLE);
		initListAndAdapter();
		// Overwrites the label that initListAndAdapter set from the pre-selection count; for
		// example, with 0 ticked and musicMax 10 it reads 下一步(0/10).
		mHeader.getmRightBtn().setText(String.format("下一步(%d/%d)",selectedMusicArray.size(),MainActivity.albumConfigBean.musicMax));
		if(mIsEdit)
			mHeader.getmRightBtn().setText(String.format("确定(%d/%d)",selectedMusicArray.size(),MainActivity.albumConfigBean.musicMax));

		uploading_layout=findViewById(R.id.progress_uploading_layout);
		progress_uploading=(RoundCornerProgressBar)findViewById(R.id.progress_uploading);
		progress_text=(TextView)findViewById(R.id.progress_text);
	}
	@Override
    protected void initEvents(){
		mReciever=new UploadReciever();
        mReciever.register(this);
		// The same call is made after an upload completes.
		swipeRefresh.autoRefresh();
	}

	private void initListAndAdapter(){
		mHeader.getmRightBtn().setText(String.format("下一步(%d/%d)",preSelectedMusicArray.size(),MainActivity.albumConfigBean.musicMax));
		if(mIsEdit)
			mHeader.getmRightBtn().setText(String.format("确定(%d/%d)",preSelectedMusicArray.size(),MainActivity.albumConfigBean.musicMax));
		mRecyclerView=(AutoLoadMoreRecyclerView)findViewById(R.id.rlist);
		swipeRefresh=(AutoSwipeRefreshLayout)findViewById(R.id.swipRefresh);
		// The grid has 120 spans and each item takes 60, so two items sit on a row, while the
		// header and footer take all 120.
		final GridLayoutManager gridLayoutManager=new GridLayoutManager(this,120);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// When the adapter shows a header, it sits at position 0.
				if(mAdapter.isShowHeader()&&position==0){
					return gridLayoutManager.getSpanCount();
				}
				// When the adapter shows a footer, it is the last position.
				if(mAdapter.isShowFooter()&&(position==mAdapter.getItemCount()-1)){
					return gridLayoutManager.getSpanCount();
				}
				return 60;
			}
		});
		mAdapter=new BaseRecyclerAdapter<MusicBean>(this,null,true, gridLayoutManager) {
			@Override
			public int getItemLayoutId(int viewType) {
				return R.layout.list_item_lesson_music;
			}
			@Override
			public void bindData(final BaseRecyclerViewHolder holder, int position,final MusicBean musicBean) {
				InstrumentedDraweeView photo=(InstrumentedDraweeView)holder.findViewById(R.id.photo_wall_item_photo);
				final CheckBox checkBox=(CheckBox)holder.findViewById(R.id.photo_wall_item_cb);
				ImageView icon = holder.getImageView(R.id.icon);
				if (musicBean.img_url != null) {
					PFFrescoUtils.loadImageWithUrl(musicBean.img_url,photo);
				} else if (musicBean.img>0) {
					PFFrescoUtils.loadImageIconWithAttachmentId(String.valueOf(musicBean.img), photo, null);
				}
				// The listener is detached before any programmatic setChecked, so a recycled
				// view's old listener can't add or remove a bean that belongs to another row.
				checkBox.setOnCheckedChangeListener(null);
				// Matching is by id: the bean from this page goes into selectedMusicArray and its
				// pre-selected copy is removed, so a later bind of the same row won't add it
				// again.
				for(int i=0;i<preSelectedMusicArray.size();i++){
					MusicBean music = preSelectedMusicArray.get(i);
					if(music.id==musicBean.id){
						checkBox.setChecked(true);
						selectedMusicArray.add(musicBean);
						preSelectedMusicArray.remove(i);
						break;
					}
				}
				photo.setTag(musicBean);
				// Tapping the photo flips the box, which runs the listener below.
				photo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(checkBox.isChecked()){
							checkBox.setChecked(false);
						}else{
							checkBox.setChecked(true);
						}
					}
				});
				// Ticking adds the bean only if it is absent and the count is under musicMax. Over
				// the cap it unticks, which re-enters this listener with isChecked false and finds
				// nothing to remove. For example, with musicMax 3 and 3 ticked, a fourth tick
				// shows the toast and the label stays at 3/3.
				checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(!isChecked){
							if(selectedMusicArray.contains(musicBean)){
								selectedMusicArray.remove(musicBean);
							}
						}else{
							if(!selectedMusicArray.contains(musicBean)){
								if(selectedMusicArray.size()<MainActivity.albumConfigBean.musicMax){
									selectedMusicArray.add(musicBean);
								}else{
									showCustomToast("不能再添加啦");
									buttonView.setChecked(false);
								}
							}
						}
						mHeader.getmRightBtn().setText(String.format("下一步(%d/%d)",selectedMusicArray.size(),MainActivity.albumConfigBean.musicMax));
						if(mIsEdit)
							mHeader.getmRightBtn().setText(String.format("确定(%d/%d)",selectedMusicArray.size(),MainActivity.albumConfigBean.musicMax));
					}
				});
				// This runs with the listener attached, but the list already matches the state
				// being set, so the listener adds or removes nothing and only refreshes the header
				// count if the box flips.
				if(selectedMusicArray.contains(musicBean)){
					checkBox.setChecked(true);
				}else{
					checkBox.setChecked(false);
				}
				// Video takes precedence over audio; with neither, the icon keeps whatever image
				// the view already shows.
				if(musicBean.video>0){
					icon.setImageResource(R.drawable.icon_shouye_shipin_1);
				}else if (musicBean.audio>0){
					icon.setImageResource(R.drawable.icon_shouye_yinpin_1);
				}
			}
		};
		mRecyclerView
				.setAutoLayoutManager(gridLayoutManager)
                .setAutoItemAnimator(new DefaultItemAnimator())
                .setAutoAdapter(mAdapter);
		mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
				.colorResId(R.color.transparent).build());
		mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
			@Override
			public void loadMore() {
				loadAlbumMusics(mAlbumId);
				mAdapter.showFooter();
				mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
			}
		});
		mAdapter.setOnItemClickListener(this);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Resets paging, the selection and the server's next-page URL, so the reload
				// starts again from the first page. An edit screen first moves the selection back
				// into the pre-selection, so its rows rebind ticked.
				mPage.clear();
				for(MusicBean music:selectedMusicArray){
					if(mIsEdit&&!preSelectedMusicArray.contains(music))preSelectedMusicArray.add(music);
				}
				selectedMusicArray.clear();
				lessonPageBean=null;
				loadAlbumMusics(mAlbumId);
			}
		});
		// Shows the footer and scrolls to it before requesting the next page, so the loading row
		// is visible while the request runs.
		mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
			@Override
			public void loadMore() {
				mAdapter.showFooter();
				mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
				loadAlbumMusics(mAlbumId);
			}
		});
	}
	@Override
	public void onLeftClicked(){
		finish();
	}
	@Override
	public void onRightClicked(){
		Log.i("onRightClicked",selectedMusicArray.size()+"");
		// An empty selection never leaves this screen.
		if(selectedMusicArray.size()<=0){
			showCustomToast("请选择课程");
			return;
		}
		if(mIsEdit){
			// Replaces the list's contents in place instead of assigning a new list.
			OrderLessonsActivity.dataArray.clear();
			OrderLessonsActivity.dataArray.addAll(selectedMusicArray);
		}else{
			startActivity(OrderLessonsActivity.createIntent(this,selectedMusicArray,mAlbumId,mIsEdit));
		}
		// For example, a non-edit screen with albumId -1 stays open beneath OrderLessonsActivity,
		// while albumId 5 or edit mode closes it.
		if(mAlbumId>0||mIsEdit)
			finish();
	}

	/**
	 * Builds the URL from the next page number, page size, cursor time and album id, or uses the
	 * server-supplied url instead. It tags the request "freshRequestTag", which onRequestSuccess
	 * checks, and putNetworkTask hands it to the base activity.
	 */
	private void loadAlbumMusics(int albumId) {
		String url = PFInterface.albumEditMusicsUrl(mPage.page+1, mPage.size, mPage.time, albumId);
		if (lessonPageBean != null && lessonPageBean.url != null && lessonPageBean.url.length() > 0) {
			url = lessonPageBean.url;
		}
		RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(this,url, false, "freshRequestTag", 0, this);
		putNetworkTask(instance);
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String content, String tag) {
		try {
			JSONObject jsonObject = new JSONObject(content);
			// getInt throws when "errorCode" is missing, and the catch below turns that into the
			// failure path.
			int errorCode = jsonObject.getInt("errorCode");
			if (errorCode == 0 && request.getTag().equals("freshRequestTag")) {
				Gson gson = new Gson();
				if (!jsonObject.isNull("conf")) {
					// Replaces the shared config, so every later cap check and label uses the new
					// musicMax.
					MainActivity.albumConfigBean = gson.fromJson(jsonObject.optJSONObject("conf").toString(), new TypeToken<AlbumConfigBean>() {
					}.getType());
					mHeader.getmRightBtn().setText(String.format("下一步(%d/%d)",selectedMusicArray.size(),MainActivity.albumConfigBean.musicMax));
					if(mIsEdit)
						mHeader.getmRightBtn().setText(String.format("确定(%d/%d)",selectedMusicArray.size()+preSelectedMusicArray.size(),MainActivity.albumConfigBean.musicMax));
				}
				if (!jsonObject.isNull("page")) {
					lessonPageBean = gson.fromJson(jsonObject.optJSONObject("page").toString(), new TypeToken<LessonPageBean>() {
					}.getType());
					TextView music_num = (TextView) findViewById(R.id.music_num);
					music_num.setText(String.format("共%s个作品", lessonPageBean.count));
				}
				if (!jsonObject.isNull("musics")) {
					ArrayList<MusicBean> list = gson.fromJson(jsonObject.optJSONArray("musics").toString(), new TypeToken<List<MusicBean>>() {
					}.getType());
					// Page 0 takes the new list as the data; later pages append to the same list
					// object that the adapter was given.
					if (mPage.page == 0) {
						mPage.dataArray = list;
					} else {
						mPage.dataArray.addAll(list);
					}
					// The cursor moves only on a non-empty page, so an empty reply leaves page and
					// time as they were.
					if (list.size() > 0) {
						mPage.step(jsonObject.optLong("time"));
					}
					freshList(mPage.dataArray);
					// The full list is shown first, and an empty page then also marks everything
					// as loaded.
					if (list.size() == 0) freshList(null);
				} else {
					// A reply without "musics" ends loading the same way as an empty page.
					freshList(null);
				}

			} else {
				onRequestFailed(request, tag);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(request, tag);
		}
	}

	/**
	 * Shared by network failures, non-zero error codes and JSON parse errors; each shows the toast
	 * and ends loading like an empty page.
	 */
	@Override
	public void onRequestFailed(RoboSpiceInstance request, String tag) {
		showCustomToast("作品读取失败,请检查网络...");
		freshList(null);
	}
	/**
	 * A null list means there is nothing more to load: it stops the spinner, hides the footer and
	 * calls notifyAllLoaded. A list replaces the adapter's data and calls notifyMoreLoaded
	 * instead.
	 */
	private void freshList(ArrayList<MusicBean> list) {
		if (list == null) {
			if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
			if (mAdapter.isShowFooter()) mAdapter.hideFooter();
			mRecyclerView.notifyAllLoaded();
		} else {
			mAdapter.setData(list);
			mAdapter.notifyDataSetChanged();
			mRecyclerView.notifyMoreLoaded();
			if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
		}
	}
	@Override
	public void onItemClick(View view, int position){
		// Removes the header offset; with a header shown, adapter position 1 maps to dataArray
		// index 0.
		int pos=position-(mAdapter.isShowHeader()?1:0);
		final MusicBean musicBean = mPage.dataArray.get(pos);

	}
	@Override
	public void onItemLongClick(View view, int position){}
    public void recordVideo(View v){

        // Uses BaseActivity's class-taking startActivity.
        startActivity(MediaRecorderActivity.class);
    }
    /**
     * Upload callbacks update the shared progress views on this screen, and percent holds the
     * value last shown.
     */
    private class UploadReciever extends UploadServiceBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }

        @Override
        public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
            super.onCompleted(uploadId, serverResponseCode, serverResponseMessage);
            percent=100;
            progress_uploading.setProgress(percent);
			uploading_layout.setVisibility(View.GONE);
			// Completion hides the bar and requests the same refresh that runs at start.
			swipeRefresh.autoRefresh();
        }

        @Override
        public void onCancelled(String uploadId) {
            super.onCancelled(uploadId);
            percent=0;
			// The cancel text is set even though the layout is hidden on the next line.
			progress_text.setText(R.string.music_upload_cancel);
            progress_uploading.setProgress(percent);
			uploading_layout.setVisibility(View.GONE);
        }

        @Override
        public void onProgress(String uploadId, int progress) {
            super.onProgress(uploadId, progress);
            percent=progress;
            progress_uploading.setProgress(percent);
			progress_text.setText(R.string.music_uploading);
			// Each progress update shows the layout again, so it reappears after an earlier cancel
			// or error.
			uploading_layout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(String uploadId, Exception exception) {
            super.onError(uploadId, exception);
            percent=0;
            progress_uploading.setProgress(percent);
			progress_text.setText(R.string.music_upload_fail);
			uploading_layout.setVisibility(View.GONE);
        }
    }
}
