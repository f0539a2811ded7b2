package com.telmeno.helpers;

import android.os.Handler;
import android.os.Looper;

/**
 * Countdown that starts when created and tells its listener onMotionEnd when it runs out;
 * reset starts a new countdown. The listener is called on the main thread.
 */
public class PeriodicTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MotionCallback listener;
    private final Runnable expiry = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onMotionEnd();
            }
        }
    };

    public PeriodicTimer(int seconds) {
        reset(seconds);
    }

    public void setListener(MotionCallback listener) {
        this.listener = listener;
    }

    public void reset(int seconds) {
        handler.removeCallbacks(expiry);
        handler.postDelayed(expiry, seconds * 1000L);
    }
}
