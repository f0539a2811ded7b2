/*
 * Callback for each fix a LocationDispatcher publishes, which can be null.
 */
package com.telmeno.d.presenter;

import com.telmeno.beacon.PositionFix;

public interface LocationListener2
{
	public void onLocationChanged(PositionFix mFix);
}
