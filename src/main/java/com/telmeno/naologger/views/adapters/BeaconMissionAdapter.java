/*
 * Shows configuration missions with their current state, one row each, holding the mission name
 * and the state text. The rows are a snapshot of the map's values taken at construction, in
 * HashMap iteration order, and no method here changes them afterwards.
 */
package com.telmeno.naologger.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.naosdk.fota.BeaconConfMission;
import com.telmeno.naosdk.fota.MissionState;

import java.util.ArrayList;
import java.util.HashMap;

public class BeaconMissionAdapter extends BaseAdapter {
    private final ArrayList<Pair<BeaconConfMission, MissionState>> missions;

    public BeaconMissionAdapter(Context context, int resource, HashMap<Integer, Pair<BeaconConfMission, MissionState>> hashMap) {
        ArrayList<Pair<BeaconConfMission, MissionState>> arrayList = new ArrayList<>();
        this.missions = arrayList;
        // Only the map's values are kept. Each row's id comes from the mission itself, not from
        // the map key.
        arrayList.addAll(hashMap.values());
    }

    @Override
    public int getCount() {
        return this.missions.size();
    }

    @Override
    public Pair<BeaconConfMission, MissionState> getItem(int position) {
        return this.missions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) this.missions.get(position).first.getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.beacon_conf_mission_row, null);
        }
        Pair<BeaconConfMission, MissionState> item = getItem(position);
        if (item != null) {
            TextView textView = (TextView) view.findViewById(R.id.mission_name);
            TextView textView2 = (TextView) view.findViewById(R.id.mission_state_txt);
            // Either text view may be absent from the inflated layout; a missing one is skipped
            // instead of failing.
            if (textView != null) {
                textView.setText(item.first.getName());
            }
            if (textView2 != null) {
                // Underscores in the state name become spaces, so a state named X_Y reads "X Y".
                textView2.setText(item.second.toString().replaceAll("_", " "));
            }
        }
        return view;
    }
}
