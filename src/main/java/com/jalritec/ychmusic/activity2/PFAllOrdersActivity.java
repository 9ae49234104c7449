/*
 * Shows a fixed menu of order categories and opens the matching order screen when a row is tapped.
 * The labels and icons come from two parallel resource arrays read by the inner adapter, which
 * fills recycled rows by position. onCreate sets the layout, then initViews finds the header and
 * list, then initEvents attaches the adapter and click listener; the list must exist before the
 * adapter is set. The icon TypedArray is held for the activity's lifetime and released in
 * onDestroy.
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
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPersonalCenterFragment;
import com.jalritec.ychmusic.activity2.classroom.PFWeikeTradesActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertTradesActivity;

public class PFAllOrdersActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener {

    private PullToRefreshListView mListView;

    private PFHeader mHeaderLayout;

    private OfficialAdapter mAdapter;

    /**
     * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    class IconItemHolder {
        TextView title;
        TextView subTitle;
        ImageView icon;
    }

    /**
     * Row count follows the label array, and each row reads the icon at the same index, so the
     * icon array needs at least as many entries as the label array.
     */
    class OfficialAdapter extends BaseAdapter {

        /**
         * These initializers call the enclosing activity's getResources, so the adapter can only
         * be built once the activity is created, as initEvents does.
         */
        String[] itemsString = getResources().getStringArray(R.array.orders_item_string);
        TypedArray itemIcon = getResources().obtainTypedArray(R.array.orders_icon_string);
        private LayoutInflater mInflater;

        public OfficialAdapter() {
            this.mInflater = LayoutInflater.from(getApplicationContext());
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

        /**
         * A convertView that already carries a holder is reused as is; anything else is inflated
         * fresh and gets a new holder.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IconItemHolder holder = null;
            if (null != convertView && null != convertView.getTag()) {
                holder = (IconItemHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.list_iconitem_personal, null);
                holder = new IconItemHolder();
                convertView.setTag(holder);

                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                holder.icon = (ImageView) convertView.findViewById(R.id.photo);
            }
            holder.title.setText(itemsString[position]);
            // The colour is set on every bind, not only on inflate, so a recycled row always ends
            // up black_deep.
            holder.title.setTextColor(getResources().getColor(R.color.black_deep));
            holder.icon.setImageDrawable(itemIcon.getDrawable(position));
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfofficial_apply);
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null) {
            // Releases the TypedArray the adapter obtained; no icon may be read from it after this
            // point.
            mAdapter.itemIcon.recycle();
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("全部订单", "");
        mHeaderLayout.setListener(this);
        mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    @Override
    protected void initEvents() {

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
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // The position is decremented before matching: list position 1 opens concert trades, 2
        // classroom trades, 3 goods orders. Position 0 becomes -1 and falls to default, as does
        // anything past 3. Only the position is used, never getItem or getItemId.
        switch (--position) {
            case 0:
                startActivity(new Intent(PFConcertTradesActivity.createActivity(this, PFPersonalCenterFragment.isTeacher)));
                break;
            case 1:
                startActivity(new Intent(PFWeikeTradesActivity.createActivity(this, PFPersonalCenterFragment.isTeacher)));
                break;
            case 2:
                startActivity(new Intent(this, PFGoodsOrderActivity.class));
                break;
            default:
                break;
        }
    }

}
