/*
 * Builds the offline cache management screen. onCreate sets the layout, then binds the header bar,
 * space text, swipe-refresh container and load-more list, and inflates a separate header layout
 * whose caching, cached-count and empty sections are kept in fields. It extends the camera
 * package's BaseActivity rather than the app's own, so its setup steps are private methods called
 * from onCreate instead of overrides.
 */
package com.jalritec.ychmusic.activity2.offline;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;
import com.yixia.camera.demo.ui.BaseActivity;

/**
 * 离线缓存管理页面
 */
public class OfflineCacheActivity extends BaseActivity implements View.OnClickListener {

    private Context context;

    private PFHeader pfhOffline;
    private TextView tvSpaceInfo;
    private AutoSwipeRefreshLayout srlOfflineCache;
    private AutoLoadMoreRecyclerView rvOfflineCache;

    private View headerOfflineCache;
    private RelativeLayout rlCaching;
    private ImageView ivCaching;
    private TextView tvCachingCount;
    private TextView tvCachingInfo;
    private LinearLayout llCached;
    private TextView tvCachedCount;
    private RelativeLayout rlEmpty;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_cache);

        // Must be set before initView, which inflates the header through it; setContentView must
        // also come first so findViewById can find the layout's views.
        context = this;
        initView();
        initDataSet();
        initEvent();
    }

    private void initView() {
        pfhOffline = (PFHeader) findViewById(R.id.pfh_offline);
        tvSpaceInfo = (TextView) findViewById(R.id.tv_space_info);
        srlOfflineCache = (AutoSwipeRefreshLayout) findViewById(R.id.srl_offline_cache);
        rvOfflineCache = (AutoLoadMoreRecyclerView) findViewById(R.id.rv_offline_cache);

        // Inflated with no parent, so it is not attached to the screen here, and its views must be
        // looked up on headerOfflineCache rather than on the activity.
        headerOfflineCache = LayoutInflater.from(context).inflate(R.layout.header_offline_cache, null);
        rlCaching = (RelativeLayout) headerOfflineCache.findViewById(R.id.rl_caching);
        ivCaching = (ImageView) headerOfflineCache.findViewById(R.id.iv_caching);
        tvCachingCount = (TextView) headerOfflineCache.findViewById(R.id.tv_caching_count);
        tvCachingInfo = (TextView) headerOfflineCache.findViewById(R.id.tv_caching_info);
        llCached = (LinearLayout) headerOfflineCache.findViewById(R.id.ll_cached);
        tvCachedCount = (TextView) headerOfflineCache.findViewById(R.id.tv_cached_count);
        rlEmpty = (RelativeLayout) headerOfflineCache.findViewById(R.id.rl_empty);
    }

    private void initDataSet() {

    }

    private void initEvent() {

    }

    @Override
    public void onClick(View v) {
    }
}
