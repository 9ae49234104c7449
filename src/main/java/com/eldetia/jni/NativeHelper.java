package com.eldetia.jni;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The app's callbacks into the game: what a photo pick, an upload, a playback, a pause or a request
 * ended with. Each is handed to the game engine (its native side on a device) under its own name.
 */
public class NativeHelper {

    private static final NativeHelper instance = new NativeHelper();

    public static NativeHelper getInstance() {
        return instance;
    }

    /** The picked (and cropped) photo was written to path. */
    public void onPhotoPicked(String path) {
        Cocos2dxHelper.callGame("onPhotoPicked", path);
    }

    /** The upload server's answer, as JSON. */
    public void onUploadSuccess(String response) {
        Cocos2dxHelper.callGame("onUploadSuccess", response);
    }

    public void onUploadFailed() {
        Cocos2dxHelper.callGame("onUploadFailed");
    }

    /** The recording being played has played to its end. */
    public void onPlayEnd() {
        Cocos2dxHelper.callGame("onPlayEnd");
    }

    /** The game's screen was left while recording. */
    public void onRecordPause() {
        Cocos2dxHelper.callGame("onRecordPause");
    }

    /** A request the game started answered: to className's methodName, with the request's id and the body. */
    public void onRequestSuccess(String className, String methodName, int requestId, String result) {
        Cocos2dxHelper.callGame("onRequestSuccess", className, methodName, requestId, result);
    }

    public void onRequestFailed(String className, String methodName, int requestId, String error) {
        Cocos2dxHelper.callGame("onRequestFailed", className, methodName, requestId, error);
    }

    /** The elements HtmlParser read from a page, as JSON. */
    public void onHtmlParsed(String result) {
        Cocos2dxHelper.callGame("onHtmlParsed", result);
    }
}
