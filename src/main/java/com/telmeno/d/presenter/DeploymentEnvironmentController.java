/*
 * Reads and describes the deployment data for the current environment, a static setting shared by
 * every caller that starts as BETA and changes through changeEnvironment or setEnvironment.
 * loadDeploymentInfo and describeDeployment both take the current NaoApplication's API key for
 * that environment and ask INAOServiceManager for the app JSON under the external storage root
 * with it. They then parse that JSON into a DeploymentInfo that holds one PdbInfo per package.
 * getGenerationId looks up the package whose id matches the current site's source type, and
 * describeDeployment renders the key, the environment and the summary as HTML-like text.
 */
package com.telmeno.d.presenter;

import android.util.Log;

import com.telmeno.beacon.install.MapDataManager;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.storage.FileUtils;
import com.telmeno.storage.JsonHelper;
import com.telmeno.storage.StorageDirs;
import com.telmeno.models.NaoApplication;
import com.telmeno.naosdk.api.INAOServiceManager;

import java.io.File;
import java.util.List;

public class DeploymentEnvironmentController
{

	private static final DeploymentEnvironmentController INSTANCE = new DeploymentEnvironmentController();

	/**
	 * Uses trySummaryJson, while describeDeployment uses parseSummaryJson on the same string. The
	 * key follows the environment last set, so changing it changes which JSON is read.
	 */
	public static DeploymentInfo loadDeploymentInfo()
	{
		final DeploymentEnvironmentController controller = getInstance();
		final String rootPath = StorageDirs.externalRootDir();
		final String jsonKey = controller.getApiKey(environment);
		final String jsonString = INAOServiceManager.getAppJsonStringFromRootPath(rootPath, jsonKey);
		return JsonHelper.trySummaryJson(jsonString);
	}

	/**
	 * Returns -1 when no summary loads or no package id equals the current site's source type. For
	 * a source type of 3, only a PdbInfo with id 3 supplies the result.
	 */
	public static int getGenerationId()
	{
		final DeploymentInfo deploymentInfo = loadDeploymentInfo();
		final PdbInfo pdb;
		if(deploymentInfo == null || (pdb = deploymentInfo.findPdb(SiteRegistry.getInstance().getCurrentSite().getSourceType())) == null)
			return -1;

		return pdb.getGenerationId();
	}

	public static final DeploymentEnvironmentController getInstance()
	{
		return INSTANCE;
	}

	public enum Environment2
	{
		BETA, PRODUCTION;
	}

	/**
	 * Static, so one choice is shared by all instances and by the static loadDeploymentInfo.
	 */
	private static Environment2 environment = Environment2.BETA;

	
	public Environment2 getEnvironment()
	{
		return environment;
	}


	/**
	 * Empty when no application is current, otherwise the beta register key or the production key
	 * for the stored environment.
	 */
	public String getApiKey()
	{
        return NaoApplication.current != null ? (isBeta() ? NaoApplication.current.getBetaRegisterKey() : NaoApplication.current.getProductionKey()) : "";
	}

	/**
	 * Expects NaoApplication.current to be set, since its name and production key are read without
	 * a null check. The key is cut to its first half by integer division, so a 9-character key
	 * shows 4 characters and then "..".
	 */
	public String describeDeployment()
	{
		String description = "<b>APIKey</b>\t<br>";
		description += NaoApplication.current.getName() + ": ";
		String apiKey = NaoApplication.current.getProductionKey();
		if(apiKey != null)
		{
			description += apiKey.substring(0, apiKey.length() / 2) + "..";
		}

		if(environment == Environment2.BETA)
		{
            description += "<br>" + "<br>"
					+ "<b>" + Environment2.BETA + "</b>";
		}
		else
		{
			// In production, the heading appears only if the production account folder has entries
			// matching the ".json" filter; otherwise the text reports no production releases.
			if(!hasJsonFiles(Environment2.PRODUCTION))
			{
                description += "<br>" + "<br>" + "\t- No production releases.";
			}
			else
			{
				description += "<br>" + "<br>" + "<b>" + Environment2.PRODUCTION + "</b>";
			}
		}

		final String rootPath = StorageDirs.externalRootDir();
		final String jsonKey = getInstance().getApiKey(environment);

		Log.d(DeploymentEnvironmentController.class.getSimpleName(), "[DEBUG]\tonPostExecute Root path >> " + rootPath);
		final String jsonString = INAOServiceManager.getAppJsonStringFromRootPath(rootPath, jsonKey);
		// The summary block is added only when parsing gives a result. The deployment id comes
		// from the loaded map data, not from the JSON.
		final DeploymentInfo summary = JsonHelper.parseSummaryJson(jsonString);
		if(summary != null)
		{

			description += "<br>" + "\t* Deployment Id: " + MapDataManager.getInstance().getMapData().getResourceId() + "<br>";
            description += "<br>\t* App:";
			description += "<br>" + "\t- date: " + summary.date + " (UTC)";
			description += "<br>" + "\t- nb sites: " + summary.nbSites;
			description += "<br>" + "\t- nb alerts: " + summary.nbAlerts;
			description += "<br>" + "\t- nb regions: " + summary.nbRegions;
			description += "<br>" + "\t- monitoring enabled: " + summary.monitoringEnabled;
			description += "<br>" + "\t- analytics enabled: " + summary.analyticsEnabled;

			for(final PdbInfo pdb : summary.pdbs)
			{
                description += "<br><br>\t* Pdb:";
				description += "<br>" + "\t- id: " + pdb.id;
				description += "<br>" + "\t- date: " + pdb.date + " (UTC)";
				description += "<br>" + "\t- generation_id: " + pdb.generationId;
			}
		}

		return description;
	}
	
