package com.jalritec.common;

/**
 * What a chat's dialogs and message rows ask of the chat screen: gifts, coins, calls, call
 * permission and text messages.
 */
public interface OnChattingListener {

    void onSendCoin(int num);

    void onSendFlower(int giftId, String giftName);

    void onMakeCall(String voipAccount);

    void onApply(int touserId);

    void onAccept(int touserId);

    void onSendTextMesage(String content, int messageType);
}
