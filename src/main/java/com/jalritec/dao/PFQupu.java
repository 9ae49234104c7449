/*
 * Defines the content URI and column-name constants for the qupu table. PFWorkContentProvider
 * creates that table and picks it by matching the URI's last path segment, "qupu".
 */
package com.jalritec.dao;

import android.net.Uri;
import android.provider.BaseColumns;

public class PFQupu {
    public static final class Qupu implements BaseColumns {
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://dao.work/qupu");
        public static final String name = "name";
        public static final String singer = "singer";
        public static final String composition = "composition";
        public static final String lyrics = "lyrics";
        public static final String pu_file_type = "pu_file_type";
        public static final String pu_files = "pu_files";
        public static final String origin = "origin";
        public static final String origin_url = "origin_url";
        public static final String shareUrl = "shareUrl";
        /**
         * The provider's schema stores this column as INTEGER.
         */
        public static final String is_downloaded = "is_downloaded";
        public static final String USER_ID = "USER_ID";
        /**
         * In qupu this column is INTEGER, while the Work table declares its DATECREATED as TEXT.
         */
        public static final String DATECREATED = "DATECREATED";
    }
}
