/*
 * Reports whether a headset-style audio device is present. On API 23 and later it scans the input
 * device list; on older releases it falls back to the AudioManager route flags.
 */
package com.tencent.wedo;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

public class AudioDetectUtils {

    /**
     * Static, so each new instance replaces the manager that every instance then reads.
     */
    private static AudioManager myAudioManager;

    public AudioDetectUtils(Context context) {
        myAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean IsAudioConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only input devices are listed, so a headset is found through its microphone side.
            AudioDeviceInfo[] audioDeviceInfoList = myAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            for (int i = 0; i < audioDeviceInfoList.length; ++i) {
                int deviceType = audioDeviceInfoList[i].getType();
                if (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    return true;
                }
            }
        } else {
            if (myAudioManager.isWiredHeadsetOn() || myAudioManager.isBluetoothA2dpOn()) {
                return true;
            }
        }
        return false;
    }
}
