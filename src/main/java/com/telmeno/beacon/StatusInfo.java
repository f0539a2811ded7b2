package com.telmeno.beacon;

import java.util.ArrayList;
import java.util.List;

/**
 * id, label and token (the sign-in's remember_token) come from the constructor; only label can be
 * replaced afterwards. active starts false, and only setActive changes it. groups (the user's
 * groups) starts empty.
 */
public class StatusInfo {
    private int id;
    private String label;
    private String token;
    private boolean active = false;
    private boolean offlineMode = false;
    private final List<String> groups = new ArrayList<>();
    
    public StatusInfo(int id, String label, String token, boolean active){
        this.id = id;
        this.label = label;
        this.token = token;
    }
    
    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getToken() {
        return token;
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
