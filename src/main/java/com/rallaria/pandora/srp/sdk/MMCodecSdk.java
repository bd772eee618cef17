/*
 * Acts as the JNI bridge to the native recording and editing libraries, exposed as one eagerly
 * built singleton. Its native methods cover draw hooks, record start and stop, audio configuration
 * and PCM reads, media info, and video cut, speed, merge and timestamp work. The native libraries
 * are loaded once, when the class initializes. A link failure is caught and stored rather than
 * thrown, so the instance exists even when no native code is available. In that case a native
 * method called later throws UnsatisfiedLinkError, so callers can check isSystemLoadSuccess first.
 */
package com.rallaria.pandora.srp.sdk;

import android.content.res.AssetManager;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

public class MMCodecSdk {

    private static final String  TAG = "PSR MMCodecSdk";

    /**
     * Written only by the static initializer; it stays false if any library fails to link.
     */
    private static  boolean isLoadSuccess = false;

    /**
     * Assigned once in the static block whatever the load outcome, so getInstance needs no lazy
     * creation or locking.
     */
    private static volatile MMCodecSdk sInstance ;

    static {
        try {
            // Loaded before MMCodecSdk. The first UnsatisfiedLinkError skips every remaining load
            // and the success flag.
            System.loadLibrary("avbase");
            System.loadLibrary("MMCodecSdk");
            // The setting is read once at class initialization, so a later change to it does not
            // load WGRecorder.
            if (DefaultSettings.getInstance().getSupportMusicInGame()) {
                System.loadLibrary("WGRecorder");
            }
            isLoadSuccess = true;
            LogUtil.i(TAG, "isloadSuccess " + "true: ");
        }catch (UnsatisfiedLinkError es){
            isLoadSuccess = false;
            LogUtil.e(TAG, es.getMessage(), es);
        }
        sInstance = new MMCodecSdk();
    }

    public boolean isSystemLoadSuccess(){
        return isLoadSuccess;
    }

    private MMCodecSdk(){}

    public static MMCodecSdk  getInstance(){
        return sInstance;
    }

    public  native int BeginDraw();
    public  native int EndDraw();
    public  native int CallMethod(int methed,int a ,int b ,int c,int d ,int e);
    public  native String  NativeGetPackageName();
    public  native  void  SetLogLevel(int level);
    public  native  void  setManufacAndModel(String manufac , String model);
    public  native  float[] GetMediaInfo(String createFile);
    public  native  void  OnRecordeFrame();
    public  native void getCameraInfo(byte[] data, int w, int h, int ori, int flipCamera,int fmt);
    public  native  boolean SetCallback(Class cls,RecordCallback callback);
    /**
     * WwiseAudioRecorder uses the result only when it has exactly three elements, read as channel
     * count, sample rate and bits per sample.
     */
    public native int[] GetAudioConfig();
    /**
     * A return of 0 makes WwiseAudioRecorder fall back to its 4096-byte default frame size.
     */
    public native int GetAudioSamplesPerFrame();
    /**
     * WwiseAudioRecorder reports any result of zero or below as 0 bytes read.
     */
    public native int ReadAudioData(ByteBuffer byteBuffer , int buffer_size);
    public  native  boolean ReleaseCallback();
    public  native  void    getLiveInfo(String rtmpPath, int rotationDegrees, int MediaWidth, byte[] payload, long timeUs);
    public  native  void    SetQmiVersion(int version);
    public  native int VideoCutMerge(VideoCutAudioInfo[] videoCutAudioInfos);


    public  native int CutWithExtraAudio(String srcVideoFilePath, VideoCutAudioInfo[] videoCutAudioInfos, long[] start,
                                long[] end,String desPath, String tempDir);

    public  native int SpeedVideoWithExtraAudio(String  originalVideoFilePath, VideoCutAudioInfo[] videoCutAudioInfos,
                                                VideoCutAudioInfo[] backgroundVideoCutAudioInfos, String desFilePath, String tempDir);

    public native boolean ReadLogoFromAssets(AssetManager assetManager, String filePath);
    public    native    boolean    DecodeAudioToFile(String assetsName, String outWavName, int timeoutSeconds);
    public    native    boolean     AudioDecode(AssetManager assets, String outWavName,  int priority);

    public native int setTimeStampAll(String srcVideoFilePath,String srcAudioFilePath, long[] start,long[] end);

    public native int setTimeStamp(String srcVideoFilePath, String[] destVideoPaths, long[] start, long[] end, int[] eventID);
    /**
     * Same as the five-argument overload, with two more long arrays named introduction and outro.
     */
    public native int setTimeStamp(String srcVideoFilePath, String[] destVideoPaths, long[] start, long[] end, int[] eventID, long[] introduction, long[] outro);


    // 开始录屏
    public native boolean  StartRecord(int exportType,int MediaWidth ,int MediaHeight,int VideoBitRate,int videoFps,
                                       int audioSamplerate,int audioChannelCount,int AudioBitRate,String outputPath,
                                       String tempDir,String logoAssetsPath,Class cls,RecordCallback callback,
                                       long maxFileSize,int rotation,String nolicenseSdk,int longitudinal,int accelerometer);

    public native  void StopRecord();

}
