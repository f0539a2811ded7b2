/*
 * Decides which setup mode the app is in. Each getAvailableModes call rebuilds the list of mode
 * names from the current site's PositioningConfig, and steps registered with addMode are matched
 * to those names ignoring case. A mode picked with selectMode wins. Without one, computeModeName
 * derives a default from the map data; getCurrentModeName also falls back when the picked mode is
 * no longer offered. The is... checks all go through getActiveModeName.
 */
package com.telmeno.d.presenter;

import android.os.Build;

import com.telmeno.beacon.PositioningConfig;
import com.telmeno.d.d.bluespot.SiteBundle;
import com.telmeno.beacon.install.ConnectionConfigHolder;
import com.telmeno.beacon.install.MapDataManager;
import com.telmeno.deployment.mode.SetupStep;
import com.telmeno.storage.PrefsStore;

import java.util.ArrayList;
import java.util.List;

public class ModeController
{
	private SetupStep selectedMode = null;
	private List<SetupStep> modes = new ArrayList<SetupStep>();
	
	public ModeController()
	{
		
	}
	
	private SetupStep findMode(String name)
	{
		if(name == null)
			return null;
		
		for(SetupStep step : modes)
		{
			if(step.getName().equalsIgnoreCase(name))
				return step;
		}
		
		return null;
	}
	
	public void addMode(SetupStep step)
	{
		modes.add(step);
	}
	
	
	/**
	 * The order of the list follows these checks. The names must match the literals in
	 * computeModeName and in the is... methods.
	 */
	public List<String> getAvailableModes()
	{
		List<String> ret = new ArrayList<>();
		final PositioningConfig config = MapDataManager.getInstance().getMapData().getSite();

		if(config.usesAnyDeployment())
			ret.add("Learning");

		if(config.hasFeature(PositioningConfig.demonstrate))
			ret.add("Demo");

		// Evaluation needs the evaluate feature plus any one of: all buildings ready, remote
		// changes, or a people- or asset-tracking tag.
		if(config.hasFeature(PositioningConfig.evaluate) && (config.getPrimarySite().allBuildingsReady() || config.getPrimarySite().hasRemoteChanges() || config.getTags().contains(PositioningConfig.peopleTracking) || config.getTags().contains(PositioningConfig.assetTracking)))
			ret.add("Evaluation");

		if(config.hasFeature(PositioningConfig.modifyGraph))
			ret.add("Graph Edit");

		if(config.isBleEnabled())
		{
			if(config.usesAnyDeployment())
				ret.add("Infra. Install");

			ret.add("Infra. Check");

			if(config.usesFota())
			{
				// Beacon Conf. is left out in offline mode or below API level 18.
				if(ConnectionConfigHolder.getInstance().getConfig().isOfflineMode() || Build.VERSION.SDK_INT < 18)
				{

				}
				else
				{
					ret.add("Beacon Conf.");
				}
			}

            if(PrefsStore.getInstance().getBoolean("[logger]developer_mode"))
			{
				ret.add("Beacon Emulation");
			}
		}

		if(config.usesAssetTracking())
			ret.add("Tracking");

		return ret;
	}
	
	public String getCurrentModeName()
	{
		// This contains check is case-sensitive, so a step whose name differs only in case falls
		// back to the computed default.
		if(selectedMode == null || !getAvailableModes().contains(selectedMode.getName()))
		{
			SiteBundle bundle = MapDataManager.getInstance().getMapData();
			return computeModeName(bundle);
		}

		return selectedMode.getName();
	}
	
	public String getActiveModeName()
	{
		if(selectedMode == null)
		{
			SiteBundle bundle = MapDataManager.getInstance().getMapData();
			return computeModeName(bundle);
		}

		return selectedMode.getName();
	}

	/**
	 * Ready or changed map data picks Evaluation, then Demo. Otherwise Learning is picked when
	 * Wi-Fi or BLE is on and it is offered, then Graph Edit. Every other case, including ready
	 * data with neither offered, ends in Infra. Check, even when that name is not in the list.
	 */
	public String computeModeName(SiteBundle bundle)
	{
		final PositioningConfig config = bundle.getSite();
		final List<String> modes = getAvailableModes();
		if(bundle.allBuildingsReady() || bundle.hasRemoteChanges())
		{
			if(modes.contains("Evaluation"))
			{
				return "Evaluation";
			}
			else if(modes.contains("Demo"))
			{
				return "Demo";
			}
		}
		else if((config.isWifiEnabled() || config.isBleEnabled()) && modes.contains("Learning"))
		{
			return "Learning";
		}
		else if(modes.contains("Graph Edit"))
		{
			return "Graph Edit";
		}

		return "Infra. Check";
	}
	
	/**
	 * Call only after a mode was selected, since selectedMode is used without a check.
	 */
	public String getSelectedModeDescription()
	{
		return selectedMode.getMode();
	}

	public boolean isInfraInstall()
	{
		return getActiveModeName().equalsIgnoreCase("Infra. Install");
	}

	public boolean isDemo()
	{
		return getActiveModeName().equalsIgnoreCase("Demo");
	}
	
	public boolean isEvaluation()
	{
		return getActiveModeName().equalsIgnoreCase("Evaluation");
	}
	
	public boolean isLearning()
	{
		return getActiveModeName().equalsIgnoreCase("Learning");
	}

	public boolean isTracking()
	{
		return getActiveModeName().equalsIgnoreCase("Tracking");
	}

	/**
	 * Demo and Infra. Install log on their own, so their logging does not block a change of mode,
	 * key or environment.
	 */
	public boolean isIdle()
	{
		return isDemo() || isInfraInstall();
	}

	/**
	 * The step for the mode active before the call gets activate(), and the newly found step gets
	 * deactivate(). An unknown name keeps the previous selection; the result is null only when no
	 * mode was ever selected.
	 */
	public String selectMode(String name)
	{
		SetupStep setupStep = findMode(getActiveModeName());
		if(setupStep != null)
			setupStep.activate();
		
		setupStep = findMode(name);
		if(setupStep != null)
		{
			selectedMode = setupStep;
	        selectedMode.deactivate();
		}
		
		if(selectedMode == null)
		{
			return null;
		}

		return selectedMode.getName();
	}
}
