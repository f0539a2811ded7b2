/*
 * Lets the user pick one mission from the BeaconConfManager's list in a dialog that cannot be
 * dismissed by touch or back key. The only exits are the two buttons, and each one reports to the
 * controller. A row tap records the row's id in selectedPosition. Choose forwards it to
 * selectMission and closes, or shows a toast if nothing has been tapped. Cancel calls
 * cancelMissionSelection and closes.
 */
package com.telmeno.naologger.views.beaconconfig;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.install.BeaconConfManager;
import com.telmeno.storage.ToastCompat;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.adapters.BeaconMissionAdapter;

public class MissionListDialog extends DialogFragment {

    private ListView missionsList;
    private BeaconMissionAdapter missionAdapter;
    private Button cancelButton;
    private Button chooseButton;

    /**
     * Fetched in onCreate so that it is available when onViewCreated builds the adapter from its
     * missions.
     */
    private BeaconConfManager  missionController;

    /**
     * -1 means no row has been tapped yet.
     */
    int selectedPosition = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        missionController = ((MainView)getActivity()).getMainController().getBluespotController().getConfigurator();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        // Combined with the line above, the dialog can close only through the buttons, so the
        // controller always hears either a selection or a cancellation.
        setCancelable(false);

        View v = inflater.inflate(R.layout.beacon_conf_missions_list, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        missionsList = (ListView) view.findViewById(R.id.missions_list);

        missionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                // Stores the id the list reports for the row, which is supplied by
                // BeaconMissionAdapter, and this value is what selectMission receives.
                selectedPosition = (int)id;

            }
        });


        missionAdapter = new BeaconMissionAdapter(getActivity().getApplicationContext(), R.layout.beacon_conf_mission_row,missionController.getMissions() );
        missionsList.setAdapter(missionAdapter);

        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                missionController.cancelMissionSelection();
                getDialog().dismiss();
            }
        });

        chooseButton = view.findViewById(R.id.choose_button);
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a tapped row, the dialog stays open and only a toast is shown.
                if(selectedPosition!=-1){
                    missionController.selectMission(selectedPosition);
                    getDialog().dismiss();
                }
                else{
                    ToastCompat.showCompatToast(v.getContext().getApplicationContext(),"No mission selected", Toast.LENGTH_SHORT);
                }

            }
        });
    }
}
