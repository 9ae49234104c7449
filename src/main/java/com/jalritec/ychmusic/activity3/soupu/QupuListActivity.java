/*
 * Shows the stored QupuLocal items in a pull-to-refresh list with pulling turned off, where
 * swiping a row reveals one delete button. The activity is the view side of a QupuListPresenter.
 * onCreate creates the presenter and attaches this activity to it, onResume asks it to load data,
 * and the presenter's result reaches onFreshData. Row clicks, swipe deletes and adapter callbacks
 * (retry, open) each pass an index to the presenter, which holds the data list.
 */
package com.jalritec.ychmusic.activity3.soupu;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshMenuListView;
import com.jalritec.common.PFHeader;
import com.jalritec.model.QupuLocal;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.PFQupuDownloadUtil;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.QupuListAdapter;
import com.jalritec.ychmusic.presenter.QupuListPresenter;

import java.util.List;

public class QupuListActivity extends BaseActivity implements IQupuListActivity, PFHeader.PFHeaderListener, QupuListAdapter.QupuListAdapterListener, AdapterView.OnItemClickListener {
    private QupuListPresenter      presenter;
    private PFHeader               mHeaderLayout;
    private PullToRefreshMenuListView mListView;
    private QupuListAdapter        mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qupu_list);
        // The presenter is created and attached before the views are set up, so every listener
        // registered afterwards can forward to it.
        this.presenter = new QupuListPresenter();
        presenter.setBaseActivity(this);
        initViews();
        // initEvents must run after initViews, since both listeners it sets need the views looked
        // up there.
        initEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data is reloaded on every resume, so returning from another screen refreshes the list.
        presenter.loadData(getApplicationContext());
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.setDefaultTitle("已下载", "");
        mListView = (PullToRefreshMenuListView) findViewById(R.id.chatlist_listview);
        // Pulling is disabled, so the list changes only when onFreshData receives a new result.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(DensityUtil.dip2px(QupuListActivity.this, 90));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };

        mListView.getRefreshableView().setMenuCreator(creator);

        mListView.getRefreshableView().setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                QupuLocal qupu = (QupuLocal) presenter.getDatas().get(position);

                // The swipe position is used as given here, while onItemClick subtracts one from
                // its position.
                switch (index) {
                    case 0: // delete
                        deleteQupu(position);
                        break;
                }

                // Returning false lets the swipe menu library close the opened menu after the
                // click.
                return false;
            }
        });

    }

    private void deleteQupu(int position) {
        presenter.delete(getApplicationContext(), position);
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onFreshData(List<QupuLocal> datas) {
        // The adapter is built on the first result and reused afterwards. Later results are pushed
        // into the existing adapter, so the list keeps one adapter across reloads.
        if (mAdapter == null) {
            mAdapter = new QupuListAdapter(this, datas);
            mListView.setAdapter(mAdapter);
            mAdapter.setListener(this);
        } else {
            mAdapter.notifyDataSetChanged(datas);
        }

        // The presenter is registered with PFQupuDownloadUtil on every refresh, including the
        // first.
        PFQupuDownloadUtil.setListener(presenter);
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onItemRetry(int index) {
        presenter.reTry(getApplicationContext(), index);
    }

    @Override
    public void onItemOpen(int index) {
        presenter.open(this, index);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The list position is reduced by one before it reaches the presenter, so row 1 opens data
        // index 0.
        presenter.open(this, position - 1);
    }

}
