/*
 * Listens for thermal status changes on API 29 or newer when the THERMAL_STATUS_CHANGE feature is
 * on, and posts each new status to native code while the app is in the foreground. onDestroy
 * removes the listener again.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

public class ThermalStatusMgr implements ActivityStatusChangedInterface {

        private Context mContext;
        private PowerManager mPowerManager;
        private PowerManager.OnThermalStatusChangedListener mOnThermalStatusChangedListener;
        /**
         * Set by backgroud and foreground and read inside the listener callback.
         */
        private boolean mIsBackgroud = false;

        public ThermalStatusMgr(Context context, APMCCStrategy cloudConf) {
                mContext = context;
                if (Build.VERSION.SDK_INT >= 29 && cloudConf.isFeatureEnabled("THERMAL_STATUS_CHANGE")) {
                        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                        if (mPowerManager == null) {
                                GPMLogger.w("PowerManager get fail");
                        } else {
                                mOnThermalStatusChangedListener = new PowerManager.OnThermalStatusChangedListener() {
                                    @Override
                                    public void onThermalStatusChanged(int status) {
                                            // A status that arrives while in the background is
                                            // dropped, not queued, and foreground does not post it
                                            // again later.
                                            if (!mIsBackgroud) {
                                                    GPMNativeHelper.postThermalStatus(status);
                                            }
                                    }
                                };
                                // The listener field is set only here, just before registration,
                                // so it is non-null only when a listener was added.
                                mPowerManager.addThermalStatusListener(mOnThermalStatusChangedListener);
                        }
                }
        }

        @Override
        public void backgroud() {
                mIsBackgroud = true;
        }

        @Override
        public void foreground() {
                if (mIsBackgroud) {
                        mIsBackgroud = false;
                }
        }

        @Override
        public void onDestroy() {
                // Does nothing unless a listener was registered in the constructor.
                if (mOnThermalStatusChangedListener != null ) {
                        if (mPowerManager == null) {
                                GPMLogger.w("PowerManager get fail");
                        } else {
                                mPowerManager.removeThermalStatusListener(mOnThermalStatusChangedListener);
                        }
                }
        }
}
