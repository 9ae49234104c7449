/*
 * Image carousel whose height follows its width through the w_h ratio and drops to zero while
 * there are no images. loadPostAds hands the image entries to the adapter, which builds one page
 * per entry, loads a width-sized image through Universal Image Loader and opens
 * PhotoDetailsActivity on tap. A circle indicator is attached only for more than one image. Its
 * scroll state is kept in state so checkCanDoRefresh can report whether a drag is in progress.
 */
package com.jalritec.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalritec.api.PFInterface;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PhotoDetailsActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import me.relex.circleindicator.CircleIndicator;

public class PFPhotoViewPager extends RelativeLayout {
    private static final String TAG = "PFAdvertiseView";
    private final CircleIndicator defaultIndicator;
    private final Context mContext;
    private ViewPager defaultViewpager;
    /**
     * Last scroll state reported by the indicator's page listener; it stays 0 until the indicator
     * is attached, which happens only for two or more images.
     */
    public int state;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类
    private String[] imgs;


    /**
     * Width divided by height, read from the w_h attribute with a default of 1, which makes the
     * view square.
     */
    private float w_h = 1f;
    private SamplePagerAdapter mAdapter;

    public PFPhotoViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(attrs, defStyle);
        // The loader is a process-wide singleton, so it gets the default configuration only if it
        // was not set up earlier.
        if (!imageLoader.isInited())
            imageLoader.init(ImageLoaderConfiguration
                    .createDefault(MusicApplication.shareInstance()));

        // Empty URIs show the placeholder drawable, old content is cleared before each load, and
        // images are cached on disk, decoded as RGB_565 and faded in over 300 ms.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_load_hd)
                .resetViewBeforeLoading().cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300)).build();

        inflate(mContext, R.layout.common_photoviewpager_layout, this);

        defaultViewpager = (ViewPager) findViewById(R.id.viewpager_default);
        defaultIndicator = (CircleIndicator) findViewById(R.id.indicator_default);

        // The adapter reads imgs directly, so it shows no pages until loadPostAds sets the array.
        mAdapter = new SamplePagerAdapter();
        defaultViewpager.setAdapter(mAdapter);
    }

    public PFPhotoViewPager(Context context) {
        this(context, null);
    }

    public PFPhotoViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.PFPhotoViewPager, defStyle, 0);
        w_h = a.getFloat(R.styleable.PFPhotoViewPager_w_h, 1f);
        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int layout_w = right - left;
        // Example: a width of 1080 with w_h 1.5 gives a height of 720.
        int layout_h = (int) (layout_w / w_h);
        layout_h = (null == imgs || imgs.length <= 0) ? 0 : layout_h;
        if (changed) {
            // On a size change, the height is written back into the layout params and the view is
            // laid out again, so the parent reserves the computed height.
            getLayoutParams().height = layout_h;
            layout(left, top, right, top + layout_h);
        }
        super.onLayout(changed, left, top, right, top + layout_h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int layout_w = MeasureSpec.getSize(widthMeasureSpec);
        // Measures from the offered width rather than from the children, so the measured height is
        // the ratio height, or zero with no images.
        int layout_h = (int) (layout_w / w_h);
        layout_h = (null == imgs || imgs.length <= 0) ? 0 : layout_h;
        setMeasuredDimension(layout_w, layout_h);
    }

    public void loadPostAds(String[] _imgs) {
        imgs = _imgs;
        // notifyDataSetChanged rebuilds every page because getItemPosition returns POSITION_NONE,
        // and requestLayout lets onMeasure pick up the new height.
        mAdapter.notifyDataSetChanged();
        this.requestLayout();
        if (null != imgs && imgs.length > 0) {
            this.invalidate();
            if (imgs.length > 1) {
                defaultIndicator.setViewPager(defaultViewpager);
                defaultIndicator.setVisibility(View.VISIBLE);
                defaultIndicator
                        .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageScrollStateChanged(int scrollState) {
                                state = scrollState;
                            }

                            @Override
                            public void onPageSelected(int position) {

                            }
                        });
            }
            this.requestLayout();
        }
    }

    public boolean checkCanDoRefresh() {
        // 1 is ViewPager.SCROLL_STATE_DRAGGING, so this returns false only while a drag between
        // pages is in progress.
        return this.state != 1;
    }

    class SamplePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imgs == null ? 0 : imgs.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            View imageLayout = LayoutInflater.from(mContext).inflate(
                    R.layout.photo_item, container, false);
            ImageView imageView = (ImageView) imageLayout
                    .findViewById(R.id.banner);
            Button btn = (Button) imageLayout.findViewById(R.id.btn1);
            btn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(TAG, "click at: " + position);
                    // The detail screen receives the whole array and the tapped index.
                    mContext.startActivity(PhotoDetailsActivity.createIntent(mContext,imgs,position));
                }
            });

            // Image width is the screen width when MainActivity.instance exists, otherwise the
            // normal banner dimension; the URL builder gets a height of 0.
            int photoW = (int) MusicApplication.shareInstance().getResources().getDimension(R.dimen.photo_banner_size_normal);
            if(MainActivity.instance != null){
                photoW = MainActivity.instance.getWindowManager().getDefaultDisplay().getWidth();
            }
            String imageDownloadUrl =
                    PFInterface.imageAttachmentUrl(imgs[position],
                            new PFInterface.Size(photoW, 0));
            imageLoader.displayImage(imageDownloadUrl, imageView, options);
            ((ViewPager) container).addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes the pager rebuild all pages after each data
            // change.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
