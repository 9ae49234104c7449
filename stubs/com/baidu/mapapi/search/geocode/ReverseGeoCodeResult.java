/* Stand-in for the Baidu Map SDK search module (com.baidu.mapapi.search): not served by Maven Central.
   Only the members the app calls; written from the app's calls. No map service is reached. */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/** The answer to a position-to-address lookup. */
public class ReverseGeoCodeResult extends SearchResult {
    public static class AddressComponent {
        public String city;
    }

    private AddressComponent addressDetail;

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }
}
