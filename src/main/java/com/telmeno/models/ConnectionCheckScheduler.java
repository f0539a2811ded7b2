/*
 * Schedules a one-shot wake-up alarm that broadcasts to BeaconCheckLostAlarmReceiver after a
 * configurable delay, 90 seconds by default. The PendingIntent and AlarmManager are built once in
 * the constructor. startScheduling arms the alarm, and stopScheduling cancels it through that same
 * PendingIntent.
 */
package com.telmeno.models;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class ConnectionCheckScheduler{

    private final String tag = ConnectionCheckScheduler.class.getSimpleName();

    private int periodMs = 90000;

    private Context appContext;
    private final PendingIntent checkIntent;
    private final AlarmManager alarmManager;

    public ConnectionCheckScheduler(Context c){
        Intent checkIntent = new Intent(c, BeaconCheckLostAlarmReceiver.class);
        appContext = c.getApplicationContext();
        this.checkIntent = PendingIntent.getBroadcast(c, 1, checkIntent, PendingIntent.FLAG_IMMUTABLE);
        this.alarmManager = (AlarmManager) c.getSystemService(c.ALARM_SERVICE);
    }

    public void setPeriodSeconds(int s) {
        // Converts seconds to milliseconds, so 120 becomes 120000; the new value takes effect at
        // the next startScheduling call.
        this.periodMs = s*1000;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void startScheduling() {

        // Looks up, without creating, a broadcast for the same receiver with request code 0; the
        // alarm itself uses checkIntent, built with request code 1.
        boolean alarmUp = (PendingIntent.getBroadcast(appContext, 0,
                new Intent(appContext, BeaconCheckLostAlarmReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE) != null);
        Log.d(tag, "startSchedulingCheckExitJob period (ms): " + periodMs + ", alarmUp? " + alarmUp);
        if (!alarmUp) {
            // Fires once at the current time plus periodMs, even in idle mode. It does not repeat,
            // so another check needs another startScheduling call.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + periodMs, checkIntent);
        }
    }

    public void stopScheduling(){
        if (alarmManager != null && checkIntent != null) {
            alarmManager.cancel(checkIntent);
        }
        Log.d(tag, "stopScheduling");
    }
}
