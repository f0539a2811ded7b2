/*
 * Replays geofence alerts from alerts_emulator.json. start loads the list, sets position to 0 and
 * starts a timer that fires one alert every 3 s to the NAOGeofencingListener through the
 * main-thread handler. After the last alert a tick resets position to 0 so the list loops. stop
 * cancels the timer and sets position to -1 under the instance lock that ReplayTask also holds, so
 * a tick that follows sees the negative position and stops.
 */
package com.telmeno.replay;

import android.content.ContextWrapper;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOServiceManager;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofencingListener;
import com.telmeno.naosdk.api.external.NaoAlert;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class GeofenceReplay extends EmulationReplay<NAOGeofencingListener> 
{
  private List<NaoAlert> alerts = null;
  
  public GeofenceReplay(NAOGeofencingListener lc,ContextWrapper appContext)
  {
    super(lc,appContext);
  }
  
  public int getInitialDelay()
  {
    return 3000;
  }
  
  public int getPeriod()
  {
    return 3000;
  }
  
  public String getFileName()
  {
    return "alerts_emulator.json";
  }
    
  protected TimerTask createTimerTask() 
  {
    return new ReplayTask();
  }
  
  
  public boolean start()
  {
    this.alerts = new ArrayList<>();
    // A load failure is reported to the listener through notifyError and start returns false
    // without scheduling anything.
    if (!loadAlerts())
    {
      notifyError("ERROR : cannot start replay (cannot load file " + this.filePath + ")");
      return false;
    }
    if (this.running)
    {
      notifyError("ERROR : cannot start replay (object already in use)");
      Log.alwaysError(GeofenceReplay.class.getName(), "ERROR : cannot start replay (object already in use)");
      return false;
    }
    this.position = 0;
    if (!scheduleTimer())
    {
      // -1 marks the replay as stopped for ReplayTask.
      this.position = -1;
      this.alerts = null;
      return false;
    } 
    this.running = true;
    Log.restricted(GeofenceReplay.class.getName(), "Replay of file " + this.filePath + " has started");
    return true;
  }
  
  public void stop()
  {
    cancelTimer();
    synchronized (this)
    {
      this.running = false;
      this.position = -1;
      this.alerts = null;
    }
  }

  public int getAlertCount()
  {
    // alerts is null after stop, so this must be called only while position is not negative.
    return this.alerts.size();
  }
  
  public void notifyError(final String error)
  {
    Runnable errorNotifier = new Runnable()
    {   
      @Override
      public void run()
      {
        if (GeofenceReplay.this.client != null) {
          GeofenceReplay.this.client.onError(NAOERRORCODE.GENERIC_ERROR, error); 
        }
      }
    };
    // The listener is told on the main thread, while the log entry is written at once on the
    // calling thread.
    this.handler.post(errorNotifier);
    Log.alwaysError(GeofenceReplay.class.getName(),error);
  }
  
  public void fireNextAlert()
  {
    if (this.client != null)
    {
      // The alert is taken before position advances and captured in a final variable, so the
      // posted runnable delivers this alert even if position changes before it runs.
      final NaoAlert alert =this.alerts.get(this.position++);
      Log.restricted("Fire alert ",alert.getName());
      Runnable alertNotifier = new Runnable()
      {   
        @Override
        public void run()
        {
          // The client is checked again when the runnable runs on the main thread.
          if (GeofenceReplay.this.client != null) {
            GeofenceReplay.this.client.onFireNaoAlert(alert); 
          }
        }
      };
      this.handler.post(alertNotifier);
    }
  }

  public boolean loadAlerts()
  {
    try
    {
      // Any exception while parsing makes start fail.
      this.alerts = INAOServiceManager.parseAlertsFromFile(this.filePath,"");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  public class ReplayTask extends TimerTask
  {
    public ReplayTask() {}
    
    public void run()
    {
      synchronized (GeofenceReplay.this)
      {
        // Checking position first avoids getAlertCount after stop. With 3 alerts, ticks fire 0, 1
        // and 2, the fourth tick sees 3 and resets to 0, and the fifth fires alert 0 again,
        // leaving one silent tick per loop.
        if ((GeofenceReplay.this.position >= 0) && (GeofenceReplay.this.position < GeofenceReplay.this.getAlertCount())) {
          GeofenceReplay.this.fireNextAlert();
        } else if (GeofenceReplay.this.position >= 0) {
          GeofenceReplay.this.position = 0; 
        }
        else {
          // Calling stop from inside the task cancels the Timer; the current run finishes and no
          // further ticks follow.
          GeofenceReplay.this.stop();
        }
      }
    }
  }
}
