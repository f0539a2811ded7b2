/*
 * Keeps the latest position fix and fix status. setLocation stores a fix and calls every listener
 * synchronously, in registration order; setFixStatus only stores the status for getFixStatus to
 * return.
 */
package com.telmeno.d.presenter;

import com.telmeno.beacon.PositionFix;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

import java.util.ArrayList;
import java.util.List;

public class LocationDispatcher
{
	private PositionFix location = null;
	private TNAOFIXSTATUS fixStatus;
	private List<LocationListener2> listeners = new ArrayList<LocationListener2>();

	private void notifyListeners()
	{
		for(LocationListener2 l : listeners)
		{
			l.onLocationChanged(location);
		}
	}

	public void addListener(LocationListener2 listener)
	{
		listeners.add(listener);
	}

	public TNAOFIXSTATUS getFixStatus()
	{
		return fixStatus;
	}

	public void setLocation(PositionFix pFix)
	{
		location = pFix;
		notifyListeners();
	}

	public void setFixStatus(TNAOFIXSTATUS status)
	{
		this.fixStatus = status;
	}
}
