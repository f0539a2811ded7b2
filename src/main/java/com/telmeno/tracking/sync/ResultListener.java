/*
 * How a runner reports success or failure, each with a message.
 */
package com.telmeno.tracking.sync;

import com.telmeno.d.d.bluespot.AsyncTaskRunner;

public interface ResultListener {
    void onItemDone(String message, AsyncTaskRunner runner);

    void onItemFailed(String message, AsyncTaskRunner runner);
}
