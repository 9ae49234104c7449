/*
 * Displays a set of picture pages either as a swipeable pager with a page indicator or as a grid
 * of thumbnails, with buttons to download, share, switch view and rotate. QupuPresenter holds the
 * data, survives recreation through the saved-state bundle, and drives the screen through the
 * IQupuActivity callbacks. In pager mode the toolbar hides 3000 ms after the last interaction.
 * Each interaction calls showToolBar and then hideToolBar, which cancels the pending hide and
 * schedules a new one, restarting the countdown. A grid tap returns to the pager at the tapped
 * picture.
 */
package com.jalritec.ychmusic.activity3.soupu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.jalritec.common.HackyViewPager;
import com.jalritec.common.PFHeader;
import com.jalritec.model.QupuBean;
import com.jalritec.model.QupuLocal;
import com.jalritec.util.PFQupuDownloadUtil;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.QupuGridAdapter;
import com.jalritec.ychmusic.adapter.QupuPageAdapter;
import com.jalritec.ychmusic.presenter.QupuPresenter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;

public class QupuActivity extends BaseActivity implements
        IQupuActivity,
        QupuPageAdapter.IQupuPageAdapter,
        ViewPager.OnPageChangeListener, PFHeader.PFHeaderListener, AdapterView.OnItemClickListener {

    private PFHeader mHeaderLayout;
    private View toolBar;
    private CirclePageIndicator indicator_default;
    private ImageButton btn2view;
    private ImageButton btn2download;
    private ImageButton btn2share;
    private View btn2download_loading;

    ViewPager mViewPager;
    GridView mGridView;

    QupuPresenter mPresenter;
    QupuPageAdapter pageAdapter;
    QupuGridAdapter gridAdapter;

    public static Intent getIntent(Context context, int qupuid) {
        Intent intent = new Intent(context, QupuActivity.class);
        return intent;
    }

    public static Intent getIntent(Context context, QupuBean bean) {
        Intent intent = new Intent(context, QupuActivity.class);
        // Stores the bean under the "data" extra that onCreate reads when no presenter was saved.
        intent.putExtra("data", bean);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qupu);

        initViews();
        initEvents();

        // After recreation the presenter comes back from the saved bundle with its state; only on
        // a fresh start is a new one built from the intent's QupuBean.
        if (savedInstanceState != null) {
            mPresenter = savedInstanceState.getParcelable("presenter");
        }
        if (mPresenter == null) {
            mPresenter = new QupuPresenter();
            QupuBean bean = getIntent().getParcelableExtra("data");
            mPresenter.setData(bean);
        }
        // Runs in both cases, because a restored presenter still needs the new activity instance
        // as its view.
        mPresenter.setBaseActivity(this);
        // Keeps the display awake while this screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data is parsed on every resume; then the toolbar is shown and a hide is scheduled 3000
        // ms later.
        mPresenter.parseData();
        showToolBar();
        hideToolBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops any pending hide so that hideRunable does not run while the activity is paused.
        mHandler.removeCallbacks(hideRunable);
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
        mHeaderLayout.getmRightBtn().setText("已下载");
        mHeaderLayout.getmRightBtn().setTextColor(getResources().getColor(R.color.state_red));

        // The pager and the grid show the same pictures, and freshData decides which one is
        // visible.
        mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
        mGridView = (GridView) findViewById(R.id.view_grid);
        btn2view = (ImageButton) findViewById(R.id.btn2view);
        btn2download = (ImageButton) findViewById(R.id.btn2download);
        btn2share = (ImageButton) findViewById(R.id.btn2share);
        btn2download_loading = findViewById(R.id.btn2download_loading);
        indicator_default = (CirclePageIndicator) findViewById(R.id.indicator_default);
        toolBar = findViewById(R.id.button_layout);
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mViewPager.setOnPageChangeListener(this);
        mGridView.setOnItemClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("presenter", mPresenter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column count follows the requested orientation rather than newConfig: 4 columns when
        // landscape was requested, 2 otherwise.
        int orientation = this.getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            mGridView.setNumColumns(4);
        } else {
            mGridView.setNumColumns(2);
        }
    }


    /**
     * Handler created with the activity and used only to post and cancel hideRunable.
     */
    Handler mHandler = new Handler();
    /**
     * Hides the view-switch button, the toolbar and the page indicator together.
     */
    Runnable hideRunable = new Runnable() {
        @Override
        public void run() {
            btn2view.setVisibility(View.GONE);
            toolBar.setVisibility(View.GONE);
            indicator_default.setVisibility(View.GONE);
        }
    };

    /**
     * Schedules the hide only in pager mode, so in grid mode the toolbar stays visible.
     */
    public void hideToolBar() {
        if (mViewPager.getVisibility() == View.VISIBLE) {
            mHandler.postDelayed(hideRunable, 3000);
        }
    }

    public void showToolBar() {
        if (mViewPager.getVisibility() == View.VISIBLE) {
            // Cancels any pending hide before showing, so repeated show-then-hide pairs restart
            // the 3000 ms countdown instead of stacking several hides.
            mHandler.removeCallbacks(hideRunable);
            btn2view.setVisibility(View.VISIBLE);
            toolBar.setVisibility(View.VISIBLE);
            indicator_default.setVisibility(View.VISIBLE);
        }

    }

    public void changeOrientation(View view) {
        // Toggles between landscape and portrait; any requested orientation other than landscape,
        // for example unspecified, switches to landscape.
        int orientation = this.getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        this.setRequestedOrientation(orientation);
    }

    public void download(View view) {
        mPresenter.download(this);
    }

    public void share(View view) {
        mPresenter.shareUrl(this);
    }

    public void changeViewStyle(View view) {
        // Cancels the pending hide, then asks the presenter for the opposite mode (pager when the
        // pager is gone, grid when it is visible) and swaps the button icon to match.
        mHandler.removeCallbacks(hideRunable);
        if (mViewPager.getVisibility() == View.GONE) {
            mPresenter.setGrid(false);
            btn2view.setBackgroundResource(R.drawable.btn_moshi_0);
        } else {
            mPresenter.setGrid(true);
            btn2view.setBackgroundResource(R.drawable.btn_moshi_1);
        }
    }

    @Override
    public void freshData(String[] picArray, boolean isgrid) {
        if (isgrid) {
            mViewPager.setVisibility(View.GONE);
            indicator_default.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
        } else {
            mGridView.setVisibility(View.GONE);
            // In pager mode the indicator is made visible only when there is more than one
            // picture; with a single picture its visibility is left unchanged.
            if (picArray.length > 1) {
                indicator_default.setVisibility(View.VISIBLE);
            }
            mViewPager.setVisibility(View.VISIBLE);
        }
        // Both adapters are created on the first call and only refilled on later calls; the
        // indicator and its page listener are wired once, when the pager adapter is created.
        if (pageAdapter == null) {
            pageAdapter = new QupuPageAdapter(this, picArray);
            mViewPager.setAdapter(pageAdapter);
            indicator_default.setViewPager(mViewPager);
            indicator_default.setOnPageChangeListener(this);
            pageAdapter.setListener(this);
        } else {
            pageAdapter.setAlbum(picArray);
            pageAdapter.notifyDataSetChanged();
        }

        if (gridAdapter == null) {
            gridAdapter = new QupuGridAdapter(this, Arrays.asList(picArray));
            mGridView.setAdapter(gridAdapter);
        } else {
            gridAdapter.notifyDataSetChanged(Arrays.asList(picArray));
        }
        // Registers the presenter as the download listener again on every data refresh.
        PFQupuDownloadUtil.setListener(mPresenter);
    }

    @Override
    public void setTitle(String title) {
        mHeaderLayout.setDefaultTitle(title, title);
    }

    @Override
    public void setDownloadedState(int downloadstate) {
        // The spinner shows only while downloading; the button has one icon for downloaded, one
        // for downloading and a third for any other state.
        btn2download_loading.setVisibility(downloadstate == QupuLocal.DOWNLOADSTATE_DOWNLOADING ? View.VISIBLE : View.GONE);
        if (downloadstate == QupuLocal.DOWNLOADSTATE_DOWNLOADED) {
            btn2download.setBackgroundResource(R.drawable.btn_xiazai_2);
        } else if (downloadstate == QupuLocal.DOWNLOADSTATE_DOWNLOADING) {
            btn2download.setBackgroundResource(R.drawable.btn_xiazai_1_1);
        } else {
            btn2download.setBackgroundResource(R.drawable.btn_xiazai_0);
        }
    }

    @Override
    public void setShareAble(boolean isShareAble) {
        btn2share.setVisibility(isShareAble ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Any page selection or scroll state change counts as interaction and restarts the hide
     * countdown.
     */
    @Override
    public void onPageSelected(int position) {
        showToolBar();
        hideToolBar();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        showToolBar();
        hideToolBar();
    }

    @Override
    public void onSaveImageWithUrl(String url) {
        // Saving the image at this url is handed to the presenter, with this activity as context.
        mPresenter.doSave(this, url);
    }

    @Override
    public void onImageloadError(String err) {
        showCustomToast(err);
    }

    @Override
    public void onInteraction() {
        showToolBar();
        hideToolBar();
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {
        startActivity(QupuListActivity.class);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        changeViewStyle(null);
        mViewPager.setCurrentItem(position);
    }
}
