/*
 * Lists one beacon's menu actions and applies the one the user taps. The beacon id comes from the
 * "number" argument. onCreateView resolves it in the BluespotController's beacon list and fills
 * the list from the beacon's actions. On each tap it refreshes the beacon view and stores the
 * chosen action on the beacon. It then either marks the beacon installed or only notifies the
 * beacon listener, depending on whether the action is available.
 */
package com.telmeno.naologger.views.beaconconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.BeaconDevice;
import com.telmeno.beacon.BeaconMenuAction;
import com.telmeno.beacon.install.BluespotController;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.adapters.BluespotActionAdapter;

public class BluespotActionsFragment extends Fragment
{
    /**
     * Taken from the hosting MainView in onCreateView. The click handler uses it again on every
     * tap.
     */
    BluespotController mainController;


    public static BluespotActionsFragment newInstance(int beaconId)
    {
        BluespotActionsFragment fragment = new BluespotActionsFragment();
        Bundle args = new Bundle(); //starting the fragment with arguments
        args.putInt("number", beaconId);
        fragment.setArguments(args);
        return fragment;
    }

    public int getNumber()
    {
        // Bundle.getInt returns 0 when the key is absent, so the lookup would then ask for beacon
        // 0.
        return getArguments().getInt("number");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainController = ((MainView)getActivity()).getMainController().getBluespotController();

        // findPackById must return a beacon. It is dereferenced both for the adapter and in the click
        // handler.
        final BeaconDevice beacon = mainController.getBeaconList().findPackById(getNumber());

        final View view = inflater.inflate(R.layout.bluespot_actions_list, container, false);

        ListView actionsListView = (ListView) view.findViewById(R.id.actionsListView);
        // The adapter is built with the beacon's actions as they were when the view was created.
        final BluespotActionAdapter actionAdapter = new BluespotActionAdapter(getContext(), beacon.getActions());
        actionsListView.setAdapter(actionAdapter);
        actionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The beacon view is refreshed before the new selection is stored and before the
                // installed or listener call.
                mainController.getBeaconView().refresh();
                // Adapter items must be BeaconMenuAction, or reading them throws ClassCastException.
                beacon.setSelectedAction(actionAdapter.getItem(position));
                if (actionAdapter.getItem(position).isAvailable()){
                    mainController.markBeaconInstalled();
                } else {
                    mainController.notifyBeaconListener();
                }
            }
        });

        return view;
    }

}
