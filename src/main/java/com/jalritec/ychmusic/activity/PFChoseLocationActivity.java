/*
 * Lets the user pick a place on a Baidu map and hands it back to the caller. The map first centres
 * on the position BaiduLBSManager already holds, unless that is 0,0. It then moves once more to
 * the first fix a LocationClient delivers, and the client stops after that fix. The user pans the
 * map until its centre marks the place and types the address. Saving checks the address, reads the
 * coordinate under the MapView's centre pixel, takes the chosen or else the located city, and
 * returns all of them with RESULT_OK. The MapView is driven through the activity's resume, pause
 * and destroy.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

/**
 * Picks the place where a teacher gives lessons: the map opens at the device's place, the teacher
 * moves it until the centre mark stands on the place and names the address. Saving hands back
 * "location" (the address), "lon", "lat" (the map's centre) and "city".
 */
public class PFChoseLocationActivity extends BaseActivity implements PFHeader.PFHeaderListener {

    private PFHeader mHeaderLayout;
    private MapView mMapView;
    private EditText mAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfchose_location);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setText("保存");
        mHeaderLayout.setDefaultTitle("上课地点", "");
        mMapView = (MapView) findViewById(R.id.mv_map);
        mAddress = (EditText) findViewById(R.id.address);
        float lat = Float.valueOf(BaiduLBSManager.getInstance().getLatitude());
        float lon = Float.valueOf(BaiduLBSManager.getInstance().getLongitude());
        // A latitude and longitude both of 0 count as no stored position, so the map keeps its
        // default view until a fix arrives.
        if (lat != 0 || lon != 0) {
            moveTo(lat, lon);
        }
        // a fresh fix of the device moves the map there
        mLocClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        // bd09ll asks the client for Baidu's own latitude/longitude system, the one the map's
        // LatLng uses.
        option.setCoorType("bd09ll");
        mLocClient.setLocOption(option);
        mLocClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // mLocClient is null after onDestroy, so a fix that arrives after the screen is
                // gone is dropped.
                if (location == null || mLocClient == null) {
                    return;
                }
                // Stopping after the first fix keeps later fixes from pulling the map away from
                // where the user has panned it.
                mLocClient.stop();
                moveTo(location.getLatitude(), location.getLongitude());
            }
        });
        mLocClient.start();
    }

    private LocationClient mLocClient;

    /**
     * Animates to the point at zoom 16; used both for the stored position and for the fresh fix.
     */
    private void moveTo(double lat, double lon) {
        mMapView.getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(
                new MapStatus.Builder().target(new LatLng(lat, lon)).zoom(16f).build()));
    }

    @Override
    protected void onDestroy() {
        // The client is stopped and nulled before the MapView is destroyed, so the listener above
        // ignores any late callback.
        mLocClient.stop();
        mLocClient = null;
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        String address = mAddress.getText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            showCustomToast("请输入上课地址");
            return;
        }
        // The saved point is whatever lies under the view's centre pixel, not the device's
        // position; for a 1080x1600 view it is the point at (540, 800).
        LatLng centre = mMapView.getMap().getProjection().fromScreenLocation(
                new Point(mMapView.getWidth() / 2, mMapView.getHeight() / 2));
        String city = AccountInfoManager.sharedManager().getUserSelectedCity();
        // A city the user chose wins over the city found by location.
        if (TextUtils.isEmpty(city)) {
            city = AccountInfoManager.sharedManager().getLocationCity();
        }
        Intent data = new Intent();
        data.putExtra("location", address);
        // Coordinates are narrowed to float, so the caller must read lon and lat with
        // getFloatExtra.
        data.putExtra("lon", (float) centre.longitude);
        data.putExtra("lat", (float) centre.latitude);
        data.putExtra("city", city);
        setResult(RESULT_OK, data);
        finish();
    }
}
