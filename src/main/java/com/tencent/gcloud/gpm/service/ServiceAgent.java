/*
 * Starts process-alive monitoring by binding DaemonService and ResidentService, but only when the
 * cloud-control strategy reports the PROCESS_ALIVE_MONITOR feature as enabled. Both bindings share
 * one connection whose callbacks do nothing, so the binds serve to create the services and keep
 * them running while this context stays bound.
 */
package com.tencent.gcloud.gpm.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.utils.GPMLogger;

public class ServiceAgent {
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public void init(Context context, APMCCStrategy cc) {
        GPMLogger.e( "process alive monitor=====1");
        if (cc.isFeatureEnabled("PROCESS_ALIVE_MONITOR")) {
            GPMLogger.e("process alive monitor=====2");
            GPMLogger.v("enabled process alive monitor");
            // BIND_AUTO_CREATE creates each service if it is not running, and BIND_IMPORTANT
            // raises the service's priority to match the client's foreground importance.
            final int FLAGBIND = Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE;
            Intent daemonIntent = new Intent(context, DaemonService.class);
            context.bindService(daemonIntent, serviceConnection, FLAGBIND);
            Intent residentIntent = new Intent(context, ResidentService.class);
            context.bindService(residentIntent, serviceConnection, FLAGBIND);
            GPMLogger.v( "end process alive monitor init");
        } else {
            GPMLogger.e( "disabled process alive monitor");
        }
    }
}
