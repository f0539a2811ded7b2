/*
 * Declares handlers for row button clicks, search text and comment changes, plus
 * getTrackableCount() and a method that fills a SettingsView for one position.
 */
package com.telmeno.d.contract;

public interface BeaconEmulatorView {

    void onAttachButtonClicked(int value);

    void onLocationButtonClicked(int value);

    void onSearchTextChanged(String value);

    int getTrackableCount();

    void onCommentsButtonClicked(int data, String value);

    void onShowUncertaintyChecked(int value);

    void setFilterText(String value);

    void onCommentFocusChanged(int index, boolean value);

    void onBindTrackableRowViewAtPosition(int prevSelection, SettingsView settings);

    void onExpandRowButtonClicked(int value);

    void onSearchTextSubmitted(String value);

    void start();

}
