/*
 * Listens for battery and connectivity broadcasts on the application context and forwards them to
 * the native layer, but only while the app is marked as in the foreground. The lifecycle callbacks
 * backgroud and foreground flip a volatile flag that is read on each broadcast, and onDestroy
 * detaches the receiver. Battery data is posted only after setCurrentSceneName has stored a
 * non-null scene; the setter and the receiver share a lock for that. registerStatusReceiver must
 * run first, or unregistering does nothing.
 */
package com.tencent.gcloud.gpm.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.tencent.gcloud.gpm.apm.ActivityStatusChangedInterface;
import com.tencent.gcloud.gpm.apm.Constant;
import com.tencent.gcloud.gpm.apm.NetworkUtil;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

/**
 * 电量、网络状态变化监听器
 */
@SuppressLint("NewApi")
public class ReceiverMgr implements ActivityStatusChangedInterface {
    /**
     * Makes registration idempotent: a second register call logs an error instead of adding the
     * receiver twice, and unregister calls into the context only while this is set.
     */
    private volatile boolean mIsRegistered = false;  //监听器挂载状态
    /**
     * Starts true, so broadcasts that arrive before any lifecycle callback are still processed.
     */
    private volatile boolean mIsForeground = true;   //前后台状态

    private String mCurrentSceneName = null;    //当前场景，未标记场景时不上报电量

    private final Object BATTERY_LOCK = new Object();   //电池线程锁
    //电量、网络状态监听器
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (mIsForeground) {
                    // ACTION_BATTERY_CHANGED is a sticky broadcast, so a report arrives right
                    // after registration as well as on each change.
                    if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                        synchronized (BATTERY_LOCK) {
                            // Only this null check runs under the lock. The scene value itself is
                            // not passed on, so a scene set to null later stops further battery
                            // reports.
                            if (mCurrentSceneName == null) {
                                GPMLogger.d("postBatteryInfo by BroadcastReceiver, no scene marked");
                                return;
                            }
                        }

                        // Missing extras default to 0. Level and scale go to native code unscaled,
                        // so a level of 45 with a scale of 100 means 45%.
                        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                        GPMNativeHelper.postBatteryInfo(Constant.BATTREY_INFO_TYPE_NOTIFICATION, status, health, level, scale, plugged, voltage, temperature);
                        GPMLogger.d(String.format("Receivce Battery msg: %d %d %d %d %d %d %d", status, health, level,
                                scale, plugged, voltage, temperature).toString());

                    } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        //网络连接变化时上报网络状态
                        if (context == null) {
                            GPMLogger.e("Context is null, network type changed");
                        } else {
                            // Uses the context handed to onReceive rather than the stored one.
                            int state = NetworkUtil.getNetworkState(context);
                            GPMNativeHelper.postNetworkState(state);
                        }
                    }
                } else {
                    GPMLogger.d("receive intent, but background");
                }
            } catch (Exception e) {
                // Any runtime failure, such as a missing action, is logged and dropped so it does
                // not escape onReceive.
                GPMLogger.e("Broadcast error: " + e.getMessage());
            }
        }
    };

    private Context mContext = null;

    /**
     * 设置电量监听场景
     * @param sceneName 场景名
     */
    public void setCurrentSceneName(String sceneName) {
        synchronized (BATTERY_LOCK) {
            mCurrentSceneName = sceneName;
        }
    }

    /**
     * 注册电量、网络状态监听器
     * @param context 上下文
     */
    public void registerStatusReceiver(Context context) {
        if (context == null) {		//获取的context为null，则放弃
            return;
        }

        try {
            if (!mIsRegistered) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // The application context is stored because unregisterReceiver must be called on
                // the same context that registered the receiver.
                mContext = context.getApplicationContext();
                if (mContext != null) {
                    mContext.registerReceiver(mBroadcastReceiver, intentFilter);
                }
                mIsRegistered = true;
                GPMLogger.i("register receiver" );
            } else {
                GPMLogger.e("receiver already registered");
            }
        } catch (Exception e) {
            GPMLogger.e("Register status receiver failed: " + e.getMessage());
        }
    }

    /**
     * 停止监听
     */
    public void unregisterStatusReceiver() {
        // This returns early before any registration.
        if (mContext == null || mBroadcastReceiver == null) {         //上下文或监听器为空则放弃
            return;
        }

        try {
            // Clearing the flag after unregistering lets a later registerStatusReceiver call
            // register the receiver again.
            if (mIsRegistered) {      //监听器已挂载
                mContext.unregisterReceiver(mBroadcastReceiver);
                mIsRegistered = false;
            }
        } catch (Exception e) {
           GPMLogger.e("unregister error: " + e.getMessage());
        }
    }

    @Override
    public void backgroud() {
        // The receiver stays registered while in the background, so broadcasts keep arriving but
        // are only logged.
        mIsForeground = false;
    }

    @Override
    public void foreground() {
        mIsForeground = true;
    }

    @Override
    public void onDestroy() {
        // Releases the receiver. Calling this again afterwards is harmless, because the flag is
        // already false.
        unregisterStatusReceiver();
    }
}
