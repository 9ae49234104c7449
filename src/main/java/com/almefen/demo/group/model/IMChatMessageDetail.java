package com.almefen.demo.group.model;

import android.text.TextUtils;

import com.almefen.demo.tools.CCPUtil;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.model.im.TypedMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 一条聊天消息 (单聊或群聊), as stored in the IM database by CCPSqliteManager.
 *
 * The session id is the other side's IM (voip) account for a one-to-one chat, or the group id
 * ("g...") for a group chat. The sender of a message is kept in groupSender.
 */
public class IMChatMessageDetail {

    /** 消息类型: 文本 */
    public static final int TYPE_MSG_TEXT = 1;
    /** 消息类型: 文件 */
    public static final int TYPE_MSG_FILE = 2;
    /** 消息类型: 语音 */
    public static final int TYPE_MSG_VOICE = 3;
    /** 消息类型: 提示 (already read when it arrives) */
    public static final int TYPE_MSG_TIPS = 4;
    /** 消息类型: 图片 */
    public static final int TYPE_MSG_PICTURE = 5;
    /** 消息类型: 链接 */
    public static final int TYPE_MSG_LINK = 6;

    /** 发送状态: 发送中 */
    public static final int STATE_IM_SENDING = 0;
    /** 发送状态: 发送成功 */
    public static final int STATE_IM_SEND_SUCCESS = 1;
    /** 发送状态: 发送失败 */
    public static final int STATE_IM_SEND_FAILED = 2;
    /** 接收到的消息 */
    public static final int STATE_IM_RECEIVE = 3;

    /** 未读 */
    public static final int STATE_UNREAD = 0;
    /** 已读 */
    public static final int STATE_READED = 1;

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String messageId;
    private String sessionId;
    private int messageType = TYPE_MSG_TEXT;
    private String groupSender;
    private int readStatus = STATE_UNREAD;
    private int imState = STATE_IM_SENDING;
    /** Local time the row was written, "yyyy-MM-dd HH:mm:ss"; the chat screen pages by it. */
    private String dateCreated;
    /** Time the message was sent as the IM service reported it (Date.toString() form). */
    private String dateCreatedGMT8;
    private String userData;
    private String messageContent;
    private String fileUrl;
    private String filePath;
    private String fileExt;
    private long duration;
    private String attachmentId;

    private TypedMessage typedMessage;

    public IMChatMessageDetail() {
    }

    /**
     * A message this account is about to send to sessionId. It is already read, and its sender
     * is this account.
     */
    public static IMChatMessageDetail getGroupItemMessage(int messageType, int imState, String sessionId) {
        IMChatMessageDetail detail = new IMChatMessageDetail();
        detail.messageType = messageType;
        detail.imState = imState;
        detail.sessionId = sessionId;
        detail.groupSender = AccountInfoManager.sharedManager().userRonglianVoipAccount();
        detail.readStatus = STATE_READED;
        detail.dateCreated = CCPUtil.getDateCreate();
        return detail;
    }

    /**
     * A message that arrived in sessionId from sender. It is unread, unless this account sent it
     * itself (from another device).
     */
    public static IMChatMessageDetail getGroupItemMessageReceived(String messageId, int messageType, String sessionId, String sender) {
        IMChatMessageDetail detail = new IMChatMessageDetail();
        detail.messageId = messageId;
        detail.messageType = messageType;
        detail.imState = STATE_IM_RECEIVE;
        detail.sessionId = sessionId;
        detail.groupSender = sender;
        String self = AccountInfoManager.sharedManager().userRonglianVoipAccount();
        detail.readStatus = (!TextUtils.isEmpty(sender) && sender.equals(self)) ? STATE_READED : STATE_UNREAD;
        detail.dateCreated = CCPUtil.getDateCreate();
        return detail;
    }

    /**
     * A message this account sent to sessionId from another device, delivered here as a copy:
     * it shows as sent and is already read.
     */
    public static IMChatMessageDetail getGroupItemCooperMessageReceived(String messageId, int messageType, String sessionId, String sender) {
        IMChatMessageDetail detail = new IMChatMessageDetail();
        detail.messageId = messageId;
        detail.messageType = messageType;
        detail.imState = STATE_IM_SEND_SUCCESS;
        detail.sessionId = sessionId;
        detail.groupSender = sender;
        detail.readStatus = STATE_READED;
        detail.dateCreated = CCPUtil.getDateCreate();
        return detail;
    }

    /**
     * The message's time as "yyyy-MM-dd HH:mm:ss": the send time the IM service reported when it
     * can be read, otherwise the time the row was written.
     */
    public String getMeasuredDate() {
        Date sent = parseServiceDate(dateCreatedGMT8);
        if (sent != null) {
            return new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).format(sent);
        }
        return dateCreated;
    }

    private static Date parseServiceDate(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String[] patterns = {DATE_FORMAT, "EEE MMM dd HH:mm:ss zzz yyyy"};
        for (String pattern : patterns) {
            try {
                Date date = new SimpleDateFormat(pattern, Locale.US).parse(value.trim());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // A zero message time (1970) means the service gave none.
                if (calendar.get(Calendar.YEAR) >= 2000) {
                    return date;
                }
                return null;
            } catch (ParseException e) {
                // tries the next form
            }
        }
        return null;
    }

    /** The text message decoded with its user data (text, tip, picture, link); never null. */
    public TypedMessage getTypedMessage() {
        if (typedMessage == null) {
            try {
                typedMessage = TypedMessage.parse(messageContent, userData);
            } catch (RuntimeException e) {
                // user data that is not JSON: shown as an unknown message
                typedMessage = TypedMessage.parse(null, null);
            }
        }
        return typedMessage;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getGroupSender() {
        return groupSender;
    }

    public void setGroupSender(String groupSender) {
        this.groupSender = groupSender;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public int getImState() {
        return imState;
    }

    public void setImState(int imState) {
        this.imState = imState;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getDateCreatedGMT8() {
        return dateCreatedGMT8;
    }

    public void setDateCreatedGMT8(String dateCreatedGMT8) {
        this.dateCreatedGMT8 = dateCreatedGMT8;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
        typedMessage = null;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
        typedMessage = null;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileExt() {
        return fileExt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** Id of an attached work's audio, played from the message bubble; null when there is none. */
    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }
}
