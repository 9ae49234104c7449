/*
 * Lets the user reorder, swipe-delete and add to a list of lessons before publishing or saving
 * them. The list lives in the public static dataArray. createIntent fills it before launch, the
 * adapter draws from it, the drag list is given it, and the header buttons copy it into
 * PublishLessonsActivity or MakeLessonsActivity. Two modes come from the intent. In edit mode the
 * right button copies the list back and closes. Otherwise, for an album id of zero or less, it
 * opens publishing. Only a non-edit screen registers itself in the static instance.
 */
package com.jalritec.ychmusic.activity3.lessons;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.PFHeader;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.yydcdut.sdlv.DragListView;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;

public class OrderLessonsActivity extends BaseActivity implements PFHeader.PFHeaderListener {

    /**
     * Set only by a non-edit screen in onCreate and cleared only by a non-edit screen in
     * onDestroy, so an edit-mode screen never touches it.
     */
    public static OrderLessonsActivity instance = null;

    private PFHeader mHeader;

    private SlideAndDragListView dragListView;

    private MusicAdapter mAdapter;

    /**
     * Shared by every screen of this class and changed in place; createIntent, the delete
     * listener, onLeftClicked and the adapter all act on this same list.
     */
    public static ArrayList<MusicBean> dataArray = new ArrayList<>();

    /**
     * -1 means no album id was passed; onRightClicked treats any value of zero or below, when not
     * in edit mode, as the case that opens publishing.
     */
    private int mAlbumId = -1;
    private boolean mIsEdit = false;

    /**
     * The lessons are copied into the static dataArray instead of into the intent, so this must be
     * called right before starting the activity; earlier content is dropped first.
     */
    public static Intent createIntent(Context context, ArrayList<MusicBean> datas, int aid, boolean isEdit) {
        Intent intent = new Intent(context, OrderLessonsActivity.class);
        intent.putExtra("albumId", aid);
        intent.putExtra("isEdit", isEdit);
        dataArray.clear();
        dataArray.addAll(datas);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mAlbumId = intent.getIntExtra("albumId", -1);
        mIsEdit = intent.getBooleanExtra("isEdit", false);

        setContentView(R.layout.activity_order_lessons);

        if (!mIsEdit)
            instance = this;

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeader = (PFHeader) findViewById(R.id.layout_header);
        mHeader.setListener(this);
        // The title means "adjust order"; the right button reads "next step" unless in edit mode,
        // where it reads "done".
        mHeader.setDefaultTitle("调整顺序", "");
        mHeader.getmLeftBtn().setVisibility(View.VISIBLE);
        mHeader.getmLeftBtn().setText("");

        mHeader.getmRightBtn().setVisibility(View.VISIBLE);
        mHeader.getmRightBtn().setText("下一步");
        if (mIsEdit) {
            mHeader.getmRightBtn().setText("完成");
        }

        dragListView = (SlideAndDragListView) findViewById(R.id.drag_list);
        // The drag callbacks only log positions; the shared dataArray is handed to the list
        // together with the listener.
        dragListView.setOnDragListener(new DragListView.OnDragListener() {
                                           @Override
                                           public void onDragViewStart(int startPosition) {
                                               Log.i("onDragViewStart", "position = " + startPosition);
                                           }

                                           @Override
                                           public void onDragViewMoving(int currentPosition) {
                                               Log.i("onDragViewMoving", "position = " + currentPosition);
                                           }

                                           @Override
                                           public void onDragViewDown(int finalPosition) {
                                               Log.i("onDragViewDown", "position = " + finalPosition);
                                           }
                                       }
                , dataArray);


        // Removes the row from the shared list by position and redraws, so the screen and
        // dataArray keep the same length.
        dragListView.setOnItemDeleteListener(new SlideAndDragListView.OnItemDeleteListener() {
            @Override
            public void onItemDelete(View view, int position) {
                dataArray.remove(position);
                mAdapter.notifyDataSetChanged();
            }
        });

        Menu menu = new Menu(true, false, 0);
        // Builds a single red delete button, 200 wide, revealed from the right side of a row.
        MenuItem mDeleteItem = new MenuItem.Builder().setWidth((int) (200))
                .setBackground(new ColorDrawable(Color.RED))
                .setText("删除")
                .setTextColor(Color.WHITE)
                .setTextSize(15)
                .setDirection(MenuItem.DIRECTION_RIGHT)
                .build();

        menu.addItem(mDeleteItem);
        dragListView.setMenu(menu);


        //slide listener
        dragListView.setOnSlideListener(new SlideAndDragListView.OnSlideListener() {
            @Override
            public void onSlideOpen(View view, View parentView, int position, int direction) {
                Log.i("onSlideOpen", "position = " + position + ", direction = " + direction);
            }

            @Override
            public void onSlideClose(View view, View parentView, int position, int direction) {
                Log.i("onSlideClose", "position = " + position + ", direction = " + direction);
            }
        });

        //list item long click listener
        dragListView.setOnListItemLongClickListener(new SlideAndDragListView.OnListItemLongClickListener() {
            @Override
            public void onListItemLongClick(View view, int position) {
                Log.i("onListItemLongClick", "position = " + position);
            }
        });


        //menu item click listener
        dragListView.setOnMenuItemClickListener(new SlideAndDragListView.OnMenuItemClickListener() {
            @Override
            public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
                // Only button 0 on the right side returns 2, which the existing comment ties to
                // deleting the row; every other button or direction returns 0.
                switch (direction) {
                    case MenuItem.DIRECTION_RIGHT:
                        switch (buttonPosition) {
                            case 0:
                                Log.i("onMenuItemClick", "DIRECTION_RIGHT " + buttonPosition);
                                // delete the item
                                return 2;

                            default:
                                return 0;
                        }
                }
                return 0;
            }
        });

