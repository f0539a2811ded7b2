/*
 * Base for timer-driven replays that feed recorded data from a file to a client. A subclass
 * supplies the file name, delay, period and task, plus start and stop. The constructor resolves
 * the file under the app's external ".nao" directory and a main-looper Handler for callbacks.
 * scheduleTimer then runs the task at a fixed rate on a new Timer thread, and position and running
 * are shared between start, stop and that task.
 */
package com.telmeno.replay;

import android.content.ContextWrapper;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public abstract class EmulationReplay<ExternalClient> 
{
  protected Timer     timer;
  
  protected int       position;
  
  protected boolean running;
  
  protected String    filePath;
  
  protected Handler   handler;
  
  ExternalClient  client;
  
  
  public EmulationReplay(ExternalClient lc,ContextWrapper appContext)
  {
    File dir = appContext.getExternalFilesDir(".nao");

    this.handler = new Handler(appContext.getApplicationContext().getMainLooper());
    this.running = false;

    // getFileName is called from this constructor before subclass fields are set, so overrides
    // must not depend on subclass state.
    File replayFile = new File(dir, getFileName());
    this.filePath = replayFile.getAbsolutePath();
    Log.d(getClass().getName(), "emulation file path " + this.filePath);
    this.client = lc;
  }
  
  public abstract int getInitialDelay();
  
  public abstract int getPeriod();
  
  public abstract String getFileName();
  
  protected abstract TimerTask createTimerTask();
  
  protected boolean scheduleTimer()
  {
    this.timer = new Timer();
    // Values are milliseconds: with 3000 and 3000 the task first runs after 3 s, then every 3 s on
    // the Timer's own thread.
    this.timer.scheduleAtFixedRate(createTimerTask(), getInitialDelay(), getPeriod());
    return true;
  }
  
  public abstract boolean start();
  
  public abstract void stop();
  
  protected void cancelTimer()
  {
    if (this.timer != null) {
      this.timer.cancel();
    }
  }
}
