/*
 * Keeps one SQLite database for each IM account: a message table, and a contact table filled from
 * the JSON user data of the messages stored. getInstance() reopens the helper whenever the account
 * saved by AccountInfoManager changes, closing the previous helper first. Writes go through
 * insertIMMessage, small update helpers that match rows by message id or session id, and a delete.
 * Reads turn rows into IMChatMessageDetail objects through readMessage, and queryIMConversation
 * folds the messages into one entry per session, filling missing partner data from the contact
 * table. SQLite runtime errors are rethrown as java.sql.SQLException by wrap; contact lookups
 * instead print the error and return null.
 */
package com.almefen.demo.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.almefen.demo.group.model.IMChatMessageDetail;
import com.almefen.demo.group.model.IMContactInfo;
import com.almefen.demo.group.model.IMConversation;
import com.almefen.demo.tools.CCPUtil;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.Base64;
import com.jalritec.model.im.MessageType;
import com.jalritec.model.im.TypedMessage;
import com.jalritec.ychmusic.MusicApplication;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 即时消息数据库: the chat messages of the logged-in IM account and the contacts (nickname,
 * portrait, user id of each IM account or group) read from the messages' user data.
 *
 * Each IM account has its own database file, so a second user on the same phone does not see
 * the first one's chats; getInstance() follows the account saved by AccountInfoManager.
 * Failures of the SQLite layer reach the callers as java.sql.SQLException.
 */
public class CCPSqliteManager extends SQLiteOpenHelper {

    private static final String DATABASE_PREFIX = "ccp_im";
    /**
     * Raising this makes onUpgrade drop both tables, so every stored chat and contact of the
     * account is lost and the tables are recreated empty.
     */
    private static final int DATABASE_VERSION = 1;

    /** Message ids of pictures whose upload has not finished start with this. */
    private static final String LOCAL_PICTURE_UNUPLOAD_PREFIX = "local_picture_unupload_";

    /**
     * Package-private, like the column names, so other classes in this package can build queries
     * against the same schema.
     */
    static final String TABLE_MESSAGE = "im_message";
    static final String TABLE_CONTACT = "im_contact";

    /**
     * Autoincrement row id; it breaks ties in every ordering, because DATE_CREATED only has whole
     * seconds.
     */
    static final String COLUMN_ID = "_id";
    static final String COLUMN_MESSAGE_ID = "MESSAGE_ID";
    static final String COLUMN_SESSION_ID = "SESSION_ID";
    static final String COLUMN_MESSAGE_TYPE = "MESSAGE_TYPE";
    static final String COLUMN_GROUP_SENDER = "GROUP_SENDER";
    static final String COLUMN_READ_STATUS = "READ_STATUS";
    static final String COLUMN_IM_STATE = "IM_STATE";
    static final String COLUMN_DATE_CREATED = "DATE_CREATED";
    /**
     * Holds the message's dateCreatedGMT8, the send time reported by the service; ordering, paging
     * and the conversation's latest message all use DATE_CREATED instead.
     */
    static final String COLUMN_CUR_DATE = "CUR_DATE";
    static final String COLUMN_USER_DATA = "USER_DATA";
    static final String COLUMN_MESSAGE_CONTENT = "MESSAGE_CONTENT";
    static final String COLUMN_FILE_URL = "FILE_URL";
    static final String COLUMN_FILE_PATH = "FILE_PATH";
    static final String COLUMN_FILE_EXT = "FILE_EXT";
    static final String COLUMN_DURATION = "DURATION";
    static final String COLUMN_ATTACHMENT_ID = "ATTACHMENT_ID";

    /**
     * Contact table key: the key of the entry in a message's user data, an IM account or a group
     * id.
     */
    static final String COLUMN_VOIP = "VOIP";
    static final String COLUMN_USER_ID = "USER_ID";
    static final String COLUMN_NICKNAME = "NICKNAME";
    static final String COLUMN_PORTRAIT = "PORTRAIT";

    /**
     * Alias of the unread-count subquery in queryIMConversation, not a stored column.
     */
    private static final String COLUMN_UNREAD_COUNT = "UNREAD_COUNT";

    /**
     * Two messages written in the same second keep their insert order through the _id tie-break.
     */
    private static final String ORDER_OLDEST_FIRST = COLUMN_DATE_CREATED + " ASC, " + COLUMN_ID + " ASC";

    /**
     * Guarded by the synchronized getInstance.
     */
    private static CCPSqliteManager sInstance;

