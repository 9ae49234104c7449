/* Stand-in for the Baidu Location SDK (com.baidu.location): not served by Maven Central. Only the members
   the app calls; written from the app's calls. A plain device whose place is a setting: the system
   property zither.location, "lat,lon" in degrees (bd09ll, e.g. "30.66,104.06"), is the network fix a
   started LocationClient finds (see LocationClient); unset, no fix is found. Code (a test) may also hand
   one to the started clients with LocationClient.deliverLocation. */
package com.baidu.location;

/** A location fix: position, accuracy radius in metres and how it was found. */
public class BDLocation {
    /** Found through the network (cell/Wi-Fi). */
    public static final int TypeNetWorkLocation = 161;
    /** Found by satellite (GPS). */
    public static final int TypeGpsLocation = 61;

    private double latitude;
    private double longitude;
    private float radius;
    private int locType;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }
}
