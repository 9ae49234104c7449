/*
 * Shows the signed-in user's locally saved recordings and videos, lets the user delete them, and
 * uploads them with upload progress shown on each row. The rows come from the PFWork content
 * provider: rows whose USER_ID is the current user or 0, newest first. They are copied into mPage,
 * and WorksAdapter draws them from there. The publish button starts a QinuVideoUploadRequest whose
 * upload id is the row's _id as text. UploadReciever uses that id to find the row again and update
 * its percent. The list is reloaded on every resume and after an upload completes. The receiver is
 * registered in onCreate and unregistered in onDetach.
 */
package com.jalritec.ychmusic.activity2.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshMenuListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.dao.PFWork;
import com.jalritec.player.AudioPlayButton;
import com.jalritec.util.DensityUtil;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.music.MusicPublishActivity;
import com.yixia.camera.demo.ui.record.VideoPlayerActivity;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;

import net.gotev.uploadservice.QinuVideoUploadRequest;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PFLocalWorksFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PFLocalWorksFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<SwipeMenuListView> {
    /**
     * Host activity callback: set in onAttach and cleared in onDetach, so it is null while the
     * fragment is detached.
     */
    private OnFragmentInteractionListener mListener;
    private PullToRefreshMenuListView mListView;
    private WorksAdapter mAdapter;
    private View mEmpty;
    /**
     * Holds the loaded rows; list positions, swipe positions and adapter positions all index
     * straight into dataArray.
     */
    private PFPage<WorkBean> mPage;
    /**
     * Read once in onCreate, so a different login after creation does not change which rows the
     * query selects.
     */
    private int userId;
    /**
     * Created and registered in onCreate and unregistered in onDetach, so upload events reach this
     * fragment for its whole attached life.
     */
    private UploadReciever mReciever;

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @return A new instance of fragment PFLocalWorksFragment.
     */
    public static PFLocalWorksFragment newInstance(String param1, String param2) {
        // Both parameters are ignored and the arguments bundle stays empty.
        PFLocalWorksFragment fragment = new PFLocalWorksFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public PFLocalWorksFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // These must be ready before the first delayed reload from onResume reads mPage and
        // userId.
        mPage = new PFPage<>();
        userId = AccountInfoManager.sharedManager().loginUserId();
        mReciever = new UploadReciever();
        mReciever.register(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflate = inflater.inflate(R.layout.fragment_pflocal_works, container, false);
        return inflate;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener makes attaching fail with a
            // ClassCastException that names the host.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // The receiver is unregistered while getContext() still returns the host, before
        // super.onDetach runs.
        mReciever.unregister(getContext());
        super.onDetach();
        mListener = null;
    }

    @Override
    protected void initViews() {
        mEmpty = findViewById(R.id.chatlist_emptyview);
        mListView = (PullToRefreshMenuListView) findViewById(R.id.chatlist_listview);
        // Pull gestures are turned off, so reloads come only from onResume and from upload
        // completion, not from the user pulling.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);

        // Builds one swipe item, which gets index 0; the menu click listener treats index 0 as
        // delete.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());

                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(DensityUtil.dip2px(getActivity(), 90));
                deleteItem.setTitle("删除");
                // set item title fontsize
                deleteItem.setTitleSize(18);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);

                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        mListView.getRefreshableView().setMenuCreator(creator);
        // listen for menu item clicks
        mListView.getRefreshableView().setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // position indexes dataArray directly; this holds because the adapter's getCount
                // is the size of the same list.
                WorkBean data = mPage.dataArray.get(position);
                switch (index) {
                    case 0:
                        deleteWork(data._id, position);
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });

    }

    @Override
    protected void initEvents() {
        mAdapter = new WorksAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list reloads on every resume, so works saved in other screens appear here. The
        // reload waits AppConstants.LIST_DELAY_LOAD_TIME before it runs, and is skipped if the
        // user has left the screen by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) onPullDownToRefresh(mListView);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    @Override
    protected void init() {

    }

    private void loadContacts() {
        // The selection is built by concatenating the int userId, for example 7 gives USER_ID=7 or
        // USER_ID=0, and _id DESC puts the most recently inserted works first.
        Cursor  cursor = getActivity( ).managedQuery(PFWork.Work.CONTENT_URI,null,"USER_ID=" + userId+" or USER_ID=0",null,"_id DESC");

        // Rows are appended to whatever mPage already holds, so callers that want a fresh list
        // empty it first, as onPullDownToRefresh and onCompleted do.
        while (cursor.moveToNext()) {
            WorkBean work = new WorkBean();
            work._id = cursor.getInt(cursor.getColumnIndex("_id"));
            work.name = cursor.getString(cursor.getColumnIndex("NAME"));
            work.wavpath = cursor.getString(cursor.getColumnIndex("WAV_PATH"));
            work.xmlpath = cursor.getString(cursor.getColumnIndex("XML_PATH"));
            work.createdDate = cursor.getString(cursor.getColumnIndex("DATECREATED"));
            work.instrument = cursor.getString(cursor.getColumnIndex("INSTRUMENT"));
            work.duration = cursor.getInt(cursor.getColumnIndex("DURATION"));
            work.staveType = cursor.getString(cursor.getColumnIndex("STAVETYPE"));
            work.contentType = cursor.getString(cursor.getColumnIndex("CONTENT_TYPE"));
            work.coverPath = cursor.getString(cursor.getColumnIndex("COVER_PATH"));
            work.pictureArray = cursor.getString(cursor.getColumnIndex("PICTURE_ARRAY"));
            work.price = cursor.getString(cursor.getColumnIndex("PRICE"));
            mPage.dataArray.add(work);
        }
        // A new adapter is attached after each load, and onRefreshComplete then ends any refresh
        // indicator still showing.
        mAdapter = new WorksAdapter();
        mListView.setAdapter(mAdapter);
        mListView.onRefreshComplete();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
        // The page state is reset before loadContacts appends, so a reload replaces the rows and
        // does not add duplicates.
        mPage.fresh();
        mPage.clear();
        loadContacts();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
        // Appends without resetting, unlike the pull-down path.
        loadContacts();
    }

    /**
     * Deletes the provider row by its _id, then removes the in-memory row at the same position;
     * position must still match that row in dataArray.
     */
    private void deleteWork(int id, int position) {
        showLoadingDialog("加载中");
        Uri uri =PFWork.Work.CONTENT_URI;
        // The id is an int, so the where clause is just the decimal value, for example _id=42.
        String where = "_id=" + id;

        getActivity().getContentResolver().delete(uri, where, null);
        mPage.dataArray.remove(position);
        // The dialog is shown and dismissed on the same thread around a synchronous delete.
        mAdapter.notifyDataSetChanged();
        dismissLoadingDialog();
    }

    /**
     * Linear search that turns an upload id back into its row; upload ids are made from _id + "",
     * so row _id 42 matches "42". Returns null when no loaded row matches.
     */
    public WorkBean getDataById(String id){
        WorkBean data = null;
        for (int i = 0; i < mPage.dataArray.size(); i++) {
            data = mPage.dataArray.get(i);
            // id is dereferenced here, so callers must pass a non-null id.
            if (id.equalsIgnoreCase(data._id + "")) {
                return data;
            }
        }
        return null;
    }
    /**
     * Turns upload service broadcasts into changes to a row's percent. super.onReceive dispatches
     * to the callbacks below before the adapter is redrawn, so the new percent is what gets shown.
     */
    class UploadReciever extends UploadServiceBroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
            super.onCompleted(uploadId, serverResponseCode, serverResponseMessage);
            // Marks the row done and shows a success toast, but the reload below replaces every
            // WorkBean with a new one whose percent is 0, so the progress overlay hides.
            WorkBean data = getDataById(uploadId);
            if (data != null) {
                data.percent = 100;
                showCustomToast("作品上传成功");

            }
            // Reloads from the provider so the row list is re-read after the upload finishes.
            mPage.clear();
            loadContacts();
        }

        @Override
        public void onCancelled(String uploadId) {
            super.onCancelled(uploadId);

            WorkBean data = getDataById(uploadId);
            if (data != null) {
                // Zero hides the progress overlay, because getView shows it only while percent is
                // strictly between 0 and 100.
                data.percent = 0;
            }
        }

        @Override
        public void onProgress(String uploadId, int progress) {
            super.onProgress(uploadId, progress);
            WorkBean data = getDataById(uploadId);
            if (data != null) {
                // The raw progress value is stored; for example 45 shows the overlay at 45, and
                // the redraw comes from onReceive.
                data.percent = progress;
            }
        }

        @Override
        public void onError(String uploadId, Exception exception) {
            super.onError(uploadId, exception);
            WorkBean data = getDataById(uploadId);
            if (data != null) {
                // Resets the row so its overlay hides again after a failed upload.
                data.percent = 0;
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * One provider row as read by loadContacts, plus percent, which the provider does not supply
     * and only upload callbacks set. loadContacts never assigns userId.
     */
    public class WorkBean {
        int _id;
        String name;
        String wavpath;
        String xmlpath;
        String createdDate;
        String instrument;
        String staveType;
        int duration;
        String contentType;
        public String coverPath;
        public String pictureArray;
        public String price;
        int percent;
        int userId;

    }

    /**
     * Cached child views of one row layout; playBtn and audioPlayButton are both looked up from
     * R.id.play_btn, so they refer to the same view.
     */
    private static class ItemHolder {


        TextView name;
        InstrumentedDraweeView portrait;
        TextView time;
        ImageButton publishBtn;
        AudioPlayButton playBtn;
        public View uploading_layout;
        public RoundCornerProgressBar progress_uploading;
        Button videoPlayButton;
        AudioPlayButton audioPlayButton;

    }
    private class WorksAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPage.dataArray.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder = null;
            // Views are inflated and looked up only when no recycled row is given; otherwise the
            // cached holder from the tag is reused.
            if (null == convertView || convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.local_item_layout,null);

                holder = new ItemHolder();
                holder.name = (TextView) convertView.findViewById(R.id.text_name);
                holder.time = (TextView) convertView.findViewById(R.id.text_time);
                holder.playBtn = (AudioPlayButton) convertView.findViewById(R.id.play_btn);
                holder.publishBtn = (ImageButton) convertView.findViewById(R.id.btn2publish);


                holder.uploading_layout = convertView.findViewById(R.id.progress_uploading_layout);
                holder.progress_uploading = (RoundCornerProgressBar) convertView.findViewById(R.id.progress_uploading);
                holder.portrait = (InstrumentedDraweeView) convertView.findViewById(R.id.portrait);
                holder.videoPlayButton = (Button) convertView.findViewById(R.id.play_video_btn);
                holder.audioPlayButton = (AudioPlayButton) convertView.findViewById(R.id.play_btn);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            final WorkBean data = mPage.dataArray.get(position);
            // The stored name is overwritten straight away by a type label: ".mp4" anywhere in
            // wavpath marks a video, anything else a sound recording. wavpath must not be null.
            holder.name.setText(data.name);
            if (data.wavpath.contains(".mp4")) {
                holder.name.setText("小视频");
            }
            else{
                holder.name.setText("声音录制");
            }

            holder.progress_uploading.setProgress(data.percent);
            // Example: percent 0 or 100 hides the overlay (INVISIBLE keeps its space), and 1 to 99
            // shows it.
            holder.uploading_layout.setVisibility(data.percent > 0 && data.percent < 100 ? View.VISIBLE : View.INVISIBLE);

            // An empty or null creation date shows blank text instead of being passed to
            // PFDateFormat.getTime.
            holder.time.setText(TextUtils.isEmpty(data.createdDate) ? "" : PFDateFormat.getTime(data.createdDate));

            holder.publishBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The upload id is the row _id as text, which lets getDataById map progress
                    // events back to this row.
                    if (data.wavpath.contains(".mp4")) {
                        try {
                            // For video rows the xmlpath column is sent as the JPEG picture file,
                            // and price and title go as plain parameters.
                            new QinuVideoUploadRequest(getContext(), data._id + "")
                                    .addParameter("videoPath", data.wavpath)
                                    .addFileToUpload(data.wavpath, "video", null, "video/mpeg")
                                    .addFileToUpload(data.xmlpath, "picture", null, "image/jpeg")
                                    .addParameter("price", data.price)
                                    .addParameter("title", data.name)
                                    .addDuration(data.duration)
                                    .setNotificationConfig(new UploadNotificationConfig())
                                    .setMaxRetries(1)
                                    .startUpload();
                        } catch (MalformedURLException e) {
                            // A bad URL or missing file is only logged; no upload starts and
                            // percent stays unchanged.
                            e.printStackTrace();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }


                    } else {


                        try {
                                // Audio rows upload the WAV, cover image and XML file, plus every
                                // extra picture listed in pictureArray.
                                QinuVideoUploadRequest request = new QinuVideoUploadRequest(getContext(), data._id + "");
                                request.addParameter("audioPath", data.wavpath);
                                request.addParameter("title", data.name);
                                request.addFileToUpload(data.wavpath, "audio", null, "audio/x-wav");
                                request.addFileToUpload(data.coverPath, "picture", null, "image/jpeg");
                                request.addFileToUpload(data.xmlpath, "xml", null, "application/xml");
                                request.addDuration(data.duration);
                                if (!TextUtils.isEmpty(data.pictureArray)) {
                                    // Comma-separated paths become numbered fields: "a.jpg,b.jpg"
                                    // uploads picture0 and picture1.
                                    String[] pictureArray = data.pictureArray.split(",");
                                    if (null != pictureArray) {
                                        for (int i = 0; i < pictureArray.length; i++) {
                                            request.addFileToUpload(pictureArray[i], "picture" + i, null, "image/jpeg");
                                        }
                                    }
                                }
                            request.setNotificationConfig(new UploadNotificationConfig());
                            request.setMaxRetries(1);
                            request.startUpload();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            String[] array = {data.wavpath};
            // The play button gets a one-element array holding this row's file path.
            holder.playBtn.setRecource(array, true);
            // The row shows the playing state only when the shared player is playing and its
            // current URL equals the download URL built from this row's path.
            if (MusicApplication.shareInstance().player.isPlaying()
                    && (null != MusicApplication.shareInstance().player.getCurrentUrl())
                    && MusicApplication.shareInstance().player.getCurrentUrl().equals(PFInterface.attachmentDownloadUrlNoSize(data.wavpath))) {
                holder.playBtn.onStart();
            } else {
                holder.playBtn.onStop();
            }


            InstrumentedDraweeView ivPortrait = holder.portrait;
            // The controller is built only once per recycled view; every row shows the same image,
            // the signed-in user's portrait, so reusing it is correct.
            if (ivPortrait.getController() == null) {
                int photoW = (int) getResources().getDimension(R.dimen.dp_40);
                // Requests the portrait at a square size of dp_40 pixels on each side.
                String url = PFInterface.imageAttachmentUrl(AccountInfoManager.sharedManager().loginUserPortrait(), new PFInterface.Size(photoW, photoW));
                ImageRequest imageRequest =
                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
                PipelineDraweeControllerBuilder controllerBuilder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
                controllerBuilder.setImageRequest(imageRequest);
                controllerBuilder.setOldController(ivPortrait.getController());
                controllerBuilder.setControllerListener(ivPortrait.getListener());
                controllerBuilder.setAutoPlayAnimations(true);
                DraweeController controller = controllerBuilder.build();
                ivPortrait.setController(controller);
            }
            // Video rows show only the video button and audio rows only the audio button, using
            // the same ".mp4" test as the label.
            if (data.wavpath.contains(".mp4")) {
                holder.videoPlayButton.setVisibility(View.VISIBLE);
                holder.audioPlayButton.setVisibility(View.GONE);
            } else {
                holder.videoPlayButton.setVisibility(View.GONE);
                holder.audioPlayButton.setVisibility(View.VISIBLE);
            }
            holder.videoPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                    // The video player receives the local file path under the "path" extra.
                    intent.putExtra("path", data.wavpath);
                    startActivity(intent);
                }
            });


            // Tapping the row opens the publish screen; video rows pass only path, cover, duration
            // and id, while audio rows also pass the XML, instrument, stave type and the split
            // picture paths, or null when there are none.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (data.wavpath.contains(".mp4")) {
                        startActivity(MusicPublishActivity.createIntent(getActivity(), data.wavpath, data.coverPath, data.duration, data._id + ""));
                    } else {
                        startActivity(MusicPublishActivity.createIntent(getActivity(), data.wavpath, data.xmlpath, data.duration, data.instrument, data.staveType, data.coverPath, data.pictureArray != null ? data.pictureArray.split(",") : null, data._id + ""));
                    }
                }
            });

            return convertView;
        }
    }
}
