package com.tencent.wedo;

import android.content.Context;
import android.util.Log;

import com.tencent.tpshell.TPShellApplication;

/**
 * Keeps the process-wide Application instance that NativeBridge.getContext uses, and loads the
 * Wedo native library at startup.
 */
public class WedoApplication extends TPShellApplication {
    private static String TAG = "WedoApplication";
    private static WedoApplication instance = null;
    public static WedoApplication getInstance()
    {
        return instance;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() { return instance; }


    @Override
    public void onCreate() {
        super.onCreate();
        instance=this;
        try {
            System.loadLibrary("Wedo");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } catch (Error e) {
            Log.e(TAG, e.toString());
        }        
    }
}
