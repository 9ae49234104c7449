package com.jalritec.ychmusic.activity3.music;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.wl.tiaoyinqi.MainActivity;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.SimpleAdapter;
import com.jalritec.config.AppConstants;
import com.jalritec.message.MessageNotificationManager;
import com.jalritec.model.MusicBean;
import com.jalritec.model.TagBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity3.album.AlbumCommendFragment;
import com.jalritec.ychmusic.activity3.question.PFMyQuestionsActivity;
import com.jalritec.ychmusic.activity3.question.QuestionsFragment;
import com.jalritec.ychmusic.activity3.soupu.SoupuActivity;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.readystatesoftware.viewbadger.BadgeView;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicsFragment extends BaseFragment implements PFHeader.PFHeaderListener, RoboSpiceInterface {
    private ViewPager pager;
    private PFHeader mHeaderLayout;
    private TabPageIndicator indicator;
	private MusicAdapter adapter;
    private RedDotReceiver mRedDotReceiver;
    private RelativeLayout instrumentsSelectorView;
    private ArrayList<Button> tagButtonList;

    /**
     * This is the music that the published dialog shows. showNoFooterDialog and the detail click
     * handler read it.
     */
    private MusicBean sendedMusic;
    private View topCover;

    /**
     * 0 and "全部" together mean no category filter. The select-all button restores this pair.
     */
    private int instrumentId = 0;
    private String instrumentName = "全部";

    /**
     * 0 is the 课程 page and 1 is the 求教 page. This value drives the right button's action and which
     * badge is shown.
     */
    private int currentPage = 0;

    private Dialog selectDialog;
    private ArrayList<TagBean> tagsList;

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_music_fg, container, false);
        return v;
    }

    @Override
    protected void initViews() {
        topCover = this.findViewById(R.id.top_cover);
        mHeaderLayout = (PFHeader) getView().findViewById(R.id.chatlist_header);
        mHeaderLayout.getmLeftBtn().setVisibility(View.GONE);
        mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
        mHeaderLayout.getmRightBtn().setText("工具");
        mHeaderLayout.setDefaultTitle("作品","");
        mHeaderLayout.setListener(this);

        // segment text
        mHeaderLayout.findViewById(R.id.segment_text).setVisibility(View.VISIBLE);
        ((TextView)mHeaderLayout.findViewById(R.id.button_one)).setText("课程");
        ((TextView)mHeaderLayout.findViewById(R.id.button_two)).setText("求教");
        mHeaderLayout.findViewById(R.id.button_one).setVisibility(View.VISIBLE);
        mHeaderLayout.findViewById(R.id.button_two).setVisibility(View.VISIBLE);
        mHeaderLayout.findViewById(R.id.button_three).setVisibility(View.GONE);
        mHeaderLayout.findViewById(R.id.header_stv_title).setVisibility(View.GONE);

        // Pages are added through this fragment's child manager, not the activity's fragment
        // manager.
        adapter = new MusicAdapter(getChildFragmentManager());

        pager = (ViewPager)findViewById(R.id.pager_music);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Any page change hides the tools overlay.
                instrumentsSelectorView.setVisibility(View.GONE);
                // The left category label comes back on page 0 only once tags have loaded.
                if(position == 0) {
                    mHeaderLayout.segmentText.check(R.id.button_one);
                    mHeaderLayout.getmRightBtn().setText("工具");
                    if(tagsList != null && tagsList.size() > 0) {
                        mHeaderLayout.getTVLeft().setVisibility(View.VISIBLE);
                    }
                } else {
                    mHeaderLayout.segmentText.check(R.id.button_two);
                    mHeaderLayout.getTVLeft().setVisibility(View.GONE);
                    mHeaderLayout.getmRightBtn().setText("我的求教");
                }
                updateRedDot();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        indicator = (TabPageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        // The indicator is bound but kept hidden, because the header's segment buttons act as the
        // tabs.
        indicator.setVisibility(View.GONE);

        // Any checked id other than button_one maps to page 1. This does not loop with
        // onPageSelected, because RadioGroup.check on the id that is already checked fires no
        // change callback.
        mHeaderLayout.segmentText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int page = 0;
                if(checkedId != R.id.button_one) {
                    page = 1;
                }
                pager.setCurrentItem(page);
            }
        });
        mHeaderLayout.findViewById(R.id.button_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHeaderLayout.segmentText.check(R.id.button_one);
            }
        });
        mHeaderLayout.findViewById(R.id.button_two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHeaderLayout.segmentText.check(R.id.button_two);
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        tagButtonList = new ArrayList<Button>();
        instrumentsSelectorView = (RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.layout_discovery_tools, null);

        ImageButton tuner = (ImageButton) instrumentsSelectorView.findViewById(R.id.tuner);
        ImageButton stave = (ImageButton) instrumentsSelectorView.findViewById(R.id.stave);
        tuner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(MainActivity.class);
                instrumentsSelectorView.setVisibility(View.GONE);
            }
        });
        stave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final WebViewActivity.PFWebOption option = new WebViewActivity.PFWebOption();
                option.setMenuAble(false);
                String url = String.format("%s%s", AppConstants.PLATFORM_MUSIC_WEB_SERVER, "/Pu/search");
                startActivity(SoupuActivity.createActivity(MusicsFragment.this.getActivity(), url, option));
                instrumentsSelectorView.setVisibility(View.GONE);
            }
        });

        // The overlay fills the area below the header, and a tap on its backdrop hides it.
        params.addRule(RelativeLayout.BELOW, R.id.chatlist_header);
        instrumentsSelectorView.setLayoutParams(params);
        instrumentsSelectorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instrumentsSelectorView.setVisibility(View.GONE);
            }
        });
        ((RelativeLayout)findViewById(R.id.base_layout)).addView(instrumentsSelectorView);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Counts may have changed while the fragment was away, so the badges are refreshed on
        // every resume.
        updateRedDot();
    }

    @Override
    protected void init() {
    }

    @Override
    protected void initEvents() {
        mRedDotReceiver = new RedDotReceiver();
        // This registration is paired with the unregisterReceiver call in onDestroy. Both use the
        // same activity.
        getActivity().registerReceiver(mRedDotReceiver, new IntentFilter("NOTIFICATION_REDDOT"));

        loadTags();

    }

    public void loadTags() {
        String tagsUrl = PFInterface.albumTagsUrl();
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(null, tagsUrl, 74, "albumTagsTag", 0, this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mRedDotReceiver);
    }

    @Override
    public void onLeftClicked() {
        instrumentsSelectorView.setVisibility(View.GONE);
        // Passing false opens the picker in immediate mode, with only a close button.
        showSelectDialog(false);
    }

    @Override
    public void onRightClicked() {
        // On page 1 the right button opens login (request code 10) when no user is logged in, and
        // otherwise opens the user's question list. On page 0 it toggles the tools overlay.
        if(currentPage == 1) {
            if (!AccountInfoManager.sharedManager().isUserLogined()) {
                Intent login = new Intent(getActivity(), PFPhoneLoginActivity.class);
                startActivityForResult(login, 10);
            } else {
                // my question list
                Intent intent = PFMyQuestionsActivity.createActivity(getActivity(), AccountInfoManager.sharedManager().isTeacher());
                startActivity(intent);
            }
        } else if(currentPage == 0) {
            if(instrumentsSelectorView.getVisibility() == View.GONE) {
                instrumentsSelectorView.setVisibility(View.VISIBLE);
            } else {
                instrumentsSelectorView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance proxy, String resultstr, String requestFlag) {
        try {
            JSONObject jsonObject = new JSONObject(resultstr);
            // optInt returns 0 when "errorCode" is missing, so a response without it counts as
            // success.
            int err = jsonObject.optInt("errorCode");
            if(err == 0) {
                String tag = proxy.getTag();
                // This tag must match the one passed in loadTags, or the tags response is ignored.
                if (tag.equalsIgnoreCase("albumTagsTag")) {
                    Gson gson = new Gson();
                    // isNull is true both for a missing key and for a JSON null, and in either
                    // case the tags are not refreshed.
                    if (!jsonObject.isNull("tags")) {

                        // This local list shadows the field. freshCommendTags copies it into the
                        // field only when it is non-empty.
                        ArrayList<TagBean> tagsList = gson.fromJson(jsonObject.optJSONArray("tags").toString(), new TypeToken<List<TagBean>>() {
                        }.getType());

                        freshCommendTags(tagsList);
                    }
                }
            } else {
                // A non-zero errorCode is routed to onRequestFailed, which does nothing here.
                onRequestFailed(proxy, requestFlag);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(proxy, requestFlag);
        }
    }

    private void freshCommendTags(ArrayList<TagBean> tagsList) {
        // An empty result hides the left label and leaves the previously stored tagsList
        // unchanged.
        if(tagsList.size() > 0) {
            mHeaderLayout.getTVLeft().setVisibility(View.VISIBLE);
            mHeaderLayout.getTVLeft().setText(instrumentName);
            mHeaderLayout.getTVLeft().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_jiantouxia, 0);
            // Any open picker is closed before tagsList is replaced. An open picker's adapter
            // holds the list it was built with, and the next showSelectDialog builds its adapter
            // from the new copy.
            closeSelectDialog();
            this.tagsList = new ArrayList<TagBean>();
            this.tagsList.addAll(tagsList);

            SharedPreferences sharedPreferences = MusicApplication.shareInstance().getSharedPreferences("instrument_tags",0);
            // The default of false makes the picker open automatically on the first tag load.
            boolean selected = sharedPreferences.getBoolean("instrument_tag_selected",false);

            // the selector is shown automatically only once
            if(!selected) {
                if(selectDialog == null || !selectDialog.isShowing()) {
                    showSelectDialog(true);
                }
                if(selectDialog != null && selectDialog.isShowing()) {
                // commit writes the flag synchronously before the method returns.
                SharedPreferences.Editor editor = MusicApplication.shareInstance().getSharedPreferences("instrument_tags",0).edit();
                editor.putBoolean("instrument_tag_selected",true);
                editor.commit();
                }
            }
        } else {
            mHeaderLayout.getTVLeft().setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance proxy, String requestFlag) {
    }

    @Override
    public void showDialog(int[] iconResource, String[] iconTitle, final int headerResource, final DialogPlus.Gravity gravity, boolean hasHeader, boolean hasFooter, final OnItemClickListener clickListener) {
        Holder holder;
        boolean isGrid;
        // A headerResource of 0 gives a list. Any other value gives a grid with one column per
        // icon.
        switch (headerResource){
            case 0:{
                holder = new ListHolder();
                isGrid = false;
            }
            break;
            default:{
                holder = new GridHolder(iconResource.length);
                isGrid = true;
            }
            break;
        }

        final OnDismissListener onDismissListener = new OnDismissListener() {
            @Override
            public void onDismiss(DialogPlus dialogPlus) {

            }
        };
        final OnCancelListener onCancelListener = new OnCancelListener() {
            @Override
            public void onCancel(DialogPlus dialogPlus) {

            }
        };
        final OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialogPlus, View view) {
                // Only taps on show_music_detail react. The last createIntent argument is false
                // when the music has a video count above 0, and true otherwise.
                if(view.getId() == R.id.show_music_detail) {
                    if(sendedMusic != null) {
                        if(sendedMusic.video > 0) {
                            startActivity(MusicActivity.createIntent(getContext(), null, sendedMusic.id, false));
                        } else {
                            startActivity(MusicActivity.createIntent(getContext(), null, sendedMusic.id, true));
                        }
                    }
                }
            }
        };

        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), isGrid, iconResource, iconTitle);

        if(hasHeader && hasFooter){
            showCompleteDialog(R.layout.header,R.layout.footer,holder,gravity,simpleAdapter,onClickListener,clickListener,onDismissListener,onCancelListener);
        }else if (hasHeader && !hasFooter){
            // Only this variant uses header_music_published, which is the header that contains the
            // music_published_icon view read in showNoFooterDialog.
            showNoFooterDialog(R.layout.header_music_published, holder, gravity, simpleAdapter, onClickListener, clickListener, onDismissListener, onCancelListener);
        }else if (!hasHeader && hasFooter){
            showNoHeaderDialog(R.layout.footer, holder,gravity,simpleAdapter,onClickListener,clickListener,onDismissListener,onCancelListener);
        }else {
            showOnlyContentDialog(holder, gravity, simpleAdapter, clickListener, onDismissListener,onCancelListener);
        }
    }

    @Override
    protected void showNoFooterDialog(int hearderLayoutRes, Holder holder, DialogPlus.Gravity gravity, BaseAdapter adapter, OnClickListener clickListener, OnItemClickListener onItemClickListener, OnDismissListener onDismissListener, OnCancelListener onCancelListener) {
        final DialogPlus dialog = new DialogPlus.Builder(getActivity())
                .setContentHolder(holder)
                .setHeader(hearderLayoutRes)
                .setCancelable(true)
                .setGravity(gravity)
                .setAdapter(adapter)
                .setOnClickListener(clickListener)
                .setOnItemClickListener(onItemClickListener)
                .setOnDismissListener(onDismissListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();

        InstrumentedDraweeView imageView = (InstrumentedDraweeView) dialog.getHeaderView().findViewById(R.id.music_published_icon);
        // sendedMusic must be non-null before this dialog is shown. Concatenating with "" turns
        // img into the string id that the loader takes.
        PFFrescoUtils.loadImageIconWithAttachmentId(sendedMusic.img + "", imageView, getContext());
    }


    class BtnHolder {
        Button button;
    }
    class InstrumentsAdapter extends BaseAdapter {
        private ArrayList<TagBean> list;
        private boolean isFirst;
        private Context mContext;
        public InstrumentsAdapter(ArrayList<TagBean> list, Context context, boolean isFirst) {
            this.list = list;
            this.isFirst = isFirst;
            mContext = context;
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
        public View getView(final int position, View view, ViewGroup viewGroup) {
            BtnHolder holder;
            if(view == null) {
                holder = new BtnHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.layout_instrument_select_btn, null);
                holder.button = (Button)view.findViewById(R.id.btn);
                // Only newly inflated buttons are added, so a recycled cell keeps its single
                // entry. The click handler walks this list to clear the selection on every button
                // before marking the tapped one.
                tagButtonList.add(holder.button);
                view.setTag(holder);
            } else {
                holder = (BtnHolder)view.getTag();
            }

            final TagBean bean = list.get(position);
            // bean.id must be a decimal integer string, because Integer.valueOf throws
            // NumberFormatException on anything else. Its value is compared with instrumentId to
            // mark the current choice.
            final int index = Integer.valueOf(bean.id);
            holder.button.setText(bean.name);
            holder.button.setBackgroundResource(R.drawable.selector_instrument_button);
            holder.button.setPadding(0, (int)getResources().getDimension(R.dimen.dp_4), 0, 0);
            holder.button.setGravity(Gravity.CENTER);

            if(instrumentId == index) {
                holder.button.setSelected(true);
            } else {
                holder.button.setSelected(false);
            }

            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    instrumentId = index;
                    instrumentName = bean.name;
                    for(int i = 0; i < tagButtonList.size(); i++) {
                        tagButtonList.get(i).setSelected(false);
                    }
                    v.setSelected(true);
                    // In first-run mode a tap only records instrumentId and instrumentName, and
                    // the confirm button applies them. In later openings a tap broadcasts the
                    // choice and closes the dialog right away.
                    if(!isFirst) {
                        loadAlbumWithId();
                    }
                }
            });
            return view;
        }
    }
    private void showSelectDialog(boolean isFirst) {

        // The picker opens only when tags have loaded and the main activity is on tab 0; otherwise
        // it returns without creating or replacing selectDialog. This method reads
        // tagsList.size(), so it expects tagsList to have been set by freshCommendTags.
        if(tagsList.size() <= 0 || com.jalritec.ychmusic.activity.MainActivity.instance.currentTabIndex !=0) {
            return;
        }
        selectDialog = new Dialog(getActivity(), R.style.self_fullscreen_dialog);
        selectDialog.setContentView(R.layout.layout_instrument_select);
        PFHeader header = (PFHeader) selectDialog.getWindow().findViewById(R.id.dialog_header);
        header.setDefaultTitle("选择课程分类","");
        header.getmLeftBtn().setVisibility(View.GONE);
        GridView gridView = (GridView) selectDialog.getWindow().findViewById(R.id.list_instruments);
        InstrumentsAdapter adapter = new InstrumentsAdapter(tagsList, getActivity(), isFirst);

        gridView.setAdapter(adapter);

        Button cancel = (Button) selectDialog.getWindow().findViewById(R.id.btn_cancel);
        final Button confirm = (Button) selectDialog.getWindow().findViewById(R.id.btn_confirm);
        ImageButton close = (ImageButton) selectDialog.getWindow().findViewById(R.id.btn_close);
        // First-run mode offers cancel and confirm. Later openings show only a close button.
        if(isFirst) {
            cancel.setVisibility(View.VISIBLE);
            confirm.setVisibility(View.VISIBLE);
            close.setVisibility(View.GONE);
        } else {
            cancel.setVisibility(View.GONE);
            confirm.setVisibility(View.GONE);
            close.setVisibility(View.VISIBLE);
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSelectDialog();
            }
        });

        final int shownId = instrumentId;
        final String shownName = instrumentName;
        cancel.setEnabled(true);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instrumentId = shownId;
                instrumentName = shownName;
                closeSelectDialog();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAlbumWithId();
            }
        });

        Button total = (Button)selectDialog.getWindow().findViewById(R.id.btn_select_all);
        total.setPadding(0, (int)getResources().getDimension(R.dimen.dp_4), 0, 0);
        total.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Id 0 with "全部" is the all-categories choice, the same pair the fields start
                // with.
                instrumentId = 0;
                instrumentName = "全部";
                loadAlbumWithId();
            }
        });
        selectDialog.show();
    }
    private void loadAlbumWithId() {
        // Every receiver registered for "ALBUM_SELECTED" gets the chosen id, where 0 means all
        // categories. The header label is then updated to match.
        Intent intent = new Intent("ALBUM_SELECTED");
        intent.putExtra("id", instrumentId);
        getActivity().sendBroadcast(intent);
        mHeaderLayout.getTVLeft().setVisibility(View.VISIBLE);
        mHeaderLayout.getTVLeft().setText(instrumentName);
        mHeaderLayout.getTVLeft().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_jiantouxia, 0);
        closeSelectDialog();
    }
    private void closeSelectDialog() {
        if(selectDialog != null && selectDialog.isShowing()) {
            selectDialog.dismiss();
        }
    }

    private class MusicAdapter extends FragmentPagerAdapter {
        private String[] titles = new String[] {"课程","求教"};

        private MusicAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new AlbumCommendFragment();
                    break;
                // Every position other than 0 yields the questions page. getCount limits positions
                // to 0 and 1.
                default: // 求教列表
                    fragment = new QuestionsFragment();
                    break;
            }
            return fragment;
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
            Object obj =  super.instantiateItem(container, position);
            return obj;
        }

        // pages are kept, never destroyed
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

    class RedDotReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            updateRedDot();
        }
    }

    private BadgeView myQuestionBadge;
    private BadgeView questionBadge;
    /**
     * A count of -1 hides a badge, 0 shows an empty badge, and a positive count shows the number.
     * The question badge appears only on page 0, and the my-question badge only on page 1.
     */
    private void updateRedDot() {
        int num = MessageNotificationManager.getInstance().getTypeOrNumberOfPosition("t_question");
        if(num > -1 && currentPage == 0) {
            if (questionBadge != null) {
                String s = "";
                if(num > 0) {
                    s = String.valueOf(num);
                }
                questionBadge.setTextStr(s);
            } else {
                // Child 1 of the segment group is the 求教 button, so the badge attaches to that
                // segment.
                questionBadge = com.jalritec.ychmusic.activity.MainActivity.getBadgeV(mHeaderLayout.segmentText.getChildAt(1), num > 0 ? String.valueOf(num) : "", mContext);
            }
            // Margins are given in dp and converted to pixels. For example, 12dp and 10dp at
            // density 2.0 become 24px and 20px.
            questionBadge.setBadgeMargin(DensityUtil.dip2px(mContext, 12), DensityUtil.dip2px(mContext, 10));
            questionBadge.show();
        } else {
            if(questionBadge != null) {
                questionBadge.hide();
            }
        }
        if(currentPage == 0) {
            if(myQuestionBadge != null) {
                myQuestionBadge.hide();
                // The badge is dropped so the next visit to page 1 builds a fresh one through
                // getBadgeV instead of reusing this instance.
                myQuestionBadge = null;
            }
            mHeaderLayout.getmRightBtn().setPadding(mHeaderLayout.getmRightBtn().getPaddingLeft(), mHeaderLayout.getmRightBtn()
                    .getPaddingTop(), 0, mHeaderLayout.getmRightBtn().getPaddingBottom());
        } else {
            num = MessageNotificationManager.getInstance().getTypeOrNumberOfPosition("my_question");
            if(num > -1) {
                mHeaderLayout.getmRightBtn().setPadding(mHeaderLayout.getmRightBtn().getPaddingLeft(), mHeaderLayout.getmRightBtn()
                        .getPaddingTop(), (int) getResources().getDimension(R.dimen.dp_8), mHeaderLayout.getmRightBtn().getPaddingBottom());
                if (myQuestionBadge != null) {
                    myQuestionBadge.setTextStr(num > 0 ? String.valueOf(num) : "");
                } else {
                    myQuestionBadge = com.jalritec.ychmusic.activity.MainActivity.getBadgeV(mHeaderLayout.getmRightBtn(), num > 0 ? String.valueOf(num) : "", getContext());
                }
                mHeaderLayout.getmRightBtn().setPadding(0, 0, DensityUtil.dip2px(mContext, 16), 0);
                myQuestionBadge.setBadgeMargin(DensityUtil.dip2px(mContext, 5));
                myQuestionBadge.show();
            } else {
                if(myQuestionBadge != null) {
                    mHeaderLayout.getmRightBtn().setPadding(0, 0, 0, 0);
                    myQuestionBadge.hide();
                }
            }
        }
    }
}
