/*
 * Hosts a single-page ViewPager holding a MusicHotFragment built from the topicId, type, attach
 * and userId extras. The header and tab indicator are hidden, while the header's segment control
 * still maps its buttons to pager indexes. showDialog builds a DialogPlus list or grid and picks a
 * variant by its header and footer flags; the header-only variant loads the icon of sendedMusic,
 * and a click on show_music_detail opens MusicActivity for it. showSelectDialog opens a
 * full-screen grid of TagBean buttons through InstrumentsAdapter; the chosen id lives in
 * instrumentId and is broadcast as ALBUM_SELECTED with an id extra before closeSelectDialog
 * dismisses the dialog. tagButtonList is shared between the adapter and its click handler to clear
 * the old selection.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.PFHeader;
import com.jalritec.common.SimpleAdapter;
import com.jalritec.model.MusicBean;
import com.jalritec.model.TagBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity3.music.MusicActivity;
import com.jalritec.ychmusic.activity3.music.MusicHotFragment;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class PFNewTalksActivity extends BaseActivity implements PFHeader.PFHeaderListener {

    /**
     * View holder kept in each grid cell's tag so a recycled cell reuses its button lookup.
     */
    class BtnHolder {
        Button button;
    }

    /**
     * Grid adapter over the tag list; isFirst carries showSelectDialog's hasAllSelectBtn and
     * decides whether a tap only marks the choice or also broadcasts it.
     */
    class InstrumentsAdapter extends BaseAdapter {
        private ArrayList<TagBean> list;
        private boolean isFirst;
        private Context mContext;

        public InstrumentsAdapter(ArrayList<TagBean> list, Context context, boolean isFirst) {
            this.list = list;
            this.isFirst = isFirst;
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return list.size();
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
            BtnHolder holder = null;
            // Only a newly inflated button joins tagButtonList, so the list holds one button per
            // created cell, the set that a click deselects.
            if (convertView == null) {
                holder = new BtnHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_instrument_select_btn, null);
                holder.button = (Button) convertView.findViewById(R.id.btn);
                tagButtonList.add(holder.button);
                convertView.setTag(holder);
            } else {
                holder = (BtnHolder) convertView.getTag();
            }
            final TagBean bean = list.get(position);
            // The tag's id as an int serves both as the selection key compared with instrumentId
            // and as the value later broadcast.
            final int index = Integer.valueOf(bean.id);
            holder.button.setText(bean.name);
            holder.button.setBackgroundResource(R.drawable.selector_instrument_button);
            holder.button.setPadding(0, (int) getResources().getDimension(R.dimen.dp_4), 0, 0);
            holder.button.setGravity(Gravity.CENTER);
            // Selection state is reapplied on every bind from instrumentId, so a recycled cell
            // never keeps another tag's highlight.
            holder.button.setSelected(instrumentId == index);

            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores the tapped id, clears every tracked button, then marks this one,
                    // leaving a single highlighted button.
                    instrumentId = index;
                    for (int i = 0; i < tagButtonList.size(); i++) {
                        Button b = tagButtonList.get(i);
                        b.setSelected(false);
                    }
                    ((Button) view).setSelected(true);
                    // With isFirst false the choice is broadcast and the dialog closes at once;
                    // with it true the confirm button sends it later.
                    if (!isFirst) {
                        Intent intent = new Intent("ALBUM_SELECTED");
                        intent.putExtra("id", instrumentId);
                        sendBroadcast(intent);
                        closeSelectDialog();
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * onCreate defaults: missing topicId and userId become 0, missing type becomes 2, missing
     * attach becomes null.
     */
    public static Intent createIntent(Context context, int topicId, int type, int userId) {

        Intent intent = new Intent(context, PFNewTalksActivity.class);
        intent.putExtra("topicId", topicId);
        intent.putExtra("type", type);
        intent.putExtra("userId", userId);
        return intent;
    }
    public static Intent createIntent(Context context, int topicId, int type) {
        Intent intent = new Intent(context, PFNewTalksActivity.class);
        intent.putExtra("topicId", topicId);
        intent.putExtra("type", type);
        return intent;
    }

    public static Intent createIntent(Context context, int topicId, int type, String attach){
        Intent intent = new Intent(context, PFNewTalksActivity.class);
        intent.putExtra("topicId", topicId);
        intent.putExtra("type", type);
        intent.putExtra("attach", attach);
        return intent;
    }

    private PFHeader mHeaderLayout;
    private View topCover;
    private ViewPager pager;
    private LinearLayout headerButtonsLayout;
    private RelativeLayout instrumentsSelectorView;

    private Dialog selectDialog;
    private ArrayList<TagBean> tagsList;
    private ArrayList<Button> tagButtonList;
    /**
     * Selected tag id; 0 is also what the select-all button sends.
     */
    private int instrumentId = 0;

    private int mTopicId = 0;
    /**
     * Replaced by the type extra in onCreate and handed to MusicAdapter, which passes it to
     * MusicHotFragment.
     */
    private int mType = 2;
    private MusicAdapter adapter;
    /**
     * Read by the header-only dialog for its icon and by the show_music_detail click; while null
     * both do nothing.
     */
    private MusicBean sendedMusic;
    private String urlAttach = null;
    private GridLayout gridLayout;
    private int mUserId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mTopicId = intent.getIntExtra("topicId", 0);
        mType = intent.getIntExtra("type", 2);
        urlAttach = intent.getStringExtra("attach");
        mUserId = intent.getIntExtra("userId", 0);
        setContentView(R.layout.activity_new_talks);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        topCover = findViewById(R.id.top_cover);
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmLeftBtn().setVisibility(View.VISIBLE);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        // The header is hidden, yet its listener and segment listener stay set, so its buttons
        // still act if it is made visible.
        mHeaderLayout.setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("", "");
        mHeaderLayout.setListener(this);
        View segmentContainer = mHeaderLayout.findViewById(R.id.header_stv_title);
        segmentContainer.setVisibility(View.GONE);

        adapter = new MusicAdapter(getSupportFragmentManager(), mType);
        pager = (ViewPager) findViewById(R.id.pager_talks);
        pager.setAdapter(adapter);
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setVisibility(View.GONE);
        mHeaderLayout.segmentText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // button_one maps to index 0, button_two to 1, any other id to 2; MusicAdapter
                // exposes only index 0.
                int index = 2;
                if(checkedId == R.id.button_one) {
                    index = 0;
                } else if(checkedId == R.id.button_two) {
                    index = 1;
                }
                pager.setCurrentItem(index);
            }
        });

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Created here, before any select dialog's adapter can add buttons to it.
        tagButtonList = new ArrayList<>();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    @Override
    public void showDialog(int[] drawables, String[] names, int type, DialogPlus.Gravity gravity, boolean withHeader,
                           boolean withFooter, OnItemClickListener onItemClickListener){

        Holder holder ;
        boolean isGrid = true;
        // Type 0 gives a list holder; any other type gives a grid with one column per drawable, so
        // drawables must be non-null then.
        switch (type){
            case 0:
                holder = new ListHolder();
                isGrid = false;
                break;

            default:
                holder = new GridHolder(drawables.length);
        }

        OnDismissListener onDismissListener = new OnDismissListener() {

            @Override
            public void onDismiss(DialogPlus dialog) {
            }
        };

        OnCancelListener onCancelListener = new OnCancelListener() {

            @Override
            public void onCancel(DialogPlus dialog) {
            }
        };

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                // Only show_music_detail reacts: with sendedMusic set it opens MusicActivity,
                // passing false as the last flag when video is above 0 and true otherwise.
                if(view.getId() == R.id.show_music_detail) {
                    if(sendedMusic != null){
                        if(sendedMusic.video > 0){
                            startActivity(MusicActivity.createIntent(PFNewTalksActivity.this, null, sendedMusic.id, false));
                        } else {
                            startActivity(MusicActivity.createIntent(PFNewTalksActivity.this, null, sendedMusic.id, true));

                        }
                    }
                }
            }
        };

        // isGrid keeps SimpleAdapter's layout in step with the holder chosen above.
        SimpleAdapter adapter = new SimpleAdapter(this, isGrid, drawables, names);

        // The two flags select one of four builders; only the header-only case uses
        // header_music_published, whose icon showNoFooterDialog fills.
        if (withHeader && withFooter){
            //Show Dialog with Header & Footer
            showCompleteDialog(R.layout.header, R.layout.footer, holder, gravity, adapter, clickListener,
                    onItemClickListener, onDismissListener, onCancelListener);

        } else if (withHeader && !withFooter){
            //Show Dialog with Header
            showNoFooterDialog(R.layout.header_music_published, holder, gravity, adapter, clickListener, onItemClickListener,
                    onDismissListener, onCancelListener);

        } else if (!withHeader && withFooter){
            //Show Dialog with Footer
            showNoHeaderDialog(R.layout.footer, holder, gravity, adapter, clickListener, onItemClickListener,
                    onDismissListener, onCancelListener);

        } else {
            //Show Dialog with no Header and no Footer
            showOnlyContentDialog(holder, gravity, adapter, onItemClickListener, onDismissListener, onCancelListener);

        }

    }

    /**
     * The header layout must contain music_published_icon. The icon is loaded from sendedMusic's
     * img after show() only when sendedMusic is non-null.
     */
    protected void showNoFooterDialog(int headerLayout, Holder holder, DialogPlus.Gravity gravity, BaseAdapter adapter,
                                      OnClickListener onClickListener, OnItemClickListener onItemClickListener,
                                      OnDismissListener onDismissListener, OnCancelListener onCancelListener) {

        DialogPlus dialog = new DialogPlus.Builder(this)
                .setContentHolder(holder)
                .setHeader(headerLayout)
                .setCancelable(true)
                .setGravity(gravity)
                .setAdapter(adapter)
                .setOnClickListener(onClickListener)
                .setOnItemClickListener(onItemClickListener)
                .setOnDismissListener(onDismissListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
        // The header view is read from the shown dialog, and the image id is turned into a string
        // by concatenation with an empty string.
        InstrumentedDraweeView iconView = (InstrumentedDraweeView) dialog.getHeaderView().findViewById(R.id.music_published_icon);
        if (sendedMusic != null) {
            PFFrescoUtils.loadImageIconWithAttachmentId("" + sendedMusic.img, iconView, this);
        }
    }

    /**
     * @param hasAllSelectBtn true shows cancel/confirm buttons and a tag click only marks the selection;
     *                        false shows a close button and a tag click broadcasts at once
     */
    private void showSelectDialog(boolean hasAllSelectBtn) {
        // Shows nothing when tagsList is empty or MainActivity's current tab is not 0; tagsList
        // and MainActivity.instance are dereferenced here, so both must be set.
        if(tagsList.size() > 0 && MainActivity.instance.currentTabIndex == 0) {
            // A new Dialog is built on each call; selectDialog points at the latest one for
            // closeSelectDialog.
            selectDialog = new Dialog(this, R.style.self_fullscreen_dialog);
            selectDialog.setContentView(R.layout.layout_instrument_select);
            PFHeader header = (PFHeader) selectDialog.getWindow().findViewById(R.id.dialog_header);
            header.setDefaultTitle("选择课程分类", "");
            header.getmLeftBtn().setVisibility(View.GONE);
            GridView gridView = (GridView) selectDialog.getWindow().findViewById(R.id.list_instruments);
            // hasAllSelectBtn is passed as isFirst: true means a tap only marks the choice until
            // confirm is pressed.
            InstrumentsAdapter iAdapter = new InstrumentsAdapter(tagsList, this, hasAllSelectBtn);
            gridView.setAdapter(iAdapter);
            Button cancelBtn = (Button) selectDialog.getWindow().findViewById(R.id.btn_cancel);
            Button confirmBtn = (Button) selectDialog.getWindow().findViewById(R.id.btn_confirm);
            ImageButton closeBtn = (ImageButton) selectDialog.getWindow().findViewById(R.id.btn_close);
            if(hasAllSelectBtn) {
                cancelBtn.setVisibility(View.VISIBLE);
                confirmBtn.setVisibility(View.VISIBLE);
                closeBtn.setVisibility(View.GONE);
            } else {
                cancelBtn.setVisibility(View.GONE);
                confirmBtn.setVisibility(View.GONE);
                closeBtn.setVisibility(View.VISIBLE);
            }

            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeSelectDialog();
                }
            });
            cancelBtn.setEnabled(true);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeSelectDialog();
                }
            });
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends whatever instrumentId holds, which is the earlier value when no tag
                    // was tapped in this dialog.
                    Intent intent = new Intent("ALBUM_SELECTED");
                    intent.putExtra("id", instrumentId);
                    sendBroadcast(intent);

                    closeSelectDialog();
                }
            });
            Button allSelect = (Button) selectDialog.getWindow().findViewById(R.id.btn_select_all);
            allSelect.setPadding(0, (int) getResources().getDimension(R.dimen.dp_4), 0, 0);
            allSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resets the selection to 0 and broadcasts it at once, closing the dialog
                    // without needing confirm.
                    instrumentId = 0;
                    Intent intent = new Intent("ALBUM_SELECTED");
                    intent.putExtra("id", instrumentId);
                    sendBroadcast(intent);
                    closeSelectDialog();
                }
            });
            selectDialog.show();
        }
    }
    private void closeSelectDialog() {
        // Does nothing when no dialog was built yet or it is no longer showing.
        if(selectDialog != null) {
            if(selectDialog.isShowing()) {
                selectDialog.dismiss();
            }
        }
    }
    /**
     * Single-page adapter; its own mType field shadows the activity's and holds the value given to
     * the constructor.
     */
    class MusicAdapter extends FragmentPagerAdapter {
        String[] titles = getResources().getStringArray(R.array.musictitle);
        private int mType = 0;
        public MusicAdapter(FragmentManager fm, int type) {
            super(fm);
            mType = type;
        }

        @Override
        public Fragment getItem(int position) {

            MusicHotFragment fragment = null;
            // FragmentPagerAdapter calls this only when the FragmentManager has no fragment for
            // the position, and each call builds a new MusicHotFragment.
            fragment = new MusicHotFragment(mType, mTopicId, urlAttach, mUserId);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // titles is indexed by position, so the musictitle array needs at least one entry.
            return titles[position];
        }

        @Override
        public int getCount() {
            // One page, so the segment control's indexes 1 and 2 point past the last page.
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            return obj;
        }

        // Pages are kept instead of being destroyed
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }
    }
}
