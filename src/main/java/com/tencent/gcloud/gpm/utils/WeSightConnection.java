/*
 * Passes device, session and scene identifiers to a crash-report class, found by name through
 * reflection, as its trace, session and match UUIDs. When that class or one of its methods is
 * absent, the failure is logged at info level and nothing else happens.
 */
package com.tencent.gcloud.gpm.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WeSightConnection {
    public static void setConnectionUUids(String deviceUid, String sessionUid, String sceneUid) {
        try {
            Class<?> csClz = Class.forName("com.uqm.crashsight.crashreport.CrashReport");
            Method setTraceUUIDMethod = csClz.getMethod("setTraceUUID", String.class);
            Method setSessionUUIDMethod = csClz.getMethod("setSessionUUID", String.class);
            Method setMatchUUIDMethod = csClz.getMethod("setMatchUUID", String.class);

            // All three lookups finish before any call, so a missing method leaves none of the
            // values set.
            setTraceUUIDMethod.invoke(null, deviceUid);
            setSessionUUIDMethod.invoke(null, sessionUid);
            setMatchUUIDMethod.invoke(null, sceneUid);
        } catch (ClassNotFoundException e) {
            GPMLogger.i("set uuid error: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            GPMLogger.i("set uuid error: " + e.getMessage());
        } catch (IllegalAccessException e) {
            GPMLogger.i("set uuid error: " + e.getMessage());
        } catch (InvocationTargetException e) {
            GPMLogger.i("set uuid error: " + e.getMessage());
        }
    }
}
