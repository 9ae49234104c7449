package com.jalritec.ychmusic.activity2.topic;

/**
 * 定义发话的类型
 */
public enum  TalkType {

    /**
     * Declaration order fixes ordinal(): TEXT is 0 and PIC is 1.
     */
    TEXT,//文本
    PIC//图片
}
