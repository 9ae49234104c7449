/*
 * Serves the Work, qupu and qupu_attachment tables of the SQLite file Work.db through a
 * ContentProvider. Each query, insert, update and delete maps the URI's last path segment to a
 * table with getTableName and runs on a database from the DatabaseHelper that onCreate builds.
 * Insert, update and delete then notify observers. DatabaseHelper creates all three tables on
 * first open and, on an upgrade, applies schema steps chosen by the stored version.
 */
package com.jalritec.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class PFWorkContentProvider extends ContentProvider {
    private static final String TAG = "MyContentProvider";
    private static final String DATABASE_NAME = "Work.db";
    /**
     * If this is raised past 9 without a new onUpgrade branch, a version-9 database falls into the
     * else branch there and Work is dropped and recreated empty.
     */
    private static final int DATABASE_VERSION = 9;
    private static final String TABLE_NAME = "Work";
    private static final String TABLE_QUPU = "qupu";
    private static final String TABLE_QUPU_ATTACHMENT = "qupu_attachment";
    private DatabaseHelper dbHelper;
    /**
     * Delete, insert and update reassign this on each call; query uses a local reference instead.
     */
    private SQLiteDatabase sqlDB;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        sqlDB = dbHelper.getWritableDatabase();
        int rowId = sqlDB.delete(getTableName(uri), selection, selectionArgs);
        // A count of zero throws SQLException, so deleting nothing reaches callers as an error.
        // The notified URI appends the count, e.g. 3 deleted rows on .../Work notifies .../Work/3.
        if (rowId > 0) {
            Uri _uri = ContentUris.appendId(uri.buildUpon(), rowId).build();
            getContext().getContentResolver().notifyChange(_uri, null);
            return rowId;
        }
        throw new SQLException("Failed to delete row into " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        sqlDB = dbHelper.getWritableDatabase();
        // The empty string is passed as the nullColumnHack. SQLite returns -1 on failure, which
        // fails the check below and throws.
        long _id = sqlDB.insert(getTableName(uri), "", contentvalues);
        if (_id > 0) {
            Uri _uri = ContentUris.appendId(uri.buildUpon(), _id).build();
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        // This only builds the helper, and the file is opened on the first get*Database call. The
        // result is true because `new` cannot yield null.
        dbHelper = new DatabaseHelper(getContext());
        return (dbHelper == null) ? false : true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        qb.setTables(getTableName(uri));
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor registers for descendant URIs too, so a notifyChange on .../Work/7 from
        // insert reaches a cursor queried on .../Work.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        sqlDB = dbHelper.getWritableDatabase();
        // The returned count is the number of rows changed. Zero throws SQLException, as in
        // delete.
        int rowId = sqlDB.update(getTableName(uri), values, selection, selectionArgs);
        if (rowId > 0) {
            Uri _uri = ContentUris.appendId(uri.buildUpon(), rowId).build();
            getContext().getContentResolver().notifyChange(_uri, null);
            return rowId;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // These columns match the constants in PFWork.Work.
            String create_table = "Create table IF NOT EXISTS Work( _id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, WAV_PATH TEXT, XML_PATH TEXT," +
                    " USER_ID INTEGER, DATECREATED TEXT, DURATION INTEGER, INSTRUMENT TEXT, STAVETYPE TEXT, CONTENT_TYPE TEXT, COVER_PATH TEXT, PICTURE_ARRAY TEXT, PRICE TEXT);";
            db.execSQL(create_table);
            // IF NOT EXISTS lets onCreate run again after onUpgrade or onDowngrade drops only
            // Work, without failing on the qupu tables that remain.
            String create_table_qupu = "Create table IF NOT EXISTS qupu( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, singer TEXT, composition TEXT, "
                    + "lyrics TEXT, pu_file_type TEXT,pu_files TEXT, origin TEXT, origin_url TEXT, shareUrl TEXT," +
                    "is_downloaded INTEGER, USER_ID INTEGER, DATECREATED INTEGER);";
            db.execSQL(create_table_qupu);
            String create_table_qupu_attachment = "Create table IF NOT EXISTS qupu_attachment( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "qupuid INTEGER, file_url TEXT, is_downloaded INTEGER, origin_url TEXT);";
            db.execSQL(create_table_qupu_attachment);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each branch runs when the stored version is older than that step, so steps apply
            // cumulatively. For example, a version-6 database gets the qupu tables (step 7), then
            // CONTENT_TYPE (8), then the three columns of step 9.
            if (oldVersion < 3) {
                alterTable(db, TABLE_NAME, "DATECREATED", "TEXT", null);
            }
            if (oldVersion < 4) {
                alterTable(db, TABLE_NAME, "DURATION", "INTEGER", null);
                alterTable(db, TABLE_NAME, "INSTRUMENT", "TEXT", null);
            }
            if (oldVersion < 5) {
                alterTable(db, TABLE_NAME, "STAVETYPE", "TEXT", null);
            }
            if (oldVersion < 7) {
                String create_table_qupu = "Create table IF NOT EXISTS qupu( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, singer TEXT, composition TEXT, "
                        + "lyrics TEXT, pu_file_type TEXT,pu_files TEXT, origin TEXT, origin_url TEXT, shareUrl TEXT," +
                        "is_downloaded INTEGER, USER_ID INTEGER, DATECREATED INTEGER);";
                db.execSQL(create_table_qupu);
                String create_table_qupu_attachment = "Create table IF NOT EXISTS qupu_attachment( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "qupuid INTEGER, file_url TEXT, is_downloaded INTEGER, origin_url TEXT);";
                db.execSQL(create_table_qupu_attachment);
            }
            if (oldVersion < 8) {
                alterTable(db, TABLE_NAME, "CONTENT_TYPE", "TEXT", null);
            }
            if (oldVersion < 9) {
                alterTable(db, TABLE_NAME, "COVER_PATH", "TEXT", null);
                alterTable(db, TABLE_NAME, "PICTURE_ARRAY", "TEXT", null);
                alterTable(db, TABLE_NAME, "PRICE", "TEXT", null);
            } else {
                if (oldVersion != newVersion) {
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                    onCreate(db);
                }
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only Work is dropped. qupu and qupu_attachment keep their data because onCreate
            // skips existing tables.
            if (oldVersion != newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                onCreate(db);
            }
        }

        /**
         * Every caller here passes a null defaultValue, so the plain ADD form is used. An
         * exception, such as adding a column that already exists, is printed and swallowed so that
         * later upgrade steps still run.
         */
        private void alterTable(SQLiteDatabase sqLiteDatabase, String tableName,
                                String columnName, String columnType, String defaultValue) {
            String sql;
            try {
                if (defaultValue != null && !defaultValue.equals("")) {
                    sql = "alter table " + tableName + " add " + columnName + " "
                            + columnType + " default " + defaultValue;
                } else {
                    sql = "alter table " + tableName + " add " + columnName + " "
                            + columnType;
                }
                Log.v(TAG, ":" + sql);
                sqLiteDatabase.execSQL(sql);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The match ignores case. A URI with no last segment falls back to Work, and any other segment
     * throws IllegalArgumentException. A URI with an id appended, such as .../Work/3, has last
     * segment "3" and is rejected.
     */
    private String getTableName(Uri uri) {
        String tableName = TABLE_NAME;
        String tableNameFromUri = uri.getLastPathSegment();
        if (!TextUtils.isEmpty(tableNameFromUri)) {
            if (TABLE_NAME.equalsIgnoreCase(tableNameFromUri)) {
                tableName = TABLE_NAME;
            } else if (TABLE_QUPU.equalsIgnoreCase(tableNameFromUri)) {
                tableName = TABLE_QUPU;
            } else if (TABLE_QUPU_ATTACHMENT.equalsIgnoreCase(tableNameFromUri)) {
                tableName = TABLE_QUPU_ATTACHMENT;
            } else {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        return tableName;
    }
}
