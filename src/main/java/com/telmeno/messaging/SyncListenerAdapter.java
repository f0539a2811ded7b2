/*
 * Forwards sync results to a NAOSyncListener on the application's main thread. Each onSyncFailure
 * or onSyncSuccess call is wrapped in a Runnable and posted to a Handler on the main Looper, so
 * the wrapped listener is called on the main thread in the order the results were posted,
 * whichever thread reported them.
 */
package com.telmeno.messaging;

import android.content.ContextWrapper;
import android.os.Handler;

import com.telmeno.naosdk.api.INAOSyncListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSyncListener;

public class SyncListenerAdapter extends INAOSyncListener {

    Handler handler = null;
    NAOSyncListener wrapperListener = null;

    public SyncListenerAdapter(ContextWrapper appContext, String authorID, NAOSyncListener wrapperListener) {
        this.wrapperListener = wrapperListener;
        handler = new Handler(appContext.getApplicationContext().getMainLooper());
    }


    public void onSyncFailure(final NAOERRORCODE error, final String description) {
        Runnable errorNotifier = new Runnable() {
            @Override
            public void run() {
                // wrapperListener is read when the runnable runs on the main thread, not when the
                // failure is reported.
                SyncListenerAdapter.this.wrapperListener.onSynchronizationFailure(error, description);
            }
        };
        handler.post(errorNotifier);
    }

    public void onSyncSuccess() {
        Runnable successNotifier = new Runnable() {
            @Override
            public void run() {
                SyncListenerAdapter.this.wrapperListener.onSynchronizationSuccess();
            }
        };
        handler.post(successNotifier);
    }
}
