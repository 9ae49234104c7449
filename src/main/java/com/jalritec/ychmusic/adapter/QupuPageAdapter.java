/*
 * Feeds a ViewPager with one zoomable image page per entry of a URL array. For each page it looks
 * in the app's files directory for a file named by MD5Encode of the URL and loads that local file,
 * or the URL itself when no such file exists, through the shared Universal Image Loader. A sector
 * progress view tracks the download, and once the bitmap arrives a PhotoViewAttacherEx adds
 * zooming, a long-press save dialog and tap or matrix-change callbacks. All outward events go to
 * an optional IQupuPageAdapter listener.
 */
package com.jalritec.ychmusic.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fanhl.photoview.PhotoViewAttacherEx;
import com.jalritec.player.PTTJDownLoadUtil;
import com.jalritec.util.PFActivityUtils;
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

import uk.co.senab.photoview.PhotoViewAttacher;

public class QupuPageAdapter extends PagerAdapter {

    /**
     * Page position indexes straight into this array, so it must be non-null; getCount returns its
     * length.
     */
    String album[];
    Activity activity;

    /**
     * Only swaps the array; the pager sees the new length when it next refreshes through
     * notifyDataSetChanged.
     */
    public void setAlbum(String[] album) {
        this.album = album;
    }

    private DisplayImageOptions options;
    /**
     * ImageLoader.getInstance returns a process-wide singleton that every adapter instance shares.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private static final String TAG = "QupuPageAdapter";

    public QupuPageAdapter(Activity activity, String album[]) {
        this.album = album;
        this.activity = activity;
        // The singleton is initialised only on first use, with the default configuration built
        // from the application context, so later adapters reuse that setup.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(MusicApplication.shareInstance()));
        }
        // Disk caching is on and memory caching is off, so pages reload from disk rather than
        // keeping bitmaps in RAM; RGB_565 uses 2 bytes per pixel instead of 4. Empty URIs show
        // pic_load_hd and failures show ic_delete.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_load_hd)
                .showImageOnFail(R.drawable.ic_delete)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).build();
    }

    @Override
    public int getCount() {
        return album.length;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {

        // Inflated with attachToRoot false because the view is added to the pager by hand at the
        // end of this method.
        View imageLayout = activity.getLayoutInflater().inflate(R.layout.pro_imageshow_qupu, container, false);

        String url = album[position];
        // The local copy is looked up under a name derived from the URL, so the same URL always
        // maps to the same file in getFilesDir.
        final String filename = PTTJDownLoadUtil.MD5Encode(album[position]);
        final String fileUrl = activity.getFilesDir().getPath() + "/" + filename;
        String uri = null;
        boolean finalIsNetPhoto;
        // prefer the locally saved copy, otherwise load from the network
        if (new File(fileUrl).exists()) {
            uri = Uri.fromFile(new File(fileUrl)).toString();
            finalIsNetPhoto = false;
        } else {
            uri = album[position];
            finalIsNetPhoto = true;
        }
        final boolean finalIsNetPhoto1 = finalIsNetPhoto;
        final String finalUri = uri;
        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!finalIsNetPhoto1) {
                }

                final String[] items = {"保存图片"};

                new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onSaveImageWithUrl(finalUri);
                        }
                    }
                }).show();

                return true;
            }
        };

        final ImageView photoView = (ImageView) imageLayout.findViewById(R.id.image);

        final SectorProgressView spinner = (SectorProgressView) imageLayout.findViewById(R.id.spv);
        String url2load = uri;

        // onLoadingStarted shows the spinner, while both completion and failure hide it again;
        // progress updates drive its fill in between.
        imageLoader.displayImage(url2load, photoView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                String message = null;
                // Each failure type maps to its own message, which is logged and sent to
                // onImageloadError.
                switch (failReason.getType()) {
                    case IO_ERROR:
                        message = "下载错误";
                        break;
                    case DECODING_ERROR:
                        message = "图片无法显示";
                        break;
                    case NETWORK_DENIED:
                        message = "网络有问题，无法下载";
                        break;
                    case OUT_OF_MEMORY:
                        message = "图片太大无法显示";
                        break;
                    case UNKNOWN:
                        message = "未知的错误";
                        break;
                }
                Log.d(TAG, message);

                if (listener != null) {
                    listener.onImageloadError(message);
                }
                spinner.setVisibility(View.GONE);

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                spinner.setVisibility(View.GONE);
                // The attacher is created only after a successful load, so zoom, long-press and
                // tap handling exist only on pages whose image arrived. In landscape the image is
                // cropped from the top.
                PhotoViewAttacherEx myAttach = new PhotoViewAttacherEx(photoView);
                if (PFActivityUtils.isScreenLandscape(activity)) {
                    myAttach.setScaleType(PhotoViewAttacherEx.ScaleTypeEx.CROP_TOP);
                }
                myAttach.setParentIsVertical(true);
                myAttach.setOnLongClickListener(longClick);
                // Every zoom or pan change and every tap on the photo reports onInteraction.
                myAttach.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                    @Override
                    public void onMatrixChanged(RectF rect) {
                        if (listener != null) {
                            listener.onInteraction();
                        }
                    }
                });
                myAttach.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        if (listener != null) {
                            listener.onInteraction();
                        }
                    }
                });
            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int i, int i1) {
                Log.d(TAG, "i:" + i + " i1:" + i1);
                // The percent is the first count over the second times 100; for example 512 and
                // 2048 give 25.0.
                spinner.setPercent(i * 100.0f / i1);
            }
        });

        ((ViewPager) container).addView(imageLayout, 0);
        // The returned view is also the pager's key object, which is why isViewFromObject compares
        // by identity.
        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem added, identified by the key object it
        // returned.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Callbacks for page interaction, save requests and load failures; all three are optional
     * because every call site null-checks the listener.
     */
    public interface IQupuPageAdapter {
        public void onInteraction();

        public void onSaveImageWithUrl(String url);

        public void onImageloadError(String message);
    }

    IQupuPageAdapter listener;

    public void setListener(IQupuPageAdapter listener) {
        this.listener = listener;
    }
}
