/*
 * Drives a beacon configuration mission from a screen with a start/stop button, a settings button,
 * a state label and two progress bars. onViewCreated takes the BeaconConfManager from the hosting
 * MainView, binds the views and listeners, and fills every widget once. After that, the controller
 * calls back into the public update methods. updateButtons is shared by those paths and maps the
 * current MissionState to the start button label and the visibility of the settings button.
 * showRestartDialog asks whether a mission should be restarted or continued and reports the choice
 * to the controller.
 */
package com.telmeno.naologger.views.beaconconfig;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.install.BeaconConfManager;
import com.telmeno.helpers.Log;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naosdk.fota.MissionState;

/**
 * Fragment responsible to controls mission and display informations on the state the mission.
 */
public class MissionControlFragment extends Fragment {

    private TextView missionStateView;

    private ProgressBar missionProgressBar;
    private ProgressBar failedProgressBar;
    private Button startButton;
    private ImageButton settingsButton;
    private TextView progressText;
    private TextView failedText;

    /**
     * Configurator obtained in onViewCreated; it stays null if the view is recreated from saved
     * state, and the update methods check for that.
     */
    private BeaconConfManager controller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.beacon_conf_control_mission_view, container, false);
        return v;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    /**
     * The start button only calls toggleMission, so its label is the sole hint of what a press
     * will do. NON_EXECUTED or STOPPED gives START, COMPLETED gives FORCE START, and any other
     * state gives STOP and hides settings. Requires startButton and settingsButton to be bound.
     */
    private void updateButtons() {
        MissionState missionState = controller.getMissionState();

        if(missionState == MissionState.NON_EXECUTED || missionState == MissionState.STOPPED) {
            startButton.setText("START");
            settingsButton.setVisibility(View.VISIBLE);

        }
        else if(missionState == MissionState.COMPLETED) {
            startButton.setText("FORCE START");
            settingsButton.setVisibility(View.VISIBLE);

        }
        else {
            startButton.setText("STOP");
            settingsButton.setVisibility(View.INVISIBLE);
        }


    }


    public static MissionControlFragment newInstance(){
        return new MissionControlFragment();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.alwaysWarn(getClass().getSimpleName(),"hidden: " + hidden);
    }



    public void showRestartDialog(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // RESTART passes true and CONTINUE passes false to startSelectedMission.
                // Cancelling the dialog without pressing a button calls neither.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        controller.startSelectedMission(true);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        controller.startSelectedMission(false);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Restart mission and reprocess all beacons ?");
        builder.setPositiveButton("RESTART",dialogClickListener);
        builder.setNegativeButton("CONTINUE",dialogClickListener);
        // Finally, make the alert dialog using builder
        builder.show();


    }


    /**
     * The failed bar is scaled to the total beacon count. For example, 2 failures out of 8 beacons
     * fill a quarter of the bar and read "2/8". It does nothing until onViewCreated has bound the
     * bar and the controller.
     */
    public void updateFailedProgress(){

        if(failedProgressBar!=null && controller!=null){
            int max = controller.getBeaconStates().size();
            int progession = controller.getFailedCount();

            failedProgressBar.setMax(max);
            failedProgressBar.setProgress(progession);
            failedText.setText("Number failed: " +progession + "/" + max);

        }
    }


    /**
     * It also refreshes the buttons once every beacon has been processed.
     */
    public void updateGlobalProgress(){

        if(missionProgressBar!=null && controller!=null){
            int max = controller.getBeaconStates().size();
            int progession = controller.getProcessedCount();

            missionProgressBar.setMax(max);
            missionProgressBar.setProgress(progession);
            progressText.setText("Global progression: " +progession + " processed /" + max);

            // Requiring max != 0 keeps an empty beacon list from counting as finished. With 5
            // beacons and 5 processed, the label changes from STOP.
            if(max!=0 && progession == max){
                updateButtons();
            }

        }

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On recreation from saved state, nothing is bound and controller stays null, so the
        // guarded update methods skip their work.
        if(savedInstanceState!=null){
            return;
        }

        controller = ((MainView)getActivity()).getMainController().getBluespotController().getConfigurator();

        startButton = view.findViewById(R.id.button_start_mission);

        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                controller.toggleMission();
            }
        });

        settingsButton = view.findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.openSettings();
            }
        });

        // Each update call below runs only after the views it writes to have been looked up. The
        // order of lookups and calls cannot be swapped freely.
        updateButtons();




        missionStateView = view.findViewById(R.id.mission_state);
        TextView totalBeaconView = view.findViewById(R.id.beacons_to_process_txt);
        progressText = view.findViewById(R.id.progress_txt);
        TextView configurationsNbView = view.findViewById(R.id.congifurations_nb_txt);


        missionProgressBar = view.findViewById(R.id.progressBar_mission);

        updateGlobalProgress();

        // failed view
        failedText = view.findViewById(R.id.nb_failed_text);
        failedProgressBar =  view.findViewById(R.id.progressBar_failed);
        updateFailedProgress();





        missionStateView = view.findViewById(R.id.mission_state);

        updateMissionState();

    }


    /**
     * Displays the state name with underscores turned into spaces, so NON_EXECUTED reads "NON
     * EXECUTED". It then refreshes the buttons. Whenever it runs while the state is COMPLETED,
     * including the first fill from onViewCreated, it calls onMissionCompleted.
     */
    public void updateMissionState(){
          if(controller!=null)
              {
            MissionState missionState = controller.getMissionState();
            missionStateView.setText(missionState.toString().replaceAll("_"," "));

            // update state
            updateButtons();

            if(missionState == MissionState.COMPLETED){
                controller.onMissionCompleted();
            }
        }
    }
}