    /**
     * The account whose database file this helper opens; "" when no account is saved.
     */
    private final String account;

    public static synchronized CCPSqliteManager getInstance() {
        String account = AccountInfoManager.sharedManager().userRonglianVoipAccount();
        // A null account becomes "" so the equals check below cannot throw, and it maps to the
        // shared file ccp_im.db.
        if (account == null) {
            account = "";
        }
        // A different saved account, e.g. after another user logs in, replaces the helper, and the
        // old one is closed so its connection is not left open.
        if (sInstance == null || !sInstance.account.equals(account)) {
            if (sInstance != null) {
                sInstance.close();
            }
            sInstance = new CCPSqliteManager(MusicApplication.shareInstance(), account);
        }
        return sInstance;
    }

    public static String getLocalPictureUnuploadPrefix() {
        return LOCAL_PICTURE_UNUPLOAD_PREFIX;
    }

    private CCPSqliteManager(Context context, String account) {
        // SQLiteOpenHelper opens or creates the file only on the first getWritableDatabase or
        // getReadableDatabase call.
        super(context, databaseName(account), null, DATABASE_VERSION);
        this.account = account;
    }

    private static String databaseName(String account) {
        if (TextUtils.isEmpty(account)) {
            return DATABASE_PREFIX + ".db";
        }
        // Characters outside letters, digits and underscore become underscores, e.g. account "8001
        // a.b" gives "ccp_im_8001_a_b.db".
        return DATABASE_PREFIX + "_" + account.replaceAll("[^A-Za-z0-9_]", "_") + ".db";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // MESSAGE_ID is UNIQUE so insertIMMessage can ignore a repeated delivery; SQLite lets
        // several rows have a NULL id, so messages without an id are always inserted.
        db.execSQL("CREATE TABLE " + TABLE_MESSAGE + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_MESSAGE_ID + " TEXT UNIQUE, "
                + COLUMN_SESSION_ID + " TEXT, "
                + COLUMN_MESSAGE_TYPE + " INTEGER NOT NULL DEFAULT 1, "
                + COLUMN_GROUP_SENDER + " TEXT, "
                + COLUMN_READ_STATUS + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_IM_STATE + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_DATE_CREATED + " TEXT, "
                + COLUMN_CUR_DATE + " TEXT, "
                + COLUMN_USER_DATA + " TEXT, "
                + COLUMN_MESSAGE_CONTENT + " TEXT, "
                + COLUMN_FILE_URL + " TEXT, "
                + COLUMN_FILE_PATH + " TEXT, "
                + COLUMN_FILE_EXT + " TEXT, "
                + COLUMN_DURATION + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_ATTACHMENT_ID + " TEXT)");
        // Serves the per-chat queries, which filter by session and filter or sort by date.
        db.execSQL("CREATE INDEX idx_im_message_session ON " + TABLE_MESSAGE + " ("
                + COLUMN_SESSION_ID + ", " + COLUMN_DATE_CREATED + ")");
        // VOIP is the primary key, so saveContacts' CONFLICT_REPLACE keeps one row per account or
        // group.
        db.execSQL("CREATE TABLE " + TABLE_CONTACT + " ("
                + COLUMN_VOIP + " TEXT PRIMARY KEY, "
                + COLUMN_USER_ID + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_NICKNAME + " TEXT, "
                + COLUMN_PORTRAIT + " INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT);
        onCreate(db);
    }

    /**
     * The original runtime exception stays attached as the cause.
     */
    private static SQLException wrap(RuntimeException e) {
        // android.database.SQLException, SQLiteException and a closed database are runtime errors
        return new SQLException(e.getMessage(), e);
    }

    // ------------------------------------------------------------------ messages

    /**
     * Stores a message; a message id that is already stored is kept as it is (the same message
     * delivered twice). The people named in its user data are remembered as contacts.
     *
     * @return the row id, or -1 when the message id was already stored
     */
    public long insertIMMessage(IMChatMessageDetail detail) throws SQLException {
        // A null message returns -1, the same value as a duplicate.
        if (detail == null) {
            return -1;
        }
        if (TextUtils.isEmpty(detail.getDateCreated())) {
            // Fills in the caller's object too, so rows always have a date to be ordered and paged
            // by.
            detail.setDateCreated(CCPUtil.getDateCreate());
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_MESSAGE_ID, detail.getMessageId());
        values.put(COLUMN_SESSION_ID, detail.getSessionId());
        values.put(COLUMN_MESSAGE_TYPE, detail.getMessageType());
        values.put(COLUMN_GROUP_SENDER, detail.getGroupSender());
        values.put(COLUMN_READ_STATUS, detail.getReadStatus());
        values.put(COLUMN_IM_STATE, detail.getImState());
        values.put(COLUMN_DATE_CREATED, detail.getDateCreated());
        values.put(COLUMN_CUR_DATE, detail.getDateCreatedGMT8());
        values.put(COLUMN_USER_DATA, detail.getUserData());
        values.put(COLUMN_MESSAGE_CONTENT, detail.getMessageContent());
        values.put(COLUMN_FILE_URL, detail.getFileUrl());
        values.put(COLUMN_FILE_PATH, detail.getFilePath());
        values.put(COLUMN_FILE_EXT, detail.getFileExt());
        values.put(COLUMN_DURATION, detail.getDuration());
        values.put(COLUMN_ATTACHMENT_ID, detail.getAttachmentId());
        try {
            SQLiteDatabase db = getWritableDatabase();
            // One transaction stores the message and its contacts together; if saveContacts
            // throws, endTransaction runs without success and the message row is rolled back as
            // well.
            db.beginTransaction();
            try {
                // With CONFLICT_IGNORE a repeated message id returns -1 and leaves the stored row
                // untouched, while the contacts of the repeat are still saved.
                long rowId = db.insertWithOnConflict(TABLE_MESSAGE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                saveContacts(db, detail.getUserData());
                db.setTransactionSuccessful();
                return rowId;
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException e) {
            throw wrap(e);
        }
    }

    /** Send state of a message: 0 sending, 1 sent, 2 failed. */
    public void updateIMMessageSendStatusByMessageId(String messageId, int imState) throws SQLException {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_IM_STATE, imState);
        // An id that matches no row changes nothing and raises no error.
        update(values, COLUMN_MESSAGE_ID + " = ?", new String[]{messageId});
    }

    /** The time a message is filed under, "yyyy-MM-dd HH:mm:ss" (reset when a voice arrives). */
    public void updateIMMessageDate(String messageId, String date) throws SQLException {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        ContentValues values = new ContentValues();
        // The new date moves the message in every date ordering, so it can change its page and
        // which message a conversation shows as latest.
        values.put(COLUMN_DATE_CREATED, date);
        update(values, COLUMN_MESSAGE_ID + " = ?", new String[]{messageId});
    }

    /** A received voice message's duration in ms, measured once its file has downloaded. */
    public void updateIMMessageDuration(String messageId, long duration) throws SQLException {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_DURATION, duration);
        update(values, COLUMN_MESSAGE_ID + " = ?", new String[]{messageId});
    }

    /**
     * A picture message stored under its local id gets the id the IM service gave it when it
     * was sent (sessionId here is that sent message's id).
     */
    public void updateIMMessageMessageIdBySessionId(String messageId, String sessionId) throws SQLException {
        if (TextUtils.isEmpty(messageId) || TextUtils.isEmpty(sessionId)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_MESSAGE_ID, sessionId);
        // If the new id is already stored, the UNIQUE constraint makes this update fail, and the
        // error reaches the caller as SQLException.
        update(values, COLUMN_MESSAGE_ID + " = ?", new String[]{messageId});
    }

    public void deleteIMMessageByMessageId(String messageId) throws SQLException {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        try {
            // Removes the one row with this id; an unknown id deletes nothing.
            getWritableDatabase().delete(TABLE_MESSAGE, COLUMN_MESSAGE_ID + " = ?", new String[]{messageId});
        } catch (RuntimeException e) {
            throw wrap(e);
        }
    }

    /** Marks every message of a chat with the read status (1 read). */
    public void updateIMMessageUnreadStatusToReadBySessionId(String sessionId, int readStatus) throws SQLException {
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_READ_STATUS, readStatus);
        // Rows already at readStatus are left out, e.g. readStatus 1 only rewrites rows still at
        // 0.
        update(values, COLUMN_SESSION_ID + " = ? AND " + COLUMN_READ_STATUS + " != ?",
                new String[]{sessionId, String.valueOf(readStatus)});
    }

