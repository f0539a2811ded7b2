/*
 * Shows a building spinner, an inside/outside toggle and a building label over the map, and passes
 * building choices to a MapController that holds the pending and selected zones. attach looks up
 * the views, fills the spinner with zone names sorted case-insensitively and starts on "outside".
 * The spinner's selection listener hands the chosen zone to the controller and refreshes. refresh
 * hides everything, then shows controls only while updates are enabled and the controller has
 * several zones.
 */
package com.telmeno.naologger.views.panel;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.Building;
import com.telmeno.beacon.install.MapController;
import com.telmeno.d.presenter.MainController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BuildingPanel extends BasePanel<MainController.MainView2> {
    private MapController controller;
    /**
     * Set by the spinner's touch listener and cleared after each selection, so a selection reaches
     * selectZone with true only after a touch; selections made through selectBuilding otherwise
     * pass false.
     */
    private boolean userTouching = false;
    private boolean enabled = true;
    private Spinner buildingSpinner;
    private TextView buildingLabel;
    private ToggleButton inOutButton;
    private List<String> buildingNames;

    public BuildingPanel(MapController controller) {
        this.controller = controller;
        controller.setView(this);
    }

    private void hideViews() {
        buildingSpinner.setVisibility(View.INVISIBLE);
        inOutButton.setVisibility(View.INVISIBLE);
        buildingLabel.setVisibility(View.INVISIBLE);
    }

    @Override
    public void attach(MainController.MainView2 view, Context context) {
        super.attach(view, context);

        inOutButton = (ToggleButton) view.getRootView().findViewById(R.id.in_out_button);
        inOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any map animation in progress is cancelled, then the pending zone's building is
                // selected, or "outside" when there is no pending zone.
                getView().getMapView().cancelPendingAnimation();

                if (controller.getPendingZone() == null) {
                    selectBuilding("outside");
                } else {
                    selectBuilding(controller.getPendingZone().getBuildingName());
                }
            }
        });

        buildingSpinner = (Spinner) view.getRootView().findViewById(R.id.building_box);
        buildingNames = new ArrayList<>();
        for(Building z : MapController.getInstance().getZones()) {
            buildingNames.add(z.getBuildingName());
        }

        // Sorted ignoring case, so "annex" comes before "Block". selectBuilding looks up positions
        // in this same list, which is the one the adapter shows.
        Collections.sort(buildingNames, String.CASE_INSENSITIVE_ORDER);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(view.getHostActivity(),
                R.layout.main_custom_spinner_item, buildingNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        buildingSpinner.setAdapter(dataAdapter);
        buildingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String g = buildingSpinner.getAdapter().getItem(pos).toString();
                Building z = MapController.getInstance().findZoneByName(g);
                controller.selectZone(z, userTouching);
                userTouching = false;
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                userTouching = false;
            }
        });
        buildingSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                userTouching = true;
                // Returns false so the spinner still handles the touch and opens its dropdown.
                return false;
            }
        });
        buildingLabel = (TextView) view.getRootView().findViewById(R.id.map_building_label);
        // Starts on "outside" when that name is in the list, and clears the candidate zone before
        // the first refresh.
        selectBuilding("outside");
        controller.setCandidateZone(null);
        refresh();
    }

    @Override
    public void refresh() {
        // hideViews uses INVISIBLE, so hidden controls keep their layout space.
        hideViews();
        if (enabled && controller.hasMultipleZones()) {
            buildingSpinner.setVisibility(View.VISIBLE);
            Building z = controller.getPendingZone();
            if (z != null) {
                boolean isOutside = z.getBuildingName().equals("outside");
                // The toggle is checked for any building other than "outside". The toggle and the
                // label appear only while the pending zone is a different object from the selected
                // one, and the label only for a real building.
                inOutButton.setChecked(!isOutside);

                // Only if the zone is different...
                if (controller.getPendingZone() != controller.getSelectedZone()) {
                    inOutButton.setVisibility(View.VISIBLE);
                    if (!isOutside) {
                        // Show building name
                        buildingLabel.setText(controller.getPendingZone().getBuildingName());
                        buildingLabel.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    public void disableUpdates() {
        enabled = false;
        hideViews();
    }

    public void enableUpdates() {
        // Nothing is shown here; the controls come back on the next refresh.
        enabled = true;
    }

    public void selectBuilding(String buildingName) {
        // Names not in the list are ignored. A match moves the spinner with animation, and the
        // selection listener then forwards the zone to the controller.
        int i = buildingNames.indexOf(buildingName);
        if(i >= 0) {
            buildingSpinner.setSelection(i, true);
        }
    }
}
