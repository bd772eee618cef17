/*
 * Tracks one process-wide recording status in a static field, moving it through idle, start,
 * running and end as callers toggle it and native events arrive.
 */
package com.rallaria.pandora.srp;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class RecorderTypeMgr {

    private final static String TAG = "PSR RecorderTypeMgr";

    public static final int TYPE_MOMENT = 1;
    public static final int TYPE_MANUAL = 2;
    public static final int TYPE_JUDGEMENT = 3;
    public static final int TYPE_AR = 4;
    public static final int TYPE_CUT_MERGE = 5;
    public static final int TYPE_OTHER = 6;
    public static final int TYPE_IMG = 7;

    public static final int NOT_RECORDER = -1;


    public static final int TYPE_RECORD_IDLE = 100;
    public static final int TYPE_RECORD_START = 101;
    public static final int TYPE_RECORD_RUNNING = 102;
    public static final int TYPE_RECORD_END = 103;


    public static int mCurVideoStatus = TYPE_RECORD_IDLE;


    public static boolean toggleVideoStart() {
        LogUtil.d(TAG, "mCurVideoStatus " + mCurVideoStatus);
        boolean bRet = true;

        // A start is accepted only from idle or end. It returns false while a recording is
        // starting or running, so a second start is rejected.
        if (mCurVideoStatus == TYPE_RECORD_IDLE
                || mCurVideoStatus == TYPE_RECORD_END){
            mCurVideoStatus = TYPE_RECORD_START;
        }else {
            bRet = false;
        }

        return bRet;
    }

    public static boolean toggleVideoEnd(){
        boolean bRet = true;

        // Resets the status to idle unconditionally and always returns true.
        mCurVideoStatus = TYPE_RECORD_IDLE;

        return bRet;
    }

    public static void updateRecordStatus(int eventID, int errCode){

        // Event 1 with code 1002 means running, and any other code on event 1 returns to idle.
        // Event 2 sets end, and other events leave the status unchanged.
        if (eventID == 1) {
            if(errCode == 1002){
                mCurVideoStatus = TYPE_RECORD_RUNNING;
            }else {
                mCurVideoStatus = TYPE_RECORD_IDLE;
            }
        } else if (eventID == 2) {
            mCurVideoStatus = TYPE_RECORD_END;
        }
    }

    public static boolean isRecording() {
        if(mCurVideoStatus == TYPE_RECORD_RUNNING){
            return true;
        }else{
            return false;
        }
    }
}
