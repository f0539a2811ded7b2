/*
 * Callback contract through which position fixes, magnetic-field and rotation readings, and
 * floor-node sensor fixes are delivered, plus an isEnabled query.
 */
package com.telmeno.naologger.views;

import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.PositionFix;

public interface PositionListener {

    void onLocationUpdate (PositionFix position);

    boolean isEnabled();

    void onMagneticField(float fs[]);
    void onRotation(float[] rotation);
    void onSensorFix(FloorNode floorNode, float[] xyz);
}
