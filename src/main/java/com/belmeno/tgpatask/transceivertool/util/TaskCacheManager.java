package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belmeno.tgpatask.TransceiverManager;

/**
 * The tasks kept across runs, by task id, in the preferences "ENQSDK_task_cache"; the worker
 * drops each task from it once the task has run.
 */
public class TaskCacheManager {
    private static final TaskCacheManager INSTANCE = new TaskCacheManager();
    private SharedPreferences prefs;

    public static TaskCacheManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        Context context = TransceiverManager.getInstance().getAppContext();
        if (context != null && prefs == null) {
            prefs = context.getSharedPreferences("ENQSDK_task_cache", Context.MODE_PRIVATE);
        }
    }

    public synchronized void delTask(String taskId) {
        if (prefs != null && prefs.contains(taskId)) {
            prefs.edit().remove(taskId).apply();
        }
    }
}
