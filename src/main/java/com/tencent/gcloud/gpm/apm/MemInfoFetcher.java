/*
 * Samples this app's own memory usage through ActivityManager. getMemTrimLevel scales the last
 * trim level reported for the process. getPssMemorySize returns the total PSS and the graphics
 * share as a pair, and stores the total in a static field that getsPssCache reads. The
 * ActivityManager and pid are looked up on first use and kept in statics, and sOutState is one
 * shared object refilled by each trim-level call.
 */
package com.tencent.gcloud.gpm.apm;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.Pair;

public class MemInfoFetcher {
    private static ActivityManager sActivityMgr = null;
    private static int sPid = 0;
    private static int sPssCache = 0;
    private static ActivityManager.RunningAppProcessInfo sOutState = new ActivityManager.RunningAppProcessInfo();

    public static int getsPssCache() {
        return sPssCache;
    }

    public static int getMemTrimLevel() {
        try {
            ActivityManager.getMyMemoryState(sOutState);
        } catch (Exception e) {
            // A failure maps to 4, the same result as a trim level of 20.
            return 4;
        }

        // Integer division applies, so a lastTrimLevel of 15 gives 3, 80 gives 16 and 0 gives 0.
        return sOutState.lastTrimLevel / 5;
    }

    @TargetApi(Build.VERSION_CODES.M)
    static public Pair<Integer, Integer> getPssMemorySize(Context context) {
        int memSize = 0;
        int graphicsSz = 0;

        try {
            if (sActivityMgr == null) {
                sActivityMgr = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            }

            if (sPid == 0) {
                sPid = android.os.Process.myPid();
            }

            if (sActivityMgr == null || sPid == 0) {
                return new Pair(0, 0);
            }

            int[] myMempid = new int[] {
                    sPid
            };
            Debug.MemoryInfo[] memoryInfo = sActivityMgr.getProcessMemoryInfo(myMempid);

            if (memoryInfo != null && memoryInfo.length > 0) {
                memSize = memoryInfo[0].getTotalPss();

                if (Build.VERSION.SDK_INT >= 23) {
                    String ret = memoryInfo[0].getMemoryStat("summary.graphics");
                    if (ret != null) {
                        // A non-numeric value throws here; the catch then leaves graphicsSz at 0
                        // while memSize is already set, and that total still reaches sPssCache.
                        graphicsSz = Integer.parseInt(ret);
                    }
                }

                // On SDK 23 both this branch and the graphics branch run.
                if (Build.VERSION.SDK_INT <= 23) {
                    memSize += memoryInfo[0].getTotalSwappablePss();
                }

                GPMLogger.d("MemSz " + memSize + "  " + graphicsSz);
            }
        } catch (Exception e) {
            GPMLogger.e("PSS fetch error: " + e.getMessage());
        }

        sPssCache = memSize;

        return new Pair(memSize, graphicsSz);
    }
}
