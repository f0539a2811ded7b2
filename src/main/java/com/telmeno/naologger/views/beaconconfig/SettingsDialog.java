/*
 * Shows the display and location options held by the NaoSettings singleton as checkboxes, along
 * with an expandable list for choosing zones. onCreateView looks up every box, copies the current
 * values into them, then attaches listeners that write each change back to NaoSettings and mostly
 * redraw the map. Three boxes appear only under conditions: the user's "Graph Edit" group, the
 * static advancedInstallEnabled flag, and a non-production deployment. setupGeofences puts a
 * leading "All" entry in front of the controller's zones, keeps its flag in step with the others,
 * and sends the names of the active entries to the controller after each tap.
 */
package com.telmeno.naologger.views.beaconconfig;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.DialogFragment;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.UpdateStatus;
import com.telmeno.d.presenter.DeploymentEnvironmentController;
import com.telmeno.d.presenter.MainController;
import com.telmeno.beacon.install.MapEditor;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.NaoSettings;
import com.telmeno.naologger.views.adapters.ZoneExpandableAdapter;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class SettingsDialog extends DialogFragment {

    private CheckBox osLocationBox;
    private CheckBox gpsLocationBox;
    private CheckBox floorCoverageBox;
    private CheckBox logsBox;
    private CheckBox snapToGraphBox;
    private CheckBox showGraphTypeBox;

    private CheckBox bluespotsBox;
    private CheckBox listenersBox;
    private CheckBox trackableBox;
    private CheckBox graphBox;

    private CheckBox allowUnshippedBox;
    private CheckBox enableDebugBox;

    private ExpandableListView geofencesListView;

    /**
     * Used throughout onCreateView, so the dialog must be built with the controller constructor;
     * the no-argument one leaves this null.
     */
    private MainController mainController;
    /**
     * Static, so it is shared by every instance. It is read each time the view is created to
     * decide whether the unshipped option is offered.
     */
    public static Boolean advancedInstallEnabled = false;

    public SettingsDialog() {
    }

    public SettingsDialog (MainController controller){
        mainController = controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Relies on the hosting activity being a MainView, and redraws its map so that a changed
     * display flag takes effect at once.
     */
    private void refreshMap(){
        ((MainView) getActivity()).getMapView().redraw();
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.settings_dialog, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        geofencesListView = rootView.findViewById(R.id.geofences_list_view);
        snapToGraphBox = rootView.findViewById(R.id.snaptograph_checkBox);
        showGraphTypeBox = rootView.findViewById(R.id.show_graph_type_checkBox);
        allowUnshippedBox = rootView.findViewById(R.id.allowunshipped_checkBox);
        osLocationBox = rootView.findViewById(R.id.os_location_checkbox);
        gpsLocationBox = rootView.findViewById(R.id.gps_location_checkbox);
        logsBox = rootView.findViewById(R.id.logs_checkbox);
        graphBox = rootView.findViewById(R.id.graph_checkbox);
        floorCoverageBox = rootView.findViewById(R.id.floor_coverage_checkbbox);
        bluespotsBox = rootView.findViewById(R.id.bluespots_checkbox);
        listenersBox = rootView.findViewById(R.id.listeners_checkbox);
        trackableBox = rootView.findViewById(R.id.trackable_checkbox);
        enableDebugBox = rootView.findViewById(R.id.enable_debug);

        // Values are loaded before any listener is attached, so these setChecked calls do not
        // write back to NaoSettings or trigger redraws.
        loadSettings();

        // Changing snapping clears the MapEditor selection before redrawing.
        snapToGraphBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NaoSettings.getInstance().snapToGraph = isChecked;
                MapEditor.getInstance().clearSelection();
                refreshMap();
            }
        });

        // show graph solution according to the group

        if(mainController.getUserInfo().getGroups().contains("Graph Edit")){
            // Only users whose groups include "Graph Edit" see this box. For other users, no
            // listener is attached and the stored value is merely shown.
            showGraphTypeBox.setVisibility(CheckBox.VISIBLE);
            showGraphTypeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    NaoSettings.getInstance().showGraphType = isChecked;
                }
            });
        }
        else{
            showGraphTypeBox.setVisibility(CheckBox.GONE);
        }



        // The unshipped option is offered only while advancedInstallEnabled is set.
        if(advancedInstallEnabled){
            allowUnshippedBox.setVisibility(CheckBox.VISIBLE);
            allowUnshippedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    NaoSettings.getInstance().allowUnshipped = isChecked;


                    // Only turning the option on shows a warning, which is built with the map
                    // view's context and shown through the main view. Turning it off just clears
                    // the flag.
                    if(isChecked){
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainController.getMapView().getContext());

                        builder.setTitle("Allow advanced installation (preV4)");
                        builder.setMessage("Make sure the device you are going to install has a hardware version eligible for this feature.\nPlease contact support team if needed.");

                        builder.setCancelable(true);

                        // Get the AlertDialog from create()
                        AlertDialog dialog = builder.create();

                        mainController.getView().showDialog(dialog);
                    }
                }
            });
        }
        else{
            allowUnshippedBox.setVisibility(CheckBox.GONE);
        }



        // In production, the debug box is removed and no listener is attached, so enableDebug can
        // only be changed outside production.
        if(DeploymentEnvironmentController.getInstance().isProduction()){
            enableDebugBox.setVisibility(CheckBox.GONE);
        }
        else{
            enableDebugBox.setVisibility(CheckBox.VISIBLE);
            enableDebugBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    NaoSettings.getInstance().enableDebug = isChecked;
                    // Besides storing the flag, this toggles debug drawing on the map overlay
                    // before redrawing.
                    mainController.getMapView().getNaoMapController().getOverlay().setDebugVisible(isChecked);
                    refreshMap();
                }
            });
        }


        osLocationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both location-source boxes also ask the controller to update its location
                // sources, so that the flag changes what is tracked and not only what is drawn.
                NaoSettings.getInstance().showOsLocation = isChecked;
                mainController.updateLocationSources();
                refreshMap();
            }
        });


        gpsLocationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NaoSettings.getInstance().showGpsLocation = isChecked;
                mainController.updateLocationSources();
                refreshMap();
            }
        });
        // The remaining boxes are display-only: each one stores its flag and redraws the map.
        logsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NaoSettings.getInstance().showLogs = isChecked;
                refreshMap();
            }
        });
        graphBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NaoSettings.getInstance().showGraph = isChecked;
                refreshMap();
            }
        });
        floorCoverageBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NaoSettings.getInstance().showFloorCoverage = isChecked;
                refreshMap();
            }
        });
        bluespotsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NaoSettings.getInstance().showBluespots = isChecked;
                refreshMap();
            }
        });
        listenersBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NaoSettings.getInstance().showListeners = isChecked;
                refreshMap();
            }
        });
        trackableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NaoSettings.getInstance().showTrackable = isChecked;
                refreshMap();
            }
        });


        // Runs after every view lookup, because the geofence list view must already be bound.
        setupGeofences();

        return rootView;
    }


    /**
     * The list built here has "All" at index 0, followed by the controller's zones, and both click
     * handlers depend on that position.
     */
    private void setupGeofences(){

        // The zones are copied into a new list so that inserting "All" does not change the
        // controller's own list. The UpdateStatus objects themselves are shared, so toggling them
        // here changes the controller's entries.
        ArrayList<UpdateStatus> zones = new ArrayList<>(mainController.getZones());

        UpdateStatus allStatus = new UpdateStatus();
        allStatus.setMessage("All");
        // This is computed before "All" is inserted, so it reflects only the real zones. An empty
        // zone list also yields true.
        allStatus.setActive(allSelected(zones));

        zones.add(0,allStatus);

        ZoneExpandableAdapter geofencesAdapter = new ZoneExpandableAdapter(getContext(),zones);

        geofencesAdapter.notifyDataSetChanged();

        //set the adapter to the expandable list view.
        geofencesListView.setAdapter(geofencesAdapter);

        // Group taps resize the list, because the list's height is set explicitly and does not
        // follow the number of visible rows.
        geofencesListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, final View v,int groupPosition, long id) {

                adjustListHeight(parent, groupPosition);
                // Returning false lets the list carry out its normal expand or collapse after the
                // height has been computed for that new state.
                return false;
            }
        });




        // A tap flips the tapped entry. Tapping "All" (child 0) sets every entry, including "All",
        // to its new value. Tapping a zone to clear it also clears "All". Tapping a zone to set it
        // sets "All" once every zone is active.
        geofencesListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                UpdateStatus status = (UpdateStatus)geofencesAdapter.getChild(groupPosition, childPosition);

                CheckBox cb =(CheckBox) v.findViewById(R.id.list_view_item_checkbox);
                // Handle the click here
                if(status.isActive()){
                    // currently selected
                    // deselect it
                    cb.setChecked(false);
                    status.setActive(false);

                    if(childPosition==0){
                        // deselect everything
                        deselectAll(zones,geofencesAdapter);


                    }else{
                        UpdateStatus all = (UpdateStatus)geofencesAdapter.getChild(groupPosition, 0);
                        all.setActive(false);

                        // Passing null as the convertView makes the adapter build a fresh row for
                        // the "All" entry.
                        View allView = geofencesAdapter.getChildView(0,0,false,null,null);
                        CheckBox allCheckbox =(CheckBox) allView.findViewById(R.id.list_view_item_checkbox);

                        allCheckbox.setChecked(false);

                    }


                }
                else {
                    // currently unselected
                    // select
                    cb.setChecked(true);

                    status.setActive(true);

                    if(childPosition==0){
                        // select everything
                        selectAll(zones,geofencesAdapter);

                    }else{
                        // select "All" too once every other zone is selected
                        if(allSelected(zones.subList(1,zones.size()))){
                            // For zones [All, A, B], subList(1, 3) checks only A and B, so the
                            // current state of "All" does not affect the test.
                            UpdateStatus all = (UpdateStatus)geofencesAdapter.getChild(groupPosition, 0);
                            all.setActive(true);

                            View allView = geofencesAdapter.getChildView(0,0,false,null,null);
                            CheckBox allCheckbox =(CheckBox) allView.findViewById(R.id.list_view_item_checkbox);
                            allCheckbox.setChecked(true);

                        }

                    }

                }

                // Asks the list to rebind its rows so the checkboxes follow the updated flags.
                geofencesAdapter.notifyDataSetChanged();

                // Sends the message of every active entry to the controller after each tap. When
                // "All" is active, its name is included in the list.
                mainController.setSelectedZones(selectedNames(zones));

                // Indicate We have handled the on child Click for this group
                return true;

            }
        });
    }


    /**
     * Sets the list's height from measured rows, since its height is not derived from its content.
     * The height covers every group row, plus the child rows of each group that will be expanded
     * once the pending click is applied.
     */
    private void adjustListHeight(ExpandableListView parent, int groupPosition) {
        ExpandableListAdapter adapter = parent.getExpandableListAdapter();

        int totalHeight = 0;

        // Rows are measured at the list's exact width with unbounded height, which gives each
        // row's natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(parent.getWidth(),
                View.MeasureSpec.EXACTLY);

        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View groupItem = adapter.getGroupView(i, false, null, parent);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += groupItem.getMeasuredHeight();

            // The click has not been applied yet, so the group's current state is read inverted
            // for the clicked group. Example: group 0 collapsed and clicked, group 1 expanded; the
            // children of both are counted. If group 0 was already expanded, its children are left
            // out.
            if (((parent.isGroupExpanded(i)
                    && (i != groupPosition)) || (!parent.isGroupExpanded(i)
                    && (i == groupPosition)))) {
                for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                    View listItem = adapter.getChildView(i, j, false, null,
                            parent);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

                    totalHeight += listItem.getMeasuredHeight();

                }
            }
        }

        ViewGroup.LayoutParams params = parent.getLayoutParams();
        // One divider sits between each pair of groups. For example, 3 groups of 48 px with a 2 px
        // divider give 144 + 4 = 148.
        int height = totalHeight + parent.getDividerHeight()
                * (adapter.getGroupCount() - 1);
        // Heights under 10, such as the negative value an adapter with no groups produces, are
        // replaced by 200.
        if (height < 10)
            height = 200;
        params.height = height;
        parent.setLayoutParams(params);
        parent.requestLayout();
    }


    /**
     * Each checkbox is set from its matching NaoSettings field. The hidden boxes are set too, so
     * their state is correct if they become visible.
     */
    private void loadSettings(){
        snapToGraphBox.setChecked(NaoSettings.getInstance().snapToGraph);
        showGraphTypeBox.setChecked(NaoSettings.getInstance().showGraphType);
        allowUnshippedBox.setChecked(NaoSettings.getInstance().allowUnshipped);
        enableDebugBox.setChecked(NaoSettings.getInstance().enableDebug);
        osLocationBox.setChecked(NaoSettings.getInstance().showOsLocation);
        gpsLocationBox.setChecked(NaoSettings.getInstance().showGpsLocation);
        logsBox.setChecked(NaoSettings.getInstance().showLogs);
        graphBox.setChecked(NaoSettings.getInstance().showGraph);
        floorCoverageBox.setChecked(NaoSettings.getInstance().showFloorCoverage);
        bluespotsBox.setChecked(NaoSettings.getInstance().showBluespots);
        listenersBox.setChecked(NaoSettings.getInstance().showListeners);
        trackableBox.setChecked(NaoSettings.getInstance().showTrackable);

    }


    /**
     * Returns false at the first inactive entry and true for an empty list.
     */
    public boolean allSelected(List<UpdateStatus> zones){
        for(int i=0;i<zones.size();i++){
            UpdateStatus zone = zones.get(i);

            if(!zone.isActive()){
                return false;
            }

        }
        return true;
    }

    /**
     * Collects the messages of active entries in list order, which for the dialog's list means
     * "All" first when it is active.
     */
    public List<String> selectedNames(List<UpdateStatus> zones){
        List<String> result = new ArrayList<>();

        for(int i=0;i<zones.size();i++){
            UpdateStatus zone = zones.get(i);

            if(zone.isActive()){
                result.add(zone.getMessage());
            }

        }

        return result;
    }

    /**
     * Marks every entry in the given list active, including "All" when it is present, then asks
     * the adapter to refresh.
     */
    public void selectAll(List<UpdateStatus> listStatus, ZoneExpandableAdapter adapter){
        for(int i=0;i<listStatus.size();i++){
            UpdateStatus status = listStatus.get(i);
            status.setActive(true);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Mirror image of selectAll: every entry becomes inactive before the refresh.
     */
    public void deselectAll(List<UpdateStatus> listStatus, ZoneExpandableAdapter adapter){

        for(int i=0;i<listStatus.size();i++){
            UpdateStatus status = listStatus.get(i);
            status.setActive(false);
        }


        adapter.notifyDataSetChanged();
    }


}
