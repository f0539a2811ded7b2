/*
 * Runs a batch of AsyncTaskRunner tasks on the shared worker pool and reports progress to a
 * ProgressListener. start resets the counters, optionally refreshes the ServiceUpdater controller
 * for the current site, then registers itself on each persistent task and submits it. Each
 * onItemDone or onItemFailed advances the count, and when completed reaches total, onResults gets
 * the failure count and the failed runners.
 */
package com.telmeno.tracking.sync;

import com.telmeno.concurrent.ThreadPools;
import com.telmeno.d.d.bluespot.AsyncTaskRunner;
import com.telmeno.d.presenter.ServiceUpdater;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.storage.AndroidLog;
import com.telmeno.helpers.Log;

import java.util.ArrayList;
import java.util.List;

public class SyncController implements ResultListener {
    ProgressListener progressListener;

    int total = 0;
    int completed = 0;
    int succeeded = 0;
    List<AsyncTaskRunner> tasks;
    List<AsyncTaskRunner> results;
    private boolean resetBeforeRun = true;

    public SyncController(final ProgressListener listener, final List<AsyncTaskRunner> tasks) {
        this(listener, tasks, true);
    }

    public SyncController(final ProgressListener listener, final List<AsyncTaskRunner> tasks, final boolean resetBeforeRun) {
        this.progressListener = listener;
        this.tasks = tasks;
        this.results = new ArrayList<>();
        this.resetBeforeRun = resetBeforeRun;
    }

    private int computePercent() {
        // Integer division rounds down: 2 of 3 done gives 66; only called when total is above
        // zero.
        return completed * 100 / total;
    }

    private void notifyResults() {
        // The failed count is total minus succeeded; results holds only runners reported through
        // onItemFailed.
        progressListener.onResults(total - succeeded, results);
    }

    private void updateProgress() {
        if (total > 0) {
            progressListener.onProgress(computePercent());
        }
        if (total == completed) {
            notifyResults();
        }
    }

    @Override
    public void onItemDone(final String error, final AsyncTaskRunner runner) {
        // A message on the success path is only logged; the task still counts as succeeded.
        if (error != null) {
            AndroidLog.logError("SynchroController", error);
        }
        succeeded++;
        completed++;
        updateProgress();
    }

    @Override
    public void onItemFailed(String message, AsyncTaskRunner runner) {
        results.add(runner);
        this.completed += 1;
        updateProgress();
    }

    public void start() {
        Log.restricted(SyncController.class.getSimpleName(), "Start execution of " + (tasks == null ? 0 : tasks.size()));
        this.total = 0;
        this.completed = 0;
        this.succeeded = 0;
        this.results = new ArrayList<>();
        if(resetBeforeRun) {
            ServiceUpdater.getInstance().refreshController(SiteRegistry.getInstance().getCurrentSite());
        }
        if (tasks != null) {
            for (AsyncTaskRunner task : tasks) {
                // Tasks that are not persistent are neither run nor counted.
                if (task.isPersistent()) {
                    task.setListener(this);
                    total += 1;
                    ThreadPools.getInstance().getWorkerPool().submit(task.createRunnable());
                }
            }
        }
        // With a null list or no persistent task, onResults(0, empty list) is sent at once, with
        // no onProgress call.
        if (total == 0) {
            notifyResults();
        }
    }


}
