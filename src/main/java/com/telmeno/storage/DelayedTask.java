package com.telmeno.storage;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task once on the main thread after a delay. An instance can push a pending run further
 * back.
 */
public class DelayedTask {

    private Handler handler;
    private Runnable task;

    // ----------------------------------------------
    // --------------- Class Methods ----------------
    // ----------------------------------------------
    public DelayedTask(Runnable task, long milliseconds){
        // The main looper makes the task run on the UI thread, whichever thread builds this
        // object.
        this.handler = new Handler(Looper.getMainLooper());
        this.task = task;
        handler.postDelayed(task, milliseconds);
    }

    /**
     * @param task the runnable to run
     * @param delay the time in ms
     * @return the handler running the task, which can be cancelled if required
     */
    public static Handler runDelayed(Runnable task, long delay) {
        // Each call gets a new handler. Pass the same task to removeCallbacks on the returned
        // handler to cancel it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(task, delay);
        return handler;
    }


    public void reschedule(long milliseconds){
        // Removing the pending post first leaves at most one run queued. If the task has already
        // run, it runs again.
        handler.removeCallbacks(task);
        handler.postDelayed(task, milliseconds);
    }
}
