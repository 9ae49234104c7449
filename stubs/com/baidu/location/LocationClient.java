/* Stand-in for the Baidu Location SDK (com.baidu.location): not served by Maven Central. Only the members
   the app calls; written from the app's calls. A plain device: no fix is ever found on its own; code
   (a test) may hand one to the started clients with LocationClient.deliverLocation. */
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Locates the device between start() and stop(). No fix is found on its own here. */
public class LocationClient {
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
