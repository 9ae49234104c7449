/*
 * Turns a chat message's text body and its JSON user data into a typed message with ready-to-show
 * text. parse(ECMessage) pulls both strings from the SDK message and hands them to parse(String,
 * String). That method reads msg_type from the user data with Gson and picks the branch. Image and
 * link messages are rebuilt from the body JSON, and invalid or unrecognised ones fall back to
 * setMessageUnKnown, which shows the alert text if the body supplied one.
 */
package com.jalritec.model.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;

public class TypedMessage {

    private MessageType messageType;
    private String messageContent;      //消息文本
    /**
     * Only filled when Gson reads the body JSON into this class; setMessageUnKnown shows it
     * instead of the generic placeholder.
     */
    private String alert;               //消息提示

    public MessageType getMessageType() {
        return messageType;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public ImageInfo getImg_info() {
        return img_info;
    }

    public LinkInfo getLink_info() {
        return link_info;
    }

    private ImageInfo img_info;
    private LinkInfo link_info;

    public static TypedMessage parse(ECMessage message) {
        // The body must be an ECTextMessageBody; any other body type makes the cast throw
        // ClassCastException.
        return parse(((ECTextMessageBody)message.getBody()).getMessage(), message.getUserData());
    }

    private void setMessageUnKnown() {
        messageType = MessageType.Type_UnKnown;
        messageContent = "[不支持的消息类型]";
        if (!TextUtils.isEmpty(alert)) {
            messageContent = alert;
        }
    }

    public static TypedMessage parse(String strMessage, String strUserData) {
        TypedMessage message = new TypedMessage();

        // Missing text or user data gives the placeholder at once, before any JSON parsing.
        if ( TextUtils.isEmpty(strMessage) || TextUtils.isEmpty(strUserData) ) {
            message.setMessageUnKnown();
            return message;
        }

        Gson gson = new Gson();
        // Malformed user data throws JsonSyntaxException out of this method; only the fallback
        // branch below catches that exception.
        PFChatActivity.UserDataBean userDataBean = gson.fromJson(strUserData, PFChatActivity.UserDataBean.class);
        int msgType = userDataBean.msg_type;
        if ( msgType == 0 ) { //普通文本消息
            message.messageType = MessageType.Type_Text;
            message.messageContent = strMessage;
        }
        else if ( msgType == 1 ){ //插队消息
            message.messageType = MessageType.Type_Insert;
            message.messageContent = userDataBean.msg_data.message;
        }
        else if ( msgType == 2 ) {
            // Replaces the empty object with one filled from the body JSON, which may also set
            // alert; the type and placeholder text are then forced.
            message = gson.fromJson(strMessage, TypedMessage.class);
            message.messageType = MessageType.Type_Image;
            message.messageContent = "[图片]";
            // An image with no id is downgraded, so it shows alert if the JSON had one, else the
            // generic placeholder.
            if ( (message.img_info == null) || (TextUtils.isEmpty(message.img_info.getId())) ) {
                message.setMessageUnKnown();
            }
        }
        else if ( msgType == 3 ) {
            message = gson.fromJson(strMessage, TypedMessage.class);
            message.messageType = MessageType.Type_Link;
            if (message.link_info != null) {
                message.messageContent = "[链接]:" + message.link_info.getTitle();
            }
            // Reached with empty content when link_info is null and the JSON gave no
            // messageContent.
            if (TextUtils.isEmpty(message.messageContent)) {
                message.messageContent = "[链接]";
            }

            // A link without a url is downgraded even after its title text was set.
            if ((message.link_info == null) || (TextUtils.isEmpty(message.link_info.getUrl()))  ) {
                message.setMessageUnKnown();
            }
        }
        else {
            // If the body is JSON, its alert becomes the shown text; otherwise the fresh object is
            // kept.
            try {
                message = gson.fromJson(strMessage, TypedMessage.class);
            } catch (JsonSyntaxException e) {
                // Plain-text body: there is no alert, so the generic placeholder is shown.
            }
            message.setMessageUnKnown();
        }

        return message;
    }
}
