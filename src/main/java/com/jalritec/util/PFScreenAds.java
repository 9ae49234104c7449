/*
 * Shows a one-time popup of advertisements when an activity resumes. A lazily created singleton
 * keeps a list of ad beans cached on disk. Each onResume drops ads whose link cannot be handled or
 * that were already marked read, then either shows what remains or asks the server for a fresh
 * list. The network callback parses the list and an optional banner size, filters and caches the
 * list, and re-enters resume so it can be shown. Showing runs a background task that preloads the
 * banners and, if needed, works out their aspect ratio, then opens a dialog whose pager builds one
 * page per ad and marks each ad read as its page is created.
 */
package com.jalritec.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFPage;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.jalritec.ychmusic.dialog.ScreenAdsDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.DefaultRequestHandler;

public class PFScreenAds implements RoboSpiceInterface {
    /**
     * Created on the first onResume and kept for the rest of the process.
     */
    private static PFScreenAds instance = null;
    private static final String TAG = "PFScreenAds";
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Held softly so the activity can still be collected; every use reads get(), which may return
     * null.
     */
    private SoftReference<Activity> activitySoftReference;
    private AdsLoadTask task;
    /**
     * Stops repeated requests; it is cleared on failure or on a JSON error so the next resume
     * retries, and stays set after a successful fetch.
     */
    private boolean fetched;
    /**
     * Banner width divided by height; Double.MAX_VALUE means not yet known, and the pager hides
     * images while it stays at that value.
     */
    private double w_h = Double.MAX_VALUE;
    private DisplayImageOptions options;
    /**
     * Static so callers can ask without the instance; set when the dialog opens and cleared on
     * dismiss and on every onResume.
     */
    private static boolean isShowing;
    private PFPage<Bean> mPage = new PFPage<>();