        mAdapter = new MusicAdapter(this);
        dragListView.setAdapter(mAdapter);
    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onLeftClicked() {
        // Leaving a non-edit screen discards the pending list; edit mode leaves dataArray as it
        // is.
        if (!mIsEdit)
            dataArray.clear();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the left header button, including the list clearing.
        onLeftClicked();
    }

    @Override
    protected void onDestroy() {
        if (!mIsEdit)
            instance = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("Size", "" + dataArray.size());
        // Redraws on each return to the screen, so rows follow whatever the static list holds by
        // then, for example after the screen opened by addVideo.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRightClicked() {
        // An empty list only shows a toast asking to add lessons, and the screen stays open.
        if (dataArray.size() <= 0) {
            showCustomToast("请添加课程");
        } else {
            // Example: albumId -1 with isEdit false opens publishing with the list. albumId 7, or
            // edit mode, copies the list into PublishLessonsActivity.dataArray and finishes.
            if (mAlbumId <= 0 && !mIsEdit) {
                // Go to publish lesson activity
                startActivity(PublishLessonsActivity.createIntentForPublish(this, dataArray));
            } else {
                PublishLessonsActivity.dataArray.clear();
                PublishLessonsActivity.dataArray.addAll(dataArray);
                finish();
            }
        }
    }

    /**
     * Seeds both selection lists of MakeLessonsActivity with the current lessons, then opens it
     * with this album id and true.
     */
    public void addVideo(View view) {
        MakeLessonsActivity.selectedMusicArray.clear();
        MakeLessonsActivity.selectedMusicArray.addAll(dataArray);
        MakeLessonsActivity.preSelectedMusicArray.clear();
        MakeLessonsActivity.preSelectedMusicArray.addAll(dataArray);
        startActivity(MakeLessonsActivity.createIntent(this, mAlbumId, true));
    }

    /**
     * Reads the outer static dataArray directly, so notifyDataSetChanged must follow any change to
     * that list.
     */
    private class MusicAdapter extends BaseAdapter {
        private Context mContext = null;

        public MusicAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return dataArray.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Uses a view holder: a new row is inflated and tagged with its holder once, and
            // recycled rows get the holder back from the tag.
            MusicHolder musicHolder = null;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.list_item_order_music, null);
                musicHolder = new MusicHolder();
                musicHolder.photo = (InstrumentedDraweeView) view.findViewById(R.id.photo_wall_item_photo);
                musicHolder.title = (TextView) view.findViewById(R.id.music_title);
                view.setTag(musicHolder);
            } else {
                musicHolder = (MusicHolder) view.getTag();
            }

            MusicBean data = dataArray.get(i);
            // Title and image are both set on every bind, even when empty, so a recycled row never
            // keeps the previous lesson's data.
            if (data.title != null) {
                musicHolder.title.setText(data.title);
            } else {
                musicHolder.title.setText("");
            }

            // Image source order: a non-null img_url wins, then a positive img loaded as an
            // attachment id, else the controller is cleared. Example: img_url null and img 42
            // loads attachment "42".
            if (data.img_url != null) {
                PFFrescoUtils.loadImageWithUrl(data.img_url, musicHolder.photo);
            } else if (data.img > 0) {
                PFFrescoUtils.loadImageIconWithAttachmentId(String.valueOf(data.img), musicHolder.photo, null);
            } else {
                musicHolder.photo.setController(null);
            }
            return view;
        }
    }

    /**
     * Caches the two row views found when a row is first inflated.
     */
    class MusicHolder {
        InstrumentedDraweeView photo;
        TextView title;
    }
}