    /** Marks the given messages with the read status (1 read), in the database and in the list. */
    public void updateIMMessageUnreadStatusToRead(List<IMChatMessageDetail> messages, int readStatus) throws SQLException {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put(COLUMN_READ_STATUS, readStatus);
                for (IMChatMessageDetail detail : messages) {
                    // Null entries and entries without an id are skipped and keep their in-memory
                    // status.
                    if (detail == null || TextUtils.isEmpty(detail.getMessageId())) {
                        continue;
                    }
                    db.update(TABLE_MESSAGE, values, COLUMN_MESSAGE_ID + " = ?", new String[]{detail.getMessageId()});
                    detail.setReadStatus(readStatus);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException e) {
            throw wrap(e);
        }
    }

    /**
     * Shared by the single-statement updates of the message table.
     */
    private void update(ContentValues values, String where, String[] whereArgs) throws SQLException {
        try {
            getWritableDatabase().update(TABLE_MESSAGE, values, where, whereArgs);
        } catch (RuntimeException e) {
            throw wrap(e);
        }
    }

    /** The unread messages of a chat, oldest first. */
    public ArrayList<IMChatMessageDetail> queryNewIMMessagesBySessionId(String sessionId) throws SQLException {
        // A null sessionId yields an empty list through queryMessages' null check.
        return queryMessages(COLUMN_SESSION_ID + " = ? AND " + COLUMN_READ_STATUS + " = ?",
                new String[]{sessionId, String.valueOf(IMChatMessageDetail.STATE_UNREAD)});
    }

