/*
 * Alert that the geofencing engine passes to NAOGeofencingListener.onFireNaoAlert. Each field is
 * set once in the constructor.
 */
package com.telmeno.naosdk.api.external;

import java.util.ArrayList;
import java.util.List;

/**
 * An alert fired by geofencing: its id, name, text and the rules that fired it.
 */
public class NaoAlert {
    private final int id;
    private final String name;
    private final String content;
    private final ArrayList<NAOAlertRule> rules;
    private final long startTime;
    private final long endTime;

    public NaoAlert(int id, String name, String content, ArrayList<NAOAlertRule> rules, long startTime, long endTime) {
        this.id = id;
        this.name = name;
        this.content = content;
        this.rules = rules;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getContent() { return content; }
    /**
     * Returns the very list given to the constructor, not a copy, so changes made through it show
     * to every holder.
     */
    public List<NAOAlertRule> getRules() { return rules; }
}
