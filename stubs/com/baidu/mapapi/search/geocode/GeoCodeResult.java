/* Stand-in for the Baidu Map SDK search module (com.baidu.mapapi.search): not served by Maven Central.
   Only the members the app calls; written from the app's calls. No map service is reached. */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/** The answer to an address-to-position lookup. */
public class GeoCodeResult extends SearchResult {
}