    /** The messages of a chat filed at or after date ("yyyy-MM-dd HH:mm:ss"), oldest first. */
    public ArrayList<IMChatMessageDetail> queryIMMessagesBySessionId(String sessionId, String date) throws SQLException {
        if (TextUtils.isEmpty(date)) {
            return queryMessages(COLUMN_SESSION_ID + " = ?", new String[]{sessionId});
        }
        // Comparing the text dates works because "yyyy-MM-dd HH:mm:ss" sorts the same as time,
        // e.g. "2020-01-02 09:00:00" > "2020-01-01 23:59:59".
        return queryMessages(COLUMN_SESSION_ID + " = ? AND " + COLUMN_DATE_CREATED + " >= ?",
                new String[]{sessionId, date});
    }

    /**
     * One page of a chat's history up to date (to the second): the newest messages first skip offset and take
     * at most limit, then the page is returned oldest first, ready to go above what is shown.
     */
    public ArrayList<IMChatMessageDetail> queryPageIMMessagesBySessionId(String sessionId, int offset, int limit, String date) throws SQLException {
        ArrayList<IMChatMessageDetail> list = new ArrayList<IMChatMessageDetail>();
        // An empty session or a limit of 0 or less returns an empty list without opening the
        // database.
        if (TextUtils.isEmpty(sessionId) || limit <= 0) {
            return list;
        }
        if (TextUtils.isEmpty(date)) {
            // Without a date the page ends at the current time, so offset 0 gives the newest
            // messages.
            date = CCPUtil.getDateCreate();
        }
        // With 25 messages, offset 0 and limit 10 select the 25th down to the 16th, returned as
        // 16..25; offset 10 selects 15 down to 6, returned as 6..15.
        String sql = "SELECT * FROM " + TABLE_MESSAGE
                + " WHERE " + COLUMN_SESSION_ID + " = ? AND " + COLUMN_DATE_CREATED + " <= ?"
                + " ORDER BY " + COLUMN_DATE_CREATED + " DESC, " + COLUMN_ID + " DESC"
                + " LIMIT ? OFFSET ?";
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, new String[]{sessionId, date,
                    String.valueOf(limit), String.valueOf(Math.max(0, offset))});
            while (cursor.moveToNext()) {
                list.add(readMessage(cursor));
            }
        } catch (RuntimeException e) {
            throw wrap(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The query reads newest first; reversing puts the page in display order.
        Collections.reverse(list);
        return list;
    }

    private ArrayList<IMChatMessageDetail> queryMessages(String selection, String[] selectionArgs) throws SQLException {
        ArrayList<IMChatMessageDetail> list = new ArrayList<IMChatMessageDetail>();
        // Android's query refuses a null bind value, so any null argument returns an empty list
        // instead of throwing.
        for (String arg : selectionArgs) {
            if (arg == null) {
                return list;
            }
        }
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE_MESSAGE, null, selection, selectionArgs, null, null, ORDER_OLDEST_FIRST);
            while (cursor.moveToNext()) {
                list.add(readMessage(cursor));
            }
        } catch (RuntimeException e) {
            throw wrap(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Columns are looked up by name, so the cursor may carry extra columns such as the unread
     * count in queryIMConversation.
     */
    private static IMChatMessageDetail readMessage(Cursor cursor) {
        IMChatMessageDetail detail = new IMChatMessageDetail();
        detail.setMessageId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MESSAGE_ID)));
        detail.setSessionId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SESSION_ID)));
        detail.setMessageType(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_MESSAGE_TYPE)));
        detail.setGroupSender(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_GROUP_SENDER)));
        detail.setReadStatus(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_READ_STATUS)));
        detail.setImState(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IM_STATE)));
        detail.setDateCreated(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DATE_CREATED)));
        detail.setDateCreatedGMT8(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CUR_DATE)));
        // These setters clear the cached typed message; on a fresh object it is decoded on first
        // use.
        detail.setUserData(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_DATA)));
        detail.setMessageContent(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MESSAGE_CONTENT)));
        detail.setFileUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FILE_URL)));
        detail.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FILE_PATH)));
        detail.setFileExt(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FILE_EXT)));
        detail.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DURATION)));
        detail.setAttachmentId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ATTACHMENT_ID)));
        return detail;
    }

    // ------------------------------------------------------------------ conversations

    /**
     * 会话列表: one entry a chat, newest chat first, each with its latest message, that message's
     * time and the number of unread messages.
     */
    public ArrayList<IMConversation> queryIMConversation() throws SQLException {
        // For each message m the outer WHERE keeps it only when its _id is the newest of its
        // session by date then _id, leaving one row per session; the correlated subquery counts
        // that session's unread rows, rows without a session are dropped, and chats are sorted
        // newest first.
        String sql = "SELECT m.*, (SELECT COUNT(*) FROM " + TABLE_MESSAGE + " u"
                + " WHERE u." + COLUMN_SESSION_ID + " = m." + COLUMN_SESSION_ID
                + " AND u." + COLUMN_READ_STATUS + " = ?) AS " + COLUMN_UNREAD_COUNT
                + " FROM " + TABLE_MESSAGE + " m"
                + " WHERE m." + COLUMN_SESSION_ID + " IS NOT NULL AND m." + COLUMN_ID + " = ("
                + "SELECT l." + COLUMN_ID + " FROM " + TABLE_MESSAGE + " l"
                + " WHERE l." + COLUMN_SESSION_ID + " = m." + COLUMN_SESSION_ID
                + " ORDER BY l." + COLUMN_DATE_CREATED + " DESC, l." + COLUMN_ID + " DESC LIMIT 1)"
                + " ORDER BY m." + COLUMN_DATE_CREATED + " DESC, m." + COLUMN_ID + " DESC";
        ArrayList<IMConversation> list = new ArrayList<IMConversation>();
        Cursor cursor = null;
        try {
            // Binds STATE_UNREAD for the unread count.
            cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(IMChatMessageDetail.STATE_UNREAD)});
            while (cursor.moveToNext()) {
                IMChatMessageDetail latest = readMessage(cursor);
                IMConversation conversation = new IMConversation();
                conversation.setId(latest.getSessionId());
                // The contact is the session id itself, the key looked up in the user data and the
                // contact table.
                conversation.setContact(latest.getSessionId());
                conversation.setType(IMConversation.TYPE_IM);
                // The time shown prefers the service's send time when it can be read, while the
                // list order above stays by DATE_CREATED.
                conversation.setDateCreated(latest.getMeasuredDate());
                conversation.setUnReadNum(String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_UNREAD_COUNT))));
                conversation.setRecentMessage(recentMessageText(latest));
                conversation.setUserData(latest.getUserData());
                list.add(conversation);
            }
        } catch (RuntimeException e) {
            throw wrap(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A chat whose latest user data does not name the chat partner gets it from the contacts.
        for (IMConversation conversation : list) {
            conversation.setUserData(completeUserData(conversation.getUserData(), conversation.getContact()));
        }
        return list;
    }

    /**
     * Example: user data {"8001":{...}} and contact "g12" with stored group id 12, portrait 3,
     * nickname "Band" gains "g12":{"groupId":"12","portrait":"3","nickname":"Band"}; user data
     * that is not JSON is returned as is when no contact is found, but replaced by the new object
     * when one is.
     */
    private String completeUserData(String userData, String contact) {
        JSONObject object;
        try {
            object = TextUtils.isEmpty(userData) ? new JSONObject() : new JSONObject(userData);
        } catch (JSONException e) {
            object = new JSONObject();
        }
        // The partner already has an entry, so the original string is returned unchanged.
        if (object.optJSONObject(contact) != null) {
            return userData;
        }
        IMContactInfo info = queryContact(contact);
        if (info == null) {
            return userData;
        }
        try {
            JSONObject entry = new JSONObject();
            // Ids, portrait and nickname are written as strings; a contact starting with "g" gets
            // the key groupId.
            entry.put(contact.startsWith("g") ? "groupId" : "userId", "" + info.userId);
            entry.put("portrait", "" + info.portraitId);
            entry.put("nickname", info.nickname == null ? "" : info.nickname);
            object.put(contact, entry);
        } catch (JSONException e) {
            return userData;
        }
        return object.toString();
    }

    /** The line the chat list shows for a message. */
    private static String recentMessageText(IMChatMessageDetail detail) {
        // Voice, file and picture messages show fixed labels; every other type shows the decoded
        // text.
        switch (detail.getMessageType()) {
            case IMChatMessageDetail.TYPE_MSG_VOICE:
                return "[语音]";
            case IMChatMessageDetail.TYPE_MSG_FILE:
                return "[文件]";
            case IMChatMessageDetail.TYPE_MSG_PICTURE:
                return "[图片]";
            default:
                break;
        }
        TypedMessage typed = detail.getTypedMessage();
        String text = typed.getMessageContent();
        // A tip's content is Base64-decoded HTML; when decoding yields no bytes the raw text is
        // kept.
        if (typed.getMessageType() == MessageType.Type_Insert && !TextUtils.isEmpty(text)) {
            // tips carry their HTML Base64-encoded
            try {
                byte[] bytes = Base64.decode(text);
                if (bytes.length > 0) {
                    text = new String(bytes, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always there
            }
        }
        // A message with no text shows "".
        return text == null ? "" : text;
    }

    // ------------------------------------------------------------------ contacts

    /**
     * Remembers each person or group named in a message's user data,
     * {account: {userId|groupId, portrait, nickname}, params: ..., msg_type: ...}.
     */
    private static void saveContacts(SQLiteDatabase db, String userData) {
        // User data that is empty or not JSON is skipped without error, so the message itself is
        // still stored.
        if (TextUtils.isEmpty(userData)) {
            return;
        }
        JSONObject object;
        try {
            object = new JSONObject(userData);
        } catch (JSONException e) {
            return;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = object.optJSONObject(key);
            // Only object entries with a "nickname" key count, so plain values such as params or
            // msg_type are passed over.
            if (entry == null || TextUtils.isEmpty(key) || !entry.has("nickname")) {
                continue;
            }
            // userId is used first; when it is missing, 0 or not a number, groupId is tried.
            int id = parseInt(entry.opt("userId"));
            if (id == 0) {
                id = parseInt(entry.opt("groupId"));
            }
            ContentValues values = new ContentValues();
            values.put(COLUMN_VOIP, key);
            values.put(COLUMN_USER_ID, id);
            values.put(COLUMN_NICKNAME, entry.optString("nickname"));
            values.put(COLUMN_PORTRAIT, parseInt(entry.opt("portrait")));
            // The latest message's entry overwrites an existing row for the same key.
            db.insertWithOnConflict(TABLE_CONTACT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Examples: 12 gives 12, "12 " gives 12, 3.7 gives 3, "x" or null gives 0; a number outside
     * int range is cut down by intValue.
     */
    private static int parseInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Errors are printed and give null, so the nickname, portrait and user id lookups never throw.
     */
    private IMContactInfo queryContact(String voip) {
        if (TextUtils.isEmpty(voip)) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE_CONTACT, null, COLUMN_VOIP + " = ?", new String[]{voip}, null, null, null);
            // VOIP is the primary key, so at most one row matches.
            if (cursor.moveToFirst()) {
                IMContactInfo info = new IMContactInfo();
                info.voip = voip;
                info.userId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_USER_ID));
                info.nickname = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NICKNAME));
                info.portraitId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PORTRAIT));
                return info;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** Nickname of an IM account or group; "" when it is not known. */
    public String queryNicknameOfVoip(String voip) {
        IMContactInfo info = queryContact(voip);
        // Unknown accounts and stored null nicknames both give "".
        return info == null || info.nickname == null ? "" : info.nickname;
    }

    /** Portrait (attachment id) of an IM account or group; 0 when it is not known. */
    public int queryPortraitOfVoip(String voip) {
        IMContactInfo info = queryContact(voip);
        // 0 means no portrait is known.
        return info == null ? 0 : info.portraitId;
    }

    /** User id (or group id) of an IM account or group; 0 when it is not known. */
    public int queryUserIdOfVoip(String voip) {
        IMContactInfo info = queryContact(voip);
        // For a group key this is the group id saved from its groupId field.
        return info == null ? 0 : info.userId;
    }
}
