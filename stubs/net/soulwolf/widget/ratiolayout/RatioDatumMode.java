/* Stand-in for the RatioLayout library (net.soulwolf.widget.ratiolayout): not served at the version this app needs.
   Only the members the app calls; written from the app's calls. */
package net.soulwolf.widget.ratiolayout;

/** Which side is given: with DATUM_WIDTH the height follows from the width and the ratio. */
public enum RatioDatumMode {
    DATUM_WIDTH
}