	/**
	 * Same choice as getApiKey() but for the given environment; any value other than BETA yields
	 * the production key.
	 */
	public String getApiKey(final Environment2 environment)
	{
		if(NaoApplication.current == null)
		{
			return "";
		}

		return environment.equals(Environment2.BETA) ? NaoApplication.current.getBetaRegisterKey() : NaoApplication.current.getProductionKey();
	}

	public boolean hasJsonFiles(final Environment2 environment)
	{
		// File.listFiles returns null for a missing or unreadable folder, so that case counts as
		// no files.
		final File[] myFiles = new File(StorageDirs.accountDir(environment)).listFiles(new FileUtils(".json"));
		return myFiles != null && myFiles.length > 0;
	}

	public boolean isPackageCached(final Environment2 environment)
	{
		final File[] myFiles = new File(StorageDirs.pdbsDir()).listFiles(new FileUtils(".jscx"));
		return myFiles != null && myFiles.length > 0;
	}

	public boolean isBeta()
	{
		return environment.equals(Environment2.BETA);
	}

	public boolean isProduction()
	{
		return environment.equals(Environment2.PRODUCTION);
	}

	public void changeEnvironment(final Environment2 environment)
	{
		com.telmeno.helpers.Log.restricted(DeploymentEnvironmentController.class.getSimpleName(), "onEnvironmentChanged >> " + environment);
		setEnvironment(environment);
	}

	public void setEnvironment(Environment2 environment)
	{
		DeploymentEnvironmentController.environment = environment;
	}

	public static class PdbInfo
	{
		int id;
		String date;
		int generationId;

		public PdbInfo(int id, String date, int generationId)
		{
			this.id = id;
			this.date = date;
			this.generationId = generationId;
		}

		public String getDate()
		{
			return date;
		}

		public int getGenerationId()
		{
			return generationId;
		}

		public int getId()
		{
			return id;
		}
	}

	public static class DeploymentInfo
	{
		long date;
		int nbSites;
		int nbAlerts;
		int nbRegions;
		int nbTargets;
		boolean monitoringEnabled;
		boolean analyticsEnabled;
		List<PdbInfo> pdbs;

		public DeploymentInfo(long date, int nbSites, int nbAlerts, int nbRegions, int nbTargets, int nbBundles, boolean monitoringEnabled, boolean analyticsEnabled, List<PdbInfo> pdbs)
		{
			this.date = date;
			this.nbSites = nbSites;
			this.nbAlerts = nbAlerts;
			this.nbRegions = nbRegions;
			this.nbTargets = nbTargets;
			this.monitoringEnabled = monitoringEnabled;
			this.analyticsEnabled = analyticsEnabled;
			this.pdbs = pdbs;
		}

		public int getNbAlerts()
		{
			return nbAlerts;
		}

		public int getNbTargets()
		{
			return nbTargets;
		}

		public List<PdbInfo> getPdbs()
		{
			return pdbs;
		}

		/**
		 * Linear search that returns the first package with the given id, or null.
		 */
		public PdbInfo findPdb(int id)
		{
			for(final PdbInfo info : pdbs)
			{
				if(info.id == id)
					return info;
			}

			return null;
		}
	}
}
