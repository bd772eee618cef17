package com.tencent.gatherer.core.internal.util;

import java.util.concurrent.ExecutorService;

/**
 * Runs the gatherer's background work on the executor set by GathererCoreContext.init; while none
 * is set, each task gets a thread of its own.
 */
public class GathererExecutor {
    private static final GathererExecutor sInstance = new GathererExecutor();

    private volatile ExecutorService executorService;

    public static GathererExecutor getInstance() {
        return sInstance;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public void execute(Runnable task) {
        ExecutorService executor = executorService;
        if (executor != null) {
            executor.execute(task);
        } else {
            new Thread(task, "gatherer").start();
        }
    }
}
