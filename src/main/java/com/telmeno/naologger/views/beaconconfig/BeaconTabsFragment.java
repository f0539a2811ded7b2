/*
 * Hosts two tabs in a ViewPager linked to a TabLayout: a MissionControlFragment overview and a
 * BeaconListFragment list. It relays outside events to whichever child they concern. onCreateView
 * builds the pager, so both child fields exist once the view is inflated. The relay methods
 * forward without null checks and need that to have happened. setMissionName also needs
 * onViewCreated to have found the mission text view.
 */
package com.telmeno.naologger.views.beaconconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.google.android.material.tabs.TabLayout;
import com.telmeno.naologger.views.adapters.TabPageAdapter;
import com.telmeno.naosdk.fota.BluespotVersion;

public class BeaconTabsFragment extends Fragment {
    private MissionControlFragment overviewFragment;
    private BeaconListFragment beaconListFragment;
    private TextView missionSelectedText;
    private TabPageAdapter pagerAdapter;

    /**
     * Child fragments go through getChildFragmentManager, so they belong to this fragment. Both
     * references are kept so the relay methods can call them directly.
     */
    private void setupPager(ViewPager viewPager){
        pagerAdapter = new TabPageAdapter(getChildFragmentManager());
        overviewFragment = MissionControlFragment.newInstance();
        pagerAdapter.addTab(overviewFragment, "Overview");

        beaconListFragment = BeaconListFragment.newInstance();
        pagerAdapter.addTab(beaconListFragment, "All beacons");

        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * The second parameter is named rssi but is passed on as the progress value of
     * updateBeaconItem.
     */
    public void onBeaconDfuProgress(int id, int rssi){
        beaconListFragment.updateBeaconItem(id, rssi);
    }

    public void onBeaconRssiChanged(int id, int rssi){
        beaconListFragment.updateBeaconStatus(id, rssi);
    }

    public void onBeaconVersion(int id, BluespotVersion version) {
        beaconListFragment.updateBeaconVersion(id, version);
    }

    public void refreshBeacons() {
        beaconListFragment.updateBeaconStates();
    }

    /**
     * Sets the header text. Then it has the overview refresh its mission state, global progress
     * and failed progress, in that order.
     */
    public void setMissionName(String missionName) {
        missionSelectedText.setText(missionName);
        refreshOverviewStatus();
        overviewFragment.updateGlobalProgress();
        overviewFragment.updateFailedProgress();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        missionSelectedText = (TextView) view.findViewById(R.id.mission_selected);

    }

    public void refreshOverview() {
        overviewFragment.showRestartDialog();
    }

    public void refreshActions() {
        overviewFragment.updateFailedProgress();
    }

    public void refreshAll() {
        beaconListFragment.refreshBeaconItems();
    }

    public void refreshOverviewList() {
        overviewFragment.updateGlobalProgress();
    }

    public void refreshOverviewStatus() {
        overviewFragment.updateMissionState();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.beacon_conf_tabs_fragment, container, false);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        setupPager(viewPager);
        TabLayout tabs = (TabLayout) view.findViewById(R.id.sliding_tabs);
        // setupWithViewPager takes the tab titles from the pager adapter, so it runs after
        // setupPager has set that adapter.
        tabs.setupWithViewPager(viewPager);

        return view;
    }



}
