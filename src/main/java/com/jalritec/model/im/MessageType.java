package com.jalritec.model.im;

/**
 * 定义消息类型
 */

public enum MessageType {

    /**
     * Kinds a chat message is parsed into; Type_UnKnown covers anything not recognised.
     */
    Type_Text,      //文本
    Type_Insert,    //插队
    Type_Image,     //图片
    Type_Link,      //链接
    Type_UnKnown    //未知消息
}
