/*
 * Shows one music album as a header with cover, title and optional description, above a list of
 * its pieces, and opens a piece's detail screen when a row is tapped. onCreate reads the album id,
 * builds the views, then creates MusicAlbumPresenter and asks it to load. The presenter answers
 * through freshAlbum and freshList. The swipe layout shows a refresh spinner from the start until
 * freshList arrives.
 */
package com.jalritec.ychmusic.activity3.music;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.MusicAlbumAdapter;
import com.jalritec.ychmusic.presenter.MusicAlbumPresenter;

import java.util.List;

public class MusicAlbumActivity extends BaseActivity<MusicAlbumPresenter> implements IMusicAlbumActivity, AdapterView.OnItemClickListener, PFHeader.PFHeaderListener {

    /**
     * Intent key shared by createIntent and onCreate.
     */
    private static final String ALBUM_ID = "ALBUM_ID";
    int albumId;

    AutoSwipeRefreshLayout swipeRefreshLayout;

    MusicAlbumAdapter mAdapter;

    InstrumentedDraweeView photo;
    TextView title;
    TextView description;

    View descriptionLine;

    private PFHeader mHeaderLayout = null;

    public static Intent createIntent(Context context, int id) {
        Intent intent = new Intent(context, MusicAlbumActivity.class);
        intent.putExtra(ALBUM_ID, id);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_album);

        Intent intent = getIntent();
        // Without the extra, albumId keeps the field default of 0, and that value goes to the
        // presenter.
        if (intent.hasExtra(ALBUM_ID)) {
            albumId = intent.getIntExtra(ALBUM_ID, 0);
        }

        initViews();
        initEvents();

        // The presenter is created after initViews because its callbacks write into the views
        // found there.
        presenter = new MusicAlbumPresenter(this, albumId);
        presenter.loadAlbumInfo();
    }

    @Override
    protected void initViews() {
        swipeRefreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        swipeRefreshLayout.autoRefresh();

        PullToRefreshListView mylist = (PullToRefreshListView) findViewById(R.id.mylist);
        // Pull-to-refresh on the list is turned off; the surrounding swipe layout provides the
        // only refresh indicator.
        mylist.setMode(PullToRefreshBase.Mode.DISABLED);
        // Starts with no data; freshList supplies the rows later.
        mAdapter = new MusicAlbumAdapter(this, null);
        mylist.setAdapter(mAdapter);
        mylist.setOnItemClickListener(this);

        View v = LayoutInflater.from(this).inflate(R.layout.layout_album_header, null);

        mylist.getRefreshableView().addHeaderView(v);

        photo = (InstrumentedDraweeView) findViewById(R.id.app_cover);
        title = (TextView) findViewById(R.id.title);
        description = (TextView) findViewById(R.id.description);
        descriptionLine = (View) findViewById(R.id.description_line);

        mHeaderLayout = (PFHeader) findViewById(R.id.header);
        mHeaderLayout.setDefaultTitle("音乐专题", "");
        mHeaderLayout.setListener(this);

    }

    @Override
    protected void initEvents() {
    }

    @Override
    public void freshList(List<MusicBean> datas) {
        // Stops the spinner started in initViews and disables the swipe, so the list cannot be
        // pulled to reload afterwards.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);
        mAdapter.notifyDataSetChanged(datas);
    }

    @Override
    public void freshAlbum(AlbumBean albumBean) {
        title.setText(albumBean.title);
        // The description and its divider are made visible only for non-empty text; otherwise they
        // keep their layout visibility.
        if (!TextUtils.isEmpty(albumBean.description)) {
            description.setText(albumBean.description);
            description.setVisibility(View.VISIBLE);
            descriptionLine.setVisibility(View.VISIBLE);
        }
        PFFrescoUtils.loadImageBannerWithAttachmentId("" + albumBean.cover, photo, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position counts the header row added in initViews; the null check skips any row that
        // yields no MusicBean.
        MusicBean musicBean = (MusicBean) parent.getAdapter().getItem(position);
        if (musicBean != null) {
            // The boolean passed is false when the piece has a positive video value and true
            // otherwise; img is passed as a string.
            if (musicBean.video > 0) {
                startActivity(MusicActivity.createIntent(this, "" + musicBean.img, musicBean.id, false));
            } else {
                startActivity(MusicActivity.createIntent(this, "" + musicBean.img, musicBean.id, true));
            }
        }
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {

    }
}
