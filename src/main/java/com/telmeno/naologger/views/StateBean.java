package com.telmeno.naologger.views;

/**
 * Process-wide state of the graph editor's tools, written by MapEditor.
 */
public class StateBean {
    public boolean toolsEnabled, mergeActive, deleteEnabled, connectEnabled, interactive, updatesEnabled;

    private static final StateBean instance = new StateBean();

    public static StateBean getInstance() {
        return instance;
    }
}
