/*
 * Connects a TrackableController to a scrolling list of trackable rows. It keeps the subset of
 * records that match both the search text and the controller's current mode. refreshList rebuilds
 * that subset in visibleTrackables, and every row callback from the list view indexes into it by
 * position. Each row callback reads one record, changes state through the controller or the local
 * expanded set, then asks the list view to redraw either one row or the whole list. Rows are bound
 * from the same snapshot, so a position is only meaningful until the next refreshList.
 */
package com.telmeno.naologger.views.panel;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.core.graphics.ColorUtils;

import com.telmeno.beacon.WifiScanRecord;
import com.telmeno.beacon.install.MapDataManager;
import com.telmeno.beacon.install.TrackableController;
import com.telmeno.d.contract.BeaconEmulatorView;
import com.telmeno.d.contract.EmulatorCallbacks;
import com.telmeno.d.contract.SettingsView;
import com.telmeno.naologger.views.beaconconfig.TrackablesFragment;
import com.telmeno.storage.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TrackableListPresenter extends BasePanel<TrackablesFragment> implements BeaconEmulatorView {

    /**
     * Snapshot of the rows currently shown. List-view positions index into it, and only
     * refreshList replaces its contents.
     */
    private final ArrayList<WifiScanRecord> visibleTrackables = new ArrayList<>();
    private EmulatorCallbacks listView;
    private String filterText = "";
    /**
     * Holds the getKind() ids of expanded rows rather than positions, so expansion survives
     * refreshList reordering or shrinking the list.
     */
    private HashSet<Integer> expandedIds = new HashSet<>();
    /**
     * Set by onCommentFocusChanged. While true, refreshList still rebuilds visibleTrackables but
     * does not tell the list view to redraw.
     */
    private boolean suspended;
    private TrackableController controller;

    public TrackableListPresenter(TrackableController controller, EmulatorCallbacks listView) {
        this.controller = controller;
        // Registration goes both ways: the controller gets this presenter as its log view, and the
        // list view gets it as its presenter.
        this.controller.setLogView(this);
        this.listView = listView;
        this.listView.setPresenter(this);
    }

    /**
     * Parses the record's capabilities string as a colour and keeps the fixed default when parsing
     * fails. The result gets alpha 100 of 255, so "#FF0000" (0xFFFF0000) becomes 0x64FF0000.
     */
    private int trackableColor(WifiScanRecord trackable) {
        int colorId = -220673;
        try {
            colorId = Color.parseColor(trackable.getCapabilities());
        } catch (Exception ex) {
            Log.e(TrackableListPresenter.class.getSimpleName(), "cant parse trackable color ");
        }
        return ColorUtils.setAlphaComponent(colorId, 100);
    }

    private boolean matchesFilter(WifiScanRecord trackable) {
        // An empty filter matches every trackable. Otherwise the lowercased SSID is searched for
        // filterText, which setFilterText has already lowercased, or StringUtils.containsIgnoreCase
        // is checked against the neighbor ids.
        if (filterText.isEmpty()) {
            return true;
        }
        return trackable.getSsid().toLowerCase().contains(filterText) || StringUtils.containsIgnoreCase(filterText, trackable.getNeighborIds());
    }

    private void refreshList() {
        // Matches are collected into a temporary list first, so visibleTrackables is swapped in
        // one step after the loop.
        List<WifiScanRecord> records = new ArrayList<>();
        for (WifiScanRecord trackable : controller.getTrackables()) {
            if (matchesFilter(trackable)) {
                // Because && binds tighter than ||, a record is kept when display mode is on and
                // it is logging, or evaluation mode is on and it is selected. In neither mode the
                // list comes out empty.
                if (controller.isDisplayMode() && controller.isTrackableLogging(trackable)
                        || controller.isEvaluationMode() && controller.isSelected(trackable)) {
                    records.add(trackable);
                }
            }
        }
        visibleTrackables.clear();
        visibleTrackables.addAll(records);
        if (!suspended) {
            listView.refreshList();
        }
    }

    @Override
    public void onAttachButtonClicked(int position) {
        // Positions come from the list view and can be out of date after a refresh shrinks the
        // list. Such clicks are logged and ignored.
        if (position > visibleTrackables.size() - 1) {
            Log.w(TrackableListPresenter.class.getSimpleName(), "onAttachButtonClicked: IndexOutOfBounds");
            return;
        }
        WifiScanRecord trackable = visibleTrackables.get(position);
        boolean isLogging = controller.isTrackableLogging(trackable);
        controller.setLogging(trackable, !isLogging);
            // Display mode redraws the whole list, while other modes redraw only the clicked row.
            if (controller.isDisplayMode()) {
                listView.refreshList();
            } else
            {
                listView.refreshRow(position);
            }

    }

    @Override
    public void onLocationButtonClicked(int index) {
        if (index > visibleTrackables.size() - 1) {
            Log.w(TrackableListPresenter.class.getSimpleName(), "onLocationButtonClicked: IndexOutOfBounds");
            return;
        }
        WifiScanRecord trackable = visibleTrackables.get(index);
        // In display mode, visibility is toggled and the row redrawn, with showMap called
        // only when turning visible. In evaluation mode, showMap runs whether or not the
        // trackable has a location.
        if (controller.isDisplayMode()) {
            boolean isVisible = !controller.isVisible(trackable);
            controller.setVisible(trackable, isVisible);
            listView.refreshRow(index);
            if (isVisible) {
                listView.showMap();
            }
        } else if (controller.isEvaluationMode()) {
            if (trackable.hasLocation()) {
                controller.selectTrackable(trackable);
            } else {
                listView.showToast("Trackable location not available");

            }
            listView.showMap();
        }

    }

    @Override
    public void onSearchTextChanged(String namespace) {
        setFilterText(namespace);
    }

    @Override
    public int getTrackableCount() {
        return visibleTrackables.size();
    }

    @Override
    public void onCommentsButtonClicked(int position, String comment) {
        if (position > visibleTrackables.size() - 1) {
            Log.w(TrackableListPresenter.class.getSimpleName(), "onCommentsButtonClicked: IndexOutOfBounds");
            return;
        }
        WifiScanRecord trackable = visibleTrackables.get(position);
        // The comment is stored by the record's getKind() id, not by the record object.
        controller.saveComment(trackable.getKind(), comment);

    }

    @Override
    public void onShowUncertaintyChecked(int index) {
        if (index > visibleTrackables.size() - 1) {
            Log.w(TrackableListPresenter.class.getSimpleName(), "onShowUncertaintyChecked: IndexOutOfBounds");
            return;
        }

        WifiScanRecord trackable = visibleTrackables.get(index);

        // Flips the controller's hidden flag for this record.
        controller.setHidden(trackable, controller.isHidden(trackable) ? false : true);

    }


    @Override
    public void setFilterText(String filter) {
        // Lowercased once here so matchesFilter compares like with like. onSearchTextChanged and
        // onSearchTextSubmitted both route here.
        filterText = filter.toLowerCase();
        refreshList();
    }


    @Override
    public void onCommentFocusChanged(int index, boolean suspend) {
        // The row index is ignored. Only the suspend flag is kept, for refreshList to consult.
        suspended = suspend;
    }

    @Override
    public void onBindTrackableRowViewAtPosition(int index, SettingsView settingsView) {
        if (index > visibleTrackables.size() - 1) {
            Log.w(TrackableListPresenter.class.getSimpleName(), "onBindTrackableRowViewAtPosition: IndexOutOfBounds");
            return;
        }
        WifiScanRecord trackable = visibleTrackables.get(index);


        settingsView.setTrackableName(trackable.getSsid());
        // With neighbor ids such as ["a1", "b2"], the text becomes "NameA (a1), NameB (b2)" once
        // the brackets from List.toString are stripped. Any bracket inside a name is removed as
        // well. When there are no neighbors, setZones is not called.
        if (trackable.getNeighborIds().length > 0) {
            List<String> neighborNames = new ArrayList<>();
            for (String n : trackable.getNeighborIds()) {
                neighborNames.add(MapDataManager.getInstance().getMapData().getMeasurements().getNameById(n) + " (" + n+")");
            }
            String text = neighborNames.toString().replaceAll("[\\[\\]]","");

            settingsView.setZones(text);
        }
        settingsView.setCardColor(trackableColor(trackable));
        settingsView.setLocationActivated(trackable.hasLocation());
        settingsView.setMacAddress(trackable.getMacAddress());
        settingsView.setTrackableId(String.valueOf(trackable.getKind()));
        settingsView.setTimestamp(trackable.getTimestampText());
        settingsView.setAccuracy(String.valueOf(trackable.getAccuracy()));
        // A timestamp text equal to the literal string "null" marks a record without a timestamp.
        // In that case the location button gets the marker text instead of an action label. If
        // neither mode is on, the location button text is not set at all.
        if (!(trackable.getTimestampText()).equals("null")) {
            if (controller.isEvaluationMode())
                settingsView.setLocationButtonText("Locate");
            else if (controller.isDisplayMode())
                settingsView.setLocationButtonText(controller.isVisible(trackable)? "Hide" : "Show");
        }
        else {
            settingsView.setLocationButtonText("INVISBLE");
        }
        settingsView.setComment(controller.getComment(trackable));
        // The same "null" timestamp test decides between an Attach/Detach label and the marker
        // text for the attach button.
        if (!(trackable.getTimestampText()).equals("null")) {
            settingsView.setAttachButtonText(controller.isTrackableLogging(trackable) ?"Detach" : "Attach");
        }
        else {
            settingsView.setAttachButtonText("INVISBLE");
        }
        // Expansion is restored from expandedIds by id, so it follows the record rather than the
        // row position.
        settingsView.setExpanded(expandedIds.contains(trackable.getKind()));
        // The checkbox is offered only in display mode, and it is checked when the controller
        // reports the record as hidden.
        settingsView.setShowCheckboxVisible(controller.isDisplayMode());
        settingsView.setShowChecked(controller.isHidden(trackable));
    }

    @Override
    public void onExpandRowButtonClicked(int index) {
        if (index > visibleTrackables.size() - 1) {
            Log.w(TrackableListPresenter.class.getSimpleName(), "onExpandsRowButtonClicked: IndexOutOfBounds");
            return;
        }
        WifiScanRecord trackable = visibleTrackables.get(index);
        // Toggles the record's id in the expanded set, then redraws just that row.
        if (expandedIds.contains(trackable.getKind()))
            expandedIds.remove(trackable.getKind());
        else
            expandedIds.add(trackable.getKind());
        listView.refreshRow(index);
    }

    @Override
    public void onSearchTextSubmitted(String filter) {
        setFilterText(filter);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void start() {
        // Builds the first snapshot when the panel starts.
        refreshList();
    }

    @Override
    public void attach(TrackablesFragment view, Context context) {
        super.attach(view, context);
    }

    public void applyFilter(String qrString) {
        // Shows the filter as a message and hands it to listView.setSearchQuery. filterText is not changed
        // here.
        listView.showToast("Trackable filter: " + qrString);
        listView.setSearchQuery(qrString);
    }


    /**
     * Public way for other classes to rebuild the snapshot with the current filter.
     */
    public void reloadList() {
        refreshList();
    }
}
