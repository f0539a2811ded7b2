/*
 * Sends the sensor flags of a PositioningConfig to the NaoServiceController singleton as Wi-Fi,
 * BLE, MEMS and OS location. Every method does nothing when no controller instance exists.
 */
package com.telmeno.d.presenter;

import com.telmeno.beacon.PositioningConfig;
import com.telmeno.naologger.service.NaoServiceController;

public class ServiceUpdater
{
	private static final ServiceUpdater INSTANCE = new ServiceUpdater();
	
	public static final ServiceUpdater getInstance()
	{
		return INSTANCE;
	}
	
	public void updateController(PositioningConfig config)
	{
		// With BLE on, the calling thread waits 500 ms before BLE is switched on. An interrupt
		// prints a stack trace and the update still goes ahead.
		if (config.isBleEnabled())
		{
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			if (NaoServiceController.getInstance() == null) return;

			NaoServiceController.getInstance().updateSensors(config.isWifiEnabled(), true, config.usesMems(), config.usesOsLocation());
		}
		else
		{
			if (NaoServiceController.getInstance() == null) return;

			NaoServiceController.getInstance().updateSensors(config.isWifiEnabled(), config.isBleEnabled(), config.usesMems(), config.usesOsLocation());
		}
	}
	
	public void stopController()
	{
		if (NaoServiceController.getInstance() != null) NaoServiceController.getInstance().updateSensors(false, false, false, false);
	}
	
	public void refreshController(PositioningConfig config)
	{
		// Sends the config with BLE forced off, and only when the config has BLE on; otherwise
		// nothing is sent.
		if (config.isBleEnabled())
		{
			if (NaoServiceController.getInstance() != null) NaoServiceController.getInstance().updateSensors(config.isWifiEnabled(), false, config.usesMems(), config.usesOsLocation());
		}
	}
}
