/* Stand-in for the yuntongxun ECSDK (IM/VoIP cloud SDK, not served): only the members the app calls.
   One IM message: who sent it to whom (an IM account or a group id), its body and the app's userData.
   It travels through the stand-in backend's relay (see Relay) and is parcelable, as the app puts it in a
   Bundle. */
package com.yuntongxun.ecsdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class ECMessage implements Parcelable {

    public enum Type {
        TXT, VOICE, IMAGE, FILE
    }

    private Type type;
    private String msgId;
    private String from;
    private String to;
    private String sessionId;
    private String nickName;
    private String userData;
    private long msgTime;
    private ECMessageBody body;

    /** A new message to send; its id is made here, as the real SDK makes it on the device. */
    public static ECMessage createECMessage(Type type) {
        ECMessage m = new ECMessage();
        m.type = type;
        m.msgId = UUID.randomUUID().toString().replace("-", "");
        m.msgTime = System.currentTimeMillis();
        return m;
    }

    private ECMessage() {
    }

    public Type getType() {
        return type;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getForm() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /** The conversation: for a sent message its recipient, for a received one the sender (or the group). */
    public String getSessionId() {
        return sessionId != null ? sessionId : to;
    }

    public String getNickName() {
        return nickName;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public ECMessageBody getBody() {
        return body;
    }

    public void setBody(ECMessageBody body) {
        this.body = body;
    }

    // ---- the stand-in's own: the message as the relay carries it ----

    void sent(String from, long time) {
        this.from = from;
        this.msgTime = time;
    }

    /** The relay's fields of this message (the file's URL must be set already). */
    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("msgId", msgId);
        o.put("to", to);
        o.put("type", type.name());
        o.put("userData", userData == null ? "" : userData);
        if (body instanceof ECTextMessageBody) {
            o.put("text", ((ECTextMessageBody) body).getMessage());
        } else if (body instanceof ECFileMessageBody) {
            ECFileMessageBody f = (ECFileMessageBody) body;
            o.put("url", f.getRemoteUrl());
            o.put("fileName", f.getFileName());
            o.put("fileExt", f.getFileExt());
            o.put("length", f.getLength());
            if (body instanceof ECImageMessageBody) {
                o.put("width", ((ECImageMessageBody) body).getWidth());
                o.put("height", ((ECImageMessageBody) body).getHeight());
            }
        }
        return o;
    }

    /** A message the relay delivered to the account me. */
    static ECMessage received(JSONObject o, String me) {
        ECMessage m = new ECMessage();
        try {
            m.type = Type.valueOf(o.optString("type", "TXT"));
        } catch (IllegalArgumentException e) {
            m.type = Type.TXT;
        }
        m.msgId = o.optString("msgId");
        m.from = o.optString("from");
        m.to = o.optString("to");
        m.sessionId = m.to.equals(me) ? m.from : m.to;
        m.nickName = o.optString("nickname", m.from);
        m.userData = o.optString("userData");
        m.msgTime = o.optLong("time", System.currentTimeMillis());
        m.body = bodyOf(m.type, o);
        return m;
    }

    private static ECMessageBody bodyOf(Type type, JSONObject o) {
        ECFileMessageBody f;
        switch (type) {
            case TXT:
                return new ECTextMessageBody(o.optString("text"));
            case VOICE:
                f = new ECVoiceMessageBody((String) null);
                break;
            case IMAGE:
                f = new ECImageMessageBody(o.optInt("width"), o.optInt("height"));
                break;
            default:
                f = new ECFileMessageBody();
                break;
        }
        f.setRemoteUrl(o.isNull("url") ? null : o.optString("url"));
        f.setFileName(o.isNull("fileName") ? null : o.optString("fileName"));
        f.setFileExt(o.optString("fileExt"));
        f.setLength(o.optLong("length"));
        return f;
    }

    // ---- Parcelable ----

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(msgId);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(sessionId);
        dest.writeString(nickName);
        dest.writeString(userData);
        dest.writeLong(msgTime);
        String local = body instanceof ECFileMessageBody ? ((ECFileMessageBody) body).getLocalUrl() : null;
        String json = null;
        try {
            json = toJson().toString();
        } catch (JSONException e) {
            json = "{}";
        }
        dest.writeString(json);
        dest.writeString(local);
    }

    public static final Creator<ECMessage> CREATOR = new Creator<ECMessage>() {
        @Override
        public ECMessage createFromParcel(Parcel in) {
            ECMessage m = new ECMessage();
            m.type = Type.valueOf(in.readString());
            m.msgId = in.readString();
            m.from = in.readString();
            m.to = in.readString();
            m.sessionId = in.readString();
            m.nickName = in.readString();
            m.userData = in.readString();
            m.msgTime = in.readLong();
            JSONObject fields;
            try {
                fields = new JSONObject(in.readString());
            } catch (JSONException e) {
                fields = new JSONObject();
            }
            m.body = bodyOf(m.type, fields);
            String local = in.readString();
            if (m.body instanceof ECFileMessageBody && local != null) {
                ((ECFileMessageBody) m.body).setLocalUrl(local);
            }
            return m;
        }

        @Override
        public ECMessage[] newArray(int size) {
            return new ECMessage[size];
        }
    };
}
