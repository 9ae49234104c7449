package com.almefen.demo.group.model;

/**
 * 一个会话: the latest message of one chat (a contact or a group) with its unread count, as the
 * chat list shows it. Built by CCPSqliteManager.queryIMConversation() from the stored messages.
 */
public class IMConversation {

    /** 聊天会话 (单聊或群聊), opened in the chat screen */
    public static final int TYPE_IM = 1;

    /** The session id: the contact's IM account or the group id ("g..."). */
    private String id;
    /** The account or group the chat is with; the key of its entry in the user data. */
    private String contact;
    private int type = TYPE_IM;
    /** User data of the chat's latest message: {account: {userId|groupId, portrait, nickname}, ...} */
    private String userData;
    /** Time of the latest message, "yyyy-MM-dd HH:mm:ss". */
    private String dateCreated;
    private String unReadNum = "0";
    private String recentMessage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** Group ids start with "g". */
    public boolean isGroup() {
        return id != null && id.startsWith("g");
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getUnReadNum() {
        return unReadNum;
    }

    public void setUnReadNum(String unReadNum) {
        this.unReadNum = unReadNum;
    }

    public String getRecentMessage() {
        return recentMessage;
    }

    public void setRecentMessage(String recentMessage) {
        this.recentMessage = recentMessage;
    }
}
