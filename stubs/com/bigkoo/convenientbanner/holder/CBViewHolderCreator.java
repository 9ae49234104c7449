/* Stand-in for the ConvenientBanner library (com.bigkoo.convenientbanner): not served at the version this app needs.
   Only the members the app calls; written from the app's calls. */
package com.bigkoo.convenientbanner.holder;

/** Gives a new page holder for each page the banner makes. */
public interface CBViewHolderCreator<H extends Holder<?>> {
    H createHolder();
}
