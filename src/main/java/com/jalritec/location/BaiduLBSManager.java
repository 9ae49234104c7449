package com.jalritec.location;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.MusicApplication;

/**
 * The device's last known position (bd09ll). On first use it looks for one fix with the Baidu
 * location client; a fix, or a position a screen found itself (setLatitude/setLongitude), is kept
 * in the "lbs" preferences for the next start and is the device place AccountInfoManager gives
 * the screens (getDeviceLan, getDeviceLon).
 */
public class BaiduLBSManager {

    private static final String PREFS_NAME = "lbs";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";

    private static BaiduLBSManager _sharedInstance;

    private SharedPreferences mPrefs;
    private LocationClient mLocationClient;
    private float mLatitude = 0;
    private float mLongitude = 0;

    public static synchronized BaiduLBSManager getInstance() {
        if (_sharedInstance == null) {
            _sharedInstance = new BaiduLBSManager(MusicApplication.shareInstance());
        }
        return _sharedInstance;
    }

    private BaiduLBSManager(Context context) {
        if (context == null) {
            return;
        }
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mLatitude = mPrefs.getFloat(KEY_LATITUDE, 0);
        mLongitude = mPrefs.getFloat(KEY_LONGITUDE, 0);
        startLocating(context.getApplicationContext());
    }

    /** Asks the location client for one fix and stops it once a fix with a position arrives. */
    private void startLocating(Context context) {
        mLocationClient = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0)) {
                    return;
                }
                setLatitude((float) location.getLatitude());
                setLongitude((float) location.getLongitude());
                mLocationClient.stop();
            }
        });
        mLocationClient.start();
    }

    /** Latitude as a decimal string; "0.0" while no position is known. */
    public String getLatitude() {
        return String.valueOf(mLatitude);
    }

    /** Longitude as a decimal string; "0.0" while no position is known. */
    public String getLongitude() {
        return String.valueOf(mLongitude);
    }

    public void setLatitude(float latitude) {
        mLatitude = latitude;
        AccountInfoManager.sharedManager().saveDeviceLan(String.valueOf(latitude));
        if (mPrefs != null) {
            mPrefs.edit().putFloat(KEY_LATITUDE, latitude).apply();
        }
    }

    public void setLongitude(float longitude) {
        mLongitude = longitude;
        AccountInfoManager.sharedManager().saveDeviceLon(String.valueOf(longitude));
        if (mPrefs != null) {
            mPrefs.edit().putFloat(KEY_LONGITUDE, longitude).apply();
        }
    }
}
