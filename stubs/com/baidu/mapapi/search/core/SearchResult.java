/* Stand-in for the Baidu Map SDK search module (com.baidu.mapapi.search): not served by Maven Central.
   Only the members the app calls; written from the app's calls. No map service is reached. */
package com.baidu.mapapi.search.core;

/** The common part of a search answer: its error state. */
public class SearchResult {
    public enum ERRORNO {
        NO_ERROR
    }

    public ERRORNO error;
}
