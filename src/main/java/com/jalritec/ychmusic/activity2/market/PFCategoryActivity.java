/*
 * Shows the items of one product category in the list screen inherited from PFConvertActivity,
 * loading pages of that category from the server and hiding two views of the inherited advertise
 * header.
 */
package com.jalritec.ychmusic.activity2.market;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFConvertActivity;

/**
 * 商品分类内容展示界面。
 *
 */
public class PFCategoryActivity extends PFConvertActivity {

    public static Intent createIntent(Context context, int categoryID) {
        Intent in = new Intent(context, PFCategoryActivity.class);
        in.putExtra("id", categoryID);
        return in;
    }


    @Override
    protected void loadVirtualInfo() {
        // A missing extra falls back to category 0; the paging values come from mVirtualPage, and
        // putNetworkTask registers the request.
        int id = getIntent().getIntExtra("id", 0);
        String itemCategoryUrl = PFInterface.itemCategoryUrl(id, mVirtualPage.page, mVirtualPage.size, mVirtualPage.time);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, itemCategoryUrl, 74,
                "freshRequestTag", 0, this));
    }


    @Override
    protected void initViews() {
        super.initViews();
        advertiseLayout.findViewById(R.id.all_item).setVisibility(View.GONE);
        advertiseLayout.findViewById(R.id.line_h).setVisibility(View.GONE);

    }
}
