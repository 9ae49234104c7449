/*
 * Shows a list of attachment id strings as photos. Each id is loaded into its cell's drawee
 * through PFFrescoUtils.loadImageIconWithAttachmentId.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ViewHolder;

import java.util.List;

public class PhotoAdapter extends CommonAdapter<String> {

    public PhotoAdapter(Context mContext, List<String> mDataList) {
        super(mContext, mDataList, R.layout.personal_photo_item);
    }

    @Override
    protected void setViewInfo(ViewHolder holder, String attachmentId,
            int position) {
        InstrumentedDraweeView photo = (InstrumentedDraweeView) holder
                .findViewById(R.id.photo_talk);
        // The id string is passed as it is; this adapter builds no URL of its own.
        PFFrescoUtils.loadImageIconWithAttachmentId(attachmentId, photo,
                getContext());
    }
}
