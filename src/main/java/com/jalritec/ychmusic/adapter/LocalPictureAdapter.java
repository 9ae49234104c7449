package com.jalritec.ychmusic.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.timqi.sectorprogressview.SectorProgressView;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

public class LocalPictureAdapter extends PagerAdapter {

    /**
     * Kept as an Activity rather than a plain Context because its layout inflater builds each
     * page.
     */
    private Activity	context;
    private String[]	album;
    /**
     * ImageLoader is a process-wide singleton, so this field and the loader in other adapters
     * point to the same instance.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private final DisplayImageOptions options;
    public LocalPictureAdapter(Activity context, String[] album) {
        this.context = context;
        this.album = album;
        // Initialises the loader only if no other code has configured it yet, using the
        // application's default configuration, so creating a second adapter does not re-run init.
        if(!imageLoader.isInited()){
            imageLoader.init(ImageLoaderConfiguration.createDefault(MusicApplication.shareInstance()));
        }
        // Every page uses the same options: placeholders for an empty URI and for a failed load,
        // exact scaling, disk caching with memory caching off, RGB_565 decoding at 2 bytes per
        // pixel, and EXIF orientation applied.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_load_hd)
                .showImageOnFail(R.drawable.ic_delete)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();
    }

    /**
     * Replaces the whole backing array. A null array is allowed and gives zero pages through
     * getCount.
     */
    public void notifyDataSetChanged(String[] album){
        this.album = album;
        super.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return album == null ? 0 : album.length;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        // The ViewPager supplies a position in 0..getCount()-1, and each entry is a plain
        // filesystem path.
        final String uri = album[position];
        final View imageLayout = context.getLayoutInflater().inflate(R.layout.pro_imageshow, container, false);
        PhotoView photoView = (PhotoView) imageLayout.findViewById(R.id.image);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final SectorProgressView spinner = (SectorProgressView) imageLayout.findViewById(R.id.spv);
        String imgUrl =Uri.fromFile(new File(uri)).toString();
        imageLoader.displayImage(imgUrl, photoView, options,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        spinner.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        switch (failReason.getType()) {
                            case IO_ERROR:
                                break;
                            case DECODING_ERROR:

                                break;
                            case NETWORK_DENIED:

                                break;
                            case OUT_OF_MEMORY:

                                break;
                            case UNKNOWN:

                                break;
                        }
                        // Whatever the failure type, the spinner is hidden so the failure
                        // placeholder from the options shows.
                        spinner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        spinner.setVisibility(View.GONE);
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        // Percent of bytes read so far, e.g. 512 of 2048 gives 25.0.
                        spinner.setPercent((float) ((100.f * current) / total));
                    }
                });

        ((ViewPager) container).addView(imageLayout, 0);
        // The returned layout is the key object that isViewFromObject compares and destroyItem
        // later removes from the container.
        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Answering POSITION_NONE for every object makes notifyDataSetChanged destroy and recreate
        // all live pages, so new paths appear even at unchanged positions.
        return POSITION_NONE;
    }

}
