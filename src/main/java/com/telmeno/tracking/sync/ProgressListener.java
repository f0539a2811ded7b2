package com.telmeno.tracking.sync;

import com.telmeno.d.d.bluespot.AsyncTaskRunner;

import java.util.List;

/**
 * Gets percentages from 0 to 100, then one final call with the count of failed tasks (0: all done)
 * and the runners that failed.
 */
public interface ProgressListener {
    void onProgress(int percent);
    void onResults(int failed, final List<AsyncTaskRunner> results);
}
