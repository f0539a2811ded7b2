/*
 * Lists every beacon held by the BeaconConfManager. The user can filter the list by state name,
 * tap a row to select a beacon, or long-press a row to open its configuration. onViewCreated gets
 * the manager from the hosting MainView and wires the reverse-selection checkbox, the list
 * listeners and the state spinner. Only then does it build the BeaconListAdapter over
 * getBeaconStates(). The public update methods are entry points for BeaconTabsFragment to push
 * progress, RSSI, version, lost-beacon and refresh changes. Each does nothing until onViewCreated
 * has created the adapter.
 */
package com.telmeno.naologger.views.beaconconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.install.BeaconConfManager;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.adapters.BeaconListAdapter;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.BluespotVersion;

public class BeaconListFragment extends Fragment {

    private ListView beaconsListView;
    private AppCompatCheckBox reverseSelectCheck;
    private BeaconListAdapter beaconsAdapter;
    private BeaconConfManager settingsProvider;
    private Spinner filterSpinner;
    /**
     * Spinner entries. Position 0 means no filter. Every other entry is the BeaconState.toString()
     * text that is handed to the adapter as the filter text.
     */
    private final String[] filterStateNames = {"NO FILTER", BeaconState.PROCESSED.toString(),
            BeaconState.CONNECTING.toString(), BeaconState.DISCONNECTED.toString(), BeaconState.ERRORED.toString(),
            BeaconState.NOT_SEEN.toString(), BeaconState.PROCESSING.toString(),
            BeaconState.FIRMWARE_UPGRADING.toString(), BeaconState.SEEN.toString(),
            BeaconState.NOT_APPLICABLE.toString()};


    public static BeaconListFragment newInstance() {
        Bundle args = new Bundle(); //starting the fragment with arguments
        BeaconListFragment fragment = new BeaconListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reached through BeaconTabsFragment.onBeaconDfuProgress. It forwards a progress value for the
     * beacon with this id.
     */
    public void updateBeaconItem(int id, int progress) {
        if (beaconsAdapter != null) {
            beaconsAdapter.setProgressValue(id, progress);
        }
    }

    /**
     * Replaces the adapter's data with a fresh getBeaconStates() list.
     * BeaconTabsFragment.refreshAll calls it.
     */
    public void refreshBeaconItems() {
        if (beaconsAdapter != null) {
            beaconsAdapter.setBeacons(settingsProvider.getBeaconStates());
        }
    }

    /**
     * Reached through BeaconTabsFragment.onBeaconRssiChanged.
     */
    public void updateBeaconStatus(int id, int rssi) {
        if (beaconsAdapter != null) {
            beaconsAdapter.setRssiValue(id, rssi);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On recreation from saved state no listener or adapter is set up. beaconsAdapter stays
        // null on the new instance, so every update method here does nothing.
        if (savedInstanceState != null) return;

        settingsProvider = ((MainView)getActivity()).getMainController().getBluespotController().getConfigurator();

        reverseSelectCheck = (AppCompatCheckBox) view.findViewById(R.id.beaconFilterReverseSelect);
        // Toggling reapplies the adapter's current filter text with the new reverse flag, so the
        // state filter and the inversion combine.
        reverseSelectCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                beaconsAdapter.applyFilter(beaconsAdapter.getFilterText(), isChecked);
            }
        });
        beaconsListView = (ListView) view.findViewById(R.id.beacons_list);
        beaconsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the row id, not the position, so the value comes from BeaconListAdapter's
                // item ids. The long is narrowed to int.
                settingsProvider.notifyIndexChanged((int) id);
            }
        });
        beaconsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same row id as the tap handler. Returning true consumes the long press,
                // so no ordinary click follows it.
                settingsProvider.openConfiguration((int) id);
                return true;
            }
        });

        filterSpinner = (Spinner) view.findViewById(R.id.beaconFilterSpinner);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),
                R.layout.beacon_conf_state_item_spinner, R.id.beaconStateSpinner, filterStateNames);
        filterSpinner.setAdapter(spinnerArrayAdapter);
        // Position 0 is the "NO FILTER" entry, so the list starts unfiltered.
        filterSpinner.setSelection(0);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = (String) parent.getItemAtPosition(position);
                // Position 0 clears the filter with null. Any other position filters by that
                // entry's text; for example, position 1 passes the PROCESSED state name.
                if (position > 0) {
                    beaconsAdapter.setFilterText(selectedItem.toString());
                } else {
                    beaconsAdapter.setFilterText(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the adapter's Filter runs with an empty constraint
                // instead of going through setFilterText.
                beaconsAdapter.getFilter().filter("");
            }
        });


        // The adapter is created last, after every listener is attached. From here on the public
        // update methods stop being no-ops.
        beaconsAdapter = new BeaconListAdapter(settingsProvider.getBeaconStates());
        beaconsListView.setAdapter(beaconsAdapter);
    }

    public void updateBeaconVersion(int id, BluespotVersion version) {
        if (beaconsAdapter != null) {
            beaconsAdapter.setVersion(id, version);
        }
    }

    /**
     * Passes the manager's lost beacon ids to the adapter as its warned ids. Reached through
     * BeaconTabsFragment.refreshBeacons.
     */
    public void updateBeaconStates() {
        if (beaconsAdapter != null) {
            beaconsAdapter.setWarnedIds(settingsProvider.getLostBeaconIds());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.beacon_conf_list_view, container, false);
    }


}
