package com.telmeno.beacon;

import com.telmeno.beacon.install.BluespotController;

/**
 * A menu entry whose label is fixed at construction. isAvailable tells whether the entry should be
 * shown.
 */
public abstract class BeaconMenuAction {
    protected String label;

    public BeaconMenuAction(String mLabel) {
        label = mLabel;
    }


    /**
     * Check if menu entry is available and should be displayed.
     */
    public abstract boolean isAvailable();


    public abstract void execute(BluespotController controller);

    public String getLabel() {
        return label;
    }
}
