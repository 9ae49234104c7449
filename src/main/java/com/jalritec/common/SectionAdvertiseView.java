/*
 * Shows a looping banner of section images in an auto-scrolling pager with a dot indicator. The
 * constructor inflates the layout, connects the pager, adapter and indicator, and starts scrolling
 * every five seconds before any data exists. The pager stays empty until loadPostAds stores a
 * SectionBean and notifies the adapter. Each page loads its image through the shared Universal
 * Image Loader and opens its item's link when its button is tapped.
 */
package com.jalritec.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.jalritec.model.SectionBean;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import me.relex.circleindicator.CircleIndicator;

import org.kobjects.htmlview.DefaultRequestHandler;

public class SectionAdvertiseView extends RelativeLayout {

    /**
     * A single loader instance shared by the whole process, so all banners use the same
     * configuration and caches.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

	private final Context mContext;

    private AutoScrollViewPager defaultViewpager;
    private final CircleIndicator defaultIndicator;
    private SectionBean sectionBean;
    private SamplePagerAdapter mAdapter;

    public SectionAdvertiseView(Context context) {
        this(context, null);
    }

	public SectionAdvertiseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionAdvertiseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        // The loader is configured only once per process, with the application context, so the
        // first banner view built sets it up.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(MusicApplication
                    .shareInstance()));
        }

        // Pages are cleared before loading, cached on disk, scaled exactly to the view and decoded
        // as RGB_565. That format uses two bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder().resetViewBeforeLoading()
                .cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        
        inflate(mContext, R.layout.common_advertise_layout, this);

        defaultViewpager = (AutoScrollViewPager) findViewById(R.id.viewpager_default);
        defaultIndicator = (CircleIndicator) findViewById(R.id.indicator_default);
        mAdapter = new SamplePagerAdapter();
        defaultViewpager.setAdapter(mAdapter);
        defaultIndicator.setViewPager(defaultViewpager);
        // Cycling wraps from the last page back to the first, and the interval is in milliseconds.
        defaultViewpager.setCycle(true);
        defaultViewpager.setInterval(5000);
        defaultViewpager.startAutoScroll();
    }

    /**
     * section and its datas must be non-null here. The indicator is hidden for zero or one item,
     * since there is nothing to page between.
     */
    public void loadPostAds(SectionBean section){
        sectionBean = section;
        if(sectionBean.datas.size() > 1){
            defaultIndicator.setVisibility(VISIBLE);
        }else{
            defaultIndicator.setVisibility(INVISIBLE);
        }
        mAdapter.notifyDataSetChanged();
    }

    class SamplePagerAdapter extends PagerAdapter {

        /**
         * The number of getItemPosition calls still to be answered with POSITION_NONE after a data
         * change.
         */
        private int mChildCount = 0;

        @Override
        public void notifyDataSetChanged() {
            // For example, three items set the counter to 3, so the next three position queries
            // report each current page as gone and the pager builds those pages again from the new
            // data.
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        // Forces existing pages to be recreated after a data change
        @Override
        public int getItemPosition(Object object) {
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }

            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            // Zero when no section or list is set, which is the state before loadPostAds runs.
            return sectionBean != null && sectionBean.datas != null ? sectionBean.datas.size() : 0;
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            // Each page is inflated from advertise_item for its own data item. The banner image is
            // loaded from data.img.
            final SectionBean.DataBean data = sectionBean.datas.get(position);

            View imageLayout = LayoutInflater.from(mContext).inflate(
                    R.layout.advertise_item, container, false);
            
            ImageView imageView = (ImageView) imageLayout
                    .findViewById(R.id.banner);
            Button btn = (Button) imageLayout.findViewById(R.id.btn1);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The handler uses the data captured for this position, so each button opens
                    // its own item's link.
                    DefaultRequestHandler.webViewUrlPressed(data.link,mContext);
                }
            });

            int height = (int) MusicApplication.shareInstance().getResources()
                    .getDimension(R.dimen.photo_banner_size_normal);
            int width = 1080;
            if(MainActivity.instance!=null)
                width = MainActivity.instance.getWindowManager().getDefaultDisplay().getWidth();
            width /= 2;

               String uri = data.img;

                imageLoader.displayImage(uri, imageView,options);
            ((AutoScrollViewPager) container).addView(imageLayout, 0);

            // The page view is also its key object; isViewFromObject compares it by identity and
            // destroyItem removes it.
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
