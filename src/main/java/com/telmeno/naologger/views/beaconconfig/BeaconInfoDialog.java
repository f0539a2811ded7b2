/*
 * Shows one beacon's identity and stored configuration in a dialog without a title bar. The beacon
 * is picked by its position in the manager's beacon-state list, which newInstance stores in the
 * arguments. onCreateView inflates the layout. onViewCreated then gets the BeaconConfManager
 * through the hosting MainView, reads the Beacon at that index, and fills the text views. It shows
 * either a firmware upgrade name or the configuration's attribute list, depending on the stored
 * configuration.
 */
package com.telmeno.naologger.views.beaconconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.install.BeaconConfManager;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.adapters.BeaconAttributeAdapter;
import com.telmeno.naosdk.fota.Beacon;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconState;

public class BeaconInfoDialog extends DialogFragment {

    /**
     * Set in onViewCreated and used only there. It is reached through the activity's controller
     * chain.
     */
    private BeaconConfManager settingsProvider;
    private TextView macText;
    private TextView labelText;
    private TextView babidText;
    private TextView settingsText;
    private ListView settingsList;
    public BeaconInfoDialog() {
        // Required empty public constructor
    }


    /**
     * The index is a position in BeaconConfManager.getBeaconStates(), not a beacon id. It is kept
     * in the arguments so a recreated dialog still has it.
     */
    public static BeaconInfoDialog newInstance(int index) {
        BeaconInfoDialog fragment = new BeaconInfoDialog();
        Bundle args = new Bundle(); //starting the fragment with arguments
        args.putInt("beacon_index", index);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When the dialog is recreated from saved state, nothing below runs. The text views keep
        // their layout text and the settings list gets no adapter.
        if (savedInstanceState != null) return;

        // The cast requires a MainView host. Any other activity makes it throw ClassCastException.
        settingsProvider = ((MainView)getActivity()).getMainController().getBluespotController().getConfigurator();

        macText = (TextView) view.findViewById(R.id.mac_txt);
        babidText = (TextView) view.findViewById(R.id.babid_txt);
        labelText = (TextView) view.findViewById(R.id.label_txt);
        settingsText = (TextView) view.findViewById(R.id.settings_txt);



        // -1 is the fallback when the argument is absent. In that case only the layout defaults
        // are shown.
        int index = getArguments().getInt("beacon_index", -1);
        if (index != -1) {

            // Each entry of getBeaconStates() is read as a Pair: first is the Beacon, second is
            // its BeaconState. The index must lie inside that list.
            Beacon beacon = (Beacon) ((Pair) settingsProvider.getBeaconStates().get(index)).first;
            BeaconState state = (BeaconState) ((Pair) settingsProvider.getBeaconStates().get(index)).second;

            macText.setText("MAC: " + beacon.getMacAddress());
            babidText.setText("BABID: " + beacon.getFactoryBabid());
            labelText.setText("Label: "+ beacon.getLabel());

            settingsList = (ListView) view.findViewById(R.id.settings_list);
            // The configuration is looked up by the beacon's own id, not by the list index used
            // above.
            BeaconConfiguration conf = settingsProvider.getConfiguration(beacon.getId());
            // With no configuration, the list stays empty. A firmware id (not NO_FIRMWARE) shows
            // only the upgrade name and leaves the attribute list without an adapter.
            if (conf != null ) {
                if (conf.getFirmwareId() != BeaconConfiguration.NO_FIRMWARE) {
                    settingsText.setText("Firmware upgrade name: " + conf.getName());
                } else {
                    BeaconAttributeAdapter arrayAdapter =
                            new BeaconAttributeAdapter(getActivity().getApplicationContext(),
                                                       R.layout.beacon_conf_configurations_row,
                                                       conf.getAttributeSet());
                    settingsList.setAdapter(arrayAdapter);
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A window feature has to be requested before the dialog's content is set, so it is done
        // here, before the layout is returned.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.beacon_conf_info_dialog, container);
    }
}
