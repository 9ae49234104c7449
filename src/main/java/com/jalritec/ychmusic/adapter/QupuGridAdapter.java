/*
 * Displays a grid of image URLs with Universal Image Loader, preferring a copy already saved in
 * the app's private files directory. Each cell's height is half the screen width. The shared
 * loader is initialised on first use with the application's default configuration.
 */
package com.jalritec.ychmusic.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.jalritec.player.PTTJDownLoadUtil;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.List;

public class QupuGridAdapter extends CommonAdapter<String> {

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    public QupuGridAdapter(Context mContext, List<String> mDataList) {
        super(mContext, mDataList, R.layout.layout_qupu_item_cover);
        // The loader is a singleton, so it is initialised only when no other code has done so yet.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(MusicApplication.shareInstance()));
        }
        // These options enable disk caching, reset the view before each load, scale exactly and
        // decode as RGB_565. They show a placeholder for an empty URI and an icon on failure.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_load_hd)
                .showImageOnFail(R.drawable.ic_delete)
                .resetViewBeforeLoading()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
    @Override
    protected void setViewInfo(ViewHolder holder, String item, int position) {
        // Prefer the locally cached copy, named by the MD5 of the remote URL
        String filename = PTTJDownLoadUtil.MD5Encode(getItem(position));
        // The candidate local copy is the files directory plus a slash plus the hex name returned
        // for the URL.
        String fileUrl = getContext().getFilesDir().getPath() + "/" + filename;
        ImageView image = (ImageView) holder.findViewById(R.id.qupu_cover);
        // The height is half the display width, e.g. a 1080 px wide screen gives 540 px. The cast
        // needs the adapter's context to be an Activity.
        image.getLayoutParams().height = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getWidth()/2;
        String uri = !new File(fileUrl).exists()?getItem(position):Uri.fromFile(new File(fileUrl)).toString();
        imageLoader.displayImage(uri, image, options);
    }
}
