/*
 * Declares view operations for the search query, row and list refresh, the map, toasts and
 * presenter binding.
 */
package com.telmeno.d.contract;

public interface EmulatorCallbacks {

    void setSearchQuery(String host);

    void refreshRow(int port);

    void setPresenter(BeaconEmulatorView fragment);

    void showMap();

    void showToast(String variant);

    void refreshList();

}
