/* Stand-in for the Baidu Location SDK (com.baidu.location): not served by Maven Central. Only the members
   the app calls; written from the app's calls. A plain device whose place is a setting: the system
   property zither.location, "lat,lon" in degrees (bd09ll, e.g. "30.66,104.06"), is the network fix a
   started LocationClient finds (see LocationClient); unset, no fix is found. Code (a test) may also hand
   one to the started clients with LocationClient.deliverLocation. */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Locates the device between start() and stop(): on start the place the setting zither.location
 * names ("lat,lon"; more parts after them, such as a city, are not part of a fix) reaches the
 * listeners as a network fix, on the main thread, as the SDK's callbacks do; with the setting unset
 * or unreadable no fix is found.
 */
public class LocationClient {
    /** The setting that holds the device's place. */
    private static final String PLACE_SETTING = "zither.location";
    private static final String TAG = "LocationClient";
    /** The accuracy a network fix is given, in metres. */
    private static final float NETWORK_RADIUS = 40f;

    private static final List<LocationClient> STARTED = new ArrayList<LocationClient>();

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        synchronized (STARTED) {
            if (!STARTED.contains(this)) {
                STARTED.add(this);
            }
        }
        final BDLocation fix = placeFromSetting();
        if (fix != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (STARTED) {
                        if (!STARTED.contains(LocationClient.this)) {
                            return;
                        }
                    }
                    for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
                        l.onReceiveLocation(fix);
                    }
                }
            });
        }
    }

    /** The network fix at the place the setting names, or null when it names none. */
    private static BDLocation placeFromSetting() {
        String place = System.getProperty(PLACE_SETTING, "").trim();
        if (place.isEmpty()) {
            return null;
        }
        String[] parts = place.split(",");
        try {
            BDLocation fix = new BDLocation();
            fix.setLatitude(Double.parseDouble(parts[0].trim()));
            fix.setLongitude(Double.parseDouble(parts[1].trim()));
            fix.setRadius(NETWORK_RADIUS);
            fix.setLocType(BDLocation.TypeNetWorkLocation);
            return fix;
        } catch (RuntimeException e) {
            Log.w(TAG, PLACE_SETTING + " is not \"lat,lon\": " + place);
            return null;
        }
    }

    public void stop() {
        synchronized (STARTED) {
            STARTED.remove(this);
        }
    }

    /** Hands a fix to the listeners of every started client, on the calling thread. */
    public static void deliverLocation(BDLocation location) {
        List<LocationClient> clients;
        synchronized (STARTED) {
            clients = new ArrayList<LocationClient>(STARTED);
        }
        for (LocationClient client : clients) {
            for (BDLocationListener l : new ArrayList<BDLocationListener>(client.listeners)) {
                l.onReceiveLocation(location);
            }
        }
    }
}