    private PFScreenAds() {
        // Uses the same cache key that saveCache writes after a successful fetch.
        mPage.loadCache(new TypeToken<ArrayList<Bean>>() {
        }.getType(), "PFScreenAds");
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(MusicApplication.shareInstance()));
        }
        // RGB_565 stores two bytes per pixel instead of four, and disk caching keeps preloaded
        // banners available to the pager.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }


    public static void onResume(Activity activity) {
        if (instance == null) {
            instance = new PFScreenAds();
        }
        isShowing = false;
        instance.resume(activity);
    }

    public static boolean isShowing() {
        return isShowing;
    }

    private void resume(Activity activity) {
        activitySoftReference = new SoftReference<>(activity);

        Bean bean = null;

        // Filtering removes entries from the cached list itself, so ads already read drop out on
        // the next resume.
        filtMenu(mPage.dataArray);
        if (mPage.dataArray.size() > 0) {
            bean = mPage.dataArray.get(0);
        }
        if (bean != null) {
            show();
        } else {
            // Reached when nothing is left after filtering; fetchAds does nothing while a request
            // is pending or after one succeeded.
            fetchAds();
        }

    }

    private void fetchAds() {
        if (!fetched) {
            fetched = true;
            String url = PFInterface.adsPopupUrl();
            // The tag passed here is the one onRequestSuccess checks before handling the response.
            RoboSpiceManager.getInstance().startGetRequest(activitySoftReference.get(), url, false, "freshRequestTag", 0, this);
        }
    }

    private void show() {
        // isBackground is set while the task runs and stays set until its dialog is closed, so a
        // second show() during that time starts nothing.
        if (task == null || !task.isBackground) {
            task = new AdsLoadTask();
            task.execute();
        }
    }


    private void filtMenu(ArrayList<Bean> menu) {
        if (activitySoftReference.get() != null) {
            // Walks from the end so that remove(i) never shifts an index still to be visited.
            for (int i = menu.size() - 1; i >= 0; i--) {
                Bean model = menu.get(i);
                boolean isClickable = DefaultRequestHandler.isClickAble(model.link, activitySoftReference.get());
                boolean hasRead = AccountInfoManager.sharedManager().isAdsRead(model.ad_id);
                // If the activity has been collected the filter is skipped and the list is left
                // untouched.
                if (!isClickable || hasRead) {
                    menu.remove(i);
                }
            }
        }
    }


    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String response, String key) {
        try {
            JSONObject json = new JSONObject(response);

            // optInt yields 0 when the key is missing, so a response without errorCode counts as
            // success.
            int errorCode = json.optInt("errorCode");

            if (errorCode == 0) {
                if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {

                    Log.i(TAG, "size = " + response);
                    if (json.has("width") && json.has("height")) {
                        int w = Integer.valueOf(json.optString("width"));
                        int h = Integer.valueOf(json.optString("height"));
                        if (w > 0 && h > 0) {
                            // Only positive sizes replace the ratio; for example width 640 and
                            // height 320 give 2.0.
                            this.w_h = w / (h * 1.0f);
                        }
                    }
                    if (!json.isNull("ads")) {
                        Gson gson = new Gson();
                        java.lang.reflect.Type type = new TypeToken<List<Bean>>() {
                        }.getType();
                        // Gson fills Bean fields whose names match the JSON keys of each ad
                        // object.
                        ArrayList<Bean> dataArray = gson.fromJson(json.optJSONArray("ads").toString(), type);
                        filtMenu(dataArray);
                        // The fetched list replaces the whole page and is persisted, so later
                        // launches start from it.
                        mPage.dataArray = dataArray;
                        mPage.saveCache("PFScreenAds");

                        // Re-enters resume, which shows the list if anything survived the filter;
                        // if nothing did, fetched is still set and no new request follows.
                        loadPostAds();
                    }
                }

            } else {
                // A nonzero errorCode goes through the failure path so fetched is cleared.
                onRequestFailed(instance, key);

                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Clearing the flag lets a later resume try the request again.
            fetched = false;
        }
    }

    private void loadPostAds() {
        resume(activitySoftReference.get());
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String errorInfo) {
        fetched = false;
    }

    class AdsLoadTask extends AsyncTask<Void, Void, Bitmap[]> {
        public boolean isBackground;


        @Override
        protected Bitmap[] doInBackground(Void... params) {
            // Set before any work so a show() call during loading does not start a second task.
            isBackground = true;
            Bitmap[] backgroundImages = null;
            Double wth = Double.MAX_VALUE;
            for (int i = 0; i < mPage.dataArray.size(); i++) {
                Bean item = mPage.dataArray.get(i);
                // The requested size is the main screen width when MainActivity exists, otherwise
                // a dimension resource; the pager uses the same rule so both ask for the same URL.
                int wh = (int) MusicApplication.shareInstance().getResources().getDimension(R.dimen.photo_banner_size_normal);
                if (MainActivity.instance != null) {
                    wh = MainActivity.instance.getWindowManager().getDefaultDisplay().getWidth();
                }
                String uri = PFInterface.imageAttachmentUrl(item.banner, new PFInterface.Size(wh, wh));
                // Blocks this worker thread for each banner in turn; banners that fail to load are
                // skipped.
                Bitmap bitmap = imageLoader.loadImageSync(uri.toString(), options);
                if (bitmap != null) {
                    // Keeps the smallest ratio, that is the tallest banner; ratios 2.0 and 1.5
                    // leave 1.5.
                    wth = Math.min(wth, bitmap.getWidth() / (bitmap.getHeight() * 1.0));
                }

            }
            // The measured ratio is used only when the server gave no size; if no banner loaded it
            // stays MAX_VALUE.
            if (w_h == Double.MAX_VALUE) {
                w_h = wth;
            }

            return backgroundImages;
        }

        @Override
        protected void onPostExecute(Bitmap[] result) {
            // When the activity is gone no dialog is shown.
            Activity context = activitySoftReference.get();
            if (context != null) {
                isShowing = true;
                ScreenAdsDialog.Builder builder = new ScreenAdsDialog.Builder(context);
                builder.setAdapter(new SamplePagerAdapter());
                builder.setCancelAble(false);
                builder.setSingleButton("关闭", new CustomDialogInterface() {
                    @Override
                    public void onClick(View view) {
                        // Clearing the flag lets the next show() start a new task.
                        isBackground = false;
                    }
                });
                ScreenAdsDialog dialog = builder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Dismissal resets both flags, so a later resume may show the remaining
                        // ads again.
                        isBackground = false;
                        isShowing = false;
                    }
                });
                dialog.show();
            }

        }
    }

    public class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Reports no pages once the activity has been collected.
            int count = 0;
            if (activitySoftReference.get() != null) {
                count = mPage.dataArray.size();

            }
            return count;
        }

        @Override
        public View instantiateItem(ViewGroup view, final int position) {

            final Bean data = mPage.dataArray.get(position);
            // The pager also builds pages beside the visible one, so an ad can be marked read
            // before it is swiped to.
            AccountInfoManager.sharedManager().saveAdsRead(true, data.ad_id);

            View imageLayout = LayoutInflater.from(activitySoftReference.get()).inflate(R.layout.screen_advertise_item, view, false);
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.banner);
            if (w_h != Double.MAX_VALUE && !TextUtils.isEmpty(data.banner)) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                // Height is the image_width dimension divided by the ratio; 600 px at ratio 1.5
                // gives 400 px.
                lp.height = (int) (activitySoftReference.get().getResources().getDimensionPixelSize(R.dimen.image_width) / w_h);


            } else {
                imageView.setVisibility(View.GONE);
            }
            Button btn = (Button) imageLayout.findViewById(R.id.link);
            TextView title = (TextView) imageLayout.findViewById(R.id.title);
            title.setText(data.title);
            TextView content = (TextView) imageLayout.findViewById(R.id.content);
            if (!TextUtils.isEmpty(data.description)) {
                content.setText(data.description);
            }

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "click at: " + position);
                    DefaultRequestHandler.webViewUrlPressed(data.link, activitySoftReference.get());
                }
            });
            int wh = (int) MusicApplication.shareInstance().getResources().getDimension(R.dimen.photo_banner_size_normal);
            if (MainActivity.instance != null) {
                wh = MainActivity.instance.getWindowManager().getDefaultDisplay().getWidth();
            }
            String uri = PFInterface.imageAttachmentUrl(data.banner, new PFInterface.Size(wh, wh));
            imageLoader.displayImage(uri, imageView, options);
            ((AutoScrollViewPager) view).addView(imageLayout, 0);


            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem returned, which isViewFromObject matches
            // by identity.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Gson maps JSON keys onto these fields by name; this class reads only ad_id, title,
     * description, banner and link.
     */
    class Bean {
        public String ad_id;
        public String title;
        public String description;
        public String banner;
        public String link;
        public String bvrs;
        public String position;
    }
}
