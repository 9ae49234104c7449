/*
 * Defines the content URI and column names for the qupu_attachment table. Its rows hold a qupuid
 * INTEGER next to file_url, a download flag and origin_url.
 */
package com.jalritec.dao;

import android.net.Uri;
import android.provider.BaseColumns;

public class PFQupuAttachment {
    public static final class QupuAttachment implements BaseColumns {
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://dao.work/qupu_attachment");
        public static final String qupuid = "qupuid";
        public static final String file_url = "file_url";
        public static final String is_downloaded = "is_downloaded";
        public static final String origin_url = "origin_url";
    }
}
