/*
 * Defines the dao.work provider authority, two content-type labels, and the URI and column names
 * for the Work table. PFQupu and PFQupuAttachment write the same authority literally in their URIs
 * instead of using AUTHORITY.
 */
package com.jalritec.dao;

import android.net.Uri;
import android.provider.BaseColumns;

public class PFWork {
    /**
     * The authority for the provider.
     */
    public static final String AUTHORITY = "dao.work";
    public static final String CONTENT_TYPE_WAV="wav";
    public static final String CONTENT_TYPE_MP4="mp4";
   
    public static final class Work implements BaseColumns {
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/Work");
        public static final String NAME = "NAME";
        public static final String WAV_PATH = "WAV_PATH";
        public static final String XML_PATH = "XML_PATH";
        public static final String USER_ID = "USER_ID";
        public static final String DATECREATED = "DATECREATED";
        public static final String DURATION = "DURATION";
        public static final String INSTRUMENT = "INSTRUMENT";
        public static final String STAVETYPE = "STAVETYPE";
        public static final String CONTENT_TYPE = "CONTENT_TYPE";
        public static final String COVER_PATH = "COVER_PATH";
        public static final String PICTURE_ARRAY = "PICTURE_ARRAY";
        public static final String PRICE = "PRICE";
    }
}
