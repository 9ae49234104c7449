/*
 * Holds Qiniu upload settings: the bucket, callback url and bodies, the persistent transcode
 * pipeline, ops and notify url, with separate callback bodies for image, audio and video.
 */
package com.jalritec.model;

/**
 * 七牛上传视频配置
 *
 * @类名 QiniuConf
 * 
 */
public class QiniuConf {

    public String Bucket;
    public String CallbackUrl;
    public String CallbackBody;
    public String CallbackBodyType;

    /**
     * 转码队列
     */
    public String PersistentPipeline;
    /**
     * 视频的转码
     */
    public String PersistentOps_Video;
    public String PersistentNotifyUrl;
    /**
     * 音频的转码
     */
    public String PersistentOps_Audio;

    public String CallbackBody_Img;
    public String CallbackBody_Audio;
    public String CallbackBody_Video;


}
