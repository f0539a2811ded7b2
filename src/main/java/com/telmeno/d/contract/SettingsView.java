/*
 * Declares setters that fill one row's display: texts for name, id, MAC address, timestamp,
 * accuracy, zones, comment and button labels, plus card color, expansion and checkbox flags.
 */
package com.telmeno.d.contract;

public interface SettingsView {

    void setAccuracy(String value);

    void setZones(String value);

    void setLocationButtonText(String value);

    void setShowChecked(boolean value);

    void setLocationActivated(boolean value);

    void setCardColor(int value);

    void setComment(String value);

    void setExpanded(boolean value);

    void setMacAddress(String tag);

    void setTrackableName(String key);

    void setTrackableId(String resource);

    void setShowCheckboxVisible(boolean visible);

    void setTimestamp(String value);

    void setAttachButtonText(String value);

}
