package com.telmeno.beacon;

import java.util.ArrayList;
import java.util.List;

/**
 * code, label and message come from the constructor; only label can be replaced afterwards. active
 * starts false, and only setActive changes it. groups (the user's groups) starts empty.
 */
public class StatusInfo {
    private int code;
    private String label;
    private String message;
    private boolean active = false;
    private boolean offlineMode = false;
    private final List<String> groups = new ArrayList<>();
    
    public StatusInfo(int code, String label, String message, boolean active){
        this.code = code;
        this.label = label;
        this.message = message;
        System.currentTimeMillis();
    }
    
    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public String getMessage() {
        return message;
    }
    
    public boolean isActive() {
        return active; 
    }
    
    public void setActive(boolean active) {
        this.active = active; 
    }
    
    public void setLabel(String label) {
        this.label = label;
    }

    public List<String> getGroups() {
        return groups;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }
}
