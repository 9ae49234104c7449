/*
 * Sets up a Baidu MapView to show teacher markers grouped by a ClusterManager. The constructor
 * hides the controls, disables rotate and overlook gestures, and routes map status and marker
 * clicks to the cluster manager. It then centres the map on the given location, or on a saved one.
 * addClusterItems stores a list and starts a chain of DownloadAvatarTask runs. Each run loads one
 * avatar, using the bitmaps cache, and starts the next. The run for the last entry replaces all
 * cluster items and reclusters, so markers change only after every avatar has been fetched.
 */
package com.jalritec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.jalritec.api.PFInterface;
import com.jalritec.model.DataClusterEntity;
import com.jalritec.model.TeacherBean;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.baidu.map.mapapi.clusterutil.clustering.ClusterManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaiduMapUtils {
    private BaiduMap baiduMap;
    private ClusterManager<DataClusterEntity> clusterManager;

    /**
     * Avatar cache keyed by user_id and shared by all download tasks. Entries are only ever added.
     */
    private Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The same placeholder drawable is shown while an image loads, for an empty URI and on
     * failure. Images are cached on disk, not in memory, and decoded as RGB_565.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.pic_touxiang_bg_hd)
            .showImageOnFail(R.drawable.pic_touxiang_bg_hd).imageScaleType(ImageScaleType.EXACTLY)
            .showImageOnLoading(R.drawable.pic_touxiang_bg_hd).cacheOnDisk(true).resetViewBeforeLoading(true)
            .cacheInMemory(false).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();

	private List<DataClusterEntity> teacherClusterEntities;
	
	public BaiduMapUtils(Context context, MapView mvMap, LatLng currentLatLng) {
		// the image loader is set up where it is first used, as PFShare and PFScreenAds do
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		mvMap.showZoomControls(false);
        mvMap.showScaleControl(false);
        baiduMap = mvMap.getMap();
        clusterManager = new ClusterManager<DataClusterEntity>(context, baiduMap);

        baiduMap.setMyLocationEnabled(true);
        baiduMap.getUiSettings().setRotateGesturesEnabled(false);
        baiduMap.getUiSettings().setCompassEnabled(false);
        baiduMap.getUiSettings().setOverlookingGesturesEnabled(false);
        baiduMap.setMaxAndMinZoomLevel(19, 5);
        // The cluster manager receives pan, zoom and marker-click events so it can regroup markers
        // itself.
        baiduMap.setOnMapStatusChangeListener(clusterManager);
        baiduMap.setOnMarkerClickListener(clusterManager);

        SharedPreferences sp = context.getSharedPreferences("location", Context.MODE_PRIVATE);
        float mLat = sp.getFloat("mLat", 0);
        float mLon = sp.getFloat("mLon", 0);
        // A saved coordinate of 0 is treated as missing. The saved location is used only when no
        // location was passed and both saved values are non-zero.
        if (currentLatLng == null && mLat != 0 && mLon != 0) {
        	currentLatLng = new LatLng(mLat, mLon);
        }
        // If the location is still null, loadLatLng only sets zoom 13 and leaves the map target
        // where it was.
        loadLatLng(currentLatLng, true);
	}
	
    public void addClusterItems(List<DataClusterEntity> teacherClusterEntities) {
        // A null or empty list is ignored, so the markers already shown stay as they are.
        if (teacherClusterEntities != null && teacherClusterEntities.size() > 0) {
            this.teacherClusterEntities = teacherClusterEntities;
            new DownloadAvatarTask().execute(0);
        }
    }

    public ClusterManager<DataClusterEntity> getClusterManager() {
        return clusterManager;
    }

    public BaiduMap getBaiduMap() {
        return baiduMap;
    }

    /**
     * A null latLng keeps the current centre, and changeZoom false keeps the current zoom. Any
     * exception while animating is printed and swallowed.
     */
    public void loadLatLng(LatLng latLng, boolean changeZoom) {
        try {
            MapStatus.Builder builder = new MapStatus.Builder();
            if (latLng != null) {
                builder.target(latLng);
            }
            if (changeZoom) {
                builder.zoom(13f);
            }
            MapStatus mapStatus = builder.build();
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载头像任务类
     *
     */
    private class DownloadAvatarTask extends AsyncTask<Integer, String, String> {

        private int index;

        @SuppressWarnings("unchecked")
        @Override
        protected String doInBackground(Integer... params) {
            // The index is stored in a field because onPostExecute, running on the UI thread,
            // needs it to decide whether to continue the chain.
            index = params[0];

            DataClusterEntity dataClusterEntity = teacherClusterEntities.get(index);
            // Every entry's data must be a TeacherBean; any other type fails this cast.
            TeacherBean temp = (TeacherBean) dataClusterEntity.getData();

            // The URL is built from the portrait value followed by the "&size=100x" suffix.
            String avatarUrl = PFInterface.imageAttachmentUrl(String.format("%s%s", temp.portrait, Constants.AVATAR_SCALE_SMALL));
            Bitmap bitmap = bitmaps.get(temp.user_id);
            // Each user's avatar is loaded once. If the load returns null, that null is stored,
            // and since get then returns null again, a later task for the same user retries the
            // load.
            if (bitmap == null) {
        		bitmap = imageLoader.loadImageSync(avatarUrl, options);
        		bitmaps.put(temp.user_id, bitmap);
        	}
            temp.setAvatar(bitmap);

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // With 3 entities, tasks run for indices 0, 1 and 2. At index 2 (2 >= 3 - 1), all
            // items are replaced and clustered instead of starting another task.
            if (index >= teacherClusterEntities.size() - 1) {
                clusterManager.clearItems();
                clusterManager.addItems(teacherClusterEntities);
                clusterManager.cluster();
                return;
            }
            // Downloads run one after another: the next task starts only after this one has
            // finished on the UI thread.
            new DownloadAvatarTask().execute(index + 1);
        }
    }
}
