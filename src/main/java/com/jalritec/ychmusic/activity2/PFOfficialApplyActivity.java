/*
 * Shows a fixed menu of application entries and acts on taps by list position. Labels and icons
 * come from the apply_item_string and apply_item_icon resource arrays. The first entry opens the
 * teacher form only after the phone check passes; the next two open pages on the platform web
 * server. Pulling is disabled, so the list never reloads. The icon TypedArray lives as long as the
 * adapter and is recycled in onDestroy.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.common.PFHeader;
import com.jalritec.config.AppConstants;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFTeacherModifyActivity;

import org.kobjects.htmlview.DefaultRequestHandler;

public class PFOfficialApplyActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener {

    private OfficialAdapter mAdapter;
    private PullToRefreshListView mListView;
    private PFHeader mHeaderLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfofficial_apply);

        initViews();
        initEvents();

    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("官方申请", "");
        mHeaderLayout.setListener(this);

        mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
        // DISABLED turns off pulling in both directions, so this screen needs no refresh listener.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    @Override
    protected void initEvents()  {
        mAdapter = new OfficialAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            // The TypedArray is recycled once the screen is destroyed, so the adapter must not
            // read icons after this.
            mAdapter.itemIcon.recycle();
        }
    }

    /**
     * The row count follows the string array, so the icon array needs at least as many entries, in
     * the same order as the cases in onItemClick.
     */
    class OfficialAdapter extends BaseAdapter {
        String[] itemsString;
        TypedArray itemIcon;
        LayoutInflater mInflater;

        public OfficialAdapter() {

            itemsString = getResources().getStringArray(R.array.apply_item_string);
            itemIcon = getResources().obtainTypedArray(R.array.apply_item_icon);
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return itemsString.length;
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
            IconItemHolder holder;
            // Child views are looked up only when a row is inflated; reused rows take them from
            // the holder in the tag.
            if(convertView != null && convertView.getTag() != null) {
                holder = (IconItemHolder)convertView.getTag();
            } else {
                convertView = (View)mInflater.inflate(R.layout.list_iconitem_personal, null);
                holder = new IconItemHolder();
                convertView.setTag(holder);

                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.subTitle = (TextView)convertView.findViewById(R.id.subtitle);
                holder.icon = (ImageView)convertView.findViewById(R.id.photo);
            }

            holder.title.setText(itemsString[position]);
            holder.title.setTextColor(getResources().getColor(R.color.black_deep));
            holder.icon.setImageDrawable(itemIcon.getDrawable(position));
            return convertView;
        }
    }

    class IconItemHolder {
        TextView title;
        TextView subTitle;
        ImageView icon;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = null;

        // position 0 is the pull-to-refresh header
        switch (i - 1) {

            // Case order must match the string array. Index 0 opens the teacher form only when
            // checkPhone returns true; on false the method returns without opening anything.
            case 0: if (this.checkPhone("老师认证需要您先绑定手机")) {
                intent = new Intent(this, PFTeacherModifyActivity.class);
            } else {
                return;
            }
                break;

            case 1:
                String urlStr = null;
                // Web entries open through DefaultRequestHandler.webViewUrlPressed and leave
                // intent null, so nothing is started below.
                urlStr = String.format("%s%s", AppConstants.PLATFORM_MUSIC_WEB_SERVER, "/concert/apply.html");
                DefaultRequestHandler.webViewUrlPressed(urlStr, this);

                break;

            case 2:

                String urlStr_weike = String.format("%s%s", AppConstants.PLATFORM_MUSIC_WEB_SERVER, "/weike/apply");
                DefaultRequestHandler.webViewUrlPressed(urlStr_weike, this);

                break;

            default:break;
        }

        // Only the first entry sets an intent; every other position, including unknown ones, ends
        // here without starting an activity.
        if (intent != null) {


            startActivity(intent);
        }


    }
}
