/*
 * String constants naming the custom permissions the app's push-messaging components declare or
 * require, grouped under a nested permission class in the shape Android generates for manifests.
 */
package com.tencent.xfight;

public final class Manifest {
    /**
     * Each value is the full permission name, so it can be passed as is to permission checks or
     * broadcast calls.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.tencent.xfight.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.tencent.xfight.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.tencent.xfight.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "com.tencent.xfight.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "com.tencent.xfight.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "com.tencent.xfight.permission.PUSH_WRITE_PROVIDER";
        public static final String XGPUSH_RECEIVE = "com.tencent.xfight.permission.XGPUSH_RECEIVE";
    }
}
