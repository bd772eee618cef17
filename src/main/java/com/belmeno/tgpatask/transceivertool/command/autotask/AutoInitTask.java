/*
 * Builds a queue's first task: executeTask refreshes the manager's network fields, copies them
 * with the task's own data into result and marks the task SUCCESS. The fields it writes on
 * TransceiverManager are shared, and CustomPipeReq reads them into later request bodies, so this
 * run decides what those bodies carry.
 */
package com.belmeno.tgpatask.transceivertool.command.autotask;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Build;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The task that every queue starts with: it takes down where the device stands on the network
 * (access type, protocol, its own addresses and resolvers) into TransceiverManager, and reports it
 * as the event of its type. Its run also marks the time the queue was last rebuilt.
 */
public class AutoInitTask extends TNetCommandTask {

    /**
     * Sets the base class's fields directly; result starts empty so executeTask can fill it.
     */
    public AutoInitTask(String name, long taskID, String type, HashMap<String, String> data, String taskScene) {
        this.name = name;
        this.taskID = taskID;
        this.type = type;
        this.data = data;
        this.taskScene = taskScene;
        this.result = new HashMap<>();
    }

    @Override
    public boolean checkParamValid() {
        // The task takes no params, so there is nothing to reject.
        return true;
    }

    @Override
    public void executeTask() {
        TransceiverManager manager = TransceiverManager.getInstance();
        // Stamped before the refresh, so the time marks when this run began.
        manager.lastQueryTaskCloudTime = System.currentTimeMillis();
        manager.refreshNetworkInfo();
        // The false call's address goes into localIp4 and the true call's into localIp6.
        manager.localIp4 = NetUtil.getLocalIp(false);
        manager.localIp6 = NetUtil.getLocalIp(true);
        readDnsServers(manager);

        result.put("taskScene", taskScene);
        result.put("netaccesstype", manager.netaccesstype);
        result.put("netprottype", manager.netprottype);
        // String.valueOf turns a null address into the text null, so the key is always present.
        result.put("localIp4", String.valueOf(manager.localIp4));
        result.put("localIp6", String.valueOf(manager.localIp6));
        result.put("localDns4", String.valueOf(manager.localDns4));
        result.put("localDns6", String.valueOf(manager.localDns6));
        // Put last, so a key in data with the same name overrides the network value.
        result.putAll(data);
        status = TaskStatus.SUCCESS.getKey();
    }

    private static void readDnsServers(TransceiverManager manager) {
        String dns4 = null;
        String dns6 = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) manager.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetwork needs API 23, so older systems get no link properties and both
            // resolvers stay null.
            LinkProperties properties = Build.VERSION.SDK_INT < 23 ? null : cm.getLinkProperties(cm.getActiveNetwork());
            for (InetAddress dns : properties == null ? new ArrayList<InetAddress>() : properties.getDnsServers()) {
                if (dns instanceof Inet4Address) {
                    dns4 = dns4 == null ? dns.getHostAddress() : dns4;
                } else {
                    dns6 = dns6 == null ? dns.getHostAddress() : dns6;
                }
            }
        } catch (Exception e) {
            // On an exception, the resolvers found before it are still written below.
            e.printStackTrace();
        }
        // Written even when null, so a resolver from an earlier run does not linger.
        manager.localDns4 = dns4;
        manager.localDns6 = dns6;
    }
}
