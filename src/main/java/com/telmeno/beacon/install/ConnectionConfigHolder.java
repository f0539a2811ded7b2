/*
 * Keeps one shared StatusInfo for the whole process behind getInstance; setConfig replaces it, and
 * getToken returns its token, or null while no config has been set.
 */
package com.telmeno.beacon.install;

import com.telmeno.beacon.StatusInfo;

public class ConnectionConfigHolder {
    private static final ConnectionConfigHolder INSTANCE = new ConnectionConfigHolder();
    private StatusInfo config = null;

    public static final ConnectionConfigHolder getInstance() {
        return INSTANCE;
    }
    
    public StatusInfo getConfig() {
        return config;
    }
    
    public String getToken() {
        return (null != config) ?config.getToken() : null;
    }
    
    public void setConfig(StatusInfo config) {
        this.config = config;
    }
}
