/*
 * Lists saved works from the PFWork content provider in a plain one-line list. initViews binds the
 * ListView, and initEvents, which must run after it, queries the provider and attaches a cursor
 * adapter.
 */
package com.jalritec.ychmusic.activity2.record;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.dao.PFWork;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

/**
 * 用户作品本地数据库展示页面
 */
public class PFLocalWorksActivity extends BaseActivity {
    private ListView listView;
    private SimpleCursorAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_pflocal_works);

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        listView = (ListView)findViewById(R.id.work_list);
    }

    @Override
    protected void initEvents() {
        Uri uri = PFWork.Work.CONTENT_URI;
        String[] projection = null;
        // Matches the logged-in user's rows plus rows with USER_ID 0; for user 42 this reads
        // "USER_ID=42 or USER_ID=0".
        String selection = "USER_ID=" + AccountInfoManager.sharedManager().loginUserId() + " or USER_ID=0";
        String[] selectionArgs = null;
        String sortOrder = "NAME";
        // managedQuery lets the activity manage the cursor's lifecycle.
        Cursor cursor = managedQuery(uri, projection, selection, selectionArgs, sortOrder);
        // Columns pair with view ids by position, so with one id only NAME fills text1.
        mAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1, cursor,
                new String[] { "NAME", "WAV_PATH", "XML_PATH" }, new int[] { android.R.id.text1 }, 0);
        listView.setAdapter(mAdapter);
    }
}
