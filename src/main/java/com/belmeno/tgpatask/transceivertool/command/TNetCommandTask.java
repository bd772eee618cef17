package com.belmeno.tgpatask.transceivertool.command;

import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Locale;

public abstract class TNetCommandTask {
    public final String tag = "ENQSDK";

    public int status = TaskStatus.TODO.getKey();
    public long taskID = 0;
    public String name = "";
    public String type = "";
    public HashMap<String,String> data = null;
    /**
     * Handed as is to report2Tdm, so it may still be null if the subclass never fills it.
     */
    public HashMap<String,String> result = null;
    /**
     * Counted up by checkExecuteNum on every call, including the call that rejects the run.
     */
    public int executeCount = 0;
    public int errorCode = ErrorCode.SUCCESS.getKey();
    public String taskScene = "";
    public abstract boolean checkParamValid();
    public abstract void executeTask();

    /**
     * On invalid parameters, sets FAILED and ERROR_PARAM_TASK_INVALID, so a later reportResult
     * will send this task.
     */
    public boolean checkPramaResult(){
        if (!checkParamValid()) {
            LogUtil.e(tag,String.format(Locale.getDefault(), "TaskId=%d Failed: checkParamValid false",taskID));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            return false;
        }
        return true;
    }
    public void reportResult(){
        LogUtil.i(tag,"report status=" + status);
        // Example: a task at FAILED is reported and set to UPLOAD. A second call then skips,
        // because UPLOAD is one of the excluded statuses.
        if((status != TaskStatus.UPLOAD.getKey()) && (status != TaskStatus.REDO.getKey()) && (status != TaskStatus.DOING.getKey()) && (status != TaskStatus.TODO.getKey())) {
            ReportBase.getInstance().report2Tdm(type,result);
            status = TaskStatus.UPLOAD.getKey();
        }
    }

    public boolean checkState() {
        if(status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if(status == TaskStatus.DOING.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else {
            LogUtil.e(tag,String.format(Locale.getDefault(),"TaskId=%d current status %d can not execute here,so this task is discarded!",taskID,status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return false;
        }
        return true;
    }
    public boolean checkExecuteNum() {
        executeCount ++;
        // The count is incremented before the test, so calls one to three pass and the fourth (4 >
        // 3) sets DISCARD with ERROR_TASK_OVER_MAXIMUM.
        if(executeCount > 3) {
            LogUtil.e(tag,String.format(Locale.getDefault(),"TaskId=%d Discard: it has run 3 times",taskID));
            status = TaskStatus.DISCARD.getKey();
            errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
            return false;
        }
        return true;
    }
}
