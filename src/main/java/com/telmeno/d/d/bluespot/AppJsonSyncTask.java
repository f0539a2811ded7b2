/*
 * Downloads one environment's app.json by asking the NAO service to synchronize with that
 * environment's API key, then blocking on a latch until a success or failure callback arrives.
 * execute returns the outcome string, either "success" or the failure message. deliverResult then
 * reads the app.json the service wrote and compares each PDB date with the one stored in
 * preferences under a per-user, per-environment key. It stores the new dates and shows a toast for
 * newer ones. The latch and syncError are shared between the blocking call and the listener
 * callbacks, so execute must run before either callback.
 */
package com.telmeno.d.d.bluespot;
import android.widget.Toast;

import android.util.Log;

import com.telmeno.d.presenter.DeploymentEnvironmentController;
import com.telmeno.beacon.install.ConnectionConfigHolder;
import com.telmeno.storage.JsonHelper;
import com.telmeno.storage.PrefsStore;
import com.telmeno.storage.StorageDirs;
import com.telmeno.storage.ToastCompat;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naosdk.api.INAOServiceManager;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSyncListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Fetches this environment's app.json through the NAO service and, once it is delivered,
 * announces any PDB whose date is newer than the one last recorded for this user and environment.
 */
public class AppJsonSyncTask extends DownloadableResource implements NAOSyncListener {

    /**
     * Result handed back by execute: the callbacks set it to "success" or to the service's
     * message, and an interrupt replaces it with the exception message.
     */
    private String syncError = "";
    /**
     * Fetched from NaoServiceController on the first execute and reused afterwards; deliverResult
     * also takes the toast context from it.
     */
    private NaoServiceController naoService;
    private String apiKeyTag = "ApiKey";
    private DeploymentEnvironmentController.Environment2 environment;
    /**
     * One-count latch recreated on every execute; either callback releases it.
     */
    private CountDownLatch syncLatch;

    public AppJsonSyncTask(SiteBundle siteBundle, DeploymentEnvironmentController.Environment2 environment, long minDate) {
        super(siteBundle.getResourceId(), minDate);
        this.environment = environment;
    }

    @Override
    public String execute() {
        try {
            if (naoService == null) {
                naoService = NaoServiceController.getInstance();
            }
            // Set before the request, so a result that comes at once counts this run's latch down
            syncLatch = new CountDownLatch(1);
            naoService.synchronize(DeploymentEnvironmentController.getInstance().getApiKey(this.environment), this);
            // Waits until onSynchronizationSuccess or onSynchronizationFailure counts down; no
            // timeout is set, so a sync that never reports keeps this call waiting.
            syncLatch.await();
        } catch (InterruptedException e) {
            syncError = e.getMessage();
        }
        return syncError;
    }

    @Override
    public void deliverResult(String s) {
        super.deliverResult(s);
        String naoRootPath = StorageDirs.externalRootDir();
        Log.d("ApiKey", "[DEBUG]\tonPostExecute Root path >> " + naoRootPath);
        // Reads the app.json the service stored under the external root for this environment's API
        // key; the text is parsed as a summary holding the PDB list.
        String appJSON = INAOServiceManager.getAppJsonStringFromRootPath(naoRootPath, DeploymentEnvironmentController.getInstance().getApiKey(this.environment));
        Log.d("ApiKey", "[DEBUG]\tonPostExecute >> " + appJSON);
        DeploymentEnvironmentController.DeploymentInfo deployment = JsonHelper.parseSummaryJson(appJSON);

        if (deployment != null && deployment.getPdbs().size() != 0) {
            List<Integer> updatedCampaignIds = new ArrayList<>();
            for (DeploymentEnvironmentController.PdbInfo pdb : deployment.getPdbs()) {
                String locallyModifiedKey = buildLocallyModifiedKey(pdb.getId());
                String date = PrefsStore.getInstance().getString(locallyModifiedKey);
                // Both strings are parsed as long, so they must be decimal numbers. For example,
                // stored "1000" and PDB date "1200" mark the PDB as updated, and a missing stored
                // date always does.
                if (date == null || date != null && Long.valueOf(date) < Long.valueOf(pdb.getDate())) {
                    updatedCampaignIds.add(pdb.getId());
                }
                // The date is stored for every PDB, updated or not, so the next delivery compares
                // against this one.
                PrefsStore.getInstance().putString(locallyModifiedKey, pdb.getDate());
            }
            // Only the current environment shows a toast; the others update their stored dates
            // silently.
            if (updatedCampaignIds.size() > 0 && DeploymentEnvironmentController.getInstance().getEnvironment() == this.environment) {
                ToastCompat.showCompatToast(this.naoService.getContext(), "New " + (updatedCampaignIds.size() > 1 ? " PDBs available" : " PDB available"), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * For example, campaign 12 gives "User_<label>_ApiKey [<environment>]_<API
     * key>_12_locallyModifiedAt". When the name contains "[BETA]", the API key part is dropped.
     */
    public String buildLocallyModifiedKey(int campaignId) {
        return "User_" + ConnectionConfigHolder.getInstance().getConfig().getLabel() + "_" + getName() + (getName().contains("[BETA]") ? "" : "_" + DeploymentEnvironmentController.getInstance().getApiKey(this.environment)) + "_" + campaignId + "_locallyModifiedAt";
    }

    @Override
    public String getName() {
        // For example "ApiKey [<environment>]"; the per-PDB preference keys include this text.
        return this.apiKeyTag + " [" + this.environment.toString() + "]";
    }

    @Override
    public String getLocalPath() {
        return StorageDirs.baseDirFor(DeploymentEnvironmentController.getInstance().getApiKey(this.environment)) + File.separator + "app.json";
    }

    @Override
    public boolean existsLocally() {
        // Either app.json or app.jsonx in the API key's base directory counts as a local copy.
        String appJsonPath = StorageDirs.baseDirFor(DeploymentEnvironmentController.getInstance().getApiKey(this.environment)) + File.separator + "app.json";
        File appJson = new File(appJsonPath);
        boolean isStored = appJson.exists();
        String appJsonXPath = StorageDirs.baseDirFor(DeploymentEnvironmentController.getInstance().getApiKey(this.environment)) + File.separator + "app.jsonx";
        File appJsonx = new File(appJsonXPath);
        return isStored || appJsonx.exists();
    }

    @Override
    public void onSynchronizationFailure(NAOERRORCODE naoerrorcode, String s) {
        syncError = s;
        // Relies on execute having created syncLatch already; a callback before any execute finds
        // it null.
        syncLatch.countDown();
    }

    @Override
    public void onSynchronizationSuccess() {
        syncError = "success";
        syncLatch.countDown();
    }

    @Override
    public boolean isStale() {
        // Always true, whatever is stored locally.
        return true;
    }

}
