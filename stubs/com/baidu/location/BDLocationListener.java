/* Stand-in for the Baidu Location SDK (com.baidu.location): not served by Maven Central. Only the members
   the app calls; written from the app's calls. A plain device: no fix is ever found on its own; code
   (a test) may hand one to the started clients with LocationClient.deliverLocation. */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
