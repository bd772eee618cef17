/*
 * Keeps one process-wide pair of executors: a small bounded pool for general background work and a
 * one-thread pool for work that must not overlap. init must run before either execute method,
 * because both return false and log when their executor is null or shut down. Each execute method
 * checks capacity itself and reports refusal as false rather than throwing.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager
{
    ThreadPoolExecutor cachedThreadPoolExecutor;

    ThreadPoolExecutor singleThreadPoolExecutor;

    RejectedExecutionHandler handler = new RejectedExecutionHandler()
    {
        // Logs the rejected task and executor instead of throwing, so execute returns normally
        // when queue and threads are exhausted.
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
        {
            LogUtil.e("ENQSDK", String.format("execute runable ERROR:%s,%s", r.toString(), executor.toString()));
        }
    };


    /**
     * Cached pool limits: up to 5 threads, idle threads end after 10 seconds, at most 10 waiting
     * tasks.
     */
    int cacheMaxPoolSize = 5;
    int cacheKeepAlive = 10;
    int cacheQueueSize = 10;


    private ThreadPoolManager()
    {
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialisation
     * makes that thread-safe.
     */
    private static class ThreadPoolManagerInstance
    {
        private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    }

    public static ThreadPoolManager getInstance()
    {
        return ThreadPoolManagerInstance.INSTANCE;
    }


    public void init()
    {
        // Recreates only a missing or shut-down executor, so repeated init calls leave running
        // pools in place.
        if (cachedThreadPoolExecutor == null || cachedThreadPoolExecutor.isShutdown())
        {
            // With core size 0, tasks queue first; threads beyond the first start only once the
            // 10-slot queue is full.
            cachedThreadPoolExecutor = new ThreadPoolExecutor(0, cacheMaxPoolSize, cacheKeepAlive, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(cacheQueueSize), handler);
        }

        if (singleThreadPoolExecutor == null || singleThreadPoolExecutor.isShutdown())
        {
            singleThreadPoolExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(1), handler);
        }
    }


    public boolean executeTaskByCachedExecutor(Runnable runnable)
    {
        boolean result = false;
        if (cachedThreadPoolExecutor != null &&
                !this.cachedThreadPoolExecutor.isShutdown() &&
                !this.cachedThreadPoolExecutor.isTerminating() &&
                !this.cachedThreadPoolExecutor.isTerminated())
        {
            // Refuses and returns false once cacheQueueSize tasks are waiting, instead of passing
            // the overflow to the executor.
            if (cachedThreadPoolExecutor.getQueue().size() >= cacheQueueSize)
            {
                LogUtil.e("ENQSDK", "cachedThreadPoolExecutor queue is full");
            }
            else
            {
                cachedThreadPoolExecutor.execute(runnable);
                result = true;
            }
        }
        else
        {
            LogUtil.e("ENQSDK", "cachedThreadPoolExecutor is null or shutdown");
        }

        return result;
    }

    public boolean executeTaskBySingleExecutor(Runnable runnable)
    {
        boolean result = false;
        if (this.singleThreadPoolExecutor != null &&
                !this.singleThreadPoolExecutor.isShutdown() &&
                !this.singleThreadPoolExecutor.isTerminating() &&
                !this.singleThreadPoolExecutor.isTerminated())
        {
            // Only one task may run at a time; refuse new work while busy
            if (this.singleThreadPoolExecutor.getActiveCount() >= 1)
            {
                LogUtil.e("ENQSDK", "singleThreadPoolExecutor queue is full");
            } else
            {
                // getActiveCount counts running tasks, so new work is accepted only while the
                // single thread is idle.
                this.singleThreadPoolExecutor.execute(runnable);
                result = true;
            }
        } else
        {
            LogUtil.e("ENQSDK", "singleThreadPoolExecutor is null or shutdown");
        }

        return result;
    }

}
