/*
 * Shows a three-page feed (hot, followed, newest) in a ViewPager and keeps it in step, both ways,
 * with a three-button segment control in the header. The header's right button opens an overlay of
 * publishing shortcuts whose grid shape depends on the account's teacher and album flags; a
 * shortcut, a tap on the overlay, the back key or a hide/show change closes it. An upload
 * broadcast receiver, registered in initEvents and unregistered in onDetach, drives a progress
 * bar. After a successful upload it parses the published work into sendedMusic and offers a share
 * link for it. A full-screen category picker records the chosen tag in instrumentId and reports it
 * through an "ALBUM_SELECTED" broadcast.
 */
package com.jalritec.ychmusic.activity3.dynamics;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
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
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.SimpleAdapter;
import com.jalritec.model.MusicBean;
import com.jalritec.model.Result;
import com.jalritec.model.TagBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFRecordStaveActivity;
import com.jalritec.ychmusic.activity2.topic.PFTalkPublishActivity;
import com.jalritec.ychmusic.activity3.lessons.MakeLessonsActivity;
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
import com.yixia.camera.demo.ui.record.MediaRecorderActivity;

import java.util.ArrayList;

import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicsFragment extends BaseFragment implements PFHeader.PFHeaderListener {
    private PFHeader mHeaderLayout;
    private ViewPager pager;
    private MusicAdapter adapter;
    private DialogPlus shareDialog;
    /**
     * Created and registered in initEvents and unregistered in onDetach; its callbacks write to
     * the progress fields below.
     */
    private UploadReciever mReciever;
    private RoundCornerProgressBar progress_uploading;
    /**
     * Last progress value pushed to the bar: the upload's own value while running, 100 on
     * completion, 0 on cancel or error.
     */
    private int percent;
    private TextView progress_text;
    private View uploading_layout;
    private PFShare mshare;
    /**
     * Picker built anew by each showSelectDialog call; closeSelectDialog dismisses it only while
     * it is showing.
     */
    private Dialog selectDialog;
    /**
     * Overlay of publishing shortcuts. onRightClicked shows it; each shortcut, a tap on its
     * background, the back key and onHiddenChanged hide it.
     */
    private LinearLayout headerButtonsLayout;
    private GridLayout gridLayout;
    /**
     * Id of the chosen category tag. The picker highlights the button whose tag id equals it, and
     * the select-all button sends 0.
     */
    private int instrumentId = 0;
    private ArrayList<TagBean> tagsList;
    /**
     * Every button the picker adapter has inflated, so a click can clear the highlight on all of
     * them before marking one.
     */
    private ArrayList<Button> tagButtonList;
    /**
     * Work parsed from the last successful upload response, or null. It is read by the dialog's
     * header click and by the header icon in showNoFooterDialog.
     */
    private MusicBean sendedMusic;
    private View topCover;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.activity_dynamics_fg, container, false);
        return view;
    }

    @Override
    public void onDetach() {
        // Pairs with the register call in initEvents, so the receiver stops updating views once
        // the fragment leaves its activity.
        mReciever.unregister(getContext());
        super.onDetach();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initViews() {
        topCover = findViewById(R.id.top_cover);
        mHeaderLayout = (PFHeader) getView().findViewById(R.id.chatlist_header2);
        // The left button is hidden and the right button shows the tools drawable at its right
        // edge.
        mHeaderLayout.getmLeftBtn().setVisibility(View.GONE);
        mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
        Drawable drawable = getResources().getDrawable(R.drawable.selector_tools_button);
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // to its minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        mHeaderLayout.getmRightBtn().setCompoundDrawables(null, null, drawable, null);
        mHeaderLayout.getmRightBtn().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        mHeaderLayout.getmRightBtn().setPadding((int) getResources().getDimension(R.dimen.dp_2), 0, 0, 0);
        // The title text is emptied and hidden further down, so the three-button segment control
        // takes the title's place.
        mHeaderLayout.setDefaultTitle("", "");
        mHeaderLayout.setListener(this);
        mHeaderLayout.findViewById(R.id.segment_text).setVisibility(View.VISIBLE);
        ((TextView) mHeaderLayout.findViewById(R.id.button_one)).setText("热门");
        ((TextView) mHeaderLayout.findViewById(R.id.button_two)).setText("关注");
        ((TextView) mHeaderLayout.findViewById(R.id.button_three)).setText("最新");
        mHeaderLayout.findViewById(R.id.button_three).setVisibility(View.VISIBLE);
        mHeaderLayout.findViewById(R.id.header_stv_title).setVisibility(View.GONE);
        // The child fragment manager is used because the pages are fragments nested inside this
        // fragment.
        adapter = new MusicAdapter(getChildFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager_dynamics);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page index maps to a button: 0 to one, 1 to two, any other index to three.
                // Checking a button fires onCheckedChanged, which sets the pager to the page it is
                // already on. Checking an id that is already checked does nothing, so the two
                // listeners settle after one round.
                switch (position) {
                    case 0:
                        mHeaderLayout.segmentText.check(R.id.button_one);
                        break;
                    case 1:
                        mHeaderLayout.segmentText.check(R.id.button_two);
                        break;
                    default:
                        mHeaderLayout.segmentText.check(R.id.button_three);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The indicator is bound to the pager but hidden; the header's segment control does the
        // page switching instead.
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setVisibility(View.GONE);

        mHeaderLayout.segmentText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any id other than button_one or button_two, including -1 from a cleared group,
                // selects page 2.
                int index = 0;
                if (i == R.id.button_one) {
                    index = 0;
                } else if (i == R.id.button_two) {
                    index = 1;
                } else {
                    index = 2;
                }
                pager.setCurrentItem(index);
            }
        });
        // Each button click goes through check(), so the checked-change listener above moves the
        // pager.
        mHeaderLayout.findViewById(R.id.button_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHeaderLayout.segmentText.check(R.id.button_one);
            }
        });
        mHeaderLayout.findViewById(R.id.button_two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHeaderLayout.segmentText.check(R.id.button_two);
            }
        });
        mHeaderLayout.findViewById(R.id.button_three).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHeaderLayout.segmentText.check(R.id.button_three);
            }
        });

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagButtonList = new ArrayList<>();
        headerButtonsLayout = (LinearLayout) findViewById(R.id.header_button_layout);
        headerButtonsLayout.setVisibility(View.GONE);
        // Tapping the overlay outside a shortcut closes it.
        headerButtonsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
            }
        });
        // Each shortcut starts its publishing screen and then closes the overlay.
        headerButtonsLayout.findViewById(R.id.record_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(PFRecordStaveActivity.class);
                headerButtonsLayout.setVisibility(View.GONE);
            }
        });
        headerButtonsLayout.findViewById(R.id.record_video_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(MediaRecorderActivity.class);
                headerButtonsLayout.setVisibility(View.GONE);
            }
        });
        headerButtonsLayout.findViewById(R.id.talk_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(PFTalkPublishActivity.class);
                headerButtonsLayout.setVisibility(View.GONE);
            }
        });
        headerButtonsLayout.findViewById(R.id.lesson_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For a non-teacher only a message is shown, and the overlay stays open.
                if (!AccountInfoManager.sharedManager().isTeacher()) {
                    showLoadingDialog("只有老师才能发布课程");
                } else {
                    Intent intent = new Intent(getActivity(), MakeLessonsActivity.class);
                    // isEdit false opens the lesson editor for a new lesson.
                    intent.putExtra("isEdit", false);
                    startActivity(intent);
                    headerButtonsLayout.setVisibility(View.GONE);
                }
            }
        });
        // Shortcut cells that onRightClicked rearranges.
        gridLayout = (GridLayout) headerButtonsLayout.findViewById(R.id.grid_layout);
        uploading_layout = findViewById(R.id.progress_uploading_layout);
        progress_uploading = (RoundCornerProgressBar) findViewById(R.id.progress_uploading);
        progress_text = (TextView) findViewById(R.id.progress_text);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment's root view takes focus so that this key listener receives the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Back is consumed only when it closes a visible overlay. Otherwise false lets the
                // activity handle it.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (headerButtonsLayout.getVisibility() == View.VISIBLE) {
                        headerButtonsLayout.setVisibility(View.GONE);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });

        // If the share dialog is still open when the fragment resumes, its content view takes
        // focus and back dismisses it.
        if (shareDialog != null  && shareDialog.isShowing()) {
            shareDialog.getHolderView().requestFocus();
            shareDialog.getHolderView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        shareDialog.dismiss();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

    }

    @Override
    protected void initEvents() {
        // Built here rather than in a constructor. onDetach unregisters this instance, so
        // initEvents must have run before the fragment detaches.
        mReciever = new UploadReciever();
        mReciever.register(getContext());
    }

    @Override
    protected void init() {

    }

    @Override
    public void onLeftClicked() {
        showSelectDialog(false);
    }

    @Override
    public void onRightClicked() {
        // Both branches give every cell fresh GridLayout.LayoutParams with dp_20 margins, which
        // drops any row or column spec so the cells flow in child order. A teacher with albums
        // enabled gets the lesson cell shown and a 2 by 2 grid, so four cells fill two rows of
        // two. Anyone else gets the lesson cell hidden and one row of four columns.
        boolean enable  = AccountInfoManager.sharedManager().albumEnable();
        if (AccountInfoManager.sharedManager().isTeacher() && enable) {
            int count = gridLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = gridLayout.getChildAt(i);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                int size = (int)getActivity().getResources().getDimension(R.dimen.dp_20);
                params.setMargins(size, size, size, size);
                v.setLayoutParams(params);
            }
            gridLayout.setRowCount(2);
            gridLayout.setColumnCount(2);

            headerButtonsLayout.findViewById(R.id.lesson_button_layout).setVisibility(View.VISIBLE);
        } else {
            int count = gridLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = gridLayout.getChildAt(i);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                int size = (int)getActivity().getResources().getDimension(R.dimen.dp_20);
                params.setMargins(size, size, size, size);
                v.setLayoutParams(params);
            }
            gridLayout.setColumnCount(4);
            gridLayout.setRowCount(1);

            headerButtonsLayout.findViewById(R.id.lesson_button_layout).setVisibility(View.GONE);
        }
        // The overlay is shown only after the grid has been reshaped.
        headerButtonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * foldingCell 0 selects a list holder, and any other value selects a grid holder with one
     * column per icon. For example, 5 icons give a 5-column grid. The header and footer flags pick
     * one of four builders; only the header-without-footer case uses the published-work header
     * layout.
     */
    @Override
    public void showDialog(int[] mIcons, String[] mTitle, int foldingCell, DialogPlus.Gravity gravity, boolean hasHeader, boolean hasFooter, OnItemClickListener listener) {
        boolean isGridView = false;
        Holder holder = null;
        switch (foldingCell) {
            case 0:
                holder = new ListHolder();
                isGridView = false;
                break;
            default:
                holder = new GridHolder(mIcons.length);
                isGridView = true;
                break;
        }

        // The dismiss and cancel listeners are empty; they are passed because each builder call
        // takes them.
        OnDismissListener dismissListener = new OnDismissListener() {
            @Override
            public void onDismiss(DialogPlus dialog) {

            }
        };
        OnCancelListener cancelListener = new OnCancelListener() {
            @Override
            public void onCancel(DialogPlus dialog) {

            }
        };

        // The click listener acts only on the show_music_detail view, and only when an upload has
        // produced sendedMusic. A work with video greater than 0 opens MusicActivity with false as
        // its last argument, and a work with video 0 or less opens it with true.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                if (view.getId() == R.id.show_music_detail && sendedMusic != null) {
                    if (sendedMusic.video > 0) {
                        startActivity(MusicActivity.createIntent(getContext(), null, sendedMusic.id, false));
                    } else {
                        startActivity(MusicActivity.createIntent(getContext(), null, sendedMusic.id, true));
                    }
                }
            }
        };
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), isGridView, mIcons, mTitle);
        if (hasHeader && hasFooter) {
            showCompleteDialog(R.layout.header, R.layout.footer, holder, gravity, adapter, clickListener, listener, dismissListener, cancelListener);
        } else if (hasHeader && !hasFooter) {
            showNoFooterDialog(R.layout.header_music_published, holder, gravity, adapter, clickListener, listener, dismissListener, cancelListener);
        } else if (!hasHeader && hasFooter) {
            showNoHeaderDialog(R.layout.footer, holder, gravity, adapter, clickListener, listener, dismissListener, cancelListener);
        } else {
            showOnlyContentDialog(holder, gravity, adapter, listener, dismissListener, cancelListener);
        }
    }

    /**
     * Overrides the base builder so the dialog is kept in shareDialog, where onResume can
     * re-attach the back-key handler. The header icon is looked up after show(), and sendedMusic
     * must be non-null here because its img is read.
     */
    @Override
    protected void showNoFooterDialog(int hearderLayoutRes, Holder holder, DialogPlus.Gravity gravity, BaseAdapter adapter, OnClickListener clickListener, OnItemClickListener itemClickListener, OnDismissListener dismissListener, OnCancelListener cancelListener) {
        shareDialog = new DialogPlus.Builder(getActivity()).setContentHolder(holder).setHeader(hearderLayoutRes).setCancelable(true).setGravity(gravity)
                .setAdapter(adapter).setOnClickListener(clickListener).setOnItemClickListener(itemClickListener)
                .setOnDismissListener(dismissListener).setOnCancelListener(cancelListener).create();
        shareDialog.show();
        InstrumentedDraweeView musicPublishedIcon = (InstrumentedDraweeView) shareDialog.getHeaderView().findViewById(R.id.music_published_icon);
        // Concatenating with "" turns img into the string id that the loader takes.
        PFFrescoUtils.loadImageIconWithAttachmentId("" + sendedMusic.img, musicPublishedIcon, getContext());
    }

    /**
     * Backs the picker grid with one button per tag. When isFirst is true a click only marks the
     * choice and the confirm button sends it. When isFirst is false a click sends the choice at
     * once and closes the picker.
     */
    class InstrumentsAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<TagBean> list;
        private boolean isFirst;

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
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            BtnHolder holder = null;
            // A new view gets a holder and its button is added to tagButtonList; a recycled view
            // reuses its holder. Each inflated button is therefore recorded only once.
            if (convertView == null) {
                holder = new BtnHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_instrument_select_btn, null);
                holder.button = (Button) convertView.findViewById(R.id.btn);
                tagButtonList.add(holder.button);
                convertView.setTag(holder);
            } else {
                holder = (BtnHolder) convertView.getTag();
            }
            TagBean bean = list.get(position);
            final int index = Integer.valueOf(bean.id);
            holder.button.setText(bean.name);
            holder.button.setBackgroundResource(R.drawable.selector_instrument_button);
            holder.button.setPadding(0, (int) getResources().getDimension(R.dimen.dp_4), 0, 0);
            holder.button.setGravity(Gravity.CENTER);
            // The selected state is recomputed on every bind, because a recycled button may still
            // show another tag's state.
            holder.button.setSelected(instrumentId == index);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click stores the id, clears every recorded button, then marks only the
                    // clicked one.
                    instrumentId = index;
                    for (int i = 0; i < tagButtonList.size(); i++) {
                        tagButtonList.get(i).setSelected(false);
                    }
                    (((Button)view)).setSelected(true);
                    if (!InstrumentsAdapter.this.isFirst) {
                        // The broadcast carries instrumentId under "id"; the confirm and
                        // select-all buttons send the same action.
                        Intent intent = new Intent("ALBUM_SELECTED");
                        intent.putExtra("id", instrumentId);
                        getActivity().sendBroadcast(intent);
                        closeSelectDialog();
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * View holder stored as the tag of each picker cell.
     */
    class BtnHolder {
        Button button;
    }

    /**
     * Supplies three pages whose order matches the header buttons. Positions 0, 1 and 2 build
     * MusicHotFragment with 1, 3 and 2; any position past 1 gets 2.
     */
    private class MusicAdapter extends FragmentPagerAdapter {
        private String[] titles = {"热门", "关注", "最新"};

        private MusicAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new MusicHotFragment(1);
                case 1:
                    return new MusicHotFragment(3);
                default:
                    return new MusicHotFragment(2);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object o = super.instantiateItem(container, position);
            return o;
        }

        /**
         * Because this method is left empty, a page's fragment stays attached after it scrolls out
         * of range.
         */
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

    /**
     * Reflects upload state in the shared progress views. onProgress shows the progress layout,
     * and completion, cancel and error hide it.
     */
    private class UploadReciever extends UploadServiceBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }

        @Override
        public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
            super.onCompleted(uploadId, serverResponseCode, serverResponseMessage);
            // The bar is set to 100 before the layout is hidden, so a later upload starts from a
            // full bar until its first progress event.
            percent = 100;
            progress_uploading.setProgress(percent);
            uploading_layout.setVisibility(View.GONE);
            // The share helper is created on the first completion and reused after that.
            if (mshare == null) {
                mshare = new PFShare(DynamicsFragment.this);
            }
            Gson gson = new Gson();
            // The response is parsed once for the error code. Only errorCode 0 fills sendedMusic
            // from the "music" object; any other code, an empty or unparsable response, or a
            // JSONException, leaves it null, and nothing is offered to share.
            Result r = null;
            try {
                r = gson.fromJson(serverResponseMessage, Result.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // Reset before parsing, so an earlier upload's work is never offered again when this
            // response fails.
            sendedMusic = null;
            if (r != null && r.getErrorCode() == 0) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(serverResponseMessage);
                    String musicString = jsonObject.optString("music").toString();
                    sendedMusic = gson.fromJson(musicString, MusicBean.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
            // The share offers the work just published.
            if (sendedMusic != null) {
                mshare.shareLinkUrl(PFInterface.musicWebUrl("" + sendedMusic.id));
            }
        }

        @Override
        public void onCancelled(String uploadId) {
            super.onCancelled(uploadId);
            // Cancel and error set 0 and a status message, then hide the layout. The message is
            // seen when the next progress event shows the layout, and that event replaces it.
            percent = 0;
            progress_text.setText(R.string.music_upload_cancel);
            progress_uploading.setProgress(percent);
            uploading_layout.setVisibility(View.GONE);
        }

        @Override
        public void onProgress(String uploadId, int progress) {
            super.onProgress(uploadId, progress);
            // The upload's progress value goes straight to the bar. The layout is made visible on
            // every event, so it reappears for each new upload.
            percent = progress;
            progress_uploading.setProgress(percent);
            progress_text.setText(R.string.music_uploading);
            uploading_layout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(String uploadId, Exception exception) {
            super.onError(uploadId, exception);
            percent = 0;
            progress_uploading.setProgress(percent);
            progress_text.setText(R.string.music_upload_fail);
            uploading_layout.setVisibility(View.GONE);
        }
    }

    private void showSelectDialog(final boolean isFirst) {
        // Builds and shows a picker only when there is at least one tag and the main activity's
        // current tab index is 0; otherwise the call does nothing.
        if (tagsList.size() > 0 && MainActivity.instance.currentTabIndex == 0) {
            selectDialog = new Dialog(getActivity(), R.style.self_fullscreen_dialog);
            selectDialog.setContentView(R.layout.layout_instrument_select);
            PFHeader header = (PFHeader) selectDialog.getWindow().findViewById(R.id.dialog_header);
            header.setDefaultTitle("选择课程分类", "");
            header.getmLeftBtn().setVisibility(View.GONE);
            GridView gridInstruments = (GridView) selectDialog.getWindow().findViewById(R.id.list_instruments);
            InstrumentsAdapter instrumentsAdapter = new InstrumentsAdapter(tagsList, getActivity(), isFirst);
            gridInstruments.setAdapter(instrumentsAdapter);
            Button cancelBtn = (Button) selectDialog.getWindow().findViewById(R.id.btn_cancel);
            Button confirmBtn = (Button) selectDialog.getWindow().findViewById(R.id.btn_confirm);
            ImageButton closeBtn = (ImageButton) selectDialog.getWindow().findViewById(R.id.btn_close);
            // First-time mode shows the cancel and confirm buttons and hides close. The other mode
            // shows only close, because a tag click already sends the choice.
            if (isFirst) {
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
            // Confirm sends whatever instrumentId the last tag click left. If nothing was clicked,
            // that is the previous value.
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("ALBUM_SELECTED");
                    intent.putExtra("id", instrumentId);
                    getActivity().sendBroadcast(intent);
                    closeSelectDialog();
                }
            });
            Button selectAllBtn = (Button) selectDialog.getWindow().findViewById(R.id.btn_select_all);
            selectAllBtn.setPadding(0, (int) getResources().getDimension(R.dimen.dp_4), 0, 0);
            // Select-all resets the choice to 0 and sends it in either mode.
            selectAllBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    instrumentId = 0;
                    Intent intent = new Intent("ALBUM_SELECTED");
                    intent.putExtra("id", instrumentId);
                    getActivity().sendBroadcast(intent);
                    closeSelectDialog();
                }
            });

            selectDialog.show();
        }
    }

    private void closeSelectDialog() {
        // Does nothing when no picker has been built or when it is already dismissed.
        if (selectDialog != null && selectDialog.isShowing()) {
            selectDialog.dismiss();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Any hide or show change closes the shortcut overlay.
        headerButtonsLayout.setVisibility(View.GONE);
        super.onHiddenChanged(hidden);
    }

}
