/*
 * Single shared holder for the known PositioningConfig sites and the one currently in use.
 * setSites swaps in the caller's list and setCurrentSite the chosen entry. Neither checks that the
 * current site belongs to the list.
 */
package com.telmeno.beacon.install;

import com.telmeno.beacon.PositioningConfig;
import com.telmeno.helpers.Log;

import java.util.ArrayList;
import java.util.List;

public class SiteRegistry {
    private final static SiteRegistry INSTANCE = new SiteRegistry();
    private PositioningConfig currentSite = null;
    private List<PositioningConfig> sites = new ArrayList<>();

    public static final SiteRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Linear scan returning the first site whose source type equals id, or null when none matches;
     * the size and id are logged on every call.
     */
    public PositioningConfig findSiteById(int id) {
        Log.restricted(SiteRegistry.class.getSimpleName(), "Sites list :" + sites.size() + ", siteID" + id);
        for (PositioningConfig site : sites) {
            if (site.getSourceType() == id) {
                return site;
            }
        }
        return null;
    }

    public PositioningConfig getCurrentSite() {
        return currentSite;
    }

    public List<PositioningConfig> getSites() {
        return sites;
    }

    public void setCurrentSite(PositioningConfig newSite) {
        currentSite = newSite;
    }

    public void setSites(List<PositioningConfig> newSite) {
        sites = newSite;
    }


}
