/*
 * Replays locations from nao.kml once a second. start loads the KML with KmlParser, then
 * LocationTask sends each parsed Location to the INAOLocationClient as a LocationFix stamped with
 * the current time. Unlike the geofence replay, these callbacks run directly on the Timer thread
 * instead of through the handler, and no lock guards position or parser. Whenever the task finds
 * position at 0 it reports the fix available, and cancelling the timer reports it unavailable.
 */
package com.telmeno.replay;

import android.content.ContextWrapper;
import android.location.Location;

import com.telmeno.helpers.KmlParser;
import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOLocationClient;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

import java.util.TimerTask;

public class LocationReplay extends EmulationReplay<INAOLocationClient>
{
  private KmlParser parser = null;
  
  public LocationReplay(INAOLocationClient lc,ContextWrapper appContext)
  {
    super(lc,appContext);
  }
  
  public int getInitialDelay()
  {
    return 1000;
  }
  
  public int getPeriod()
  {
    return 1000;
  }
  
  public String getFileName()
  {
    return "nao.kml";
  }
  
  protected TimerTask createTimerTask() 
  {
    return new LocationTask();
  }
  
  public boolean start()
  {
    this.parser = new KmlParser();
    if (!this.parser.load(this.filePath))
    {
      // The error goes straight to the client on the calling thread, and client is used here
      // without a null check.
      this.client.onError(NAOERRORCODE.GENERIC_ERROR, "ERROR : cannot read KML file");
      Log.alwaysError(LocationReplay.class.getName(),"ERROR : cannot read KML file");
      return false;
    }
    if (this.running)
    {
      this.client.onError(NAOERRORCODE.GENERIC_ERROR, "ERROR : cannot start replay (object already in use)");
      Log.alwaysError(LocationReplay.class.getName(),"ERROR : cannot start replay (object already in use)");
      return false;
    }
    this.position = 0;
    if (!scheduleTimer())
    {
      this.position = -1;
      this.parser = null;
      return false;
    } 
    this.running = true;
    Log.restricted(LocationReplay.class.getName(), "Replay of file " + this.filePath + " has started");
    return true;
  }
  
  public void stop()
  {
    cancelTimer();
    this.running = false;
    this.position = -1;
    this.parser = null;
  }
  
  protected void cancelTimer()
  {
    // Every stop therefore also reports NAO_FIX_UNAVAILABLE to the client.
    super.cancelTimer();
    if (this.client != null) {
      this.client.onStatusChanged(TNAOFIXSTATUS.NAO_FIX_UNAVAILABLE);
    }
  }
  
  public class LocationTask extends TimerTask
  {
    public LocationTask() {}
    
    public void run()
    {
      // Position is 0 on the first tick and again after each loop reset, so fix available is
      // reported at the start of every pass.
      if (LocationReplay.this.position == 0) {
        LocationReplay.this.client.onStatusChanged(TNAOFIXSTATUS.NAO_FIX_AVAILABLE);
      }
      // The parser is copied once into a local so that stop nulling the field during this run
      // cannot break the checks and reads below.
      KmlParser p = LocationReplay.this.parser;
      if (p == null) {
        return;
      }
      if ((LocationReplay.this.position >= 0) && (LocationReplay.this.position < p.getLocationCount()))
      {
        if (LocationReplay.this.client != null)
        {
          // With 2 locations, ticks send 0 and 1, the third tick resets to 0, and the fourth
          // reports fix available and sends location 0 again.
          Location loc = p.getLocation(LocationReplay.this.position++);
          // The recorded time is replaced so each fix carries the time it is delivered.
          loc.setTime(System.currentTimeMillis());
          Log.restricted("Nao location","(lat,lon,alt) = " + loc.getLatitude()+" , "+loc.getLongitude()+" , "+loc.getAltitude());
          LocationFix fix = new LocationFix(loc.getTime(), loc.getLongitude(), loc.getLatitude(), loc.getAltitude(), loc.getAccuracy(), loc.getBearing(), true, true);
          LocationReplay.this.client.onNewLocation(fix);
        }
      }
      else if (LocationReplay.this.position >= 0) {
        LocationReplay.this.position = 0;
      }
      else
      {
        // When the task stops itself, the client is told NAO_FIX_UNAVAILABLE twice: here and again
        // through stop's cancelTimer.
        if (LocationReplay.this.client != null) {
          LocationReplay.this.client.onStatusChanged(TNAOFIXSTATUS.NAO_FIX_UNAVAILABLE);
        }
        LocationReplay.this.stop();
      }
    }
  }
}
