/*
 * Source that can be polled for its latest position fix.
 */
package com.telmeno.d.presenter;

import com.telmeno.beacon.PositionFix;

public interface LocationProvider
{
    PositionFix getLocation();
}
