package com.telmeno.beacon.install;

import com.telmeno.beacon.GeofenceZone;

/**
 * Receives each item passed to notifyListeners, in registration order.
 */
public interface OverlayItemListener {

   /**
    *
    * @param oi  The overlay item that has been updated
    */
   public void onItemUpdated(GeofenceZone oi);

}
