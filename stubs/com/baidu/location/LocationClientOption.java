/* Stand-in for the Baidu Location SDK (com.baidu.location): not served by Maven Central. Only the members
   the app calls; written from the app's calls. A plain device whose place is a setting: the system
   property zither.location, "lat,lon" in degrees (bd09ll, e.g. "30.66,104.06"), is the network fix a
   started LocationClient finds (see LocationClient); unset, no fix is found. Code (a test) may also hand
   one to the started clients with LocationClient.deliverLocation. */
package com.baidu.location;

/** How a LocationClient should locate. Kept; here the fix is the zither.location setting whatever the options. */
public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    private boolean openGps;
    private String addrType;
    private String coorType;
    private int scanSpan;
    private boolean needAddress;
    private LocationMode mode;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }
}
