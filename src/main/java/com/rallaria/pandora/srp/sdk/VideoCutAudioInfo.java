/*
 * Mutable parameter object passed in arrays to MMCodecSdk's cut, speed and merge native methods.
 * Every field is public and starts as null or zero. Each non-default constructor sets a single
 * field, and the caller fills in the rest directly.
 */
package com.rallaria.pandora.srp.sdk;

import java.util.Arrays;

public class VideoCutAudioInfo {

    public    Timestamp[]  timestamps;
    public    Timestamp[]  actualTimestamps;
    public    float    speed;

    public    String    srcAudioFilePath;
    public    String    srcVideoPath;
    public    String    destVideoPath;
    /**
     * Free-form extra parameters; this code does not give them a format.
     */
    public    String    extraInfo;//额外的参数

    public int priority; 

    public String headerVideoPath; // 片头地址
    public String tailVideoPath;// 片尾地址

    public String title; // 视频标题
    public int     eventID;


    public VideoCutAudioInfo() {
    }

    public VideoCutAudioInfo(String destVideoPath) {
        this.destVideoPath = destVideoPath;
    }

    public VideoCutAudioInfo(Timestamp[] timestamps) {
        this.timestamps = timestamps;
    }

    /**
     * Omits headerVideoPath, tailVideoPath and eventID. Arrays.toString prints "null" for either
     * timestamp array that has not been set.
     */
    @Override
    public String toString() {
        return "VideoCutAudioInfo{" +
                ", title='" + title + '\'' +
                ", priority=" + priority +
                ", speed=" + speed +
                ", srcAudioFilePath='" + srcAudioFilePath + '\'' +
                ", srcVideoPath='" + srcVideoPath + '\'' +
                ", destVideoPath='" + destVideoPath + '\'' +
                ", extraInfo='" + extraInfo + '\'' +
                ", tss=" + Arrays.toString(timestamps) +
                ", actualTimestamps=" + Arrays.toString(actualTimestamps) +
                '}';
    }
}
