/*
 * Lists beacon menu actions, one row each, showing the action's label.
 */
package com.telmeno.naologger.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.BeaconMenuAction;

import java.util.List;

public class BluespotActionAdapter extends ArrayAdapter<BeaconMenuAction> {
    public BluespotActionAdapter(Context context, List<BeaconMenuAction> list) {
        // Resource 0 is passed because getView inflates bluespot_action_row itself, so
        // ArrayAdapter's own row layout is never used.
        super(context, 0, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        BeaconMenuAction item = getItem(position);
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.bluespot_action_row, parent, false);
        }
        ((TextView) view.findViewById(R.id.actionsTitle)).setText(item.getLabel());
        return view;
    }
}
