package com.telmeno.naosdk.api.external;

import android.app.Notification;
import android.content.Context;

/**
 * The application's wake-up hooks. The SDK builds the subclass named at registration through its
 * no-argument constructor, then gives it the context.
 */
public abstract class NAOWakeUpNotifier {
    protected Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Notification for the wake-up foreground service; null lets the SDK use its own.
     */
    public Notification wakeUpNotification() {
        return null;
    }

    public abstract void onEnterGPSArea();

    public abstract void onExitGPSArea();

    public abstract void onEnterBeaconArea();

    public abstract void onExitCoverage();
}
