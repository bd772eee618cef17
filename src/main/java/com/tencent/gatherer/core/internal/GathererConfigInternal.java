package com.tencent.gatherer.core.internal;

import android.content.Context;

import java.util.concurrent.ExecutorService;

/**
 * What GathererCoreContext.init needs: the context the providers read with, and the executor that
 * background work runs on (null: a thread of its own for each task).
 */
public class GathererConfigInternal {
    private final Context context;
    private final ExecutorService executorService;

    public GathererConfigInternal(Context context, ExecutorService executorService) {
        this.context = context;
        this.executorService = executorService;
    }

    public Context getContext() {
        return context;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }
}
