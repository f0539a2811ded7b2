/*
 * Lazily builds one process-wide set of executors and hands out the same instances to every
 * caller. There is a fixed worker pool, an I/O pool, a scheduled pool and an executor that runs
 * tasks on the Android main thread. getInstance is synchronized, so concurrent first calls still
 * create only one set of pools.
 */
package com.telmeno.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ThreadPools {
    private final static int CORE_COUNT = Runtime.getRuntime().availableProcessors();

    private static ThreadPools instance = null;

    private final ExecutorService workerPool;
    private final ExecutorService ioPool;
    private final Executor mainThreadExecutor;
    private final ScheduledExecutorService scheduledPool;

    private ThreadPools() {
        mainThreadExecutor = new MainThreadExecutor();

        // Pool sizes follow the processor count: on a 4-core device the worker pool gets 8
        // threads, and the scheduled and I/O pools get 4 each.
        workerPool = Executors.newFixedThreadPool(CORE_COUNT * 2);
        // created but never kept
        Executors.newSingleThreadExecutor();
        scheduledPool = Executors.newScheduledThreadPool(CORE_COUNT);
        ioPool = Executors.newFixedThreadPool(CORE_COUNT);
    }


    public static synchronized ThreadPools getInstance() {
        if (instance == null) {
            instance = new ThreadPools();
        }
        return instance;
    }

    public ExecutorService getIoExecutor() {
        return ioPool;
    }

    public Executor getMainExecutor() {
        return mainThreadExecutor;
    }

    public ExecutorService getWorkerPool() {
        return workerPool;
    }

    public ScheduledExecutorService getScheduledPool() {
        return scheduledPool;
    }

    private static class MainThreadExecutor implements Executor {
        private Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            // post appends the runnable to the main thread's message queue, so it runs later even
            // when execute is itself called on the main thread.
            mainHandler.post(runnable);
        }
    }

}
