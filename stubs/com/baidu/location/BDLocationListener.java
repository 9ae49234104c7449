/* Stand-in for the Baidu Location SDK (com.baidu.location): not served by Maven Central. Only the members
   the app calls; written from the app's calls. A plain device whose place is a setting: the system
   property zither.location, "lat,lon" in degrees (bd09ll, e.g. "30.66,104.06"), is the network fix a
   started LocationClient finds (see LocationClient); unset, no fix is found. Code (a test) may also hand
   one to the started clients with LocationClient.deliverLocation. */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
